/*
 * Checked exception thrown by converter lookups that find no match; its message is always
 * Messages.CONVERTER_MISSING.
 */
package com.lanronia.client.core.json;

public class MissingConverterException extends Exception {
	private static final long serialVersionUID = 1680196225305451600L;

	public MissingConverterException() {
		super(Messages.CONVERTER_MISSING);
	}
}
