/*
 * Base for cache object handlers of types T and P, keeping the cache database given at
 * construction for subclasses to use.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.cache.ConnectCacheDatabase;
import com.lanronia.client.core.cache.ConnectCacheObjectHandler;

public abstract class AbstractCacheObjectHandler<T, P> implements ConnectCacheObjectHandler<T, P> {

    protected static final String EMPTY = "";

    protected ConnectCacheDatabase database;

    public AbstractCacheObjectHandler(ConnectCacheDatabase database) {
        this.database = database;
    }

    /**
     * Null gives null; any other text goes to Integer.valueOf, so "42" gives 42 and "abc" throws
     * NumberFormatException.
     */
    protected Integer parseInteger(String value) {
        Integer result = null;
        if (value != null) {
            result = Integer.valueOf(value);
        }
        return result;
    }

}
