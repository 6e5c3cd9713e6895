/*
 * Runs metadata queries against a database described by a datasource map, returning database
 * names, super table names, child table names or a table's column schema. Each public method reads
 * type, url, database, username and password from the map, opens its own connection through
 * DatasourceUtils, runs one query and collects one value per result row into a new list.
 * Connection, statement and result set are closed by try-with-resources on every call, so no state
 * is shared between calls and they can run in any order. Any failure inside the try is rethrown as
 * StoreManagementException whose message carries the query text.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.Column;
import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDengineUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineUtils.class);

    public static final String TD_TBNAME = "TBNAME";

    /**
     * Note value given to a column whose DESCRIBE note equals this ignoring case; every other
     * column is marked with TD_FIELD instead.
     */
    public static final String TD_TAG = "TAG";

    public static final String TD_FIELD = "FIELD";


    /**
     * Collects the "name" column of SHOW DATABASES in result order, dropping the two system schema
     * names so only user databases remain.
     */
    public static List<String> getDatabaseList(Map<String, Object> datasource) throws StoreManagementException {
        final List<String> rows = new ArrayList<>();
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsDatabase = MapUtils.getString(datasource, "database");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        try (Connection conn = DatasourceUtils.getConnection(dsType, dsUrl, dsDatabase, dsUser, dsPassword);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SHOW DATABASES")) {
            while (resultSet.next()) {
                String dbName = resultSet.getString("name");
                if (!dbName.equals("information_schema") && !dbName.equals("performance_schema")) {
                    rows.add(dbName);
                }
            }
        } catch (Exception ex) {
            throw new StoreManagementException("数据存储数据库执行【SHOW DATABASES】查询失败", ex);
        }
        return rows;
    }


    /**
     * Lists super table names from the "stable_name" column, scoped to whatever database the
     * connection was opened on.
     */
    public static List<String> getStableList(Map<String, Object> datasource) throws StoreManagementException {
        final List<String> rows = new ArrayList<>();
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsDatabase = MapUtils.getString(datasource, "database");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        try (Connection conn = DatasourceUtils.getConnection(dsType, dsUrl, dsDatabase, dsUser, dsPassword);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SHOW STABLES")) {
            while (resultSet.next()) {
                rows.add(resultSet.getString("stable_name"));
            }
        } catch (Exception ex) {
            throw new StoreManagementException("数据存储数据库执行【SHOW STABLES】查询失败", ex);
        }
        return rows;
    }


    /**
     * Turns one of four fixed super table names into a name-prefix query and returns the matching
     * child table names.
     */
    public static List<String> getTableList(Map<String, Object> datasource, String sTable) throws StoreManagementException {
        final List<String> rows = new ArrayList<>();
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsDatabase = MapUtils.getString(datasource, "database");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");

        StringBuilder sb = new StringBuilder();
        // Example: "device_tag_value_int" becomes SHOW TABLES LIKE 'int_%', so only tables named
        // int_... are returned. A null sTable makes this switch throw NullPointerException, not
        // StoreManagementException, because it sits outside the try.
        switch (sTable) {
            case "device_tag_value_boolean":
                sb.append("SHOW TABLES LIKE 'boolean_%'");
                break;
            case "device_tag_value_double":
                sb.append("SHOW TABLES LIKE 'double_%'");
                break;
            case "device_tag_value_int":
                sb.append("SHOW TABLES LIKE 'int_%'");
                break;
            case "device_tag_value_string":
                sb.append("SHOW TABLES LIKE 'string_%'");
                break;
            default:
                // An unsupported name fails here, before any connection is opened.
                throw new StoreManagementException(String.format("暂不支持温数据归档超表:【%s】", sTable));
        }
        try (Connection conn = DatasourceUtils.getConnection(dsType, dsUrl, dsDatabase, dsUser, dsPassword);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(sb.toString())) {
            while (resultSet.next()) {
                rows.add(resultSet.getString("table_name"));
            }
        } catch (Exception ex) {
            throw new StoreManagementException(String.format("数据存储数据库执行【%s】查询失败", sb), ex);
        }
        return rows;
    }


    /**
     * Describes the configured table and builds one Column per row from its field, type, length
     * and normalized note, in result order.
     */
    public static List<Column> getSchema(Map<String, Object> datasource) throws StoreManagementException {
        List<Column> columns = new LinkedList<>();
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsDatabase = MapUtils.getString(datasource, "database");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsTable = MapUtils.getString(datasource, "table");

        // Example: database "db1" and table "t1" give DESCRIBE `db1`.`t1`. Quoting runs before
        // connecting, so an invalid name fails without opening a connection.
        String descSQL = String.format("DESCRIBE %s.%s", quoteIdentifier(dsDatabase), quoteIdentifier(dsTable));
        try (Connection conn = DatasourceUtils.getConnection(dsType, dsUrl, dsDatabase, dsUser, dsPassword);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(descSQL)) {
            while (resultSet.next()) {
                String field = resultSet.getString("field"); // 字段名
                String type = resultSet.getString("type"); // 字段类型
                int length = resultSet.getInt("length"); // 字段长度
                // Only a note equal to "TAG" in any case is kept as TD_TAG; an empty or any other
                // note becomes TD_FIELD. A null note throws inside the try and is reported as a
                // query failure.
                String note = resultSet.getString("note").equalsIgnoreCase(TD_TAG) ? TD_TAG : TD_FIELD; // 字段备注
                columns.add(new Column(field, type, length, note));
            }
        } catch (Exception ex) {
            throw new StoreManagementException(String.format("数据存储数据库执行【%s】查询失败", descSQL), ex);
        }
        return columns;
    }

    /**
     * Wraps a name in backticks for use in SQL text. A name containing a backtick is rejected,
     * since it would end the quoted name early and let the rest be read as SQL.
     */
    private static String quoteIdentifier(String name) throws StoreManagementException {
        if (name != null && name.indexOf('`') >= 0) {
            throw new StoreManagementException(String.format("无效的库表名称:【%s】", name));
        }
        // A null name passes the check and yields the literal text `null`.
        return "`" + name + "`";
    }

}
