/*
 * Factory that builds a stock token container from the url-encoded slip stored under bundle key
 * Inner.1. It returns the container only when it reports itself valid for the password locker.
 */
package com.lanronia.client.core.passwordlocker.stock;

import com.lanronia.client.core.passwordlocker.AbstractJitTokenContainer;
import com.lanronia.client.core.passwordlocker.inner.Inner;

/**
 * Factory class for creating StockTokenContainerImpl instances preloaded with specific Token
 */
public class JitStockTokenContainerImpl extends AbstractJitTokenContainer<StockTokenContainerImpl> {
    static final String URLENCODED_LAST_RESORT_SLIP = Inner.getString("Inner.1"); //$NON-NLS-1$

    private static StockTokenContainerImpl lastResortStockInstance;

    @Override
    protected StockTokenContainerImpl buildValidTokenContainer(Integer productId, Integer skuId) {
        StockTokenContainerImpl result;
        result = new StockTokenContainerImpl(URLENCODED_LAST_RESORT_SLIP);
        // The latest container is kept in the static field even when it is invalid and the caller
        // receives null.
        lastResortStockInstance = result;
        return result.isValidForPasswordLocker() ? result : null;
    }
}
