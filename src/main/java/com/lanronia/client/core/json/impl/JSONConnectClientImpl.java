package com.lanronia.client.core.json.impl;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.impl.AbstractConnectClient;
import com.lanronia.client.core.json.JSONConnectClient;
import com.lanronia.client.core.json.JSONNodeUtils;
import com.lanronia.client.core.passwordlocker.PasswordLockerService;
import com.lanronia.client.core.url.EnumUrlMethod;
import com.lanronia.client.core.url.EnumUrlTerm;
import com.lanronia.client.core.url.UrlBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * The JSON Client implementation for Connect.
 */
public final class JSONConnectClientImpl extends AbstractConnectClient implements JSONConnectClient {

    //wait before retrying a request that was rejected as unauthorized
    private static final long SLEEP_TIME_BEFORE_REFRESH_OAUTH_TOKEN = 5000l;

    private static final String ACCEPT = "Accept";

    private static final String UTF_8 = "UTF-8";
    /**
     * Used as the value of both the Accept and the Content-Type headers.
     */
    private static final String CONTENT_TYPE_VALUE = "application/json;charset=UTF-8";

    /**
     * Initializes a new instance of the {@link JSONConnectClientImpl} class.
     *
     * @param server the String containing the URL
     *
     */
    public JSONConnectClientImpl(String server) {
        super(server);
    }

    /**
     * Creates an HttpGet Request with the given URL (making it so that the request can access Connect).
     *
     * @param url the URL for the Request.
     * @return the {@link JsonNode} of the response.
     * @throws ConnectException if the Connection fails.
     */
    @Override
    public JsonNode get(String url) throws ConnectException {
        return get(url, false);
    }
    
    @Override
    public JsonNode get(String url, boolean doPasswordLockerContent) throws ConnectException {
        // Password-locker reads go out as POST because the token is added as a body, and
        // addJsonContentToRequest casts to HttpEntityEnclosingRequest, which HttpGet is not.
        return handleRequest(doPasswordLockerContent ? EnumUrlMethod.POST : EnumUrlMethod.GET, url, null, doPasswordLockerContent);
    }

    /**
     * Creates an HttpPut Request (making it so that the request can access Connect).
     *
     * @param url the URL for the Request.
     * @param item the JSONNode instance.
     * @return the {@link JsonNode} of the response.
     * @throws ConnectException if the Connection fails.
     */
    @Override
    public JsonNode update(String url, JsonNode item) throws ConnectException {
        return handleRequest(EnumUrlMethod.PUT, url, item, false);
    }

    /**
     * Creates an HttpPost Request (making it so that the request can access Connect).
     *
     * @param url the URL for the Request.
     * @param item the JSONNode instance.
     * @return the {@link JsonNode} of the response.
     * @throws ConnectException if the Connection fails.
     */
    @Override
    public JsonNode create(String url, JsonNode item) throws ConnectException {
        return handleRequest(EnumUrlMethod.POST, url, item, false);
    }

    /**
     * Creates an HttpPost Request (making it so that the JSONNode body can be sent to Connect).
     *
     * @param url the URL for the Request.
     * @param item the JSONNode instance.
     * @return the {@link JsonNode} of the response.
     * @throws ConnectException if the Connection fails.
     */
    @Override
    public JsonNode post(String url, JsonNode item) throws ConnectException {
        // Sends the same POST request as create.
        return handleRequest(EnumUrlMethod.POST, url, item, false);
    }

    /**
     * Creates an HttpDelete Request (making it so that the request can access Connect).
     *
     * @param url the URL for the Request.
     * @return the {@link JsonNode} of the response.
     * @throws ConnectException if the Connection fails.
     */
    @Override
    public JsonNode delete(String url) throws ConnectException {
        return handleRequest(EnumUrlMethod.DELETE, url, null, false);
    }

    
    /**
     * granted is true only on the refreshToken2 attempt; the token is appended as a query
     * parameter before the URI is parsed.
     */
    protected URI constructURL(String url, boolean granted) throws ConnectException, URISyntaxException{
        String accessToken = getAccessToken(granted);
        if(null != accessToken){
            url = UrlBuilder.appendParams(url, EnumUrlTerm.ACCESS_TOKEN, accessToken);
        }
        URI uri = new URI(url);
        if(!url.startsWith(getConnectURL())){
            // The raw path and query keep their percent-encoding, and no query gives no "?".
            uri = new URI(getConnectURL() + uri.getRawPath() + (null == uri.getRawQuery() ? "" : "?" + uri.getRawQuery()));
        }
        
        return uri;
    }
    
    /**
     * top level request handler per {@link EnumUrlMethod}. Checks the login state and then delegates to doHandleRequest
     *
     * @param urlMethod enum to indicate the method of the request
     * @param url the URL for the Request.
     * @param connectItem the JSONNode to be attached to the request
     * @param doPasswordLockerContent whether password locker content is added and the response decrypted
     * @return: an instance of {@link JsonNode}
     * @throws ConnectException if the Connection fails.
     */
    private JsonNode handleRequest(EnumUrlMethod urlMethod, String url, JsonNode connectItem, boolean doPasswordLockerContent) throws ConnectException {
        // Checked only here; retries made inside doHandleRequest skip it.
        if(!isLoggedIn()) {
            throw new ConnectException(Messages.NOT_LOGGED_IN);
        }
        // Every request starts at accessToken1; handleUnauthorizedStatus moves to the later steps
        // after a 401.
        return doHandleRequest(urlMethod, url, connectItem, doPasswordLockerContent, AccessTokenRefreshStep.accessToken1);
    }

    /**
     * Local utility method that is called both from {@link #handleRequest}, as well as-- if the protocol is switched or the
     * response is status code 401-- recursively from {@link #handleResponse} and {@link #handleUnauthorizedStatus}.
     *
     * @param urlMethod the method of the request
     * @param url the url to use on the request
     * @param connectObjectNode an albeit sparse but ultimately valid ObjectNode to add to the request
     * @param doPasswordLockerContent whether password locker content is added and the response decrypted
     * @param accessTokenRefreshStep the current re-authentication step
     * @return the {@link JsonNode} of the response
     * @throws ConnectException
     */
    private JsonNode doHandleRequest(EnumUrlMethod urlMethod, String url, JsonNode connectObjectNode, boolean doPasswordLockerContent, AccessTokenRefreshStep accessTokenRefreshStep) throws ConnectException {
        // The write lock is held for the whole exchange, including nested retries, so requests on
        // this client run one at a time; each lock is matched by the unlock in finally.
        connectClientLock.writeLock().lock();
        JsonNode jsonNode = null;
        HttpRequestBase request = null;
        HttpResponse response = null;

        try {

            // An unknown method leaves request null; the NullPointerException that follows is
            // caught below like any other failure.
            switch (urlMethod) {
                case GET:
                    request = new HttpGet();
                    break;
                case PUT:
                    request = new HttpPut();
                    break;
                case POST:
                    request = new HttpPost();
                    break;
                case DELETE:
                    request = new HttpDelete();
                    break;
                default:
                    break;
            }
            
            // The node is patched before it is serialised, and the patched node is what any retry
            // receives.
            if(doPasswordLockerContent) {
                connectObjectNode = addPasswordLockerContent(connectObjectNode);
            }
            addJsonContentToRequest(request, connectObjectNode);
            request.setURI(constructURL(url, AccessTokenRefreshStep.refreshToken2 == accessTokenRefreshStep));

            //the final URI carries the access token, so only the method and the given url are logged
            LOG.log(Level.INFO, request.getMethod() + " " + url);

            response = execute(request);

            // The body is read inside handleResponse, before the finally block releases the
            // connection.
            jsonNode = handleResponse(urlMethod, url, connectObjectNode, response, doPasswordLockerContent, accessTokenRefreshStep);
        } catch (Throwable e) {
            LOG.log(Level.WARNING, e.getLocalizedMessage(), e);
            jsonNode = handleExceptionOnRequest(url, e, response);
        } finally {
            try {
                if (null != request) {
                    // A failed release is only logged, so the lock below is still released.
                    request.releaseConnection();
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error while releasing connection. Reason: " + e.getLocalizedMessage(), e);
            }
            connectClientLock.writeLock().unlock();
        }

        return (jsonNode);
    }

    /**
     * Patches the given node with the password locker JSON token.
     *
     * @param connectObjectNode the node to patch
     * @return the patched node
     */
    protected JsonNode addPasswordLockerContent(JsonNode connectObjectNode) {
        return JSONNodeUtils.patchNode(connectObjectNode, PasswordLockerService.UTILS.getPasswordLockerJsonToken());
    }

    /**
     * Handles the response from a call. This is called from within the try of {@link #doHandleRequest} and it does ultimately return a {@link JsonNode}, but it has a more complex return mechanism to match the levels of authentication
     *
     * @return the {@link JsonNode} of the response
     */
    private JsonNode handleResponse(EnumUrlMethod method, String url, JsonNode node, HttpResponse response, boolean doPasswordLockerContent, AccessTokenRefreshStep accessTokenRefreshStep) throws ConnectException, IOException {
        JsonNode result = null;
        // On a protocol switch the request is reissued with the same refresh step.
        if (switchProtocol(this.getConnectURL(), response)) {
            result = doHandleRequest(method, url, node, doPasswordLockerContent, accessTokenRefreshStep);
        } else if (this.isResponseUnauthorized(response)) {
            //do the process of shifting between the different authorization steps here
            result = handleUnauthorizedStatus(method, url, node, response, doPasswordLockerContent, accessTokenRefreshStep);
        } else if (this.isResponseOK(response)) {
            // Only status 200 counts as success; 201 or 204 fall through to the error branch.
            try{
                // Parse and decryption failures are rewrapped as ConnectException carrying the
                // original message.
                result = HttpContentHandlerImpl.UTILS.read(response);
            }
            catch(Exception e){
                throw new ConnectException(e.getLocalizedMessage());
            }
            if(doPasswordLockerContent) {
                try{
                    result = PasswordLockerService.UTILS.decrypt(result);
                }
                catch(Exception e){
                    throw new ConnectException(e.getLocalizedMessage());
                }
            }
        } else {
            ConnectException exception = HttpContentHandlerImpl.UTILS.createConnectException(response);
            if(null == exception) {
                exception = new ConnectException("Non-valid response");
            }
            throw(exception);
        }

        return (result);
    }

    /**
     * On 401, accessToken1 waits 5 s and retries as refreshToken2, which asks for a granted token;
     * refreshToken2 waits 5 s, handles the invalid refresh token and retries as lastChance3; any
     * later step throws. Worst case is three requests and 10 s of waiting.
     */
    private JsonNode handleUnauthorizedStatus(EnumUrlMethod method, String url, JsonNode node, HttpResponse response, boolean doPasswordLockerContent, AccessTokenRefreshStep accessTokenRefreshStep) throws ConnectException {
        connectClientLock.writeLock().lock();
        JsonNode result = null;

        try {
            //wait a little before retrying the request
            switch (accessTokenRefreshStep) {
                case accessToken1:
                case refreshToken2:
                    try {
                        Thread.sleep(SLEEP_TIME_BEFORE_REFRESH_OAUTH_TOKEN);
                    } catch (InterruptedException e) {
                        // An interrupt cancels the retry and stays set on the thread.
                        Thread.currentThread().interrupt();
                        throw new ConnectException(e.getLocalizedMessage(), e);
                    }
                    break;
            }
            switch (accessTokenRefreshStep) {
                case accessToken1:
                    //first try to get a new access token, then try the request again
                    result = doHandleRequest(method, url, node, doPasswordLockerContent, AccessTokenRefreshStep.refreshToken2);
                    break;
                case refreshToken2:
                    //handle the invalid refresh token, and then try the request a last time.
                    handleInvalidRefreshToken(HttpContentHandlerImpl.UTILS.createConnectException(response), false, true);
                    result = doHandleRequest(method, url, node, doPasswordLockerContent, AccessTokenRefreshStep.lastChance3);
                    break;
                default:
                    // lastChance3 and fail4 end the sequence with an exception built from this
                    // response.
                    throw HttpContentHandlerImpl.UTILS.createConnectException(response);
            }
        } finally {
            connectClientLock.writeLock().unlock();
        }
        return (result);
    }

    /**
     * Only entity-enclosing requests (PUT, POST) may receive a non-null node; any other request
     * fails the cast below.
     */
    private void addJsonContentToRequest(HttpRequestBase request, JsonNode objectNode) throws UnsupportedEncodingException, JsonProcessingException {
        //accept JSON responses
        request.setHeader(ACCEPT, CONTENT_TYPE_VALUE);

        if (null != objectNode) {
            String json = HttpContentHandlerImpl.UTILS.write(objectNode);

            if (null != json) {
                request.setHeader("Content-Type", CONTENT_TYPE_VALUE);
                StringEntity entity = new StringEntity(json, UTF_8);
                entity.setContentType(CONTENT_TYPE_VALUE);
                ((HttpEntityEnclosingRequest) request).setEntity(entity);
            }
        }
    }

    
    //Below are some convenience methods
    private boolean isResponseUnauthorized(HttpResponse response) {
        // A response without a status line matches neither 401 nor 200.
        return HttpContentHandlerImpl.UTILS.matchesThisStatusCode(response, HttpStatus.SC_UNAUTHORIZED);
    }

    private boolean isResponseOK(HttpResponse response) {
        return HttpContentHandlerImpl.UTILS.matchesThisStatusCode(response, HttpStatus.SC_OK);
    }

    /**
     * The enum to track the attempts at re-authenticating the user.
     *
     */
    protected enum AccessTokenRefreshStep {

        /**
         * The value of request first time i.e. no attempt to get a new access token.
         */
	accessToken1, /**
         * The value if request second time i.e. after attempt to get a new access token by refreshing it.
         */
	refreshToken2, /**
         * The value if request third time i.e. after handling the invalid refresh token.
         */
	lastChance3, /**
         * The value if request fails.
         */
	fail4,
    }

}
