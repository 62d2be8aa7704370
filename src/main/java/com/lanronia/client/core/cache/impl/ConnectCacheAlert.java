/*
 * Describes the alert table of the cache through SQL constants that the inherited create, insert,
 * select and delete paths use. Alerts are tied to a database object by objectId and to a model by
 * modelId. That lets them be read per object and removed per model list or per datasource. Every
 * insert is followed at once by executeInsertBatch(true).
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

class ConnectCacheAlert extends AbstractCacheDatabaseObject {

    /**
     * In HSQLDB a cached table keeps its rows on disk rather than all in memory.
     */
    private static final String CREATE_DDL = "create cached table alert(modelId varchar(10), objectId varchar(10), "
            + "id varchar(10), level varchar(10), securityPropId varchar(10), attachmentId varchar(10), "
            + "text varchar(4000))";

    /**
     * A second alert with the same objectId and id is rejected by this key.
     */
    private static final String PK_DDL = "alter table alert add constraint pk_alert primary key(objectId, id)";

    private static final String MODEL_INDEX_DDL = "create index im_alert on alert(modelId)";

    private static final String SELECT_SQL = "select id, level, securityPropId, attachmentId, text from alert where objectId=?";

    /**
     * Values go in create order: modelId, objectId, id, level, securityPropId, attachmentId, text.
     */
    private static final String INSERT_SQL = "insert into alert values(?, ?, ?, ?, ?, ?, ?)";

    private static final String DELETE_SQL = "delete from alert";

    private static final String DELETE_BY_MODELS_SQL = "delete from alert where modelId in (%s)";

    /**
     * Deletes only the alerts of models mapped to no datasource but the given one. If model M is
     * mapped to D1 and D2, deleting by D1 keeps M's alerts because the inner count is 1. A model
     * mapped only to D1 counts 0 and is removed.
     */
    private static final String DELETE_BY_DATASOURCE_SQL = "delete from alert a where a.modelId in "
            + "(select dm1.modelId from datasource_mapping dm1 where dm1.datasourceId=? and 0=("
            + "select count(dm2.modelId) from datasource_mapping dm2 where dm2.modelId = dm1.modelId and dm2.datasourceId<>?))";

    @Override
    String getCreateSQL() {
        return CREATE_DDL;
    }

    @Override
    String[] getIndexesSQL() {
        return new String[] { PK_DDL, MODEL_INDEX_DDL };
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
    String getSelectByDatabaseObjectSQL() {
        return SELECT_SQL;
    }

    @Override
    String getDeleteByModelsSQL() {
        return DELETE_BY_MODELS_SQL;
    }

    @Override
    String getDeleteByDatasourceSQL() {
        return DELETE_BY_DATASOURCE_SQL;
    }

    @Override
    public void insert(String... values) throws ConnectException {
        super.insert(values);
        executeInsertBatch(true);
    }

}
