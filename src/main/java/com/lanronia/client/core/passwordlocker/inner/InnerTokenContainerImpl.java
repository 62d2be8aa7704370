/*
 * Token container built from values passed in directly: the slip, its url-encoded form, an
 * envelope value, product and sku ids, and a private key. It answers false to
 * requireSlipOwnership.
 */
package com.lanronia.client.core.passwordlocker.inner;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.lanronia.client.core.passwordlocker.AbstractTokenContainerImpl;

/**
 * Implementation for Inner login token container
 */
class InnerTokenContainerImpl extends AbstractTokenContainerImpl {
    
    protected InnerTokenContainerImpl(LicensePackage slip, String urlencodedSlip, String envelopeValue, Integer productId, Integer skuId, String privateKey) {
        super(slip, urlencodedSlip, envelopeValue, productId, skuId, privateKey);
    }

    @Override
    protected boolean requireSlipOwnership() {
        return false;
    }
}
