/*
 * Helpers for working with a license package: converting it to and from string form, reading its
 * node lock and node-lock session envelope entry, and finding a product attribute such as
 * RepoAccess. The three readers check the slip with isValid and return null when that check fails.
 * All calls go through the shared UTILS instance, and build always returns null.
 */
package com.lanronia.client.core.sanct;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.Product;
import com.lanronia.client.core.types.AbstractLazyInitializedObject;

public class JitLicensePackage extends AbstractLazyInitializedObject<LicensePackage> {
    public final static JitLicensePackage UTILS = new JitLicensePackage();
    
    private final static String ENVELOPE_NODELOCK_SESSION = "nodelock.session"; //$NON-NLS-1$
    
    private final static String CUSTOM_REPO_ACCESS = "RepoAccess"; //$NON-NLS-1$
    
    protected JitLicensePackage() {
    }
    
    @Override
    protected LicensePackage build() {
        return null;
    }
    
    /**
     * Uses the package's toString as its url-encoded form, so a null slip throws
     * NullPointerException.
     */
    public String urlencodeSlip(LicensePackage slip) {
        return slip.toString();
    }
    
    /**
     * Delegates to SanctAgent, which returns null when there is no license manager or parsing
     * throws SanctException.
     */
    public LicensePackage urldecodeSlip(String slipValue) {
        return SanctAgent.INSTANCE.urldecodeSlip(slipValue);
    }
    
    public String getEnvelopeNodeLockSession(LicensePackage slip) {
        String result = null;
        if (UTILS.isValid(slip)){
            result = slip.getEnvelopeValue(ENVELOPE_NODELOCK_SESSION);
        }

        return result;
    }
    
    public Long getNodeLock(LicensePackage slip) {
        Long result = null;
        if (UTILS.isValid(slip)){
            result = slip.getNodeLock();
        }

        return result;
    }
    
    /**
     * Reads the custom attribute named RepoAccess from the first product license that matches the
     * ids.
     */
    public String getPrivateKey(LicensePackage slip, Integer productId, Integer skuId) {
        return getCustomRepoAccessValue(slip, CUSTOM_REPO_ACCESS, productId, skuId);
    }
    
    protected String getCustomRepoAccessValue(LicensePackage slip, String privateKey, Integer productId, Integer skuId) {
        return getAttributeValue(slip, true, privateKey, productId, skuId);
    }
    
    protected String getStandardRepoAccessValue(LicensePackage slip, String privateKey, Integer productId, Integer skuId) {
        return getAttributeValue(slip, false, privateKey, productId, skuId);
    }
    
    /**
     * Scans product licenses in order. A null productId or skuId matches any value, so (null, 7)
     * accepts every product with sku 7. The method returns the value of the first key equal to
     * attribKey, taken from custom or standard keys according to isCustomValue, or null when
     * nothing matches.
     */
    protected String getAttributeValue(LicensePackage slip, boolean isCustomValue, String attribKey, Integer productId, Integer skuId) {
        String result = null;
        if (UTILS.isValid(slip)){
            for (Product productLicense : slip.getProductLicenses()){
                if ((null == productId || productLicense.getProductId() == productId.intValue()) && (null == skuId || productLicense.getSkuId() == skuId.intValue())){
                    for (String key : isCustomValue ? productLicense.getCustomKeys() : productLicense.getStandardKeys()){
                        if (key.equals(attribKey)){
                            result = isCustomValue ? productLicense.getCustomAttributeValue(key) : productLicense.getStandardAttributeValue(key);
                            System.out.println("+ Found " + attribKey + " - " + result); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }
}
