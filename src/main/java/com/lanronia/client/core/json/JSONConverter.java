package com.lanronia.client.core.json;

import com.lanronia.client.core.ConnectException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Converts objects of type T to and from {@link JsonNode} objects.
 *
 */
public interface JSONConverter<T> {
	/**
	 * Converts the passed-in T to a corresponding {@link JsonNode} object.
	 */
	public JsonNode convert(T object) throws ConnectException;

	/**
	 * Converts the passed-in {@link JsonNode} object to the corresponding Java object of type T.
	 */
	public T convert(JsonNode node) throws ConnectException;

	/**
	 * Converts the passed-in {@link JsonNode} object to a list of Java objects of type T.
	 *
	 * The JsonNode object is expected to be a sequential list of nodes.
	 */
	public List<T> convertToList(JsonNode node) throws ConnectException;
}
