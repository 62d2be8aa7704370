/*
 * Walks through one client session against the server given by the command-line URL, user and
 * password. It logs in with saved credentials, creates three datasources, pages through the
 * datasource collection, then reads, renames and deletes the first one created. It then tries a
 * password locker read and logs out, printing the result of each step. Every URL is built from the
 * client's connect URL, so setConnectURL must come before the first UrlBuilder call. Login must
 * come before any data call.
 */
package com.lanronia.client.example;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.ConverterRegistry;
import com.lanronia.client.core.JSONConnectClientFactory;
import com.lanronia.client.core.LazyRequestIterator;
import com.lanronia.client.core.json.DefaultJSONConverter;
import com.lanronia.client.core.json.JSONConnectClient;
import com.lanronia.client.core.url.EnumUrlObject;
import com.lanronia.client.core.url.EnumUrlTerm;
import com.lanronia.client.core.url.UrlBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Uses the library as a caller does. Arguments: the server URL, the user and the password.
 */
public final class ConnectExample {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Registers the default converters before the client is used, as the tests also do first.
        ConverterRegistry.registerDefaultConverters();
        JSONConnectClient client = JSONConnectClientFactory.getInstanceFor("example");
        client.setConnectURL(args[0]);
        client.login(args[1], args[2], true);
        System.out.println("logged in: " + client.isLoggedIn() + " as " + client.getUser()
                + ", saved credentials: " + client.isSavedCredentials());

        // Null term and id give the URL of the whole datasource collection.
        String datasources = UrlBuilder.build(EnumUrlObject.DATASOURCE, null, null, client.getConnectURL());
        String firstId = null;
        for (String name : new String[] { "sales", "hr", "finance" }) {
            JsonNode created = client.create(datasources, mapper.createObjectNode().put("name", name));
            System.out.println("created: " + created);
            // Only the first created item's id is kept; it is used for the read, update and delete
            // below.
            if (null == firstId) {
                firstId = created.get("id").asText();
            }
        }

        // Each page wraps its items in a "datasources" array, so the list is taken from that array
        // rather than from the page itself.
        DefaultJSONConverter<ObjectNode> converter = new DefaultJSONConverter<ObjectNode>(ObjectNode.class) {
            @Override
            public List<ObjectNode> convertToList(JsonNode page) throws ConnectException {
                return super.convertToList(page.get("datasources"));
            }
        };
        LazyRequestIterator<ObjectNode> pages = new LazyRequestIterator<>(client, converter, datasources, null, 2, 0);
        while (pages.hasNext()) {
            System.out.println("listed: " + pages.next());
        }

        String first = UrlBuilder.buildById(EnumUrlObject.DATASOURCE, firstId, client.getConnectURL());
        System.out.println("read: " + client.get(first));
        System.out.println("updated: " + client.update(first, mapper.createObjectNode().put("name", "sales-eu")));
        System.out.println("deleted: " + client.delete(first));

        // The catch prints the server's status and message; against a server without a licence the
        // tests expect status 403.
        try {
            client.get(UrlBuilder.build(EnumUrlObject.CREDENTIAL_PASSWORD_LOCKER, EnumUrlTerm.EMBEDDED_ID, "1",
                    client.getConnectURL()), true);
        } catch (ConnectException e) {
            System.out.println("password locker: " + e.getStatus() + " " + e.getMessage());
        }

        client.logout();
        System.out.println("logged in after logout: " + client.isLoggedIn());
    }
}
