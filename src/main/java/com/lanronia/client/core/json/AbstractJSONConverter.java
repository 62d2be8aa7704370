/*
 * Gives each converter instance its own Jackson ObjectMapper for tree conversions.
 */
package com.lanronia.client.core.json;

import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class AbstractJSONConverter<T> implements JSONConverter<T> {

	protected ObjectMapper objectMapper = new ObjectMapper();

	protected AbstractJSONConverter() {
	}

}
