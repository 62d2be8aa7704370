/*
 * Declares the HTTP body operations the JSON layer needs: parsing JSON from a location string, a
 * stream or an HttpResponse, and serializing a JsonNode to a stream or a string. It also covers
 * reading a response's content stream and status code, and turning a response into a
 * ConnectException.
 */
package com.lanronia.client.core.json;

import com.lanronia.client.core.ConnectException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

public interface HttpContentHandler {

	public JsonNode read(String location) throws JsonProcessingException, IOException;

	public JsonNode read(InputStream inputStream) throws JsonProcessingException, IOException;

	public JsonNode read(HttpResponse response) throws JsonProcessingException, IOException;

	public void write(JsonNode node, OutputStream location) throws JsonProcessingException, IOException;

	public String write(JsonNode node) throws JsonProcessingException;

	public InputStream getResponseContent(HttpResponse response);

	public Integer getStatusCode(HttpResponse response);

	public boolean matchesThisStatusCode(HttpResponse response, int httpStatus);

	public ConnectException createConnectException(HttpResponse response);

	public String readStream(InputStream stream) throws IOException;

}
