/*
 * Gives every cached table a shared life cycle. initialize creates the table and its indexes from
 * the subclass DDL and prepares the insert statement. insert and subclass methods then queue rows
 * and deletes in JDBC batches, and executeBatch flushes them. Subclasses supply their SQL through
 * the four abstract getters and share the protected statement and flag fields. Every SQLException
 * is rethrown as a ConnectException with only its localized message.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.cache.ConnectCacheTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ConnectCacheTableImpl is the base implementation of cached tables.
 */
abstract class ConnectCacheTableImpl implements ConnectCacheTable {
    final private static String SINGLE_QUOTE = "'";
    /** The list of an "in" with no ids, which matches no row. */
    final protected static String NO_IDS = "null";
    /**
     * Subquery of the model ids mapped to the given datasource and to no other; its two
     * placeholders take the datasource to match and the one that other mappings must differ from.
     */
    final protected static String MODEL_ONE_MAPPING_SQL = " (select dm1.modelId from datasource_mapping dm1 where dm1.datasourceId=? " +
            "and 0=(select count(dm2.modelId) from datasource_mapping dm2 where dm2.modelId = dm1.modelId and dm2.datasourceId<>?))";
    //error code of a primary key violation on insert
    final private static int INSERT_PK_ERROR_CODE = -104;
    
    protected PreparedStatement insertPreparedStatement;
    private Statement deleteStatement;
    private PreparedStatement deletePreparedStatement;

    /**
     * Set when a row or a delete is added to a batch, and cleared once that batch has run, whether
     * it succeeded or not; an empty batch is never executed.
     */
    protected boolean hasInsertBatch;
    protected boolean  hasDeleteBatch;
    
	@Override
	public void initialize(Connection connection) throws ConnectException {
		//create table
		createTable(connection);
		
		//create prepared statements
		if (getInsertSQL()!=null) insertPreparedStatement = createPreparedStatement(connection, getInsertSQL());
		deleteStatement = createStatement(connection);
	}
	
	@Override
	public void insert(String... values) throws ConnectException {
		try {
		    // Values bind to placeholders 1..n in order, so their count and order must match the
		    // subclass INSERT_SQL.
		    for (int i = 0; i < values.length; i++){
				insertPreparedStatement.setString(i + 1, values[i]);
		    }
			insertPreparedStatement.addBatch();
			hasInsertBatch = true;
		} catch (SQLException e) {
			throw new ConnectException(e.getLocalizedMessage());
		}
	}
	
	@Override
	public void delete() throws ConnectException {
		delete(getDeleteSQL());
	}
	
	@Override
	public void executeBatch()throws ConnectException {
	    // Queued deletes run before inserts, so a row removed and re-added in the same cycle ends
	    // up present.
	    if (hasDeleteBatch){
		    try {
	                deletePreparedStatement.executeBatch();
            } catch (SQLException e) {
                throw new ConnectException(e.getLocalizedMessage());
            } finally {
	            try {
	                // Resetting in finally drops a failed batch instead of running it again on the
	                // next call.
	                hasDeleteBatch = false;
	                deletePreparedStatement.clearBatch();
	            } catch (SQLException e) {
	                throw new ConnectException(e.getLocalizedMessage());
	            }
	        }
	    }
	    executeInsertBatch(true);
	}
	
	@Override
	public void close() throws ConnectException {
		//close prepared statements
		try {
			if (insertPreparedStatement!=null)  insertPreparedStatement.close();
			if (deletePreparedStatement!=null)  deletePreparedStatement.close();
			if (deleteStatement!=null)  deleteStatement.close();
			
		} catch (SQLException e) {
			throw new ConnectException(e.getLocalizedMessage());
		}
	}
	
	abstract String getCreateSQL();

	abstract String[] getIndexesSQL();
	
	abstract String getInsertSQL();
    
    abstract String getDeleteSQL();
	
    PreparedStatement getSelectStatement(Connection connection, String sql) throws ConnectException {
        return createPreparedStatement(connection, sql);
    }
    
    PreparedStatement getDeleteStatement(Connection connection, String sql) throws ConnectException {
        // Only the first SQL passed is ever prepared; later calls return that same statement
        // whatever sql they pass, so each subclass must use a single delete SQL.
        if (deletePreparedStatement==null) deletePreparedStatement = createPreparedStatement(connection, sql);
        return deletePreparedStatement;
    }
    
    void delete(String sql) throws ConnectException {
        try {
            // Runs at once on the shared plain statement, outside any batch.
            deleteStatement.execute(sql);
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }
    
	void executeInsertBatch(boolean ignorePrimaryKeyViolation) throws ConnectException {
        if (hasInsertBatch) {
            try {
                insertPreparedStatement.executeBatch();
            } catch (SQLException e) {
                //ignore PK constraint violation
                if (!ignorePrimaryKeyViolation || e.getErrorCode()!=INSERT_PK_ERROR_CODE){
                    throw new ConnectException(e.getLocalizedMessage());
                }
            } finally {
                try {
                    hasInsertBatch = false;
                    insertPreparedStatement.clearBatch();
                } catch (SQLException e) {
                    throw new ConnectException(e.getLocalizedMessage());
                }
            }
        }
    }
	
	/*------------   private ----------------------*/
	
	private void createTable(Connection connection) throws ConnectException {
		try (Statement statement = createStatement(connection)) {
			statement.execute(getCreateSQL());
			
			// Indexes run after the create, in array order, so the primary key is added by an
			// alter on the existing table; a null array skips them.
			String []indexSQLs = getIndexesSQL();
			if (indexSQLs!=null){
				for (String sql:indexSQLs){
					statement.execute(sql);
				}
			}
		} catch (SQLException e) {
			throw new ConnectException(e.getLocalizedMessage());
		}
	}
	
	private PreparedStatement createPreparedStatement(Connection connection, String sql) throws ConnectException {
        try {
            return connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }
	
	private Statement createStatement(Connection connection) throws ConnectException {
        try {
            return connection.createStatement();
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }

	String concat(String... values) {
	    StringBuffer sb = new StringBuffer();
	    if (values!=null){
            boolean first = true;
	        for (String v:values){
	            if (!first) sb.append(",");
	            first = false;
	            // Each value is wrapped in single quotes and joined by commas: ("a","b") gives
	            // 'a','b', and null or no values give an empty string.
	            sb.append(SINGLE_QUOTE).append(v).append(SINGLE_QUOTE);
	        }
	    }
        return sb.toString();
    }
	
}
