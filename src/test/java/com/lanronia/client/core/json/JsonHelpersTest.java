package com.lanronia.client.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.ConverterRegistry;
import com.lanronia.client.core.json.impl.HttpContentHandlerImpl;
import com.lanronia.client.core.json.impl.JSONConverterRegistryImpl;
import com.lanronia.client.core.oauth.OAuthClient;
import com.lanronia.client.core.oauth.OAuthClientJSONConverter;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

public class JsonHelpersTest {

    @BeforeClass
    public static void registerConverters() {
        ConverterRegistry.registerDefaultConverters();
    }

    private static JsonNode json(String text) throws Exception {
        return HttpContentHandlerImpl.UTILS.read(text);
    }

    private static BasicHttpResponse response(int status, String reason, String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, reason);
        response.setEntity(new StringEntity(body, "UTF-8"));
        return response;
    }

    @Test
    public void patchNodeMergesObjectsAndRemoveNullValueNodesPrunes() throws Exception {
        JsonNode patched = JSONNodeUtils.patchNode(json("{\"a\":{\"b\":1,\"c\":2},\"d\":3}"),
                json("{\"a\":{\"c\":9},\"d\":{\"e\":4}}"));
        assertEquals(json("{\"a\":{\"b\":1,\"c\":9},\"d\":{\"e\":4}}"), patched);
        JsonNode patch = json("{\"x\":1}");
        assertSame(patch, JSONNodeUtils.patchNode(null, patch));
        assertEquals(json("{\"a\":5,\"d\":null}"),
                JSONNodeUtils.patchNode(json("{\"a\":{\"b\":1},\"d\":{\"e\":4}}"), json("{\"a\":5,\"d\":null}")));

        assertEquals(json("{\"a\":1,\"c\":{\"d\":2}}"),
                JSONNodeUtils.removeNullValueNodes(json("{\"a\":1,\"b\":null,\"c\":{\"d\":2,\"e\":null},\"f\":{\"g\":null},\"h\":[]}")));
    }

    @Test
    public void fieldGettersTreatNullAndEmptyAsAbsent() throws Exception {
        JsonNode node = json("{\"s\":\"a\\u0000b\",\"e\":\"\",\"n\":null,\"i\":\"42\",\"b\":true,\"l\":[\"x\",\"y\"]}");
        assertEquals("ab", JSONNodeUtils.getStringField(node, "s"));
        assertNull(JSONNodeUtils.getStringField(node, "e"));
        assertNull(JSONNodeUtils.getStringField(node, "n"));
        assertNull(JSONNodeUtils.getIntegerField(node, "missing"));
        assertEquals(Integer.valueOf(42), JSONNodeUtils.getIntegerField(node, "i"));
        assertEquals(Boolean.TRUE, JSONNodeUtils.getBooleanField(node, "b"));
        assertEquals(Arrays.asList("x", "y"), JSONNodeUtils.getStringListField(node, "l"));
        assertNull(JSONNodeUtils.getStringListField(node, "s"));
    }

    @Test
    public void contentHandlerReadsWritesAndBuildsServerErrors() throws Exception {
        JsonNode node = HttpContentHandlerImpl.UTILS.read(response(200, "OK", "{\"name\":\"\u00e9t\u00e9\"}"));
        assertEquals("\u00e9t\u00e9", node.get("name").asText());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpContentHandlerImpl.UTILS.write(node, out);
        assertEquals(HttpContentHandlerImpl.UTILS.write(node), out.toString("UTF-8"));
        assertNull(HttpContentHandlerImpl.UTILS.read((String) null));
        String body = "a".repeat(3999) + "\u00e9 and more";
        assertEquals(body, HttpContentHandlerImpl.UTILS.readStream(new ByteArrayInputStream(body.getBytes("UTF-8"))));

        ConnectException fromBody = HttpContentHandlerImpl.UTILS
                .createConnectException(response(404, "Not Found", "{\"status\":404,\"message\":\"No model 7\"}"));
        assertEquals(404, fromBody.getStatus());
        assertEquals("No model 7", fromBody.getMessage());
        ConnectException fromStatusLine = HttpContentHandlerImpl.UTILS
                .createConnectException(response(502, "Bad Gateway", "<html>proxy</html>"));
        assertEquals(502, fromStatusLine.getStatus());
        assertEquals("Bad Gateway", fromStatusLine.getMessage());
        assertEquals(0, HttpContentHandlerImpl.UTILS.createConnectException(null).getStatus());
    }

    @Test
    public void registryFallsBackToARegisteredSupertype() throws Exception {
        JSONConverterRegistryImpl registry = new JSONConverterRegistryImpl();
        DefaultJSONConverter<CharSequence> converter = new DefaultJSONConverter<CharSequence>(String.class);
        registry.registerConverter(CharSequence.class, converter);
        assertSame(converter, registry.getConverter(StringBuilder.class));
        registry.registerConverter(null, converter);
        try {
            registry.getConverter(Integer.class);
            org.junit.Assert.fail("no converter for Integer");
        } catch (MissingConverterException expected) {
        }
    }

    @Test
    public void oauthClientConverterReadsBareAndWrappedClientsWithStewards() throws Exception {
        OAuthClientJSONConverter converter = new OAuthClientJSONConverter();
        List<OAuthClient> clients = converter.convertToList(json("[{\"client\":{\"clientId\":\"c1\",\"secret\":\"s\","
                + "\"clientType\":2,\"stewards\":[{\"name\":\"ann\"},{\"other\":1}]}},{\"clientId\":\"c2\",\"stewards\":5}]"));
        assertEquals(2, clients.size());
        OAuthClient first = clients.get(0);
        assertEquals("c1", first.getId());
        assertEquals(Integer.valueOf(2), first.getClientType());
        assertEquals(Arrays.asList("ann"), first.getStewards());
        assertFalse(clients.get(1).getStewards().iterator().hasNext());
        JsonNode written = converter.convert(first);
        assertEquals("c1", written.get("clientId").asText());
        assertEquals(json("[{\"name\":\"ann\"}]"), written.get("stewards"));
    }
}
