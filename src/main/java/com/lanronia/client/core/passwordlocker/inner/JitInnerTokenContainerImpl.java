package com.lanronia.client.core.passwordlocker.inner;

import com.lanronia.client.core.passwordlocker.AbstractJitTokenContainer;

/**
 * Factory class for creating InnerTokenContainerImpl instances.
 * Creates an instance of a container holding a Token (a set of keys) from the single Inner slip
 * stored in the Inner resource bundle.
 */
public class JitInnerTokenContainerImpl extends AbstractJitTokenContainer<InnerTokenContainerImpl> {
    private final static String URLENCODED_LAST_RESORT_SLIP = Inner.getString("Inner.1"); //$NON-NLS-1$

    private final static String LAST_RESORT_ENVELOPE_VALUE_STRING = Inner.getString("Inner.2"); //$NON-NLS-1$

    private final static String LAST_RESORT_PRIVATE_KEY = Inner.getString("Inner.3"); //$NON-NLS-1$
    
    /**
     * Holds the container from the most recent build; every build replaces it.
     */
    private static InnerTokenContainerImpl lastResortInstance;
    
    /**
     * Always builds a new container from the three bundle values, with a null slip and ids of 0.
     * The requested productId and skuId are ignored, and no validity check is made.
     */
    @Override
    protected InnerTokenContainerImpl buildValidTokenContainer(Integer productId, Integer skuId) {
        lastResortInstance = new InnerTokenContainerImpl(null, URLENCODED_LAST_RESORT_SLIP, LAST_RESORT_ENVELOPE_VALUE_STRING, 0, 0, LAST_RESORT_PRIVATE_KEY);
        return lastResortInstance;
    }
}
