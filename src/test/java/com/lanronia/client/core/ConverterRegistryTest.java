/*
 * Checks the default converters, registered once before the test runs. The ConnectException
 * converter turns a status object into an exception, or into null when the status is 200. The
 * ConnectMetadata converter reads the paging numbers of a metadata object. Asking for a class with
 * no converter throws MissingConverterException with a message.
 */
package com.lanronia.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanronia.client.core.json.MissingConverterException;
import com.lanronia.client.core.json.impl.HttpContentHandlerImpl;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConverterRegistryTest {

    @BeforeClass
    public static void registerConverters() {
        ConverterRegistry.registerDefaultConverters();
    }

    @Test
    public void defaultConvertersReadServerErrorsAndPageMetadata() throws Exception {
        ConnectException error = ConverterRegistry.getConverter(ConnectException.class)
                .convert(HttpContentHandlerImpl.UTILS.read("{\"status\":404,\"message\":\"No such model\"}"));
        assertEquals(404, error.getStatus());
        assertEquals("No such model", error.getMessage());
        // A 200 status is not an error, so the converter gives null instead of an exception.
        assertNull(ConverterRegistry.getConverter(ConnectException.class)
                .convert(HttpContentHandlerImpl.UTILS.read("{\"status\":200,\"message\":\"OK\"}")));

        // The converter is given the inner metadata object, not the whole page.
        ConnectMetadata metadata = ConverterRegistry.getConverter(ConnectMetadata.class).convert(HttpContentHandlerImpl.UTILS
                .read("{\"metadata\":{\"totalCount\":42,\"limit\":10,\"offset\":20}}").get("metadata"));
        assertEquals(42, metadata.getTotalCount());
        assertEquals(10, metadata.getLimit());
        assertEquals(20, metadata.getOffset());

        try {
            // StringBuilder serves here as a class that was never registered.
            ConverterRegistry.getConverter(StringBuilder.class);
            fail("a class without a converter");
        } catch (MissingConverterException e) {
            assertNotNull(e.getMessage());
        }
    }
}
