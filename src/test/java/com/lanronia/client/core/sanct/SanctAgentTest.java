/*
 * Checks the licence helpers in two ways. SanctAgent is tested against a licence library that
 * refuses everything: it gives no slips, throws SanctException for the registration key and
 * decodes no slip. JitLicensePackage's attribute lookups are tested against a hand-built slip of
 * three products.
 */
package com.lanronia.client.core.sanct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;

import org.junit.Test;

public class SanctAgentTest {

    /**
     * The custom RepoAccess attribute returns repoAccess, and every standard attribute returns
     * "standard-" plus repoAccess. A result therefore shows both which product it came from and
     * which kind of attribute was read.
     */
    private static Product product(final int productId, final int skuId, final String repoAccess) {
        return new Product() {
            public int getProductId() { return productId; }
            public int getSkuId() { return skuId; }
            public String[] getStandardKeys() { return new String[] { "RepoAccess" }; }
            public String[] getCustomKeys() { return new String[] { "Other", "RepoAccess" }; }
            public String getStandardAttributeValue(String key) { return "standard-" + repoAccess; }
            public String getCustomAttributeValue(String key) { return key.equals("RepoAccess") ? repoAccess : "other"; }
        };
    }

    /**
     * Products 5/1, 5/2 and 6/1. The envelope has a value only for "nodelock.session", and the
     * node lock is 77.
     */
    private static final LicensePackage SLIP = new LicensePackage() {
        public Product[] getProductLicenses() {
            return new Product[] { product(5, 1, "k51"), product(5, 2, "k52"), product(6, 1, "k61") };
        }
        public String getEnvelopeValue(String key) { return key.equals("nodelock.session") ? "1234" : null; }
        public long getNodeLock() { return 77L; }
    };

    @Test
    public void refusingLicenceLibraryGivesNoSlipsKeyOrDecodedSlip() {
        assertEquals(0, SanctAgent.INSTANCE.getWholeSlipSet().length);
        try {
            SanctAgent.INSTANCE.getRegistrationKey();
            fail("the licence stand-in gives no registration key");
        } catch (SanctException expected) {
        }
        assertNull(SanctAgent.INSTANCE.urldecodeSlip("slip"));
        assertNull(JitLicensePackage.UTILS.urldecodeSlip("slip"));
    }

    @Test
    public void attributeLookupMatchesProductAndSku() {
        JitLicensePackage utils = JitLicensePackage.UTILS;
        // An exact product and SKU picks that product. Without a SKU, the test expects the first
        // product with the id (5/1 comes before 5/2). Without either, it expects the first product
        // overall. An unknown id or a null slip gives null.
        assertEquals("k52", utils.getPrivateKey(SLIP, 5, 2));
        assertEquals("k51", utils.getPrivateKey(SLIP, 5, null));
        assertEquals("k61", utils.getPrivateKey(SLIP, 6, null));
        assertEquals("k51", utils.getPrivateKey(SLIP, null, null));
        assertNull(utils.getPrivateKey(SLIP, 7, null));
        assertNull(utils.getPrivateKey(null, 5, 1));
        assertEquals("standard-k61", utils.getStandardRepoAccessValue(SLIP, "RepoAccess", 6, 1));
        assertEquals("1234", utils.getEnvelopeNodeLockSession(SLIP));
        assertEquals(Long.valueOf(77L), utils.getNodeLock(SLIP));
        assertNull(utils.getNodeLock(null));
    }
}
