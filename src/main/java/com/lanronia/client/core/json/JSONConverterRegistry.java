package com.lanronia.client.core.json;

/**
 * Registers and looks up JSONConverters by class.
 *
 */
public interface JSONConverterRegistry {
	/**
	 * The type parameter ties each converter to the class it is registered under.
	 */
	public <T> void registerConverter(Class<T> cls, JSONConverter<T> converter);

	public <T> JSONConverter<T> getConverter(Class<T> cls) throws MissingConverterException;
}
