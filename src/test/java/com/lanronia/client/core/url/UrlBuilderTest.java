/*
 * Checks that UrlBuilder builds URLs from its enums: each object's prefix and path, ids in the
 * path or embedded in it, form-encoded search terms, parameter order and separators, and
 * group-qualified field lists.
 */
package com.lanronia.client.core.url;

import static org.junit.Assert.assertEquals;

import com.lanronia.client.core.json.field.EnumCommonField;
import com.lanronia.client.core.json.field.EnumGroupField;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UrlBuilderTest {

    private static final String BASE = "http://ts:8080";

    @Test
    public void buildsObjectUrlsWithPrefixIdAndEmbeddedId() {
        // DATASOURCE sits under /api/v1, and buildById adds the id as a path segment.
        // TABLES_BY_MODEL embeds the id inside the path. MONITORING_DS_ALERTS uses a prefix of its
        // own.
        assertEquals(BASE + "/api/v1/datasources", UrlBuilder.build(EnumUrlMethod.GET, EnumUrlObject.DATASOURCE, BASE));
        assertEquals(BASE + "/api/v1/datasources/12", UrlBuilder.buildById(EnumUrlObject.DATASOURCE, "12", BASE));
        assertEquals(BASE + "/api/v1/models/7/tables",
                UrlBuilder.build(EnumUrlObject.TABLES_BY_MODEL, EnumUrlTerm.EMBEDDED_ID, "7", BASE));
        assertEquals(BASE + "/api/perfIQ/monitoringapi/DSAlerts",
                UrlBuilder.build(EnumUrlObject.MONITORING_DS_ALERTS, null, null, BASE));
        // The search value is form-encoded: the space becomes "+" and "&" becomes "%26".
        assertEquals(BASE + "/agentCore/rest/sqlEditorOther?q=a+b%26c",
                UrlBuilder.build(EnumUrlObject.OTHER_INSTANCES, EnumUrlTerm.SEARCH, "a b&c", BASE));
    }

    @Test
    public void searchUsesTheDefaultPrefixAndSearchPathWithoutObject() {
        // A search without an object goes to /api/v1/search. A search on an object uses /api/v1
        // with the object's last path segment, not the object's own /api/perfIQ/monitoringapi
        // prefix.
        assertEquals(BASE + "/api/v1/search?q=x", UrlBuilder.buildSearch(null, EnumUrlTerm.SEARCH, "x", BASE));
        assertEquals(BASE + "/api/v1/DSAlerts?q=x",
                UrlBuilder.build(EnumUrlMethod.SEARCH, EnumUrlObject.MONITORING_DS_ALERTS, EnumUrlTerm.SEARCH, "x", BASE));
    }

    @Test
    public void paramsPutTheIdFirstAndSkipEmptyValues() {
        // ID becomes a "/123" path segment placed first, even though it was inserted third. The
        // empty SINCE is skipped. LIMIT and OFFSET follow in insertion order, and a null map gives
        // "".
        Map<EnumUrlTerm, String> params = new LinkedHashMap<>();
        params.put(EnumUrlTerm.LIMIT, "10");
        params.put(EnumUrlTerm.SINCE, "");
        params.put(EnumUrlTerm.ID, "123");
        params.put(EnumUrlTerm.OFFSET, "20");
        assertEquals("/123?limit=10&offset=20", UrlBuilder.getParams(params));
        assertEquals("", UrlBuilder.getParams(null));
    }

    @Test
    public void appendParamsAddsOneSeparator() {
        // appendParams adds "?" or "&" only when the URL does not already end with one.
        assertEquals("x?limit=10", UrlBuilder.appendParams("x", EnumUrlTerm.LIMIT, "10"));
        assertEquals("x?a=1&limit=10", UrlBuilder.appendParams("x?a=1", EnumUrlTerm.LIMIT, "10"));
        assertEquals("x?limit=10", UrlBuilder.appendParams("x?", EnumUrlTerm.LIMIT, "10"));
        assertEquals("x?a=1&limit=10", UrlBuilder.appendParams("x?a=1&", EnumUrlTerm.LIMIT, "10"));
    }

    @Test
    public void urlFieldsListTableQualifiedNamesUnencoded() {
        // Each field is prefixed with the group name and a dot, and fields are joined by commas. A
        // null group gives bare names. As a FIELDS parameter, the commas and dots stay unencoded.
        Collection<Enum<?>> fields = Arrays.<Enum<?>>asList(EnumCommonField.ID, EnumCommonField.NAME);
        String list = UrlBuilder.getUrlFields(EnumGroupField.GROUPS, fields);
        assertEquals("groups.id,groups.name", list);
        assertEquals("id,name", UrlBuilder.getUrlFields(null, fields));
        assertEquals("?fields=groups.id,groups.name", UrlBuilder.getParams(EnumUrlTerm.FIELDS, list));
    }
}
