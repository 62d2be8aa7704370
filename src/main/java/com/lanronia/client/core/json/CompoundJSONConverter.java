/*
 * Adds a validity gate to DefaultJSONConverter: convert and convertToList return null whenever
 * isValid rejects the node, and by default it rejects only null. Subclasses can override isValid
 * to narrow what they accept.
 */
package com.lanronia.client.core.json;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.passwordlocker.PasswordLockerService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

public class CompoundJSONConverter<T> extends DefaultJSONConverter<T> {

	protected static final Logger LOG = Logger.getLogger(CompoundJSONConverter.class.getName());

	protected CompoundJSONConverter() {
		// Passes a null class, so the inherited convert(JsonNode) returns null for every valid
		// node.
		this(null);
	}

	public CompoundJSONConverter(Class<? extends T> cls) {
		super(cls);
	}

	@Override
	public T convert(JsonNode jsonNode) throws ConnectException {
		if (isValid(jsonNode)) {
			return super.convert(jsonNode);
		}

		return null;
	}

	@Override
	public List<T> convertToList(JsonNode jsonNode) throws ConnectException {
		if (isValid(jsonNode)) {
			return super.convertToList(jsonNode);
		}

		return null;
	}

	protected boolean isValid(JsonNode node) {
		return node != null;
	}

	/**
	 * Returns whatever PasswordLockerService.UTILS.decrypt gives for the node.
	 */
	protected JsonNode convertPasswordLocker(JsonNode node) throws JsonProcessingException, IOException {
		return PasswordLockerService.UTILS.decrypt(node);
	}

}
