/*
 * Gives model-keyed cache tables two removal paths, one by a list of model ids and one by
 * datasource, with the SQL text supplied by each subclass.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class AbstractCacheModelObject extends ConnectCacheTableImpl {

    abstract String getDeleteByModelsSQL();

    abstract String getDeleteByDatasourceSQL();

    void deleteByModels(Connection connection, String... modelIds) throws ConnectException {
        String ids = concat(modelIds);
        // The joined ids fill the %s of the subclass SQL; when they join to nothing, NO_IDS takes
        // their place.
        delete(String.format(getDeleteByModelsSQL(), ids.isEmpty() ? NO_IDS : ids));
    }

    void deleteByDatasource(Connection connection, String datasourceId) throws ConnectException {
        PreparedStatement deleteStatement = getDeleteStatement(connection, getDeleteByDatasourceSQL());
        try {
            // Both placeholders take the same id: the first picks the datasource's models and the
            // second excludes that datasource when other mappings are counted. The statement is
            // only queued with addBatch, and hasDeleteBatch records that a delete is waiting.
            deleteStatement.setString(1, datasourceId);
            deleteStatement.setString(2, datasourceId);
            deleteStatement.addBatch();
            hasDeleteBatch = true;
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }

}
