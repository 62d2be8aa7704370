/*
 * Holds an OAuth client's fields as plain mutable state, with no checks in any setter. Each getter
 * returns what its setter last stored, or null until a setter has run. The converter that reads an
 * OAuth client fills an instance through these setters, one call per field.
 */
package com.lanronia.client.core.oauth;

import java.util.Collection;

/**
 * The OAuth client that OAuthClientJSONConverter fills through its setters.
 */
public class OAuthClientImpl implements OAuthClient {

	private String id;

	private String secret;

	private String name;

	/**
	 * Stored by reference, not copied, so a later change to the collection passed in shows through
	 * getStewards.
	 */
	private Collection<String> stewards;

	private String description;

	private String home;

	/**
	 * Boxed, as is nativeType, so an absent value stays null instead of becoming 0.
	 */
	private Integer clientType;

	private Integer nativeType;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Collection<String> getStewards() {
		return stewards;
	}

	public void setStewards(Collection<String> stewards) {
		this.stewards = stewards;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	@Override
	public Integer getClientType() {
		return clientType;
	}

	public void setClientType(Integer clientType) {
		this.clientType = clientType;
	}

	@Override
	public Integer getNativeType() {
		return nativeType;
	}

	public void setNativeType(Integer nativeType) {
		this.nativeType = nativeType;
	}
}
