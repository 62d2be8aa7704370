/*
 * Runs the client's model cache as an HSQLDB file database spread over seven table objects:
 * models, datasource mappings, database objects, table columns, view columns, attachments and
 * alerts. The constructor fixes the file prefix and can first clear earlier ModelDB_ files.
 * connect() opens the one connection and hands it to every table's initialize, and the select and
 * delete methods pass that field along. The per-table insert, select, count and delete methods
 * each go straight to one table. commit() runs every table's executeBatch, and close() closes the
 * tables and the connection, then deletes the database's files.
 */
package com.lanronia.client.core.cache.impl;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.cache.ConnectCacheDatabase;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.hsqldb.jdbcDriver;

public class ConnectCacheDatabaseImpl implements ConnectCacheDatabase {

    /**
     * This names the environment variable that gives the default folder when no path is passed.
     */
    private static final String TEMP = "TEMP";

    private static final String LANRONIA_FOLDER = "/Lanronia/";

    /**
     * Prefix of every database file name; both the cleanup filter and the path builder rely on it.
     */
    private static final String DATABASE_FILE = "ModelDB_";

    private static final char SLASH = '/';

    /**
     * HSQLDB file URL, where %s becomes databasePath.
     */
    private static final String CONNECT_URL = "jdbc:hsqldb:file:%s";

    /**
     * HSQLDB's built-in administrator account.
     */
    private static final String USER = "SA";

    private static final String PASSWORD = "";

    /**
     * One stateless filter instance is shared by every cleanup.
     */
    private static final FilenameFilter FILTER = new DatabaseFilenameFilter();

    private static final class DatabaseFilenameFilter implements FilenameFilter {

        /**
         * matches() must cover the whole name, so ModelDB_ must be followed by at least one digit.
         * ModelDB_1700000000000.script and ModelDB_12 match; ModelDB_.log and OtherModelDB_1 do
         * not.
         */
        private static final String DATABASE_FILE_PATTERN = DATABASE_FILE + "\\d+.*";

        @Override
        public boolean accept(File dir, String name) {
            return name.matches(DATABASE_FILE_PATTERN);
        }

    }

    /**
     * Path prefix of the database files, fixed in the constructor and used both for the JDBC URL
     * and for file removal in close().
     */
    private String databasePath;

    /**
     * Null until connect() succeeds; the select and delete methods hand it to the tables as it is.
     */
    protected Connection connection;

    /**
     * The table objects are created once in the constructor and never replaced.
     */
    private ConnectCacheModel modelTable;

    private ConnectCacheDatasourceMapping datasourceMappingTable;

    private ConnectCacheDatabaseObject databaseObjectTable;

    private ConnectCacheTableColumn columnTable;

    private ConnectCacheViewColumn viewColumnTable;

    private ConnectCacheAttachment attachmentTable;

    private ConnectCacheAlert alertTable;

    /**
     * Same as the two-argument form with temporary true, so earlier database files are removed
     * first.
     */
    public ConnectCacheDatabaseImpl(String path) {
        this(path, true);
    }

    /**
     * With temporary set, the ModelDB_ files left in the folder are deleted before the path is
     * built. Without it, existing files stay, and a path that already contains ModelDB_ is used
     * unchanged as the prefix of an existing database.
     */
    public ConnectCacheDatabaseImpl(String parentPath, boolean temporary) {
        if (temporary) {
            deleteDatabaseFiles(getDatabaseFolder(parentPath));
        }
        this.databasePath = getDatabasePath(parentPath);
        // The tables get no connection here; connect() supplies it through initialize.
        modelTable = new ConnectCacheModel();
        datasourceMappingTable = new ConnectCacheDatasourceMapping();
        databaseObjectTable = new ConnectCacheDatabaseObject();
        columnTable = new ConnectCacheTableColumn();
        viewColumnTable = new ConnectCacheViewColumn();
        attachmentTable = new ConnectCacheAttachment();
        alertTable = new ConnectCacheAlert();
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#connect()
     */
    @Override
    public void connect() throws ConnectException {
        // Only the first call connects; later calls do nothing. If a table's initialize throws,
        // the connection is closed and dropped, so calling connect() again repeats initialization.
        if (connection == null) {
            try {
                createConnection();
                modelTable.initialize(connection);
                datasourceMappingTable.initialize(connection);
                databaseObjectTable.initialize(connection);
                columnTable.initialize(connection);
                viewColumnTable.initialize(connection);
                attachmentTable.initialize(connection);
                alertTable.initialize(connection);
            } catch (ClassNotFoundException e) {
                throw new ConnectException(e.getLocalizedMessage());
            } catch (SQLException e) {
                throw new ConnectException(e.getLocalizedMessage());
            } catch (ConnectException e) {
                try {
                    connection.close();
                } catch (SQLException closeError) {
                    // the initialize error is the one reported
                }
                connection = null;
                throw e;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#insertModel(java.lang.String[])
     */
    @Override
    public void insertModel(String... values) throws ConnectException {
        // Inserts pass no connection, unlike selects and deletes. The values are column values in
        // the order of the table's create statement.
        modelTable.insert(values);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#insertAttachment(java.lang.String[])
     */
    @Override
    public void insertAttachment(String... values) throws ConnectException {
        attachmentTable.insert(values);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#insertAlert(java.lang.String[])
     */
    @Override
    public void insertAlert(String... values) throws ConnectException {
        alertTable.insert(values);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#insertDatasourceMapping(java.lang.Integer, java.lang.String[])
     */
    @Override
    public void insertDatasourceMapping(Integer sequence, String... values) throws ConnectException {
        // The sequence travels beside the column values rather than inside them.
        datasourceMappingTable.insertDatasourceMapping(sequence, values);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#insertDatabaseObject(java.lang.String[])
     */
    @Override
    public void insertDatabaseObject(String... values) throws ConnectException {
        databaseObjectTable.insert(values);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#insertTableColumn(java.lang.String[])
     */
    @Override
    public void insertTableColumn(String... values) throws ConnectException {
        columnTable.insert(values);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#insertViewColumn(java.lang.String[])
     */
    @Override
    public void insertViewColumn(String... values) throws ConnectException {
        viewColumnTable.insert(values);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectModelsByIds(java.lang.String[])
     */
    @Override
    public ResultSet selectModelsByIds(String... modelIds) throws ConnectException {
        // This passes the current connection, which is null if connect() has not run.
        return modelTable.selectByIds(connection, modelIds);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectModelsByDatasource(java.lang.String)
     */
    @Override
    public ResultSet selectModelsByDatasource(String datasourceId) throws ConnectException {
        return modelTable.selectByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectAttachments(java.lang.String, java.lang.String)
     */
    @Override
    public ResultSet selectAttachments(String parentId, String objectId) throws ConnectException {
        // Parent id first, then object id, matching how attachments are keyed.
        return attachmentTable.selectByParentObject(connection, parentId, objectId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectAlerts(java.lang.String)
     */
    @Override
    public ResultSet selectAlerts(String objectId) throws ConnectException {
        // Alerts are looked up by object id alone.
        return alertTable.selectByDatabaseObject(connection, objectId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectDatasourceMappings(java.lang.String)
     */
    @Override
    public ResultSet selectDatasourceMappings(String datasourceId) throws ConnectException {
        return datasourceMappingTable.selectByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectDatabaseObjects(java.lang.String, java.lang.String)
     */
    @Override
    public ResultSet selectDatabaseObjects(String modelId, String type) throws ConnectException {
        return databaseObjectTable.selectByModelObjectType(connection, modelId, type);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectDatabaseObjects(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ResultSet selectDatabaseObjects(String datasourceId, String catalogName, String schemaName, String objectName, String objectType) throws ConnectException {
        // All five filters are passed on unchanged and in this order.
        return databaseObjectTable.selectByDatasource(connection, datasourceId, catalogName, schemaName, objectName, objectType);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectTableColumns(java.lang.String, boolean)
     */
    @Override
    public ResultSet selectTableColumns(String tableId, boolean idOnly) throws ConnectException {
        // idOnly is passed on unchanged for the column table to apply.
        return columnTable.selectByDatabaseObject(connection, tableId, idOnly);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#selectViewColumns(java.lang.String)
     */
    @Override
    public ResultSet selectViewColumns(String viewId) throws ConnectException {
        return viewColumnTable.selectByDatabaseObject(connection, viewId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#countDatabaseObjects()
     */
    @Override
    public long countDatabaseObjects() throws ConnectException {
        return databaseObjectTable.count(connection);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteModelsByIds(java.lang.String[])
     */
    @Override
    public void deleteModelsByIds(String... modelIds) throws ConnectException {
        // An empty id list is allowed, because NO_IDS fills the in list in place of nothing.
        modelTable.deleteByModels(connection, modelIds);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteModelsByDatasource(java.lang.String)
     */
    @Override
    public void deleteModelsByDatasource(String datasourceId) throws ConnectException {
        modelTable.deleteByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteAttachmentsByModels(java.lang.String[])
     */
    @Override
    public void deleteAttachmentsByModels(String... modelIds) throws ConnectException {
        attachmentTable.deleteByModels(connection, modelIds);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteAlertsByModels(java.lang.String[])
     */
    @Override
    public void deleteAlertsByModels(String... modelIds) throws ConnectException {
        alertTable.deleteByModels(connection, modelIds);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteAttachmentsByDatasource(java.lang.String)
     */
    @Override
    public void deleteAttachmentsByDatasource(String datasourceId) throws ConnectException {
        // For attachments the statement is only queued with addBatch. It removes just the models
        // mapped to this datasource alone, found through datasource_mapping.
        attachmentTable.deleteByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteAlertsByDatasource(java.lang.String)
     */
    @Override
    public void deleteAlertsByDatasource(String datasourceId) throws ConnectException {
        alertTable.deleteByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteDatasourceMappings(java.lang.String)
     */
    @Override
    public void deleteDatasourceMappings(String datasourceId) throws ConnectException {
        // Alert and attachment deletes by datasource find their models through datasource_mapping,
        // so those statements depend on this datasource's mapping rows when they run.
        datasourceMappingTable.deleteByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteDatabaseObjectsByModels(java.lang.String[])
     */
    @Override
    public void deleteDatabaseObjectsByModels(String... modelIds) throws ConnectException {
        databaseObjectTable.deleteByModels(connection, modelIds);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteDatabaseObjectsByDatasource(java.lang.String)
     */
    @Override
    public void deleteDatabaseObjectsByDatasource(String datasourceId) throws ConnectException {
        databaseObjectTable.deleteByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteTableColumnsByModels(java.lang.String[])
     */
    @Override
    public void deleteTableColumnsByModels(String... modelIds) throws ConnectException {
        columnTable.deleteByModels(connection, modelIds);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteTableColumnsByDatasource(java.lang.String)
     */
    @Override
    public void deleteTableColumnsByDatasource(String datasourceId) throws ConnectException {
        columnTable.deleteByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteViewColumnsByModels(java.lang.String[])
     */
    @Override
    public void deleteViewColumnsByModels(String... modelIds) throws ConnectException {
        viewColumnTable.deleteByModels(connection, modelIds);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#deleteViewColumnsByDatasource(java.lang.String)
     */
    @Override
    public void deleteViewColumnsByDatasource(String datasourceId) throws ConnectException {
        viewColumnTable.deleteByDatasource(connection, datasourceId);
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#delete()
     */
    @Override
    public void delete() throws ConnectException {
        // Clears every table through its parameterless delete, in connect order; for alerts and
        // attachments that statement has no where clause.
        modelTable.delete();
        datasourceMappingTable.delete();
        databaseObjectTable.delete();
        columnTable.delete();
        viewColumnTable.delete();
        attachmentTable.delete();
        alertTable.delete();
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#commit()
     */
    @Override
    public void commit() throws ConnectException {
        // Calls executeBatch on each of the seven tables in connect order; a ConnectException from
        // one skips the tables after it.
        modelTable.executeBatch();
        datasourceMappingTable.executeBatch();
        databaseObjectTable.executeBatch();
        columnTable.executeBatch();
        viewColumnTable.executeBatch();
        attachmentTable.executeBatch();
        alertTable.executeBatch();
    }

    /* (non-Javadoc)
     * @see com.lanronia.client.core.cache.ConnectCacheDatabase#close()
     */
    @Override
    public void close() throws ConnectException {
        try {
            // Tables and the connection are closed first, so HSQLDB has let go of its files before
            // they are removed.
            closeResources();
            // databasePath is the prefix of the database's files, so the files in its folder whose
            // names start with it and a dot are deleted.
            File database = new File(databasePath).getAbsoluteFile();
            // listFiles returns null when the folder is missing or unreadable, and the loop
            // condition covers that case.
            File[] files = database.getParentFile().listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                // The dot keeps neighbouring names apart: for prefix ModelDB_17, ModelDB_17.script
                // and ModelDB_17.properties go, while ModelDB_170.script stays.
                if (files[i].getName().startsWith(database.getName() + ".")) {
                    files[i].delete();
                }
            }
        } catch (SQLException e) {
            throw new ConnectException(e.getLocalizedMessage());
        }
    }

    /**
     * Closes the seven tables in connect order, then the connection if one was opened; the first
     * failure stops the rest.
     */
    protected void closeResources() throws ConnectException, SQLException {
        modelTable.close();
        datasourceMappingTable.close();
        databaseObjectTable.close();
        columnTable.close();
        viewColumnTable.close();
        attachmentTable.close();
        alertTable.close();
        if (connection != null) connection.close();
    }

    protected void createConnection() throws ClassNotFoundException, SQLException {
        // For databasePath /tmp/Lanronia/ModelDB_1700000000000 the URL is
        // jdbc:hsqldb:file:/tmp/Lanronia/ModelDB_1700000000000. HSQLDB uses that path as the
        // prefix of its files.
        String url = String.format(CONNECT_URL, databasePath);
        // Loading the HSQLDB driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName(jdbcDriver.class.getName());
        Properties properties = new Properties();
        properties.put("user", USER);
        properties.put("password", PASSWORD);
        connection = DriverManager.getConnection(url, properties);
    }

    /**
     * In a folder, only the ModelDB_ files followed by digits are deleted. A path that is a
     * regular file is deleted itself, and a path that does not exist is left alone.
     */
    private static void deleteDatabaseFiles(String parentPath) {
        File parent = new File(parentPath);
        if (parent.isDirectory()) {
            File[] children = parent.listFiles(FILTER);
            for (int i = 0; i < children.length; i++) {
                children[i].delete();
            }
        } else if (parent.isFile()) {
            parent.delete();
        }
    }

    /**
     * Appends ModelDB_ and the current time in milliseconds to the folder, unless the path already
     * contains ModelDB_, in which case it is used unchanged. With /tmp/cache at 1700000000000 ms
     * the result is /tmp/cache/ModelDB_1700000000000, while /tmp/cache/ModelDB_5 stays as it is.
     */
    private static String getDatabasePath(String temporaryFolder) {
        StringBuffer buffer = new StringBuffer(getDatabaseFolder(temporaryFolder));
        if (temporaryFolder == null || temporaryFolder.contains(DATABASE_FILE) == false) {
            // A slash is added only when the folder doesn't already end in one, so the /Lanronia/
            // default gets none.
            if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != SLASH) {
                buffer.append(SLASH);
            }
            buffer.append(DATABASE_FILE).append(System.currentTimeMillis());
        }
        return buffer.toString();
    }

    /**
     * Null falls back to the TEMP environment variable plus /Lanronia/, so C:\Temp gives
     * C:\Temp/Lanronia/. Without TEMP the result is the root-relative /Lanronia/.
     */
    private static String getDatabaseFolder(String temporaryFolder) {
        if (temporaryFolder == null) {
            StringBuffer buffer = new StringBuffer();
            String temp = System.getenv(TEMP);
            if (temp != null) {
                buffer.append(temp);
            }
            buffer.append(LANRONIA_FOLDER);
            return buffer.toString();
        }
        return temporaryFolder;
    }

}
