/*
 * Lazily yields an empty string and, through the shared UTILS instance, offers null-or-empty
 * checks and Base64 conversion.
 */
package com.lanronia.client.core.types;

import org.apache.commons.codec.binary.Base64;

public class JitString extends AbstractLazyInitializedObject<String> {
	public static final JitString UTILS = new JitString();

	protected JitString() {
		// protected
	}

	@Override
	protected String build() {
		return new String();
	}

	public boolean isEmpty(String str) {
		return null == str || str.isEmpty();
	}

	public boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public String convertStringToBase64String(String str) {
		String retVal = null;
		if (null != str) {
			// Encodes the platform default charset bytes; a null input returns null rather than
			// throwing.
			retVal = Base64.encodeBase64String(str.getBytes());
		}
		return retVal;
	}

	public static String convertBase64StringToString(String str) {
		// Decodes with the platform default charset, matching the encoder.
		return new String(org.apache.commons.codec.binary.Base64.decodeBase64(str));
	}
}
