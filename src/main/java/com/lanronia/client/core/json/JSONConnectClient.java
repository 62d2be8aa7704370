package com.lanronia.client.core.json;

import com.lanronia.client.core.ConnectClient;
import com.lanronia.client.core.ConnectException;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A Connect Client which exchanges data as {@link JsonNode} objects.
 *
 */
public interface JSONConnectClient extends ConnectClient {

	/**
	 * Retrieves information from the specified REST URL as a {@link JsonNode} object.
	 */
	public JsonNode get(String urlPath) throws ConnectException;

	/**
	 * Retrieves information from the specified REST URL as a {@link JsonNode} object.
	 */
	public JsonNode get(String urlPath, boolean includeItem) throws ConnectException;

	/**
	 * Updates some data for an item at a REST URL.
	 */
	public JsonNode update(String urlPath, JsonNode dataValues) throws ConnectException;

	/**
	 * Creates new data for an item at a REST URL.
	 */
	public JsonNode create(String urlPath, JsonNode dataValues) throws ConnectException;

	/**
	 * Posts data to an item at a REST URL.
	 */
	public JsonNode post(String urlPath, JsonNode postData) throws ConnectException;

	/**
	 * Deletes an item at a REST URL.
	 */
	public JsonNode delete(String urlPath) throws ConnectException;

}
