/*
 * Manages the cached column table, which holds one row per column of a database object, tied to
 * its object by objectId and to its model by modelId. selectByDatabaseObject reads one object's
 * columns, either in full or as ids only. The remaining overrides hand the DDL, insert and delete
 * statements to the inherited table code.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ConnectCacheTableColumn represents the cached column table.
 */
class ConnectCacheTableColumn extends AbstractCacheModelObject {	
    /**
     * Fifteen columns in insert order; length, precision and scale are stored as text, and
     * nullable as a single character.
     */
    private final static String CREATE_DDL = "create cached table column(modelId varchar(10), objectId varchar(10), id varchar(10), name varchar(128), link varchar(150), url varchar(150),"
            + " description varchar(4000), attributeName varchar(128), datatype varchar(128), defaultValue varchar(128),"
            + " domain varchar(128), length varchar(15), precision varchar(15), scale varchar(15), nullable varchar(1))";
    private final static String PK_DDL = "alter table column add constraint pk_column primary key(id)";
    /**
     * Both selects filter on objectId, which this index serves; im_column serves the deletes by
     * modelId.
     */
    private final static String OBJECT_INDEX_DDL = "create index io_column on column(objectId)";
    private final static String MODEL_INDEX_DDL = "create index im_column on column(modelId)";
    
    /**
     * Selects every column except modelId and objectId.
     */
    private final static String SELECT_SQL = "select id, name, link, url, description, attributeName, datatype, defaultValue, domain, length, precision, scale, nullable from column where objectId=?";
    private final static String SELECT_ID_SQL = "select id from column where objectId=?";
	private final static String INSERT_SQL = "insert into column values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private final static String DELETE_SQL = "delete from column";
    private final static String DELETE_BY_MODELS_SQL = "delete from column where modelId in (%s)";
    /**
     * Deletes the columns of models mapped to the given datasource alone, using the two
     * placeholders of MODEL_ONE_MAPPING_SQL.
     */
    private final static String DELETE_BY_DATASOURCE_SQL = "delete from column c where c.modelId in" + MODEL_ONE_MAPPING_SQL;
	
	/**
     * Return a ResultSet for a cached column query based on the given
     * arguments.
     * 
     * @param connection
     *            the Connection object
     * @param objectId
     *            the database_object id
     * @param idOnly
     *            whether only the column ids are selected
     * @return the ResultSet object
     * @throws ConnectException
     *             if there are any errors.
     */
    ResultSet selectByDatabaseObject(Connection connection, String objectId, boolean idOnly) throws ConnectException {
        // With idOnly set, the result holds just the id column, so readers must match the query
        // that ran.
        PreparedStatement preparedStatement = getSelectStatement(connection, idOnly?SELECT_ID_SQL:SELECT_SQL);
        try {
            preparedStatement.setString(1, objectId);
            preparedStatement.execute();

            return preparedStatement.getResultSet();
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
        return new String[] { PK_DDL, OBJECT_INDEX_DDL, MODEL_INDEX_DDL };
    }

	@Override
	String getInsertSQL() {
		return INSERT_SQL;
	}

    @Override
    String getDeleteSQL() {
        return DELETE_SQL;
    }
    
    @Override
    String getDeleteByModelsSQL() {
        return DELETE_BY_MODELS_SQL;
    }
    
    @Override
    String getDeleteByDatasourceSQL() {
        return DELETE_BY_DATASOURCE_SQL;
    }
	
}
