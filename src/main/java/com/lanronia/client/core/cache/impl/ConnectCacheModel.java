/*
 * Manages the cached model table of id, name, link and url rows. Models are read either by a list
 * of ids, each bound to its own placeholder, or through datasource_mapping for one datasource in
 * rank order. The delete templates remove models by id list or, for a datasource, only the models
 * mapped to that datasource alone.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ConnectCacheModel represents the cached model table.
 */
class ConnectCacheModel extends AbstractCacheModelObject {
	
    /**
     * Four columns, matching the four placeholders of INSERT_SQL; INDEX_DDL makes id the primary
     * key.
     */
    private final static String CREATE_DDL = "create cached table model(id varchar(10), name varchar(128), link varchar(150), url varchar(150))";
    private final static String INDEX_DDL = "alter table model add constraint pk_model primary key(id)";
    private final static String INSERT_SQL = "insert into model values (?, ?, ?, ?)";
    private final static String DELETE_SQL = "delete from model";
    //1:datasourceId
    private final static String SELECT_SQL = "select m.id, m.name, m.link, m.url from model m inner join datasource_mapping dm on m.id=dm.modelId where dm.datasourceId=? order by dm.rank";
    private final static String SELECT_BY_MODELS_SQL = "select id, name, link, url from model where id in (%s)";
    private final static String DELETE_BY_MODELS_SQL = "delete from model m where m.id in (%s)";
    /**
     * Removes only models with no mapping to another datasource; MODEL_ONE_MAPPING_SQL brings two
     * placeholders.
     */
    private final static String DELETE_BY_DATASOURCE_SQL = "delete from model m where m.id in" + MODEL_ONE_MAPPING_SQL;

	
	/**
	 * Builds one placeholder per id: three ids give "in (?,?,?)". Null is treated like no ids,
	 * which give "in (null)" and so no rows.
	 */
	ResultSet selectByIds(Connection connection, String... modelIds) throws ConnectException {
        //one bound parameter per model id
        int count = modelIds == null ? 0 : modelIds.length;
        StringBuffer placeholders = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
        }
        if (count == 0) placeholders.append(NO_IDS);
        // Example: ids "m1","m2" build "in (?,?)", and the loop below binds "m1" at 1 and "m2" at
        // 2.
        PreparedStatement selectStatement = getSelectStatement(connection, String.format(SELECT_BY_MODELS_SQL, placeholders));
        try {
            for (int i = 0; i < count; i++) {
                selectStatement.setString(i + 1, modelIds[i]);
            }
            selectStatement.execute();
            return selectStatement.getResultSet();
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
    
    @Override
    String getCreateSQL() {
        return CREATE_DDL;
    }

    @Override
    String[] getIndexesSQL() {
        return new String[] { INDEX_DDL };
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
