/*
 * Pairs the OAuthAccessor from an authorization or refresh attempt with the HttpResponse it came
 * from. OAuthService leaves the response null when the attempt failed with an exception.
 */
package com.lanronia.client.core.oauth;

import org.apache.http.HttpResponse;

/**
 * Container for the results of the authorization flow of {@link OAuthService}
 */
public class OAuthAccessorContainer {

	private OAuthAccessor oauthAccessor;
	private HttpResponse httpResponse;

	public OAuthAccessorContainer(OAuthAccessor oauthAccessor,
			HttpResponse httpResponse) {
		super();
		this.oauthAccessor = oauthAccessor;
		this.httpResponse = httpResponse;
	}

	public OAuthAccessor getOAuthAccessor() {
		return this.oauthAccessor;
	}

	public HttpResponse getHttpResponse() {
		return this.httpResponse;
	}

}
