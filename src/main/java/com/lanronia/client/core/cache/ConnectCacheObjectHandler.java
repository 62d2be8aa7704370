package com.lanronia.client.core.cache;

import com.lanronia.client.core.ConnectException;

import java.util.Collection;

/**
 * Provides a cache interface for all Connect Model objects.
 * 
 * 
 * @param <T>
 *            the type of Model objects to cache, i.e. Datasource, Function,
 *            Model, etc...
 * @param <P>
 *            the type of parameter needed to query the total set of Models for
 *            their cache status and updated values.
 */
public interface ConnectCacheObjectHandler<T, P> {

    /**
     * Stores one Model; unlike get and delete it takes a single object rather than varargs.
     */
    public void cache(T model) throws ConnectException;

    /**
     * A generic varargs parameter, so callers passing P values may get unchecked generic array
     * warnings.
     */
    public Collection<T> get(P... parameter) throws ConnectException;

    /**
     * Deletes a Collection of cached Models.
     * 
     * @param parameter
     * @throws ConnectException
     */
    public void delete(P... parameter) throws ConnectException;
}
