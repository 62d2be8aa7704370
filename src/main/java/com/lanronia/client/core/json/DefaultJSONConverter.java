/*
 * Converts between JsonNode trees and instances of one fixed class through the inherited
 * ObjectMapper, and maps the elements of an array node into a list.
 */
package com.lanronia.client.core.json;

import com.lanronia.client.core.ConnectException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.List;

public class DefaultJSONConverter<T> extends AbstractJSONConverter<T> {

	private Class<? extends T> cls;

	public DefaultJSONConverter(Class<? extends T> cls) {
		this.cls = cls;
	}

	@Override
	public JsonNode convert(T object) throws ConnectException {
		return objectMapper.valueToTree(object);
	}

	@Override
	public T convert(JsonNode node) throws ConnectException {
		// With no target class every node becomes null, and convertToList then drops those
		// results.
		if (cls == null) {
			return null;
		}

		try {
			return objectMapper.treeToValue(node, cls);
		} catch (JsonProcessingException e) {
			// A Jackson mapping failure is rethrown as a ConnectException that keeps only the
			// message text.
			throw new ConnectException(e.getLocalizedMessage());
		}
	}

	@Override
	public List<T> convertToList(JsonNode listNode) throws ConnectException {
		// A null node returns null rather than an empty list. Elements that convert to null are
		// skipped, so the list can be shorter than the array.
		List<T> tList = null;
		if (listNode != null) {
			tList = new LinkedList<T>();
			for (JsonNode node : listNode) {
				T t = convert(node);
				if (t != null) {
					tList.add(t);
				}
			}
		}

		return tList;
	}

}
