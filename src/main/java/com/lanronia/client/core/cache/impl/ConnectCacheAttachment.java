/*
 * Describes the attachment table of the cache and adds a lookup by parent and object. Rows are
 * tied to a model by modelId and to an owner by the pair parentId and objectId, with id telling
 * apart the attachments of one owner. The SQL constants feed the inherited create, insert and
 * delete paths, and selectByParentObject reuses the select text with both owner ids bound. Every
 * insert is followed at once by executeInsertBatch(true).
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ConnectCacheAttachment extends AbstractCacheDatabaseObject {

    /**
     * HSQLDB keeps a cached table's rows on disk rather than all in memory; attachment_type holds
     * a single character.
     */
    private static final String CREATE_DDL = "create cached table attachment(modelId varchar(10), "
            + "parentId varchar(10), objectId varchar(10), id varchar(10), name varchar(128), "
            + "link varchar(150), url varchar(150), datatype varchar(128), dictionary varchar(4000), "
            + "type varchar(128), value varchar(4000), attachment_type varchar(1))";

    /**
     * The owner ids plus id must be unique, so the same attachment cannot be stored twice for one
     * owner.
     */
    private static final String PK_DDL = "alter table attachment add constraint pk_attachment primary key(parentId, objectId, id)";

    private static final String MODEL_INDEX_DDL = "create index im_attachment on attachment(modelId)";

    private static final String SELECT_SQL = "select id, name, link, url, datatype, dictionary, type, value, attachment_type "
            + "from attachment where parentId = ? and objectId=?";

    /**
     * There are twelve placeholders in create order, starting with modelId, parentId, objectId, id
     * and ending with value, attachment_type.
     */
    private static final String INSERT_SQL = "insert into attachment values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String DELETE_SQL = "delete from attachment";

    private static final String DELETE_BY_MODELS_SQL = "delete from attachment where modelId in (%s)";

    /**
     * Removes attachments only for models whose sole datasource mapping is the given datasource. A
     * model also mapped elsewhere makes the inner count nonzero, so it is kept.
     */
    private static final String DELETE_BY_DATASOURCE_SQL = "delete from attachment a where a.modelId in "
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

    /**
     * Binds parentId, then objectId, in the order of the select's where clause; swapping them
     * would return another owner's rows. The caller receives the statement's result set.
     */
    ResultSet selectByParentObject(Connection connection, String parentId, String objectId) throws ConnectException {
        PreparedStatement selectStatement = getSelectStatement(connection, getSelectByDatabaseObjectSQL());
        try {
            selectStatement.setString(1, parentId);
            selectStatement.setString(2, objectId);
            selectStatement.execute();
            return selectStatement.getResultSet();
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }

}
