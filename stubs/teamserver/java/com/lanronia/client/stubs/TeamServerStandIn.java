/*
 * Stand-in for the Connect team server, which cannot be had here: a plain HTTP server on
 * localhost that answers what the client library calls, computing each answer from the requests
 * it was sent. OAuth: POST /api/oauth/token (password and refresh_token grants), POST
 * /api/v1/clients (client registration) and DELETE /api/revoketoken/<access token>. Every other
 * path under /api/ or /agentCore/rest/ needs a valid access_token parameter and keeps JSON
 * collections: GET a page or an item, POST an item or a search, PUT and DELETE an item. The
 * password locker stands in for a licence check and always refuses with 403.
 */
package com.lanronia.client.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TeamServerStandIn {

    private static final String TOKEN_PATH = "/api/oauth/token";
    private static final String CLIENTS_PATH = "/api/v1/clients";
    private static final String REVOKE_PATH = "/api/revoketoken/";
    private static final String PASSWORD_LOCKER_PATH = "^/api/v1/logincredentials/[^/]+/passwordlocker$";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final Map<String, String> users;
    private final long tokenLifetimeMillis;
    private final Map<String, String> clientSecrets = new HashMap<>();
    private final Map<String, Long> accessTokenExpiries = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Map<String, ObjectNode>> collections = new HashMap<>();
    private long lastId;

    /**
     * Starts the server on localhost; port 0 picks a free one.
     */
    public TeamServerStandIn(int port, Map<String, String> users, int tokenLifetimeSeconds) throws IOException {
        this.users = new HashMap<>(users);
        this.tokenLifetimeMillis = tokenLifetimeSeconds * 1000L;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized void revoke(String accessToken) {
        accessTokenExpiries.remove(accessToken);
    }

    /** Gives every registered client another secret, as a server whose clients were re-registered. */
    public synchronized void changeClientSecrets() {
        clientSecrets.replaceAll((id, secret) -> secret + "-changed");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (TOKEN_PATH.equals(path) && "POST".equals(method)) {
                token(exchange, parseForm(body));
            } else if (CLIENTS_PATH.equals(path) && "POST".equals(method)) {
                JsonNode client = mapper.readTree(body);
                clientSecrets.put(client.path("clientId").asText(), client.path("secret").asText());
                send(exchange, 200, client);
            } else if (path.startsWith(REVOKE_PATH) && "DELETE".equals(method)) {
                revoke(path.substring(REVOKE_PATH.length()));
                send(exchange, 200, mapper.createObjectNode());
            } else if (!path.startsWith("/api/") && !path.startsWith("/agentCore/rest/")) {
                send(exchange, 404, status(404, "No resource at " + path));
            } else if (!isValidAccessToken(query.get("access_token"))) {
                send(exchange, 401, status(401, "The access token is missing, expired or revoked"));
            } else if (path.matches(PASSWORD_LOCKER_PATH) && "POST".equals(method)) {
                JsonNode token = body.isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
                if (token.hasNonNull("slip") && token.hasNonNull("envelopeValue")) {
                    send(exchange, 403, status(403, "No licence accepts the password-locker token"));
                } else {
                    send(exchange, 400, status(400, "The request holds no password-locker token"));
                }
            } else {
                resource(exchange, method, path, query, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, status(500, String.valueOf(e.getMessage())));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        String grantType = form.get("grant_type");
        if (!clientSecrets.containsKey(clientId)) {
            send(exchange, 401, oauthError("invalid_client", "No client with requested id: " + clientId));
        } else if (!clientSecrets.get(clientId).equals(form.get("client_secret"))) {
            send(exchange, 401, oauthError("invalid_client", "Bad client credentials"));
        } else if ("password".equals(grantType)) {
            String password = users.get(form.get("username"));
            if (password != null && password.equals(form.get("password"))) {
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.add(refreshToken);
                send(exchange, 200, issue(refreshToken));
            } else {
                send(exchange, 400, oauthError("invalid_grant", "Bad credentials"));
            }
        } else if ("refresh_token".equals(grantType)) {
            String refreshToken = form.get("refresh_token");
            if (refreshTokens.contains(refreshToken)) {
                send(exchange, 200, issue(refreshToken));
            } else {
                send(exchange, 400, oauthError("invalid_grant", "Invalid refresh token: " + refreshToken));
            }
        } else {
            send(exchange, 400, oauthError("unsupported_grant_type", "Unsupported grant type: " + grantType));
        }
    }

    private ObjectNode issue(String refreshToken) {
        String accessToken = UUID.randomUUID().toString();
        accessTokenExpiries.put(accessToken, System.currentTimeMillis() + tokenLifetimeMillis);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("access_token", accessToken);
        answer.put("refresh_token", refreshToken);
        answer.put("expires_in", tokenLifetimeMillis / 1000);
        return answer;
    }

    public synchronized boolean isValidAccessToken(String accessToken) {
        Long expiry = accessTokenExpiries.get(accessToken);
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    private void resource(HttpExchange exchange, String method, String path, Map<String, String> query, String body)
            throws IOException {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String last = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        String parent = trimmed.substring(0, trimmed.lastIndexOf('/'));
        if (last.matches("\\d+")) {
            item(exchange, method, parent, last, body);
        } else if ("search".equals(last) && "POST".equals(method)) {
            JsonNode filter = mapper.readTree(body);
            List<ObjectNode> found = new ArrayList<>();
            for (ObjectNode item : collection(parent).values()) {
                boolean matches = true;
                for (Iterator<Map.Entry<String, JsonNode>> fields = filter.fields(); fields.hasNext();) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    matches &= field.getValue().equals(item.get(field.getKey()));
                }
                if (matches) {
                    found.add(item);
                }
            }
            send(exchange, 200, page(parent, found, query));
        } else if ("GET".equals(method)) {
            send(exchange, 200, page(trimmed, new ArrayList<>(collection(trimmed).values()), query));
        } else if ("POST".equals(method)) {
            ObjectNode item = (ObjectNode) mapper.readTree(body);
            String id = String.valueOf(++lastId);
            item.put("id", id);
            collection(trimmed).put(id, item);
            send(exchange, 200, item);
        } else {
            send(exchange, 405, status(405, method + " is not allowed on " + path));
        }
    }

    private void item(HttpExchange exchange, String method, String collectionPath, String id, String body)
            throws IOException {
        Map<String, ObjectNode> items = collection(collectionPath);
        ObjectNode item = items.get(id);
        if (item == null) {
            send(exchange, 404, status(404, "No item with id " + id + " in " + collectionPath));
        } else if ("GET".equals(method)) {
            send(exchange, 200, item);
        } else if ("PUT".equals(method)) {
            ObjectNode replacement = (ObjectNode) mapper.readTree(body);
            replacement.put("id", id);
            items.put(id, replacement);
            send(exchange, 200, replacement);
        } else if ("DELETE".equals(method)) {
            items.remove(id);
            send(exchange, 200, item);
        } else {
            send(exchange, 405, status(405, method + " is not allowed on an item"));
        }
    }

    private Map<String, ObjectNode> collection(String path) {
        return collections.computeIfAbsent(path, key -> new LinkedHashMap<>());
    }

    private ObjectNode page(String collectionPath, List<ObjectNode> items, Map<String, String> query) {
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), items.size());
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(items.size())));
        ObjectNode page = mapper.createObjectNode();
        ObjectNode metadata = page.putObject("metadata");
        metadata.put("totalCount", items.size());
        metadata.put("limit", limit);
        metadata.put("offset", offset);
        page.putArray(collectionPath.substring(collectionPath.lastIndexOf('/') + 1))
                .addAll(items.subList(offset, Math.min(items.size(), offset + limit)));
        return page;
    }

    private ObjectNode status(int status, String message) {
        ObjectNode node = mapper.createObjectNode();
        node.put("status", status);
        node.put("message", message);
        return node;
    }

    private ObjectNode oauthError(String error, String description) {
        ObjectNode node = mapper.createObjectNode();
        node.put("error", error);
        node.put("error_description", description);
        return node;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: port (0 picks a free one), users as name:password[,name:password...], token
     * lifetime in seconds.
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (String user : args[1].split(",")) {
            users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
        TeamServerStandIn server = new TeamServerStandIn(Integer.parseInt(args[0]), users, Integer.parseInt(args[2]));
        System.out.println("Team-server stand-in listening at " + server.getUrl());
    }
}
