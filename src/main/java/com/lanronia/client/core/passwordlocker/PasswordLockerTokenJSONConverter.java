/*
 * Converts password locker tokens to and from Jackson JSON nodes under the slip and envelope-value
 * field names. Writing always goes through convertToken, which stores the slip Base64-encoded.
 * Reading stores the slip text exactly as found in the node, without decoding it. Lists are read
 * by walking the node's children and keeping only those that convert.
 */
package com.lanronia.client.core.passwordlocker;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.json.CompoundJSONConverter;
import com.lanronia.client.core.json.JSONNodeUtils;
import com.lanronia.client.core.json.field.EnumPasswordLockerTokenField;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PasswordLockerTokenJSONConverter extends CompoundJSONConverter<PasswordLockerToken> {
	
	@Override
	public JsonNode convert(PasswordLockerToken obj) throws ConnectException {
		return convertToken(obj);
	}
	

	/**
	 * A null container still produces an empty object node rather than null, because convertToken
	 * always creates the root.
	 */
	public JsonNode convert(PasswordLockerTokenContainer passwordLockerTokenContainer) {
		PasswordLockerToken passwordLockerToken = null;
		if(null != passwordLockerTokenContainer){
			passwordLockerToken = passwordLockerTokenContainer.getToken();
		}
		return convertToken(passwordLockerToken);
	}

	@Override
	public PasswordLockerToken convert(JsonNode node) {
        if (isValid(node)) {
        	String urlencodedSlip = JSONNodeUtils.getStringField(node, EnumPasswordLockerTokenField.SLIP.getField());
        	String envelopeValue = JSONNodeUtils.getStringField(node, EnumPasswordLockerTokenField.ENVELOPEVALUE.getField());
            return new PasswordLockerToken(urlencodedSlip, envelopeValue);
        } else {
            return null;
        }
    }
	/**
	 * The root is created before the null check, so a null token yields "{}". The envelope value
	 * is written unencoded, and a null string is written as a JSON null.
	 */
	private JsonNode convertToken(PasswordLockerToken passwordLockerToken){
		ObjectNode root = objectMapper.createObjectNode();
		if(null != passwordLockerToken){
			root.put(EnumPasswordLockerTokenField.SLIP.getField(), passwordLockerToken.getBase64UrlencodedSlip());
			root.put(EnumPasswordLockerTokenField.ENVELOPEVALUE.getField(), passwordLockerToken.getEnvelopeValue());
		}
		return root;
	}
	

	@Override
	public List<PasswordLockerToken> convertToList(JsonNode node) throws ConnectException {
		if (isValid(node)) {
			return convertPasswordLockerTokens(node);
		} else {
			return null;
		}
	}
	
	/**
	 * Children that convert to null are dropped, so the list can be shorter than the child count.
	 * For an object node the iterator walks its field values.
	 */
	private List<PasswordLockerToken> convertPasswordLockerTokens(JsonNode node){
		if(node != null){
			List<PasswordLockerToken> list = new LinkedList<>();
			Iterator<JsonNode> iter = node.iterator();
	        while (iter.hasNext()) {
	        	JsonNode tempNode = iter.next();
	        	PasswordLockerToken passwordLockerToken = convert(tempNode);
				if (passwordLockerToken != null) {
					list.add(passwordLockerToken);
				}
	        }
	        return list;
		}
		else{
			return null;
		}
	}
}
