/*
 * Token container whose slip is decoded from a url-encoded string through the license manager.
 * Product and sku ids may be null. One constructor also checks the token's envelope value, and the
 * container answers false to requireSlipOwnership.
 */
package com.lanronia.client.core.passwordlocker.stock;

import com.tormevo.sanctuary.c8.SanctException;
import com.lanronia.client.core.passwordlocker.AbstractTokenContainerImpl;
import com.lanronia.client.core.sanct.JitLicensePackage;

/**
 * Implementation for Stock token container
 */
class StockTokenContainerImpl extends AbstractTokenContainerImpl {
    
    protected StockTokenContainerImpl(String urlencodedSlip, Integer productId, Integer skuId) {
        // When decoding fails, urldecodeSlip returns null, so super receives a null slip together
        // with the original string.
        super(JitLicensePackage.UTILS.urldecodeSlip(urlencodedSlip), urlencodedSlip, productId, skuId);
    }

    protected StockTokenContainerImpl(String urlencodedSlip) {
        this(urlencodedSlip, null, null);
    }

    /**
     * Runs the single-string constructor first and throws SanctException when the token is null or
     * its envelope value differs from the given one.
     */
    protected StockTokenContainerImpl(String slipValue, String envelopeValue) throws SanctException {
        this(slipValue);

        // the token's envelope value must match the given one
        if (null == getToken() || !getToken().compareEnvelopeValue(envelopeValue)) {
            throw new SanctException("Envelope Value does not match with urlencodedSlip"); //$NON-NLS-1$
        }
    }

    @Override
    protected boolean requireSlipOwnership() {
        return false;
    }
}
