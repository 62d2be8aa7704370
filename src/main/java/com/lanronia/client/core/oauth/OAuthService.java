/*
 * Runs the OAuth password grant, token refresh and token revoke calls against a server at basePath
 * through the injected HttpClient. authorize and refresh build a URL with query parameters taken
 * from OAuthClientService's client. handleAuthorization then moves that query into a form-encoded
 * POST body, executes it and parses the JSON reply into an OAuthAccessor, which is paired with the
 * response. For authorize only, a 401 whose error description begins with the no-client message
 * triggers one client registration and a single retry of the same request. authorize and refresh
 * turn failures into an accessor carrying the error, while revoke throws ConnectException.
 */
package com.lanronia.client.core.oauth;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.ConverterRegistry;
import com.lanronia.client.core.json.JSONConverter;
import com.lanronia.client.core.json.JSONNodeUtils;
import com.lanronia.client.core.json.MissingConverterException;
import com.lanronia.client.core.json.field.EnumOAuthField;
import com.lanronia.client.core.json.impl.HttpContentHandlerImpl;
import com.lanronia.client.core.url.EnumUrlTerm;
import com.lanronia.client.core.url.UrlBuilder;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Implements logic of all oauth flows in the application.
 * Offers methods for authorization, refresh, revoke.
 * Needs to be injected with an initial {@link org.apache.http.client.HttpClient}
 */
public class OAuthService {

	private static final Logger LOG = Logger.getLogger(OAuthService.class
			.getName());

	private static final String EMPTY = "";
	private static final String UTF_8 = "UTF-8";
	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final String CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded;charset="
			+ UTF_8;

	/**
	 * The trailing ? marks where the query begins; createAuthorizationRequest splits the URL at
	 * the first ? to move the parameters into the body.
	 */
	private static final String ACCESS_TOKEN_URL = "%s/api/oauth/token?";
	private static final String REGISTER_CLIENT_URL = "%s/api/v1/clients";
	private static final String REVOKE_ACCESS_TOKEN_URL = "%s/api/revoketoken/%s";
	private static final String PASSWORD = "password";

	private static final String NO_CLIENT_ERROR_MESSAGE = "No client with requested id";

	/**
	 * Milliseconds per second, used to convert expiresIn from seconds.
	 */
	private static final int SECOND = 1000;

	private HttpClient httpClient;

	private JSONConverter<OAuthClient> clientConverter;

	public OAuthService(HttpClient httpClient) {
		this.httpClient = httpClient;
		// A missing converter is only logged, so construction still succeeds with clientConverter
		// left null.
		try {
			this.clientConverter = ConverterRegistry
					.getConverter(OAuthClient.class);
		} catch (MissingConverterException e) {
			LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public OAuthAccessorContainer authorize(String basePath, String username,
			String password) {
		try {
			String url = this.getAccessTokenUrl(basePath, username, password);
			return this.handleAuthorization(basePath, url, true);
		} catch (Exception ex) {
			// The accessor's error is the exception message, else its cause's message, else null.
			// The one-argument constructor stores it as errorDescription, and because accessToken
			// is null, validateAccessToken rejects the accessor even when no message was found.
			final Throwable cause = ex.getCause();
			OAuthAccessor oauthAccessor = new OAuthAccessor(
					ex.getLocalizedMessage() != null ? ex.getLocalizedMessage()
							: cause != null ? cause.getLocalizedMessage()
									: null);
			return new OAuthAccessorContainer(oauthAccessor, null);
		}
	}

	/**
	 * Checks whether an access token is expired.
	 * In case accessor is {@code null} or expiration time is {@code null}
	 * will return {@code false}
	 * 
	 * @param accessor
	 * @return
	 */
	public boolean isExpired(OAuthAccessor accessor) {
		// An accessor without expires_in is treated as never expiring. For example, validFrom
		// 1,000,000 ms and expiresIn 3600 give a deadline of 1,000,000 + 3,600,000 = 4,600,000 ms.
		// validFrom is when the accessor was built after the reply was parsed. The long cast keeps
		// expiresIn * 1000 from overflowing int.
		if ((null == accessor) || (null == accessor.getExpiresIn())) {
			return false;
		}
		return accessor.getValidFrom()
				+ (accessor.getExpiresIn() * (long) SECOND) < System
				.currentTimeMillis();
	}

	public OAuthAccessorContainer refresh(String basePath,
			OAuthAccessor accessor) {
		try {
			// A null accessor raises NullPointerException here, which the catch turns into an
			// error accessor. Unlike authorize, only the exception's own message is used, and
			// false disables client registration.
			String url = this.getRefreshUrl(basePath, accessor.getRefreshToken());
			return this.handleAuthorization(basePath, url, false);
		} catch (Exception ex) {
			OAuthAccessor oauthAccessor = new OAuthAccessor(ex.getLocalizedMessage());
			return new OAuthAccessorContainer(oauthAccessor, null);
		}
	}

	public void revoke(String basePath, OAuthAccessor accessor)
			throws ConnectException {
		// Without an accessor or an access token, revoke does nothing. Otherwise the token is
		// placed straight into the URL path.
		if ((null != accessor) && (null != accessor.getAccessToken())) {
			HttpDelete request = new HttpDelete(this.getRevokeUrl(basePath,
					accessor.getAccessToken()));
			request.addHeader("Content-Type", CONTENT_TYPE_VALUE);
			try {
				HttpResponse response = this.httpClient.execute(request);
				// Any status other than 200 becomes a ConnectException, which the ConnectException
				// branch below rethrows unchanged.
				this.handleResponse(response);
			} catch (JsonParseException e) {
				final String message = MessageFormat.format(
						Messages.OAUTH_NO_SERVER_FOUND, basePath);
				throw new ConnectException(message);
			} catch (SocketException e) {
				final String message = MessageFormat.format(
						Messages.OAUTH_NO_SERVER_FOUND, basePath);
				LOG.log(Level.SEVERE, message, e);
				throw new ConnectException(message);
			} catch (IOException e) {
				throw new ConnectException(e.getLocalizedMessage());
			} catch (ConnectException e) {
				throw e;
			} catch (Throwable e) {
				throw new ConnectException(e.getLocalizedMessage());
			} finally {
				// The connection is released on every path, including when handleResponse throws.
				this.releaseConnection(request);
			}
		}
	}
	
	/**
	 * Release failures are only logged, so cleanup in a finally block cannot replace an exception
	 * already in flight. A null request is accepted because handleAuthorization may fail before it
	 * has built one.
	 */
	private void releaseConnection(HttpRequestBase request) {
		try {
			if (null != request) {
				request.releaseConnection();
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Error while releasing connection. Reason: "
					+ ex.getLocalizedMessage(), ex);
		}
	}

	/* Generates url for retrieving a new access token */
	protected String getAccessTokenUrl(String basePath, String userName,
			String password) throws Exception {
		OAuthClient client = OAuthClientService.getClient();
		// LinkedHashMap keeps the parameters in this insertion order when appendParams writes the
		// query.
		Map<EnumUrlTerm, String> params = new LinkedHashMap<EnumUrlTerm, String>();
		params.put(EnumUrlTerm.CLIENT_ID, client.getId());
		params.put(EnumUrlTerm.CLIENT_SECRET, client.getSecret());
		params.put(EnumUrlTerm.GRANT_TYPE, PASSWORD);
		params.put(EnumUrlTerm.USERNAME, userName);
		params.put(EnumUrlTerm.PASSWORD, password);

		String url = this.formatUrl(ACCESS_TOKEN_URL, basePath);
		return UrlBuilder.appendParams(url, params);
	}

	/* Generates url for refreshing a an access token */
	protected String getRefreshUrl(String basePath, String refreshToken)
			throws Exception {
		OAuthClient client = OAuthClientService.getClient();
		Map<EnumUrlTerm, String> params = new LinkedHashMap<EnumUrlTerm, String>();
		params.put(EnumUrlTerm.REFRESH_TOKEN, refreshToken);
		params.put(EnumUrlTerm.CLIENT_ID, client.getId());
		params.put(EnumUrlTerm.CLIENT_SECRET, client.getSecret());
		// The grant type value reuses the REFRESH_TOKEN field name from EnumOAuthField.
		params.put(EnumUrlTerm.GRANT_TYPE, EnumOAuthField.REFRESH_TOKEN.getField());

		String url = this.formatUrl(ACCESS_TOKEN_URL, basePath);
		return UrlBuilder.appendParams(url, params);
	}

	/* Generates url for revoking a an access token */
	protected String getRevokeUrl(String basePath, String accessToken) {
		// A null basePath becomes empty, so the path starts at /api. For example, basePath B and
		// token abc give B/api/revoketoken/abc.
		if (basePath == null) {
			basePath = EMPTY;
		}
		return String.format(REVOKE_ACCESS_TOKEN_URL, basePath, accessToken);
	}

	/**
	 * Converts a response of an oauth request into the given result to an OAuth
	 * flow execution.
	 * 
	 * @param content
	 *            - raw result to be converted into an accessor
	 * @return accessor to the results of the execution, never {@code null}
	 * @throws Exception
	 */
	protected OAuthAccessor handleAuthorizationResponse(InputStream content)
			throws Exception {
		// An unreadable reply yields an accessor whose error is OAUTH_FAILURE, so the result is
		// never null. A reply that carries error fields still produces an accessor, and
		// validateAccessToken rejects it.
		JsonNode node = HttpContentHandlerImpl.UTILS.read(content);
		if (node != null) {
			String accessToken = JSONNodeUtils.getStringField(node,
					EnumOAuthField.ACCESS_TOKEN.getField());
			String refreshToken = JSONNodeUtils.getStringField(node,
					EnumOAuthField.REFRESH_TOKEN.getField());
			Integer expiresIn = JSONNodeUtils.getIntegerField(node,
					EnumOAuthField.EXPIRES_IN.getField());
			String error = JSONNodeUtils.getStringField(node,
					EnumOAuthField.ERROR.getField());
			String errorDescription = JSONNodeUtils.getStringField(node,
					EnumOAuthField.ERROR_DESCRIPTION.getField());
			return new OAuthAccessor(accessToken, refreshToken, expiresIn,
					error, errorDescription);
		} else {
			return new OAuthAccessor(Messages.OAUTH_FAILURE);
		}
	}

	private OAuthAccessorContainer handleAuthorization(String basePath,
			String url, boolean validateClient) throws Exception {
		// request starts as null so the finally can call releaseConnection even when
		// createAuthorizationRequest throws.
		HttpPost request = null;
		try {
			request = this.createAuthorizationRequest(url);
			return this.handleAuthorizationRequest(basePath, request,
					validateClient);
		} finally {
			this.releaseConnection(request);
		}
	}

	/* Moves the parameters of the given url into a form encoded request body */
	private HttpPost createAuthorizationRequest(String url)
			throws UnsupportedEncodingException {
		// For example, B/api/oauth/token?x=1&y=2 becomes a POST to B/api/oauth/token with body
		// x=1&y=2. A URL without ? is posted whole and has no body.
		int queryStart = url.indexOf('?');
		HttpPost request = new HttpPost(queryStart < 0 ? url : url.substring(
				0, queryStart));
		request.addHeader("Content-Type", CONTENT_TYPE_VALUE);
		if (queryStart >= 0) {
			request.setEntity(new StringEntity(url.substring(queryStart + 1),
					UTF_8));
		}
		return request;
	}

	private void handleResponse(HttpResponse response)
			throws JsonParseException, IOException, ConnectException {
		// Only exactly 200 passes; any other status, including other 2xx codes, throws.
		if (!HttpContentHandlerImpl.UTILS.matchesThisStatusCode(response,
				HttpStatus.SC_OK)) {
			throw HttpContentHandlerImpl.UTILS.createConnectException(response);
		}
	}

	private OAuthAccessorContainer handleAuthorizationRequest(String basePath,
			HttpUriRequest request, boolean registerClientIfNecessary)
			throws Exception {
		try {
			HttpResponse response = this.httpClient.execute(request);
			// Registration happens only on the first pass. The retry is called with false, so a
			// second no-client 401 is parsed as an ordinary reply instead of looping.
			if (registerClientIfNecessary
					&& this.shouldRegisterClient(response)) {
				this.registerClient(basePath);
				// The retry copies URI, headers and body into a new POST that gets its own release
				// in the inner finally. The original request is released by handleAuthorization.
				HttpPost retry = new HttpPost(request.getURI());
				retry.setHeaders(request.getAllHeaders());
				if (request instanceof HttpEntityEnclosingRequest) {
					retry.setEntity(((HttpEntityEnclosingRequest) request)
							.getEntity());
				}
				try {
					return this.handleAuthorizationRequest(basePath, retry,
							false);
				} finally {
					this.releaseConnection(retry);
				}
			} else {
				// When shouldRegisterClient has read a 401 body, it first buffered the entity, so
				// the same body can be read again here.
				OAuthAccessor oauthAccessor = this.handleAuthorizationResponse(HttpContentHandlerImpl.UTILS.getResponseContent(response));
				return new OAuthAccessorContainer(oauthAccessor, response);
			}
		} catch (Throwable ex) {
			final String message = MessageFormat.format(
					Messages.OAUTH_NO_SERVER_FOUND, basePath);
			LOG.log(Level.SEVERE, message, ex);
			throw new ConnectException(message, ex);
		}
	}

	private String formatUrl(String urlPattern, String basePath) {
		if (basePath == null) {
			basePath = EMPTY;
		}
		return String.format(urlPattern, basePath);
	}

	/**
	 * Check whether the client should be registered.
	 * 
	 * @throws ConnectException
	 */
	private boolean shouldRegisterClient(HttpResponse response)
			throws ConnectException {
		// Registration is triggered only by a 401 with a body whose ERROR_DESCRIPTION starts with
		// NO_CLIENT_ERROR_MESSAGE. Any read failure becomes a ConnectException. The body is
		// buffered first, so that it can be read again when no registration is needed.
		if (HttpContentHandlerImpl.UTILS.matchesThisStatusCode(response,
				HttpStatus.SC_UNAUTHORIZED) && null != response.getEntity()) {
			try {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				JsonNode node = HttpContentHandlerImpl.UTILS.read(response);
				if (null == node) {
					return false;
				}
				String errorMsg = JSONNodeUtils.getStringField(node,
						EnumOAuthField.ERROR_DESCRIPTION.getField());
				// startsWith is case-sensitive, so a description must begin exactly with
				// NO_CLIENT_ERROR_MESSAGE. Text after it, such as the requested id, is allowed.
				return (null != errorMsg && errorMsg
						.startsWith(NO_CLIENT_ERROR_MESSAGE));
			} catch (Exception e) {
				throw new ConnectException(e.getLocalizedMessage());
			}
		}
		return false;
	}

	/* Registers the client */
	private void registerClient(String basePath) throws Exception {
		String url = this.formatUrl(REGISTER_CLIENT_URL, basePath);
		HttpPost request = new HttpPost(url);
		request.setHeader("Content-Type", JSON_CONTENT_TYPE);
		// The client is fetched from OAuthClientService again and serialized. If the converter
		// returns null, the POST is sent without a body.
		JsonNode clientNode = this.clientConverter.convert(OAuthClientService
				.getClient());
		if (null != clientNode) {
			StringEntity jsonEntity = new StringEntity(
					HttpContentHandlerImpl.UTILS.write(clientNode), UTF_8);
			jsonEntity.setContentType(JSON_CONTENT_TYPE + ";charset=" + UTF_8);
			request.setEntity(jsonEntity);
		}
		try {
			HttpResponse response = this.httpClient.execute(request);
			// A non-200 reply to registration throws, which skips the retry;
			// handleAuthorizationRequest then reports it as a ConnectException.
			this.handleResponse(response);
		} finally {
			this.releaseConnection(request);
		}
	}
}
