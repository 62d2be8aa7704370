package com.lanronia.client.core.cache;

import com.lanronia.client.core.ConnectException;

import java.sql.ResultSet;

/**
 * Provides a simple data access interface for Connect AD cache implementations.
 */
public interface ConnectCacheDatabase {

    /**
     * Open connection to the cache implementation.
     * 
     * @throws ConnectException
     */
    public void connect() throws ConnectException;

    /**
     * Inserts a Model into the cache.
     * 
     * @param params
     * @throws ConnectException
     */
    public void insertModel(String... params) throws ConnectException;

    /**
     * Inserts a Model Attachment into the cache.
     * 
     * @param params
     * @throws ConnectException
     */
    public void insertAttachment(String... params) throws ConnectException;

    /**
     * Inserts a Model Alert into the cache.
     * 
     * @param params
     * @throws ConnectException
     */
    public void insertAlert(String... params) throws ConnectException;

    /**
     * Inserts a Datasource Mapping into the cache.
     * 
     * @param datasourceId
     * @param params
     * @throws ConnectException
     */
    public void insertDatasourceMapping(Integer datasourceId, String... params)
            throws ConnectException;

    /**
     * Inserts a Database Object into the cache.
     * 
     * @param params
     * @throws ConnectException
     */
    public void insertDatabaseObject(String... params) throws ConnectException;

    /**
     * Inserts a Table Column into the cache
     * 
     * @param params
     * @throws ConnectException
     */
    public void insertTableColumn(String... params) throws ConnectException;

    /**
     * Inserts a View Column into the cache
     * 
     * @param params
     * @throws ConnectException
     */
    public void insertViewColumn(String... params) throws ConnectException;

    /**
     * Returns a ResultSet of cached Model objects whose ID is represented by one
     * of the given String IDs. <br>
     * <br>
     * The column labels are case insensitive and have a one-to-one mapping to the
     * Model's method signatures. For example the Model's createdTime parameter
     * resolves to the CreatedTime column. <br>
     * <br>
     * However some complex, nested parameters get split into multiple column
     * values. For example the Model's UploadInfo object resolves to
     * UploadInfoMimeType and UploadInfoSize columns.
     * 
     * @param ids
     *            the IDs of the Models to return
     * @return a ResultSet of cached Models
     * @throws ConnectException
     */
    public ResultSet selectModelsByIds(String... ids) throws ConnectException;

    /**
     * Takes the datasource ID as a String, while insertDatasourceMapping takes an Integer.
     */
    public ResultSet selectModelsByDatasource(String datasourceId)
            throws ConnectException;

    /**
     * Returns a ResultSet of cached Model Attachment objects that belong to the
     * given Model ID and have a specified FileName.
     * 
     * @param parentId
     *            the parent ID of the attachments to return
     * @param attachmentName
     *            the file name of the attachments to return (optional)
     * @return a ResultSet of cached Attachment objects
     * @throws ConnectException
     */
    public ResultSet selectAttachments(String parentId, String attachmentName)
            throws ConnectException;

    /**
     * Returns a ResultSet of cached Model Alert objects that belong to the given
     * Model ID.
     * 
     * @param modelId
     *            the ID of the parent Model
     * @return a ResultSet of cached Alert objects
     * @throws ConnectException
     */
    public ResultSet selectAlerts(String modelId) throws ConnectException;

    /**
     * Returns a ResultSet of cached Datasource Mapping objects that belong to the
     * given Datasource ID.
     * 
     * @param datasourceId
     *            the Datasource ID of the mappings to return
     * @return a ResultSet of cached Datasource Mapping objects
     * @throws ConnectException
     */
    public ResultSet selectDatasourceMappings(String datasourceId)
            throws ConnectException;

    /**
     * Returns a ResultSet of cached Database Objects.
     * 
     * @param datasourceId
     *            the datasource ID of the Database Object
     * @param objectName
     *            the object name of the Database Object
     * @param objectType
     *            the type (Table/View) of Database Object.
     * @return a ResultSet of cached Database Objects
     * @throws ConnectException
     */
    public ResultSet selectDatabaseObjects(String datasourceId,
            String catalogName, String schemaName, String objectName,
            String objectType) throws ConnectException;

    /**
     * Overload that selects by a single id and object type instead of by datasource, catalog,
     * schema and name.
     */
    public ResultSet selectDatabaseObjects(String id, String objectType)
            throws ConnectException;

    /**
     * Counts every cached Database Object with no filter and returns a long.
     */
    public long countDatabaseObjects() throws ConnectException;

    /**
     * Returns a ResultSet of cached Table Columns that belong to the given Table
     * ID and persistence flag.
     * 
     * @param tableColumnId
     *            the ID of the Table Columns
     * @param includePersistence
     *            the Table Column's persistence flag
     * @return a ResultSet of cached Table Columns
     * @throws ConnectException
     */
    public ResultSet selectTableColumns(String tableColumnId,
            boolean includePersistence) throws ConnectException;

    /**
     * Returns a ResultSet of cached View Columns that belong to the given View ID
     * 
     * @param viewColumnId
     *            the ID of the View Columns
     * @return a ResultSet of cached View Columns
     * @throws ConnectException
     */
    public ResultSet selectViewColumns(String viewColumnId)
            throws ConnectException;

    /**
     * Deletes Models whose ID belongs to the given Model IDs.
     * 
     * @param ids
     *            the of the Models to delete
     * @throws ConnectException
     */
    public void deleteModelsByIds(String... ids) throws ConnectException;

    /**
     * Removes only Models. Attachments, alerts, mappings, database objects and columns each have
     * their own delete by datasource.
     */
    public void deleteModelsByDatasource(String datasourceId)
            throws ConnectException;

    /**
     * Removes the Attachments whose parent Model ID is among the given IDs; other tables need
     * their own ByModels call.
     */
    public void deleteAttachmentsByModels(String... modelIds)
            throws ConnectException;

    public void deleteAlertsByModels(String... modelIds)
            throws ConnectException;

    public void deleteAttachmentsByDatasource(String datasourceId)
            throws ConnectException;

    public void deleteAlertsByDatasource(String datasourceId)
            throws ConnectException;

    /**
     * Takes the datasource ID even though the name has no By suffix.
     */
    public void deleteDatasourceMappings(String datasourceId)
            throws ConnectException;

    /**
     * Database Objects, Table Columns and View Columns can each be deleted by Model IDs or by
     * datasource ID.
     */
    public void deleteDatabaseObjectsByModels(String... modelIds)
            throws ConnectException;

    public void deleteDatabaseObjectsByDatasource(String datasourceId)
            throws ConnectException;

    public void deleteTableColumnsByModels(String... modelIds)
            throws ConnectException;

    public void deleteViewColumnsByModels(String... modelIds)
            throws ConnectException;

    public void deleteTableColumnsByDatasource(String datasourceId)
            throws ConnectException;

    public void deleteViewColumnsByDatasource(String datasourceId)
            throws ConnectException;

    /**
     * Drops all the connected cache tables.
     */
    public void delete() throws ConnectException;

    /**
     * Declared separately from close, so committing is a step the caller takes explicitly.
     */
    public void commit() throws ConnectException;

    /**
     * Close the database connection.
     */
    public void close() throws ConnectException;
}
