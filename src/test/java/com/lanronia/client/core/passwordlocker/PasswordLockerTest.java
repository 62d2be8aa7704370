/*
 * Tests the password-locker pieces: the order in which AbstractJitTokenContainer falls back
 * between product and SKU, the token container built when there is no licence, the JSON converter
 * for tokens, and how decrypt treats nodes without encrypted text. The default converters are
 * registered once, before any test of the class runs.
 */
package com.lanronia.client.core.passwordlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanronia.client.core.ConverterRegistry;
import com.lanronia.client.core.json.impl.HttpContentHandlerImpl;
import com.lanronia.client.core.passwordlocker.impl.JitTokenContainerImpl;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class PasswordLockerTest {

    @BeforeClass
    public static void registerConverters() {
        ConverterRegistry.registerDefaultConverters();
    }

    /**
     * Logs each (productId, skuId) pair that the base class asks for, as "product/sku" text, and
     * returns a real container only for the pair named by succeedsAt. The tests can then read from
     * attempts both the fallback order and the step where it stopped.
     */
    private static final class Recording extends AbstractJitTokenContainer<PasswordLockerTokenContainer> {
        final List<String> attempts = new ArrayList<>();
        private final String succeedsAt;

        Recording(Integer productId, Integer skuId, String succeedsAt) {
            super(productId, skuId);
            this.succeedsAt = succeedsAt;
        }

        @Override
        protected PasswordLockerTokenContainer buildValidTokenContainer(Integer productId, Integer skuId) {
            // Concatenating a null Integer gives "null", so a call without a SKU is logged as, for
            // example, "7/null".
            attempts.add(productId + "/" + skuId);
            return attempts.get(attempts.size() - 1).equals(succeedsAt) ? new JitTokenContainerImpl().get() : null;
        }
    }

    @Test
    public void containerFallsBackFromProductAndSkuToProductToNeither() {
        // succeedsAt "7/3" is met on the first try, so only one attempt is logged.
        Recording specific = new Recording(7, 3, "7/3");
        specific.get();
        assertEquals(List.of("7/3"), specific.attempts);

        Recording productOnly = new Recording(7, 3, "7/null");
        productOnly.get();
        assertEquals(List.of("7/3", "7/null"), productOnly.attempts);

        // No pair matches "nothing", so all three steps are tried: 7/3, then 7/null, then
        // null/null. After that, get() returns null.
        Recording none = new Recording(7, 3, "nothing");
        assertNull(none.get());
        assertEquals(List.of("7/3", "7/null", "null/null"), none.attempts);

        // Without a SKU, the product-and-SKU step is skipped. The test expects isValid to run the
        // same fallback and to be false when nothing is found.
        Recording noSku = new Recording(7, null, "nothing");
        assertFalse(noSku.isValid());
        assertEquals(List.of("7/null", "null/null"), noSku.attempts);
    }

    @Test
    public void withoutLicenceTheInnerModeIsChosenAndFailsTheLicenceCheck() {
        // With no licence present, the test expects the inner-mode container, carrying the fixed
        // slip "!Inner.1!", and expects it to fail the password-locker check.
        PasswordLockerTokenContainer container = new JitTokenContainerImpl().get();
        assertEquals("InnerTokenContainerImpl", container.getClass().getSimpleName());
        assertEquals("!Inner.1!", container.getToken().getUrlencodedSlip());
        assertFalse(container.isValidForPasswordLocker());
    }

    @Test
    public void tokenConverterWritesTheSlipBase64AndTheEnvelopeValue() throws Exception {
        PasswordLockerTokenJSONConverter converter = new PasswordLockerTokenJSONConverter();
        // The converter writes the slip as Base64, so decoding the node's text gives back
        // "slip%3D1". A null container converts to an empty node.
        JsonNode node = converter.convert(new PasswordLockerToken("slip%3D1", "1234"));
        assertEquals("slip%3D1", new String(Base64.decodeBase64(node.get("slip").asText()), "UTF-8"));
        assertEquals("1234", node.get("envelopeValue").asText());
        assertEquals(0, converter.convert((PasswordLockerTokenContainer) null).size());

        // Reading a node does not decode the Base64, so the slip read back is the encoded text
        // taken from the node.
        PasswordLockerToken read = converter.convert(node);
        assertEquals(node.get("slip").asText(), read.getUrlencodedSlip());
        assertEquals("1234", read.getEnvelopeValue());
        assertEquals(2, converter.convertToList(HttpContentHandlerImpl.UTILS.read("[{\"slip\":\"a\"},{\"slip\":\"b\"}]")).size());
    }

    @Test
    public void decryptGivesNullForNodesWithoutText() throws Exception {
        // decrypt is expected to give null in each case: a null node, a non-text PasswordLocker
        // field, a missing field, an empty string, and a bare text node that is not encrypted.
        PasswordLockerService service = PasswordLockerService.UTILS;
        assertNull(service.decrypt((JsonNode) null));
        assertNull(service.decrypt(HttpContentHandlerImpl.UTILS.read("{\"PasswordLocker\":5}")));
        assertNull(service.decrypt(HttpContentHandlerImpl.UTILS.read("{\"other\":\"x\"}")));
        assertNull(service.decrypt(HttpContentHandlerImpl.UTILS.read("{\"PasswordLocker\":\"\"}")));
        assertNull(service.decrypt(HttpContentHandlerImpl.UTILS.read("\"not-encrypted\"")));
    }
}
