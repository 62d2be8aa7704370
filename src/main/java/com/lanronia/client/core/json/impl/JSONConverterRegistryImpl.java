package com.lanronia.client.core.json.impl;

import com.lanronia.client.core.json.JSONConverter;
import com.lanronia.client.core.json.JSONConverterRegistry;
import com.lanronia.client.core.json.MissingConverterException;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of JSON converters used to create objects from distinct CONNECT JSON representations. 
 * 
 */
public final class JSONConverterRegistryImpl implements JSONConverterRegistry {
    /**
     * The registry.
     */
    private Map<Class, JSONConverter> registry = new HashMap<>();
    
    /**
     * Map a class to a converter
     * @param <T> the type
     * @param classType the type of convertable class
     * @param converter the converter
     */
    @Override
    public <T> void registerConverter(Class<T> classType, JSONConverter<T> converter) {
        // A null class or converter is ignored without error; a second registration for the same
        // class replaces the first.
        if (classType != null && converter != null) {
            registry.put(classType, converter);
        }
    }
    
    /**
     * Return the converter for this given class.
     * @param <T> the type
     * @param classType for this type
     * @return the converter
     * @throws MissingConverterException if converter isn't set
     */
    @Override
    public <T> JSONConverter<T> getConverter(Class<T> classType) throws MissingConverterException {
        JSONConverter result = registry.get(classType);
        if (result == null) {
            // Without an exact match, any registered supertype or interface of classType
            // qualifies; when several do, the last one met in HashMap iteration order wins, and
            // that order is unspecified.
            for (Map.Entry<Class, JSONConverter> entry : registry.entrySet()) {
                if (entry.getKey() != null) {
                    if (entry.getKey().isAssignableFrom(classType)) {
                        result = entry.getValue();
                    }
                }
            }
        }
        if (result == null) {
            throw new MissingConverterException();
        }
        return result;
    }
}
