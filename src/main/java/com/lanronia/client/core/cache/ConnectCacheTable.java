package com.lanronia.client.core.cache;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;

/**
 * Set of operations to be performed on Connect AD cache tables
 *
 */
public interface ConnectCacheTable {

    /**
     * Supplies the JDBC Connection the table works on; no other method takes one, so this has to
     * come first.
     */
    public void initialize(Connection connection) throws ConnectException;

    /**
     * Stores a cache entry
     * 
     * @param params
     * @throws ConnectException
     */
    public void insert(String... params) throws ConnectException;

    /**
     * Drops a connected cache table.
     * 
     * @throws ConnectException
     */
    public void delete() throws ConnectException;

    /**
     * Executes the batched insert statement per each call of insert(params...)
     * method.
     * 
     * @throws ConnectException
     */
    public void executeBatch() throws ConnectException;

    /**
     * Close the connected table.
     * 
     * @throws ConnectException
     */
    public void close() throws ConnectException;
}
