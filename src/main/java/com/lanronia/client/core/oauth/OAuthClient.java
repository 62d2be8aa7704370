package com.lanronia.client.core.oauth;

import java.util.Collection;

/**
 * Represents a client for the OAuth service
 */
public interface OAuthClient {

	String getId();

	String getSecret();

	String getName();

	/**
	 * The converter iterates this when serializing, so it must not be null.
	 */
	Collection<String> getStewards();

	String getDescription();

	String getHome();

	Integer getClientType();

	Integer getNativeType();

}
