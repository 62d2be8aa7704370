/*
 * Extends the model-keyed cache table base with a lookup by one database object id. Each subclass
 * supplies the select text, and selectByDatabaseObject binds the id to its first placeholder, runs
 * it and returns the statement's result set. SQL errors come back as ConnectException carrying
 * only the message.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

abstract class AbstractCacheDatabaseObject extends AbstractCacheModelObject {

    abstract String getSelectByDatabaseObjectSQL();

    ResultSet selectByDatabaseObject(Connection connection, String objectId) throws ConnectException {
        PreparedStatement selectStatement = getSelectStatement(connection, getSelectByDatabaseObjectSQL());
        try {
            selectStatement.setString(1, objectId);
            selectStatement.execute();
            return selectStatement.getResultSet();
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }

}
