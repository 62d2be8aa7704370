/*
 * Checks the local cache database. Before each test a new database in a temporary folder gets two
 * models, three datasource mappings and three database objects, plus one table column, view
 * column, attachment and alert, all committed. Tests read these rows back through the select
 * methods, collecting one column of each ResultSet into a list. Other tests check that deletes by
 * datasource or by model remove only the rows tied to it. Each test gets a new folder, so no rows
 * carry over between tests.
 */
package com.lanronia.client.core.cache.impl;

import static org.junit.Assert.assertEquals;

import com.lanronia.client.core.cache.ConnectCacheDatabase;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectCacheDatabaseImplTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ConnectCacheDatabase db;

    /**
     * Reads one column, counted from 1 as JDBC does, from every remaining row.
     */
    private static List<String> column(ResultSet rs, int index) throws Exception {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(index));
        }
        return values;
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }

    @Before
    public void fill() throws Exception {
        db = new ConnectCacheDatabaseImpl(folder.getRoot().getPath());
        db.connect();
        db.insertModel("1", "sales", "l1", "u1");
        db.insertModel("2", "hr", "l2", "u2");
        // model 2 ranks first on D1 and is also mapped to D2
        db.insertDatasourceMapping(2, "10", "l", "u", "D1", "1", "c", "Cat", "CAT", "s", "Hr", "HR");
        // Unlike the row above, this mapping is inserted with nulls in place of Cat and CAT.
        db.insertDatasourceMapping(1, "11", "l", "u", "D1", "2", "c", null, null, "s", "Hr", "HR");
        db.insertDatasourceMapping(1, "12", "l", "u", "D2", "2", "c", null, null, "s", "Hr", "HR");
        db.insertDatabaseObject("1", "100", "emp", "EMP", "l", "u", "d", "hr", "HR", "T", "Emp");
        // Object 101 is inserted with nulls where 100 has hr and HR; in the filter test it comes
        // back under every filter value tried.
        db.insertDatabaseObject("2", "101", "emp", "EMP", "l", "u", "d", null, null, "T", "Emp");
        db.insertDatabaseObject("1", "102", "emp_v", "EMP_V", "l", "u", "d", "hr", "HR", "V", "EmpV");
        db.insertTableColumn("1", "100", "1000", "id", "l", "u", "d", "Id", "int", "0", "dom", "10", "10", "0", "N");
        db.insertViewColumn("1", "102", "2000", "vid", "alias", "id + 1", "1");
        db.insertAttachment("1", "p", "100", "3000", "note", "l", "u", "text", "dict", "type", "value", "A");
        db.insertAlert("1", "100", "4000", "high", "sp", "3000", "too big");
        db.commit();
    }

    @After
    public void close() throws Exception {
        db.close();
    }

    @Test
    public void selectsGiveBackWhatWasInsertedAndDeleteEmptiesTheCache() throws Exception {
        assertEquals(list("2", "1"), column(db.selectModelsByDatasource("D1"), 1));
        // An unknown id is simply not found, and calling with no ids gives an empty result instead
        // of an error.
        assertEquals(list("hr"), column(db.selectModelsByIds("2", "9"), 2));
        assertEquals(list(), column(db.selectModelsByIds(), 1));
        assertEquals(list("11", "10"), column(db.selectDatasourceMappings("D1"), 1));
        assertEquals(list("100"), column(db.selectDatabaseObjects("1", "T"), 1));
        // With false, column 6 holds the name "Id"; with true, column 1 holds the column's id
        // "1000".
        assertEquals(list("Id"), column(db.selectTableColumns("100", false), 6));
        assertEquals(list("1000"), column(db.selectTableColumns("100", true), 1));
        assertEquals(list("id + 1"), column(db.selectViewColumns("102"), 4));
        assertEquals(list("note"), column(db.selectAttachments("p", "100"), 2));
        assertEquals(list("too big"), column(db.selectAlerts("100"), 5));
        assertEquals(3, db.countDatabaseObjects());

        // After delete the object count is 0 and models and alerts are gone too.
        db.delete();
        assertEquals(0, db.countDatabaseObjects());
        assertEquals(list(), column(db.selectModelsByIds("1", "2"), 1));
        assertEquals(list(), column(db.selectAlerts("100"), 1));
    }

    @Test
    public void databaseObjectsByDatasourceFilterNameSchemaAndCatalogCaseBlind() throws Exception {
        assertEquals(list("101", "100"), column(db.selectDatabaseObjects("D1", null, null, null, "T"), 1));
        // "Emp" matches the object named "emp", so names are compared regardless of case.
        assertEquals(list("101", "100"), column(db.selectDatabaseObjects("D1", null, "hr", "Emp", "T"), 1));
        assertEquals(list("101"), column(db.selectDatabaseObjects("D1", null, "sales", "emp", "T"), 1));
        assertEquals(list("101", "100"), column(db.selectDatabaseObjects("D1", "cat", null, null, "T"), 1));
        assertEquals(list("101"), column(db.selectDatabaseObjects("D1", "other", null, null, "T"), 1));
        assertEquals(list("102"), column(db.selectDatabaseObjects("D1", null, null, "emp_v", "V"), 1));
    }

    @Test
    public void deletesByDatasourceKeepModelsMappedElsewhere() throws Exception {
        // Model 2 survives deleting D1's models because it is also mapped to D2, and its object
        // 101 stays too.
        db.deleteModelsByDatasource("D1");
        db.deleteDatabaseObjectsByDatasource("D1");
        db.deleteAlertsByDatasource("D1");
        db.commit();
        assertEquals(list("2"), column(db.selectModelsByIds("1", "2"), 1));
        assertEquals(list("101"), column(db.selectDatabaseObjects("D1", null, null, null, "T"), 1));
        assertEquals(list(), column(db.selectAlerts("100"), 1));

        db.deleteDatasourceMappings("D2");
        db.commit();
        assertEquals(list(), column(db.selectDatasourceMappings("D2"), 1));
        assertEquals(list("11", "10"), column(db.selectDatasourceMappings("D1"), 1));
    }

    @Test
    public void deletesByModelsRemoveOnlyThoseModels() throws Exception {
        // Calling with no ids is expected to remove nothing.
        db.deleteModelsByIds();
        db.deleteModelsByIds("1");
        db.deleteTableColumnsByModels("1");
        db.deleteViewColumnsByModels("1");
        db.deleteAttachmentsByModels("1");
        assertEquals(list("2"), column(db.selectModelsByIds("1", "2"), 1));
        assertEquals(list(), column(db.selectTableColumns("100", true), 1));
        assertEquals(list(), column(db.selectViewColumns("102"), 1));
        assertEquals(list(), column(db.selectAttachments("p", "100"), 1));
    }
}
