package com.lanronia.client.core.passwordlocker.slip;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.lanronia.client.core.passwordlocker.AbstractJitTokenContainer;
import com.lanronia.client.core.sanct.SanctAgent;

/**
 * Factory class for creating SlipTokenContainerImpl instances.
 * Creates an instance of a container holding a Token (a set of keys)
 * from the first valid Slip from the list of slips
 */
public class JitSlipTokenContainerImpl extends AbstractJitTokenContainer<SlipTokenContainerImpl> {
    /**
     * Returns a container for the first slip in the whole slip set that is valid for the password
     * locker. Returns null when none is, including when the set is empty.
     */
    @Override
    protected SlipTokenContainerImpl buildValidTokenContainer(Integer productId, Integer skuId) {
        SlipTokenContainerImpl result;
        for (LicensePackage slip : SanctAgent.INSTANCE.getWholeSlipSet()) {
            result = new SlipTokenContainerImpl(slip, productId, skuId);
            if (result.isValidForPasswordLocker()) {
                return result;
            }
        }
        return null;
    }
}
