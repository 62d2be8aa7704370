/*
 * Exercises the REST calls of one client, logged in once for the class against a local
 * TeamServerStandIn. The page size property is set to 2, so paging takes several requests. Server
 * and client are shared by all tests, so items created in one test stay on the server. Each test
 * uses its own collection or item ids, so the order the tests run in does not matter.
 */
package com.lanronia.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.client.core.json.DefaultJSONConverter;
import com.lanronia.client.core.json.JSONConnectClient;
import com.lanronia.client.core.json.impl.Messages;
import com.lanronia.client.core.url.EnumUrlObject;
import com.lanronia.client.core.url.EnumUrlTerm;
import com.lanronia.client.core.url.UrlBuilder;
import com.lanronia.client.stubs.TeamServerStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestTest {

    @ClassRule
    public static final TemporaryFolder APPDATA = new TemporaryFolder();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static TeamServerStandIn server;

    private static JSONConnectClient client;

    @BeforeClass
    public static void logIn() throws Exception {
        ConverterRegistry.registerDefaultConverters();
        System.setProperty("embt.appdata.dir", APPDATA.getRoot().getPath());
        // With two items per page, the five datasources below span three pages.
        System.setProperty("com.lanronia.client.page.size", "2");
        server = new TeamServerStandIn(0, Map.of("alice", "secret"), 3600);
        client = JSONConnectClientFactory.getInstanceFor("rest");
        client.setConnectURL(server.getUrl());
        client.login("alice", "secret", false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    private static String groups() {
        return UrlBuilder.build(EnumUrlObject.GROUPS, null, null, client.getConnectURL());
    }

    private static String group(String id) {
        return UrlBuilder.buildById(EnumUrlObject.GROUPS, id, client.getConnectURL());
    }

    @Test
    public void createReadUpdateDeleteGiveWhatTheServerKept() throws Exception {
        JsonNode first = client.create(groups(), json("{\"name\":\"dba\"}"));
        // create and post both return the item as stored, with its new id.
        JsonNode second = client.post(groups(), json("{\"name\":\"dev\"}"));
        String id = first.get("id").asText();
        assertEquals(first, client.get(group(id)));
        // update returns the whole item, with the new name and the unchanged id.
        assertEquals(json("{\"name\":\"ops\",\"id\":\"" + id + "\"}"), client.update(group(id), json("{\"name\":\"ops\"}")));
        // delete returns the item it removed.
        assertEquals(second, client.delete(group(second.get("id").asText())));
        assertEquals(json("[{\"name\":\"ops\",\"id\":\"" + id + "\"}]"), client.get(groups()).get("groups"));
        // A path relative to the connect URL, with an encoded query string, gives the same result
        // as the full URL.
        assertEquals(client.get(groups()), client.get(groups().substring(client.getConnectURL().length()) + "?note=two%20words"));

        try {
            client.get(group(second.get("id").asText()));
            fail("a deleted item");
        } catch (ConnectException e) {
            // Reading a deleted item throws with the server's 404 status and message; the session
            // stays valid afterwards.
            assertEquals(404, e.getStatus());
            assertTrue(e.getMessage(), e.getMessage().startsWith("No item with id " + second.get("id").asText()));
        }
        assertTrue(client.isLoggedIn());
    }

    @Test
    public void callsWhileLoggedOutGiveNotLoggedIn() throws Exception {
        JSONConnectClient loggedOut = JSONConnectClientFactory.getInstanceFor("rest-logged-out");
        loggedOut.setConnectURL(server.getUrl());
        try {
            loggedOut.get(groups());
            fail("logged out");
        } catch (ConnectException e) {
            // Without a login the call fails with the NOT_LOGGED_IN text.
            assertEquals(Messages.NOT_LOGGED_IN, e.getMessage());
        }
    }

    @Test
    public void rejectedTokenIsRefreshedAndTheCallRetried() throws Exception {
        String token = client.getAPITokenDelimiter();
        // The server now rejects the current token; create is still expected to succeed, and
        // afterwards the delimiter holds a new token.
        server.revoke(token.substring("&access_token=".length()));
        JsonNode created = client.create(groups(), json("{\"name\":\"retried\"}"));
        assertEquals("retried", created.get("name").asText());
        assertNotEquals(token, client.getAPITokenDelimiter());
    }

    @Test
    public void lazyIteratorPagesThroughGetAndSearchResults() throws Exception {
        String datasources = UrlBuilder.build(EnumUrlObject.DATASOURCE, null, null, client.getConnectURL());
        for (int i = 1; i <= 5; i++) {
            // i % 2 == 1 marks ds1, ds3 and ds5 as odd, for the search below.
            client.create(datasources, json("{\"name\":\"ds" + i + "\",\"odd\":" + (i % 2 == 1) + "}"));
        }
        final List<String> requests = new ArrayList<>();
        // The proxy records each call's method name and URL before passing the call to the shared
        // client, so the test can count requests.
        JSONConnectClient counting = (JSONConnectClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { JSONConnectClient.class }, (proxy, method, args) -> {
                    requests.add(method.getName() + " " + args[0]);
                    return method.invoke(client, args);
                });
        DefaultJSONConverter<ObjectNode> items = new DefaultJSONConverter<ObjectNode>(ObjectNode.class) {
            @Override
            public List<ObjectNode> convertToList(JsonNode page) throws ConnectException {
                return super.convertToList(page.get("datasources"));
            }
        };

        List<String> names = new ArrayList<>();
        for (LazyRequestIterator<ObjectNode> it = new LazyRequestIterator<>(counting, items, datasources); it.hasNext();) {
            names.add(it.next().get("name").asText());
        }
        assertEquals(List.of("ds1", "ds2", "ds3", "ds4", "ds5"), names);
        // Five items at two per page take three requests, and the third asks for offset 4.
        assertEquals(3, requests.size());
        assertTrue(requests.get(2), requests.get(2).startsWith("get " + datasources + "?limit=2&offset=4"));

        names.clear();
        String search = UrlBuilder.build(EnumUrlObject.DSSEARCH, null, null, client.getConnectURL());
        // With a body the iterator posts it to the search URL; three odd items take two requests,
        // and the second of them is the fifth recorded, asking for offset 2.
        for (LazyRequestIterator<ObjectNode> it = new LazyRequestIterator<>(counting, items, search, json("{\"odd\":true}")); it.hasNext();) {
            names.add(it.next().get("name").asText());
        }
        assertEquals(List.of("ds1", "ds3", "ds5"), names);
        assertTrue(requests.get(4), requests.get(4).startsWith("post " + search + "?limit=2&offset=2"));
    }

    @Test
    public void passwordLockerReadSendsTheTokenAndIsRefusedWithoutLicence() throws Exception {
        try {
            // This test's name says the true argument sends the token; the server refuses the read
            // with 403 for lack of a licence, and the session stays valid.
            client.get(UrlBuilder.build(EnumUrlObject.CREDENTIAL_PASSWORD_LOCKER, EnumUrlTerm.EMBEDDED_ID, "5",
                    client.getConnectURL()), true);
            fail("the licence check refuses");
        } catch (ConnectException e) {
            assertEquals(403, e.getStatus());
            assertTrue(e.getMessage(), e.getMessage().contains("No valid license"));
        }
        assertTrue(client.isLoggedIn());
    }
}
