/*
 * Manages the cached datasource_mapping table, whose rows link a datasource to a model with a rank
 * and optional catalog and schema names. insertDatasourceMapping queues rows and
 * deleteByDatasource queues deletes; neither writes anything until the inherited executeBatch runs
 * the batches, deletes first. selectByDatasource returns one datasource's mappings in rank order,
 * the same order the model and database object lookups use.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ConnectCacheDatasourceMapping represents the cached datasource_mapping table.
 */
class ConnectCacheDatasourceMapping extends ConnectCacheTableImpl {
    /**
     * One-based position of rank in CREATE_DDL (id, link, url, rank, ...); it has to change if the
     * column order changes.
     */
    final private static int RANK_COLUMN = 4;
    private final static String CREATE_DDL = "create cached table datasource_mapping(id varchar(10), link varchar(150),"
            + " url varchar(150), rank integer, datasourceId varchar(10), modelId varchar(10), catalogId varchar(10), catalogName varchar(128), ucase_catalogName varchar(128), "
            + "schemaId varchar(10), schemaName varchar(128), ucase_schemaName varchar(128))";
    private final static String PK_DDL = "alter table datasource_mapping add constraint pk_datasource_mapping primary key(id)";
    /**
     * Serves the catalog filter that the database object lookup applies through its join on this
     * table.
     */
    private final static String OBJECT_INDEX_DDL = "create index io_datasource_mapping on datasource_mapping(ucase_catalogName,ucase_schemaName)";
    private final static String DS_INDEX_DDL = "create index ids_datasource_mapping on datasource_mapping(datasourceId)";

    /**
     * Returns ten of the twelve columns, leaving out the two upper-cased copies.
     */
    private final static String SELECT_SQL = "select id, link, url, rank, datasourceId, modelId, catalogId, catalogName, schemaId, schemaName from datasource_mapping where datasourceId=? order by rank";
    private final static String INSERT_SQL = "insert into datasource_mapping values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private final static String DELETE_SQL = "delete from datasource_mapping";
    private final static String DELETE_BY_DATASOURCE_SQL = "delete from datasource_mapping where datasourceId=?";

    /**
     * Adds a datasource_mapping row to the insert batch.
     * 
     * @param rank
     *            the value of the rank column (the 4th column)
     * @param values
     *            the string values of all the other columns, in column order
     */
    void insertDatasourceMapping(Integer rank, String... values) throws ConnectException {
        try {
            // The rank is not among the values, so there is one more parameter than strings.
            // Example: eleven strings fill twelve placeholders, with values[0..2] at 1-3, rank at
            // 4 and values[3..10] at 5-12; pos advances only for string columns. setInt unboxes
            // rank, so it must not be null.
            int len = values.length + 1;
            int pos = 0;
            for (int i = 0; i < len; i++) {
                if (i + 1 != RANK_COLUMN) insertPreparedStatement.setString(i + 1, values[pos++]);
                else insertPreparedStatement.setInt(RANK_COLUMN, rank);
            }
            insertPreparedStatement.addBatch();
            hasInsertBatch = true;
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }

    ResultSet selectByDatasource(Connection connection, String datasourceId) throws ConnectException {
        PreparedStatement selectStatement = getSelectStatement(connection, SELECT_SQL);
        try {
            selectStatement.setString(1, datasourceId);
            selectStatement.execute();
            return selectStatement.getResultSet();
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }

    void deleteByDatasource(Connection connection, String datasourceId) throws ConnectException {
        // The delete statement is prepared only on first use and reused after that, so each call
        // adds one more datasource id to the same batch, and nothing is removed until executeBatch
        // runs.
        PreparedStatement preparedStatement = getDeleteStatement(connection, DELETE_BY_DATASOURCE_SQL);
        try {
            preparedStatement.setString(1, datasourceId);
            preparedStatement.addBatch();
            hasDeleteBatch = true;
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }
    
    @Override
    String getCreateSQL() {
        return CREATE_DDL;
    }

    @Override
    String[] getIndexesSQL() {
        return new String[] { PK_DDL, OBJECT_INDEX_DDL, DS_INDEX_DDL };
    }

    @Override
    String getInsertSQL() {
        return INSERT_SQL;
    }

    @Override
    String getDeleteSQL() {
        return DELETE_SQL;
    }
}
