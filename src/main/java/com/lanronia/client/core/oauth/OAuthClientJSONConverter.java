/*
 * Converts OAuthClient models to and from Jackson JSON trees. Writing builds one flat object with
 * id, secret, name, description, home, the two type integers and a stewards array whose entries
 * each hold a single NAME field. Reading accepts that flat object either bare or wrapped under the
 * CLIENT field. convertToList sends each element of a node through the same single-node path and
 * drops null results. The objectMapper and isValid it relies on come from CompoundJSONConverter.
 */
package com.lanronia.client.core.oauth;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.json.CompoundJSONConverter;
import com.lanronia.client.core.json.JSONNodeUtils;
import com.lanronia.client.core.json.field.EnumCommonField;
import com.lanronia.client.core.json.field.EnumModelObjectField;
import com.lanronia.client.core.json.field.EnumOAuthClientField;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class OAuthClientJSONConverter extends CompoundJSONConverter<OAuthClient> {

	@Override
	public JsonNode convert(OAuthClient model) throws ConnectException {
		return this.convertClient(model);
	}

	@Override
	public OAuthClient convert(JsonNode node) throws ConnectException {
		// When isValid rejects the node, null is returned, and convertClientNodes skips such
		// results.
		if (this.isValid(node)) {
			// A node that carries a CLIENT field is unwrapped, so a wrapped client and a bare
			// client object convert to the same model.
			JsonNode client = node
					.get(EnumOAuthClientField.CLIENT.getField());
			if (null != client) {
				node = client;
			}
			return this.convertClientNode(node);
		}
		return null;
	}

	@Override
	public List<OAuthClient> convertToList(JsonNode node) throws ConnectException {
		if (this.isValid(node)) {
			return this.convertClientNodes(node);
		}
		return null;
	}

	/**
	 * Creates json node
	 * 
	 * @param client
	 * @return
	 */
	private JsonNode convertClient(OAuthClient client) {
		ObjectNode clientNode = this.objectMapper.createObjectNode();
		clientNode.put(EnumOAuthClientField.CLIENTID.getField(), client.getId());
		clientNode.put(EnumOAuthClientField.SECRET.getField(),
				client.getSecret());
		clientNode.put(EnumCommonField.NAME.getField(), client.getName());
		clientNode.put(EnumModelObjectField.DESCRIPTION.getField(),
				client.getDescription());
		clientNode.put(EnumOAuthClientField.HOME.getField(), client.getHome());
		clientNode.put(EnumOAuthClientField.CLIENTTYPE.getField(),
				client.getClientType());
		clientNode.put(EnumOAuthClientField.NATIVETYPE.getField(),
				client.getNativeType());

		ArrayNode stewardArrayNodes = this.objectMapper.createArrayNode();
		// The loop reads getStewards directly, so the model must supply a non-null collection.
		// Each steward string becomes an object holding only a NAME field, which is the shape
		// convertStewardsNode reads back.
		for (String steward : client.getStewards()) {
			stewardArrayNodes.addObject().put(EnumCommonField.NAME.getField(),
					steward);
		}
		clientNode.put(EnumOAuthClientField.STEWARDS.getField(),
				stewardArrayNodes);

		return clientNode;
	}

	/**
	 * Converts a json node to an model
	 * 
	 * @param clientNode
	 * @return
	 */
	private OAuthClient convertClientNode(JsonNode clientNode) {
		OAuthClientImpl client = null;
		if (null != clientNode) {
			client = new OAuthClientImpl();
			client.setId(JSONNodeUtils.getStringField(clientNode,
					EnumOAuthClientField.CLIENTID.getField()));
			client.setSecret(JSONNodeUtils.getStringField(clientNode,
					EnumOAuthClientField.SECRET.getField()));
			client.setName(JSONNodeUtils.getStringField(clientNode,
					EnumCommonField.NAME.getField()));
			client.setDescription(JSONNodeUtils.getStringField(clientNode,
					EnumModelObjectField.DESCRIPTION.getField()));
			client.setHome(JSONNodeUtils.getStringField(clientNode,
					EnumOAuthClientField.HOME.getField()));
			client.setClientType(JSONNodeUtils.getIntegerField(clientNode,
					EnumOAuthClientField.CLIENTTYPE.getField()));
			client.setNativeType(JSONNodeUtils.getIntegerField(clientNode,
					EnumOAuthClientField.NATIVETYPE.getField()));

			// Stewards are always set, even when the field is absent, so a converted client
			// returns a list from getStewards rather than null.
			this.convertStewardsNode(
					clientNode.get(EnumOAuthClientField.STEWARDS.getField()),
					client);
		}
		return client;
	}

	/**
	 * Converts json node with model objects to list of models
	 * 
	 * @param clientNodes
	 * @return
	 * @throws ConnectException 
	 */
	private List<OAuthClient> convertClientNodes(JsonNode clientNodes) throws ConnectException {
		List<OAuthClient> clients = null;
		// A null input gives null rather than an empty list. A non-array node is walked by
		// Jackson's iterator, which for an object node yields its field values.
		if (null != clientNodes) {
			clients = new LinkedList<OAuthClient>();
			Iterator<JsonNode> iter = clientNodes.iterator();
			while (iter.hasNext()) {
				// Each element goes through the public convert, so wrapped elements are unwrapped
				// too and elements rejected by isValid are left out.
				OAuthClient model = this.convert(iter.next());
				if (null != model) {
					clients.add(model);
				}
			}
		}
		return clients;
	}
	
	private void convertStewardsNode(JsonNode node, OAuthClientImpl client) {
		Collection<String> stewardsSet = new LinkedList<String>();
		// Only an array is read, so a missing, JSON-null or non-array stewards field leaves the
		// list empty. Entries for which getStringField returns null are dropped rather than stored
		// as null.
		if ((null != node) && (!node.isNull()) && (node.isArray())) {
			Iterator<JsonNode> iter = node.iterator();
			while (iter.hasNext()) {
				String steward = JSONNodeUtils.getStringField(iter.next(),
						EnumCommonField.NAME.getField());
				if (null != steward) {
					stewardsSet.add(steward);
				}
			}
		}
		client.setStewards(stewardsSet);
	}

}
