/*
 * Manages the cached database_object table, which holds one row per database object of a model
 * along with upper-cased copies of its name and schema for case-insensitive lookups. The get...SQL
 * overrides hand the table definition, indexes, insert and delete statements to the inherited
 * table code. The select and count methods each prepare their own statement on the given
 * connection. Lookups by datasource join through datasource_mapping on modelId, so they return
 * rows only where that table maps the model. Every SQLException is rethrown as a ConnectException
 * carrying only its localized message.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ConnectCacheDatabaseObject represents the cached database_object table.
 */
class ConnectCacheDatabaseObject extends AbstractCacheModelObject {
    /**
     * Eleven columns, in the order INSERT_SQL binds them; the filters compare against ucase_name
     * and ucase_schema, so those columns must hold the upper-cased name and schema for a match.
     */
    private final static String CREATE_DDL = "create cached table database_object(modelId varchar(10), id varchar(10), name varchar(128), ucase_name varchar(128),"
            + "link varchar(150), url varchar(150), description varchar(4000), schema varchar(128), ucase_schema varchar(128), objectType varchar(1), entityName varchar(128) )";
    private final static String PK_DDL = "alter table database_object add constraint pk_database_object primary key(id)";
    /**
     * Serves the datasource lookup, which always filters on objectType and optionally on
     * ucase_schema and ucase_name.
     */
    private final static String OBJECT_INDEX_DDL = "create index io_database_object on database_object(objectType,ucase_schema,ucase_name)";
    private final static String MODEL_INDEX_DDL = "create index im_database_object on database_object(modelId)";
    
    private final static String AND = " and ";
    /**
     * A row with no schema (null or empty) matches whatever schema is asked for, so schema-less
     * objects come back for every schema filter.
     */
    private final static String WHERE_SCHEMA = "(d.ucase_schema is null or d.ucase_schema=? or d.ucase_schema='')";
    private final static String WHERE_NAME = "d.ucase_name=?";
    /**
     * The same leniency applies on the mapping side: a mapping without a catalog name matches any
     * requested catalog.
     */
    private final static String WHERE_CATALOGNAME = "(dm.ucase_catalogName is null or dm.ucase_catalogName=? or dm.ucase_catalogName='')";
    /**
     * Results follow the mapping rank, so when several models map to the datasource, objects of
     * lower-ranked mappings come first.
     */
    private final static String WHERE_DM_SUFFIX= " order by dm.rank";
    
    private final static String INSERT_SQL = "insert into database_object values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private final static String SELECT_BY_MODEL_SQL = "select id, name, link, url, description, schema, objectType, entityName from database_object where modelId=? and objectType=?";
    //1:objectType,2:datasourceId, then optional name, schema, catalogName
    private final static String SELECT_BY_DATASOURCE_SQL = "select d.id, d.name, d.link, d.url, d.description, d.schema, d.objectType, d.entityName from database_object d inner join datasource_mapping dm on d.modelId=dm.modelId where d.objectType=? and dm.datasourceId=? ";
    private final static String COUNT_SQL = "select count(id) from database_object";
    private final static String DELETE_SQL = "delete from database_object";
    private final static String DELETE_BY_MODELS_SQL = "delete from database_object where modelId in (%s)";
    /**
     * MODEL_ONE_MAPPING_SQL brings two placeholders: the datasource to match, and the one that no
     * other mapping of the model may have. Only objects of models mapped to that datasource alone
     * are deleted.
     */
    private final static String DELETE_BY_DATASOURCE_SQL = "delete from database_object d where d.modelId in" + MODEL_ONE_MAPPING_SQL;

    /**
     * Return a ResultSet for a cached database object query based on the given
     * arguments.
     * 
     * @param connection
     *            the Connection object
     * @param modelId
     *            the model id
     * @param objectType
     *            the object type
     * @return the ResultSet object
     * @throws ConnectException
     *             if there are any errors.
     */
    ResultSet selectByModelObjectType(Connection connection, String modelId, String objectType) throws ConnectException {
        // Binds modelId and then objectType in the order SELECT_BY_MODEL_SQL expects; unlike the
        // datasource lookup, nothing is upper-cased here.
        PreparedStatement preparedStatement = getSelectStatement(connection, SELECT_BY_MODEL_SQL);
        try {
            preparedStatement.setString(1, modelId);
            preparedStatement.setString(2, objectType);
            preparedStatement.execute();
            return preparedStatement.getResultSet();
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }
    
    ResultSet selectByDatasource(Connection connection, String datasourceId, String catalogName, String schemaName, String name, String objectType) throws ConnectException {
        // The SQL text and the bindings below must add the optional filters in the same order
        // (name, schema, catalog) and under the same emptiness test, or values land on the wrong
        // placeholder. Example: name "emp", empty schema and catalog "c1" bind objectType,
        // datasourceId, "EMP", "C1" to four placeholders.
        PreparedStatement preparedStatement = getSelectStatement(connection, getSelectByDatasourceQuery(datasourceId, catalogName, schemaName, name));
        try {
            int i = 0;
            preparedStatement.setString(++i, objectType);
            preparedStatement.setString(++i, datasourceId);
            // Filter values are upper-cased because they are compared with the ucase_ columns.
            if (!isEmpty(name)) preparedStatement.setString(++i, name.toUpperCase());
            if (!isEmpty(schemaName)) preparedStatement.setString(++i, schemaName.toUpperCase());
            if (!isEmpty(catalogName)) preparedStatement.setString(++i, catalogName.toUpperCase());
            preparedStatement.execute();
            return preparedStatement.getResultSet();
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }
    
    /**
     * Return the count of the database_object table.
     * 
     * @param connection
     *            the Connection object
     * @return the row count
     * @throws ConnectException
     *             if there is any error
     */
    long count(Connection connection) throws ConnectException {
        PreparedStatement preparedStatement = getSelectStatement(connection, COUNT_SQL);
        try {
            ResultSet resultSet = preparedStatement.executeQuery();
            
            // A missing or empty result yields 0 rather than an error.
            return (resultSet == null || !resultSet.next()) ? 0 : 
                resultSet.getLong(1);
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

    /**
     * Example: with only name and catalog set, the base query gets " and d.ucase_name=?" and then
     * the catalog clause; the rank ordering always comes last.
     */
    private String getSelectByDatasourceQuery(String datasourceId, String catalogName, String schemaName, String name) {
        StringBuffer sb = new StringBuffer(SELECT_BY_DATASOURCE_SQL);
        if (!isEmpty(name)) sb.append(AND).append(WHERE_NAME);
        if (!isEmpty(schemaName)) sb.append(AND).append(WHERE_SCHEMA);
        if (!isEmpty(catalogName)) sb.append(AND).append(WHERE_CATALOGNAME);
        sb.append(WHERE_DM_SUFFIX);
        
        return sb.toString();
    }

    /**
     * Null and the zero-length string both count as an absent filter.
     */
    private boolean isEmpty(String s) {
        return s==null || s.length()==0;
    }
    
}
