/*
 * Turns a response body into a ConnectException when its status field is present and is not 200,
 * using the body's message field.
 */
package com.lanronia.client.core.json;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.json.field.EnumResponseStatusField;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.http.HttpStatus;

public class ConnectExceptionJSONConverter extends DefaultJSONConverter<ConnectException> {
	public ConnectExceptionJSONConverter() {
		super(ConnectException.class);
	}

	@Override
	public ConnectException convert(JsonNode node) throws ConnectException {
		if (node != null) {
			Integer status = JSONNodeUtils.getIntegerField(node, EnumResponseStatusField.STATUS.getField());
			// A missing status, or 200, yields null. For example, status 404 with message "Not
			// found" gives ConnectException(404, "Not found").
			if (status != null && status != HttpStatus.SC_OK) {
				String message = JSONNodeUtils.getStringField(node, EnumResponseStatusField.MESSAGE.getField());
				return new ConnectException(status, message);
			}
		}

		return null;
	}
}
