/*
 * Supplies the SQL that the cache base class runs for the view_column table: the DDL to create it,
 * its primary key and two lookup indexes, and statements to insert rows, read one object's columns
 * and delete rows. Rows are keyed by id and grouped by objectId and modelId, which the indexes
 * serve.
 */
package com.lanronia.client.core.cache.impl;

class ConnectCacheViewColumn extends AbstractCacheDatabaseObject {

    private final static String CREATE_DDL = "" +
        "create cached table view_column(" +
            "modelId varchar(10)," +
            " objectId varchar(10)," +
            " id varchar(10)," +
            " name varchar(128)," +
            " alias varchar(128)," +
            " expression varchar(4000)," +
            " sequence varchar(15)" +
        ")";

    private final static String PK_DDL = "alter table view_column add constraint pk_view_column primary key(id)";
    private final static String OBJECT_INDEX_DDL = "create index io_view_column on view_column(objectId)";
    private final static String MODEL_INDEX_DDL = "create index im_view_column on view_column(modelId)";
    
    /**
     * Returns five columns in this order for every row of one object; modelId and objectId are not
     * selected because the caller already knows the object.
     */
    private final static String SELECT_SQL = "select id, name, alias, expression, sequence from view_column where objectId=?";
    /**
     * Takes all seven columns positionally in table order: modelId, objectId, id, name, alias,
     * expression, sequence.
     */
    private final static String INSERT_SQL = "insert into view_column values (?, ?, ?, ?, ?, ?, ?)";
    private final static String DELETE_SQL = "delete from view_column";  
    /**
     * The %s is a format placeholder for the list inside the in clause, so the caller must fill it
     * before the statement is prepared.
     */
    private final static String DELETE_BY_MODELS_SQL = "delete from view_column where modelId in (%s)";
    /**
     * Removes rows whose model is mapped to the given datasource and to no other datasource; both
     * parameters take the same datasource id.
     */
    private final static String DELETE_BY_DATASOURCE_SQL =
        "delete from view_column c where c.modelId in" +
        " (select dm1.modelId from datasource_mapping dm1 where dm1.datasourceId=?" +
        " and 0=(select count(dm2.modelId) from datasource_mapping dm2 where dm2.modelId = dm1.modelId and dm2.datasourceId<>?))";
    
    
    @Override
    String getCreateSQL() { return CREATE_DDL; }
    
    @Override
    String[] getIndexesSQL() { return new String[] {PK_DDL, OBJECT_INDEX_DDL, MODEL_INDEX_DDL}; }
    
    @Override
    String getInsertSQL() { return INSERT_SQL; }
    
    @Override
    String getDeleteSQL() { return DELETE_SQL; }
    
    @Override
    String getSelectByDatabaseObjectSQL() { return SELECT_SQL; }
    
    @Override
    String getDeleteByModelsSQL() { return DELETE_BY_MODELS_SQL; }
    
    @Override
    String getDeleteByDatasourceSQL() { return DELETE_BY_DATASOURCE_SQL; }
}
