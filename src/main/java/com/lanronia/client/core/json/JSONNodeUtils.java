package com.lanronia.client.core.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public final class JSONNodeUtils {

	private JSONNodeUtils() {
	}

	public static final  String NULL_CHAR = "\u0000";
	public static final String EMPTY = "";

	public static String getStringField(JsonNode node, String fieldName) {
		JsonNode fieldNode = node.get(fieldName);
		if (fieldNode != null && !fieldNode.isNull()) {
			String string = fieldNode.asText();
			if (string.isEmpty())
				return null;
			return string.replaceAll(NULL_CHAR, EMPTY);
		}

		return null;
	}

	public static Collection<String> getStringListField(JsonNode node, String fieldName) {
		JsonNode fieldNode = node.get(fieldName);
		if (fieldNode == null || fieldNode.isNull() || !fieldNode.isArray())
			return null;

		Collection<String> result = new LinkedList<>();

		for (JsonNode current : fieldNode) {
			if (current == null)
				continue;

			result.add(current.asText().replaceAll(NULL_CHAR, EMPTY));
		}

		return result;
	}

	public static Integer getIntegerField(JsonNode node, String fieldName) {
		JsonNode fieldNode = node.get(fieldName);
		if (fieldNode != null && !fieldNode.isNull()) {
			return fieldNode.asInt();
		}

		return null;
	}

	public static Boolean getBooleanField(JsonNode node, String field) {
		JsonNode fieldNode = node.get(field);
		if (fieldNode != null && !fieldNode.isNull()) {
			return fieldNode.asBoolean();
		}

		return null;
	}

	/**
	 * Removes any first-level JSON nodes whose value is "null".
	 */
	public static JsonNode removeFirstLevelNullValueNodes(JsonNode jsonNode) {
		if (null == jsonNode) {
			return jsonNode;
		}

		Iterator<JsonNode> i = jsonNode.iterator();

		while (i.hasNext()) {
			JsonNode node = i.next();

			if ((null != node) && (node.isNull())) {
				i.remove();
			}
		}

		return jsonNode;
	}

	public static JsonNode removeNullValueNodes(JsonNode diffNode) {
		if (null == diffNode) {
			return diffNode;
		}

		Iterator<JsonNode> i = diffNode.iterator();

		while (i.hasNext()) {
			JsonNode node = i.next();

			if (null == node) {
				i.remove();
			} else if (node.isNull()) {
				i.remove();
			} else if (node.isContainerNode()) {
				if (node.size() > 0) {
					removeNullValueNodes(node);
				}

				if (node.size() == 0) {
					i.remove();
				}
			}
		}

		return diffNode;
	}

	public static JsonNode patchNode(JsonNode original, JsonNode patch) {
		if (null == original) {
			return patch;
		}

		if (null == patch) {
			return original;
		}

		Iterator<String> fieldNames = patch.fieldNames();

		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();

			JsonNode originalPatchField = original.get(fieldName);

			if ((null != originalPatchField) && (originalPatchField.isObject())
					&& patch.get(fieldName).isObject()) {
				patchNode(originalPatchField, patch.get(fieldName));
			} else {
				// A totally new node also covers when the original field or the patch value is not
				// an object
				if (original instanceof ObjectNode) {
					JsonNode patchNodeValue = patch.get(fieldName);
					((ObjectNode) original).put(fieldName, patchNodeValue);
				}
			}
		}

		return original;
	}

	public static void putNullSafe(ObjectNode node, String fieldName, String value) {
		node.put(fieldName, (value != null) ? value : "");
	}
}
