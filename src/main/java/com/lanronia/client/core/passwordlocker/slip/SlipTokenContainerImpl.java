package com.lanronia.client.core.passwordlocker.slip;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.lanronia.client.core.passwordlocker.AbstractTokenContainerImpl;
import com.lanronia.client.core.sanct.JitLicensePackage;

/**
 * Implementation for Slip token container
 */
class SlipTokenContainerImpl extends AbstractTokenContainerImpl {
    
    /**
     * The url-encoded form comes from slip.toString(), so slip must be non-null.
     */
    protected SlipTokenContainerImpl(LicensePackage slip, Integer productId, Integer skuId) {
        /**
         * when no specific slip value is provided, we are using a slip from a slip set
         */
        super(slip, JitLicensePackage.UTILS.urlencodeSlip(slip), productId, skuId);
    }

    /**
     * Slip-set containers require slip ownership, unlike the inner and stock ones.
     */
    @Override
    protected boolean requireSlipOwnership() {
        return true;
    }
}
