/*
 * Manages an authenticated HTTP session to one server for one user ID. It holds the server URL,
 * the user credentials and an OAuth accessor, and keeps them in AuthCache so a change written by
 * another instance is picked up. Construction builds two HTTP clients on one pooled connection
 * manager: a normal-timeout client for requests and a 3-second client for OAuthService. It then
 * tries to log in from cached fields. Logins run login, then doLogin, then OAuthService.authorize,
 * and switchProtocol retries on a redirect or on a "no server found" error. Shared state sits
 * behind a reentrant read/write lock, so nested locking calls do not deadlock. Subclasses send
 * requests through execute and pass failures to handleExceptionOnRequest, which may log out or log
 * in again before it throws.
 */
package com.lanronia.client.core.impl;

import com.lanronia.client.core.ConnectClient;
import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.json.impl.HttpContentHandlerImpl;
import com.lanronia.client.core.json.impl.Messages;
import com.lanronia.client.core.oauth.OAuthAccessor;
import com.lanronia.client.core.oauth.OAuthAccessorContainer;
import com.lanronia.client.core.oauth.OAuthService;
import com.lanronia.client.core.service.AuthCache;
import com.lanronia.client.core.service.AuthCache.EnumAuthField;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;

public abstract class AbstractConnectClient implements ConnectClient {

	/**
	 * Substituted for a null user in resetCredentials so the UsernamePasswordCredentials object
	 * always gets a non-null user name.
	 */
	private static final String DEFAULT_NOT_NULL_USER = "";

	private static final String DOT_NEWLINE = ".\n";

	protected static final Logger LOG = Logger.getLogger(AbstractConnectClient.class.getName());
	
	/**
	 * Size cap per rotated log file; together with MAX_LOG_FILES this keeps at most five files of
	 * about 1 MB each.
	 */
	protected static final int MAX_LOG_SIZE=1024 * 1024; //1 MB
	
	protected static final int MAX_LOG_FILES=5;
	
	static {
		try {
			// The %g token is replaced by FileHandler with the rotation generation, 0 to
			// MAX_LOG_FILES - 1, and the final true appends to an existing file instead of
			// truncating it.
			String logPath = System.getenv("APPDATA") + "/Lanronia/Logs/ConnectClient_%g.log";
			// The directory must exist before FileHandler opens the file; any failure is only
			// printed, so the class still loads and logs to the default handlers.
			new File(logPath).getParentFile().mkdirs();
			FileHandler fileHandler = new FileHandler(logPath,MAX_LOG_SIZE, MAX_LOG_FILES, true);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new ConnectClientLogFormat());
			LOG.addHandler(fileHandler);
		} catch (SecurityException | IOException exception ) {
			exception.printStackTrace();
		}
	}


	private static final String PLAIN_PROTOCOL = "http";

	private static final String SSL_PROTOCOL = "https";

	private static final String PROTOCOL_URL_SEPARATOR = "://";

	private static final String SSL = "SSL";

	private static final int DEFAULT_PLAIN_PORT = 80;

	private static final int DEFAULT_SSL_PORT = 443;

	/**
	 * Socket, connect and pool-wait timeout in milliseconds (90 s) for the main client, unless
	 * overridden by HTTP_TIMEOUT_PROPERTY.
	 */
	private static final int DEFAULT_HTTP_TIMEOUT = 90000;

	/**
	 * Shorter 3 s timeout used only for the client handed to OAuthService, so token calls fail
	 * fast.
	 */
	private static final int DEFAULT_QUICK_HTTP_TIMEOUT = 3000;

	/**
	 * System property read once by getHttpTimeout; a non-numeric value is logged and the default
	 * is used.
	 */
	private static final String HTTP_TIMEOUT_PROPERTY = "com.lanronia.client.http.timeout";

	private static final String LOCATION_HEADER = "Location";

	/**
	 * Relative paths returned as-is by getUserStreamLink; callers must prefix the connect URL
	 * themselves.
	 */
	private static final String USER_FEED = "/home/view.spg?tab=stream";

	private static final String USER_FEED_SIMPLEUI = "/home/view.spg?tab=stream&simpleUI=true";

	private static final String DASH_LINE = "-------------------------------------------------------------------------------";

	/**
	 * Compared for exact equality with the cause message on a 401, in which case no revoked-token
	 * hint is added and no re-authentication is attempted.
	 */
	private static final String HTTPS_REQUIRED="Use of HTTPS is required to get this information";
	
	/**
	 * Hint suffixes appended at most once each by addMessageSafely in handleExceptionOnRequest.
	 */
	private static final String NO_VALID_LICENSE = " Possible Reason: No valid license executing the request.";
	
	private static final String REVOKED_ACCESS_TOKEN = " Possible Reason: Revoked Access Token.";
	
	private static final String LOGGED_IN_AGAIN = " Logged in again...";
	
	private static final String LOGGING_OUT = ". Logging out...";

	private URL connectURL;

	private String user;

	private String password;

	private OAuthAccessor oauthAccessor;

	private boolean saveCredentials;

	private final SchemeRegistry schemeRegistry;

	private AbstractHttpClient httpClient;

	private final OAuthService oauthService;

	/**
	 * Lazily filled by getHttpTimeout and then reused for every client created later.
	 */
	private Integer httpTimeout;

	/**
	 * Key under which this instance reads and writes its fields in AuthCache.
	 */
	protected String userID;
	
	protected String cachePath;

	/**
	 * Guards the URL, credentials, accessor and HTTP client; write-lock holders may also take the
	 * read lock, which getConnectURL relies on when called from locked methods.
	 */
	protected final ReentrantReadWriteLock connectClientLock = new ReentrantReadWriteLock();


	protected AbstractConnectClient(final String userID) {

		this.userID = userID;
		schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(PLAIN_PROTOCOL, DEFAULT_PLAIN_PORT, PlainSocketFactory.getSocketFactory()));
		// getSSLSocketFactory returns null when the default factory cannot be built, and that null
		// is registered for https as-is.
		schemeRegistry.register(new Scheme(SSL_PROTOCOL, DEFAULT_SSL_PORT, getSSLSocketFactory()));

		// One pool feeds both clients, so shutting it down in logout affects the OAuth client too
		// until reinitializeHttpClient replaces both.
		final PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);

		this.httpClient = createNewConfiguredClient(cm);

		this.oauthService = new OAuthService(createNewConfiguredClient(cm, DEFAULT_QUICK_HTTP_TIMEOUT));

		// Loads cached fields and attempts a login even without credentials; failures are only
		// logged, so construction does not fail on a bad cache or an unreachable server.
		authenticate(true);
	}


	@Override
	public void setConnectURL(final String connectURL) throws ConnectException {

		this.connectClientLock.writeLock().lock();
		try {
			// A different URL (after trailing-slash trimming) invalidates credentials and token
			// because they belong to the old server; an unchanged URL keeps them, and the cache is
			// rewritten in both cases.
			if (initializeConnectURL(connectURL)) {
				this.user = null;
				this.password = null;
				this.saveCredentials = false;
				this.oauthAccessor = null;
			}

			AuthCache.cache(this.userID, getAuthFields());
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	@Override
	public String getConnectURL() {

		this.connectClientLock.readLock().lock();
		try {
			return null == this.connectURL ? null : this.connectURL.toExternalForm();
		}
		finally {
			this.connectClientLock.readLock().unlock();
		}
	}
	
	@Override
	public String getUserStreamLink()  {
		
		return getUserStreamLink(false);
	}
	
	@Override
	public String getUserStreamLink(boolean simpleUI) {

		return simpleUI ? USER_FEED_SIMPLEUI : USER_FEED;
	}

	@Override
	public String getTokenDelimiter() {

		return getTokenDelimiter(false);
	}


	@Override
	public String getTokenDelimiter(final boolean forceRefresh) {

		return getTokenDelimiter(forceRefresh, false);
	}


	@Override
	public String getAPITokenDelimiter() {

		return getAPITokenDelimiter(false);
	}


	@Override
	public String getAPITokenDelimiter(final boolean forceRefresh) {

		return getTokenDelimiter(forceRefresh, true);
	}


	/**
	 * Example: access token "abc" gives "&access_token=abc" when forAPI is true and
	 * "&authToken=abc" otherwise; null is returned when no token is available or retrieval throws.
	 */
	protected String getTokenDelimiter(boolean forceRefresh, boolean forAPI) {

		String accessToken;
		try {
			accessToken = getAccessToken(forceRefresh);
			if (accessToken == null)
				return null;

			final StringBuilder sb = new StringBuilder();
			sb.append(forAPI ? "&access_token=" : "&authToken=");
			sb.append(accessToken);
			return sb.toString();
		}
		catch (ConnectException e) {
			return null;
		}
	}


	@Override
	public void setCachePath(final String cachePath) {

		this.cachePath = cachePath;
	}


	@Override
	public String getUser() {

		this.connectClientLock.readLock().lock();
		try {
			return this.user;
		}
		finally {
			this.connectClientLock.readLock().unlock();
		}
	}


	@Override
	public void login(final String user, final String password, final boolean saveCredentials)
			throws ConnectException {

		this.connectClientLock.writeLock().lock();
		try {

			// Short-circuits only when a token exists, user and password match by null-safe
			// equality and the token has not expired; any other difference revokes the current
			// session first.
			if (null != this.oauthAccessor && null != this.oauthAccessor.getAccessToken()) {
				if (same(user, this.user) && same(password, this.password) && !this.oauthService.isExpired(this.oauthAccessor)) {
					if (saveCredentials != this.saveCredentials) {
						// Turning saving off drops the stored password, so getAuthFields stops
						// writing it to the cache.
						this.password = saveCredentials ? password : null;
						this.saveCredentials = saveCredentials;
					}
					AuthCache.cache(this.userID, getAuthFields());
					LOG.log(Level.INFO, "ALREADY LOGGED IN TO TEAM SERVER");
					return;
				}
				else {
					// logout() revokes and clears user, password and the HTTP client, so the null
					// check below always rebuilds the client in this path.
					logout();
				}
			}

			if (null == this.httpClient) {
				reinitializeHttpClient();
			}

			try {
				// required=true makes login rethrow failures, so the fields below are assigned
				// only after a successful authorization.
				login(true, user, password);
				this.user = user;
				this.password = password;
				this.saveCredentials = saveCredentials;
				AuthCache.cache(this.userID, getAuthFields());
				LOG.log(Level.INFO, "LOGGED IN TO TEAM SERVER");
			}
			catch (final Exception e) {
				LOG.log(Level.WARNING, e.getLocalizedMessage(), e);
				throw e;
			}
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	@Override
	public void login() throws ConnectException {

		this.connectClientLock.writeLock().lock();
		try {
			// Reentrant: the write lock is taken again inside login(user, password, save); a
			// missing SAVE_CREDENTIALS value parses as false.
			final Map<EnumAuthField, String> authFields = AuthCache.load(this.userID);

			final String user = authFields.get(EnumAuthField.USER);
			final String password = authFields.get(EnumAuthField.PASSWORD);
			final boolean saveCredentials = Boolean.parseBoolean(authFields.get(EnumAuthField.SAVE_CREDENTIALS));

			login(user, password, saveCredentials);
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	@Override
	public boolean isLoggedIn(final boolean refreshToken) {

		return isLoggedIn(refreshToken, false);
	}


	/**
	 * secondAttempt is passed to getAccessToken as forLogin, which stops getAccessToken from
	 * calling handleInvalidRefreshToken again and so bounds the recursion to one level.
	 */
	private boolean isLoggedIn(boolean refreshToken, boolean secondAttempt) {

		this.connectClientLock.writeLock().lock();
		try {
			// When another instance changed the cache, fields are reloaded; if that left no token,
			// a refresh is forced so the invalid-token path can re-authenticate with the loaded
			// credentials.
			if (AuthCache.hasChanged(this.userID)) {
				updateAuthFields(AuthCache.load(this.userID));
				if (!refreshToken && (null == this.oauthAccessor || null == this.oauthAccessor.getAccessToken())) {
					refreshToken = true;
				}
			}

			try {
				return null != getAccessToken(refreshToken, secondAttempt);
			}
			catch (final ConnectException e) {
				LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
				return false;
			}
			catch (final Throwable e) {
				LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
				return false;
			}
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	@Override
	public boolean isLoggedIn() {

		return isLoggedIn(false);
	}


	@Override
	public boolean isSavedCredentials() {

		this.connectClientLock.readLock().lock();
		try {
			return this.saveCredentials;
		}
		finally {
			this.connectClientLock.readLock().unlock();
		}
	}


	@Override
	public void logout() throws ConnectException {

		logout(true);
	}


	@Override
	public void logout(final boolean revoke) throws ConnectException {

		this.connectClientLock.writeLock().lock();
		try {
			try {
				// Revocation is attempted only while the token is still valid; isLoggedIn may
				// itself refresh the token first, and a revoke failure is only logged.
				if (revoke && isLoggedIn()) {
					this.oauthService.revoke(getConnectURL(), this.oauthAccessor);
				}

			}
			catch (final ConnectException e) {
				LOG.log(Level.WARNING, "DURING LOGOUT", e);
			}
			finally {
				// With revoke=false and saved credentials, user and password survive so a later
				// login() from the cache can succeed; the token is dropped in every case.
				if (!this.saveCredentials || revoke) {
					this.user = null;
					this.password = null;
					this.saveCredentials = false;
				}
				this.oauthAccessor = null;

				AuthCache.cache(this.userID, getAuthFields());

				if (null != this.httpClient) {
					// Shuts down the shared pool; getHttpClient or login rebuilds a client on
					// demand.
					this.httpClient.getConnectionManager().shutdown();
					this.httpClient = null;
				}
				LOG.log(Level.INFO, "LOGGED OUT FROM TEAM SERVER");
			}
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	/**
	 * After a logout the client is rebuilt only if isLoggedIn succeeds, and basic credentials are
	 * re-registered for the new client; when not logged in this returns null.
	 */
	protected HttpClient getHttpClient() throws ConnectException {

		if (null == this.httpClient && isLoggedIn()) {

			reinitializeHttpClient();

			resetCredentials(this.user, this.password);
		}

		return this.httpClient;
	}


	protected HttpResponse execute(final HttpRequestBase request) throws IOException, ClientProtocolException,
			ConnectException {

		final HttpClient httpClient = getHttpClient();
		// Returns null instead of throwing when no client could be obtained, so callers must check
		// the response.
		return null == httpClient ? null : httpClient.execute(request);
	}


	protected String getAccessToken(boolean forceAccessTokenRefresh) throws ConnectException {

		return getAccessToken(forceAccessTokenRefresh, false);
	}


	/**
	 * With no accessor and no user there is nothing to refresh and null is returned; with a user
	 * but no accessor, validation fails and a forced refresh falls into the re-authentication
	 * path.
	 */
	private String getAccessToken(boolean forceAccessTokenRefresh, boolean forLogin) throws ConnectException {

		this.connectClientLock.writeLock().lock();
		try {
			if (null == this.oauthAccessor) {
				if (null == this.user) {
					return null;
				}
			}
			else if (forceAccessTokenRefresh || this.oauthService.isExpired(this.oauthAccessor)) {
				LOG.log(Level.INFO, "REFRESHING ACCESS TOKEN");
				OAuthAccessorContainer accessorContainer = this.oauthService.refresh(getConnectURL(), this.oauthAccessor);
				// On a 302 the connect URL is switched to the redirect target and the refresh is
				// retried once against it.
				if (switchProtocol(getConnectURL(), accessorContainer.getHttpResponse())) {
					accessorContainer = this.oauthService.refresh(getConnectURL(), this.oauthAccessor);
				}
				this.oauthAccessor = accessorContainer.getOAuthAccessor();
			}

			boolean isValidAccessToken = validateAccessToken(false);
			// A forced refresh that still yields no valid token triggers a fresh login, but only
			// when a refresh token existed; login attempts themselves skip this to avoid re-entry.
			if (forceAccessTokenRefresh && !isValidAccessToken && !forLogin) {
				handleInvalidRefreshToken(null, true, null != this.oauthAccessor && null != this.oauthAccessor
						.getRefreshToken());
				isValidAccessToken = validateAccessToken(false);
			}

			if (!isValidAccessToken) {
				return null;
			}

			// Persists a possibly refreshed token so other instances see it.
			AuthCache.cache(this.userID, getAuthFields());
			return this.oauthAccessor.getAccessToken();
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	@SuppressWarnings("javadoc")
	protected void handleInvalidRefreshToken(final ConnectException e, boolean forLogin, boolean performLogin)
			throws ConnectException {

		this.connectClientLock.writeLock().lock();
		try {
			// Reloads the cache and logs in with the stored credentials; login failures are only
			// logged here and surface through the isLoggedIn check below.
			if (performLogin) {
				authenticate(true);
			}
			// forLogin=true keeps this check from re-entering handleInvalidRefreshToken; on
			// failure the session is dropped without revoking, keeping saved credentials, and e or
			// a new error is thrown with connection status false.
			if (!isLoggedIn(false, forLogin)) {
				this.logout(false);
				if (null == e) {
					throw new ConnectException(MessageFormat.format(Messages.ERROR_AUTHENTICATING_USER,
							getConnectURL()), null, false);
				}
				else {
					e.setTsConnectionStatus(false);
					throw e;
				}
			}
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	/**
	 * Switches the connect URL when the server redirects the request or when
	 * no server was found with the current protocol.
	 * 
	 * @param connectURL
	 *            The Team Server Instance URL in which the operation is being
	 *            performed.
	 * @param httpResponse
	 *            The HttpResponse of the operation, checked for a redirect.
	 * @return true if the connect URL was changed, false otherwise.
	 * @throws ConnectException
	 */
	protected boolean switchProtocol(final String connectURL, final HttpResponse httpResponse) throws ConnectException {
		return switchProtocol(connectURL, httpResponse, null);
	}

	protected boolean switchProtocol(final String connectURL, final HttpResponse httpResponse,
			final String errorDescription) throws ConnectException {
		if (null != httpResponse) {
			if (HttpContentHandlerImpl.UTILS.matchesThisStatusCode(httpResponse, HttpStatus.SC_MOVED_TEMPORARILY)) {
				final String location = httpResponse.getFirstHeader(LOCATION_HEADER).getValue();
				if (null != location) {
					try {
						final URI uri = new URI(location);

						final String connectURLFromLocation = uri.getScheme() + PROTOCOL_URL_SEPARATOR + uri.getRawAuthority();

						// Returns true only when the URL actually changed, which is what tells
						// callers to retry.
						if (initializeConnectURL(connectURLFromLocation)) {
							AuthCache.cache(this.userID, getAuthFields());
							return true;
						}
					}
					catch (URISyntaxException e) {
						throw new ConnectException(e.getLocalizedMessage());
					}
				}
			}
		}
		else if (errorDescription != null) {
			if (MessageFormat.format(com.lanronia.client.core.oauth.Messages.OAUTH_NO_SERVER_FOUND, connectURL)
					.compareTo(errorDescription) == 0) {
				try {
					final URL url = new URL(connectURL);
					String otherConnectURL;
					if (connectURL.startsWith(SSL_PROTOCOL)) {
						otherConnectURL = PLAIN_PROTOCOL + PROTOCOL_URL_SEPARATOR + url.getHost();
					}
					else {
						otherConnectURL = SSL_PROTOCOL + PROTOCOL_URL_SEPARATOR + url.getHost();
					}

					if (initializeConnectURL(otherConnectURL)) {
						AuthCache.cache(this.userID, getAuthFields());
						return true;
					}
				}
				catch (Exception e) {
					// Any parse or URL failure means no switch.
					return false;
				}
			}
		}
		return false;
	}


	/**
	 * forceRefresh=true, used by doLogin, turns a missing accessor into an exception; otherwise a
	 * missing accessor just reads as invalid.
	 */
	private boolean validateAccessToken(boolean forceRefresh) throws ConnectException {

		if (null == this.oauthAccessor) {
			if (forceRefresh) {
				throw new ConnectException("oauthAccessor was null");
			}
			else {
				return false;
			}
		}

		return this.oauthAccessor.validateAccessToken(forceRefresh);
	}


	private SSLSocketFactory getSSLSocketFactory() {

		try {
			return SSLSocketFactory.getSocketFactory();
		}
		catch (Exception e) {
			LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
		return null;
	}


	private boolean initializeConnectURL(String connectURL) throws ConnectException {

		while (null != connectURL && connectURL.length() > 1 && '/' == connectURL.charAt(connectURL.length() - 1)) {
			connectURL = connectURL.substring(0, connectURL.length() - 1);
		}
		try {
			final URL newConnectURL = new URL(connectURL);
			// Parsing happens before the comparison, so a malformed value throws ConnectException
			// and leaves the current URL untouched.
			if (connectURL.equals(getConnectURL())) {
				return false;
			}

			this.connectURL = newConnectURL;

			return true;
		}
		catch (MalformedURLException e) {
			throw new ConnectException(e.getLocalizedMessage());
		}
	}


	private void reinitializeHttpClient() {

		// A fresh pool is needed because logout shut the previous one down; both the request
		// client and the OAuth client are replaced.
		final PoolingClientConnectionManager cm = new PoolingClientConnectionManager(this.schemeRegistry);
		this.httpClient = createNewConfiguredClient(cm);
		this.oauthService.setHttpClient(createNewConfiguredClient(cm, DEFAULT_QUICK_HTTP_TIMEOUT));
	}


	private void authenticate(final boolean required) {

		updateAuthFields(AuthCache.load(this.userID));

		// When not required, a login is attempted only if both user and password were loaded;
		// login(false, ...) logs failures at FINE and swallows them.
		if (required || (null != this.user && null != this.password)) {
			try {
				login(false, this.user, this.password);
			}
			catch (final Exception e) {
				LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
			}
		}
	}


	/**
	 * Clears the fields, then applies the map; if the map is judged invalid the previous URL,
	 * user, password and save flag are put back, and the previous accessor is restored whenever
	 * the map supplied no token fields.
	 */
	private void updateAuthFields(final Map<EnumAuthField, String> authFields) {
		
		final URL originalConnectURL = this.connectURL;
		this.connectURL = null;
		final String originalUser = this.user;
		this.user = null;
		final String originalPassword = this.password;
		this.password = null;
		final boolean originalSaveCredentials = this.saveCredentials;
		this.saveCredentials = false;
		final OAuthAccessor originalOAuthAccessor = this.oauthAccessor;
		this.oauthAccessor = null;
		boolean restore = false;
		try {
			restore = !doUpdateAuthFields(authFields);
		}
		catch (Exception e) {
			LOG.log(Level.WARNING,"Raised Exception When calling to updateAuthFields()"+e.getLocalizedMessage(),e);
		}
		if (restore) {
			this.connectURL = originalConnectURL;
			this.user = originalUser;
			this.password = originalPassword;
			this.saveCredentials = originalSaveCredentials;
		}

		if (null == this.oauthAccessor) {
			this.oauthAccessor = originalOAuthAccessor;
		}
	}


	/**
	 * Null keys and values are skipped, so a stored null leaves the cleared field null; token
	 * fields are only collected here and combined into one accessor after the loop.
	 */
	private boolean doUpdateAuthFields(final Map<EnumAuthField, String> authFields) {

		this.connectClientLock.writeLock().lock();
		try {
			boolean valid = true;
			String newAccessToken = null;
			String newRefreshToken = null;
			String newExpiresIn = null;
			for (final java.util.Map.Entry<EnumAuthField, String> entry : authFields.entrySet()) {
				if (null == entry.getKey() || null == entry.getValue()) {
					continue;
				}

				switch (entry.getKey()) {
				case CONNECT_URL:
					try {
						initializeConnectURL(entry.getValue());
					}
					catch (ConnectException e) {
						LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
						valid = false;
					}
					break;

				case ACCESS_TOKEN:
					newAccessToken = entry.getValue();
					break;

				case REFRESH_TOKEN:
					newRefreshToken = entry.getValue();
					break;

				case EXPIRES_IN:
					newExpiresIn = entry.getValue();
					break;
					
				case USER:
					this.user = entry.getValue();
					break;

				case PASSWORD:
					this.password = entry.getValue();
					break;

				case SAVE_CREDENTIALS:
					this.saveCredentials = Boolean.parseBoolean(entry.getValue());
					break;
				}
			}

			// The result is false when the URL failed to parse, no URL ended up set, or no user
			// was loaded.
			if (valid && null == this.connectURL || null == this.user) {
				valid = false;
			}

			// Any single token field is enough to build a new accessor, e.g. only EXPIRES_IN
			// "3600" gives an accessor with null tokens and expiry 3600; a non-numeric expiry
			// throws NumberFormatException, which updateAuthFields logs.
			if (null != newAccessToken || null != newRefreshToken || null != newExpiresIn) {
				Integer expiresIn = null;
				if (null != newExpiresIn) {
					expiresIn = Integer.valueOf(newExpiresIn);
				}

				this.oauthAccessor = new OAuthAccessor(newAccessToken, newRefreshToken, expiresIn, null, null);
			}
			return valid;
		}
		finally {
			this.connectClientLock.writeLock().unlock();
		}
	}


	private Map<EnumAuthField, String> getAuthFields() {

		// Nulls are written explicitly for the token fields so a cache update clears stale tokens.
		final Map<EnumAuthField, String> returnValue = new LinkedHashMap<EnumAuthField, String>();

		returnValue.put(EnumAuthField.CONNECT_URL, getConnectURL());
		if (null != this.oauthAccessor && null != this.oauthAccessor.getAccessToken()) {
			returnValue.put(EnumAuthField.ACCESS_TOKEN, this.oauthAccessor.getAccessToken());
			returnValue.put(EnumAuthField.REFRESH_TOKEN, this.oauthAccessor.getRefreshToken());
			final String expiresIn = null == this.oauthAccessor.getExpiresIn() ? null : this.oauthAccessor
					.getExpiresIn().toString();
			returnValue.put(EnumAuthField.EXPIRES_IN, expiresIn);
		}
		else {
			returnValue.put(EnumAuthField.ACCESS_TOKEN, null);
			returnValue.put(EnumAuthField.REFRESH_TOKEN, null);
			returnValue.put(EnumAuthField.EXPIRES_IN, null);
		}
		returnValue.put(EnumAuthField.USER, this.user);
		// The password entry is left out entirely unless saving is on, so it is never persisted
		// for unsaved sessions.
		if (this.saveCredentials) {
			returnValue.put(EnumAuthField.PASSWORD, this.password);
		}
		returnValue.put(EnumAuthField.SAVE_CREDENTIALS, Boolean.toString(this.saveCredentials));

		return returnValue;
	}


	/**
	 * required selects both the log level (SEVERE or FINE) and whether the failure is rethrown.
	 */
	private void login(final boolean required, final String user, final String password) throws ConnectException {

		try {
			doLogin(user, password);
		}
		catch (final Exception e) {
			LOG.log(required ? Level.SEVERE : Level.FINE, e.getLocalizedMessage(), e);
			if (required) {
				throw e;
			}
		}
	}


	private void doLogin(final String user, final String password) throws ConnectException {

		// Basic credentials are set on the request client before authorizing, so later requests
		// carry them for this host and port.
		resetCredentials(user, password);

		String originalConnectURL = getConnectURL();

		OAuthAccessorContainer accessorContainer = this.oauthService.authorize(getConnectURL(), user, password);

		// The correct protocol may not be used for the first attempt to
		// authenticate. If the wrong protocol was used then change to the other
		// protocol and retry.
		String errorDescription = null;
		if (accessorContainer.getOAuthAccessor() != null) {
			errorDescription = accessorContainer.getOAuthAccessor().getErrorDescription();
		}
		// First attempt may use the wrong scheme; on a redirect or a "no server found" error the
		// URL is switched and authorization repeated.
		if (switchProtocol(getConnectURL(), accessorContainer.getHttpResponse(), errorDescription)) {
			accessorContainer = this.oauthService.authorize(getConnectURL(), user, password);

			// Second attempt. Validate if using correct protocol. If not revert
			// to original connectURL.
			errorDescription = null;
			if (accessorContainer.getOAuthAccessor() != null) {
				errorDescription = accessorContainer.getOAuthAccessor().getErrorDescription();
			}
			if (errorDescription != null) {
				// If the retry still reports an error other than "Bad credentials", the original
				// URL is restored and cached, and a third attempt is made against it.
				if (errorDescription.compareTo("Bad credentials")!=0 && initializeConnectURL(originalConnectURL)) {
					AuthCache.cache(this.userID, getAuthFields());
					accessorContainer = this.oauthService.authorize(getConnectURL(), user, password);
				}
			}
		}

		// The accessor is stored even when it carries an error; validateAccessToken(true) then
		// throws if it is missing or invalid, so doLogin succeeds only with a usable token.
		this.oauthAccessor = accessorContainer.getOAuthAccessor();

		validateAccessToken(true);
	}


	private void resetCredentials(final String user, final String password) throws ConnectException {

		try {
			final CredentialsProvider credentialsProvider = getCredentialsProvider();
			if (null != credentialsProvider) {
				final AuthScope authScope = new AuthScope(getHostName(), getPort());
				final String theUser = null == user ? DEFAULT_NOT_NULL_USER : user;
				final Credentials creds = new UsernamePasswordCredentials(theUser, password);
				credentialsProvider.setCredentials(authScope, creds);
			}
		}
		catch (final Exception e) {
			throw new ConnectException(e.getLocalizedMessage());
		}
	}


	private CredentialsProvider getCredentialsProvider() {

		return null == this.httpClient ? null : this.httpClient.getCredentialsProvider();
	}


	private boolean same(final String thisOne, final String otherOne) {

		// Null-safe equality: two nulls are equal, and null never equals a non-null value.
		return null == thisOne && null == otherOne || null != thisOne && thisOne.equals(otherOne);
	}


	private String getHostName() {

		return null == this.connectURL ? null : this.connectURL.getHost();
	}


	private int getPort() {

		if (null != this.connectURL) {
			// URL.getPort is -1 when no port is written, so the protocol default is used; -1 is
			// returned only when no URL is set.
			return this.connectURL.getPort() < 0 ? this.connectURL.getDefaultPort() : this.connectURL.getPort();
		}
		return -1;
	}


	private AbstractHttpClient createNewConfiguredClient(final ClientConnectionManager connectionManager,
			final int newHttpTimeout) {

		// The same timeout in milliseconds is applied to socket reads, connection setup and the
		// HEAD body wait, and as a Long to pool waiting, which that parameter requires.
		AbstractHttpClient newHttpClient = new DefaultHttpClient(connectionManager);
		newHttpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, newHttpTimeout);
		newHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, newHttpTimeout);
		newHttpClient.getParams().setParameter(ClientPNames.CONN_MANAGER_TIMEOUT, new Long(newHttpTimeout));
		newHttpClient.getParams().setParameter("http.protocol.head-body-timeout", newHttpTimeout);
		return newHttpClient;
	}


	private AbstractHttpClient createNewConfiguredClient(final ClientConnectionManager connectionManager) {
	
		return createNewConfiguredClient(connectionManager, getHttpTimeout());
	}

	private Integer getHttpTimeout() {

		// Resolved once: e.g. a property "120000" gives 120 s, while an empty, missing or
		// non-numeric value gives 90000.
		if (null == this.httpTimeout) {
			String strHttpTimeout = System.getProperty(HTTP_TIMEOUT_PROPERTY);
			if (null != strHttpTimeout && 0 < strHttpTimeout.length()) {
				try {
					this.httpTimeout = Integer.valueOf(strHttpTimeout);
				}
				catch (NumberFormatException e) {
					LOG.log(Level.WARNING, e.getLocalizedMessage(), e);
				}
			}
			if (null == this.httpTimeout) {
				this.httpTimeout = Integer.valueOf(DEFAULT_HTTP_TIMEOUT);
			}
		}
		return this.httpTimeout;
	}


	protected JsonNode handleExceptionOnRequest(String queryReferenceMessage, Throwable cause, HttpResponse response)
			throws ConnectException {

		Boolean tsConnectionStatus = null;
		boolean authenticate = false;
		boolean logout = true;
		StringBuilder statusMsgBuilder = new StringBuilder();
		// The first part of the message depends on the cause type; only a socket timeout also asks
		// for a re-login attempt.
		if (cause instanceof JsonParseException) {
			statusMsgBuilder.append(MessageFormat.format(Messages.JSON_PARSE_ERROR, getConnectURL()));
		}
		else if (cause instanceof SocketTimeoutException) {
			statusMsgBuilder.append(MessageFormat.format(Messages.SERVER_NOT_RESPONDING, getConnectURL()));
			authenticate = true;
		}
		else if (cause instanceof UnknownHostException) {
			statusMsgBuilder.append(MessageFormat.format(Messages.UNKNOWN_HOST, getConnectURL()));
		}
		else if (cause.getMessage() != null && !cause.getMessage().isEmpty()) {
			statusMsgBuilder.append(cause.getMessage());
		}
		else {
			statusMsgBuilder.append(MessageFormat.format(Messages.GENERIC, getConnectURL()));
		}

		Integer statusCode = HttpContentHandlerImpl.UTILS.getStatusCode(response);
		if (null != statusCode) {
			// A 2xx or 4xx status means the server is reachable, so no logout; a null status code
			// or any other range keeps logout enabled.
			if (statusCode.intValue() >= 200 && statusCode.intValue() < 300) {
				logout = false;
			}
			else if (statusCode.intValue() >= 400 && statusCode.intValue() < 500) {
				logout = false;
				switch (statusCode) {
				case HttpStatus.SC_UNAUTHORIZED:
					// A 401 counts as a revoked token and triggers re-authentication, unless the
					// cause message is exactly the HTTPS-required text.
					boolean httpsRequired = HTTPS_REQUIRED.equals(cause.getMessage());
					if (!httpsRequired) {
						addMessageSafely(statusMsgBuilder, REVOKED_ACCESS_TOKEN);
						authenticate = true;
					}
					break;

				case HttpStatus.SC_FORBIDDEN:
					addMessageSafely(statusMsgBuilder,NO_VALID_LICENSE);
					break;
				}
			}
		}

		StringBuilder logMessage = new StringBuilder();
		logMessage.append(DOT_NEWLINE).append(DASH_LINE).append(DOT_NEWLINE);

		String className = null == cause ? "null" : cause.getClass().getName();

		logMessage.append("Raised ").append(className).append(" Exception.").append(DOT_NEWLINE);
		logMessage.append("Query being called: '").append(queryReferenceMessage).append("'").append(DOT_NEWLINE);

		if (null != statusCode) {
			logMessage.append(" StatusCode: ").append(statusCode).append(DOT_NEWLINE);
		}
		if (null != cause) {
			logMessage.append("Reason: ").append(cause.getLocalizedMessage()).append(DOT_NEWLINE);
		}

		if (logout) {
			try {
				// tsConnectionStatus is true before logout and false after it succeeds; if logout
				// throws, it stays true and a login check still runs below.
				tsConnectionStatus = true;
				logout();
				tsConnectionStatus = false;
			}
			catch (Exception e) {
			}
		}
		// The check forces a token refresh only when authenticate is set, and its result decides
		// whether the "logged in again" or "logging out" suffix is added.
		if (authenticate || Boolean.TRUE.equals(tsConnectionStatus)) {
			tsConnectionStatus = isLoggedIn(authenticate);
		}
		if (Boolean.TRUE.equals(tsConnectionStatus)) {
			addMessageSafely(statusMsgBuilder,LOGGED_IN_AGAIN);
		}
		else if (Boolean.FALSE.equals(tsConnectionStatus)) {
			addMessageSafely(statusMsgBuilder,LOGGING_OUT);
		}

		String statusMsg = statusMsgBuilder.toString();

		logMessage.append("Message Reported from handleExceptionOnRequest(): ").append(statusMsg).append(DOT_NEWLINE);

		logMessage.append(DASH_LINE).append(DOT_NEWLINE).append(DOT_NEWLINE);

		LOG.log(Level.SEVERE, logMessage.toString(), cause);

		// The status code is carried on the exception only when the response had one.
		if (null == statusCode) {
			throw new ConnectException(statusMsg, cause, tsConnectionStatus);
		}
		else {
			throw new ConnectException(statusCode, statusMsg, cause, tsConnectionStatus);
		}
	}

	/**
	 * Appends a hint only if the message does not already contain it, so a cause message already
	 * holding the hint is not duplicated.
	 */
	static void addMessageSafely (StringBuilder statusMsgBuilder, String message) {
		if (statusMsgBuilder.indexOf(message) == -1 ) {
			statusMsgBuilder.append(message);			
		}
	}

}
