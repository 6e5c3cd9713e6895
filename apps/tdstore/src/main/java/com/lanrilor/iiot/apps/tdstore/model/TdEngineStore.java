/*
 * Keeps a static pool of JDBC connections to a TDengine server, keyed by a hash of url, username
 * and password, and uses it to create databases, tables and rows for a store record and to search,
 * count, delete and aggregate them. Every pooled-connection method expects a RecordSet holding
 * exactly one store record, which carries the connection settings plus db_name, table_name,
 * agg_mode and tag_list. init must run first: it saves the record, opens or reuses the pooled
 * connection, and creates or widens the table. Aggregations shape their SQL by agg_mode:
 * "sequence" rows hold one `value` per entity_id and custom_property_id, while "struct" rows hold
 * one column per property. The browsing services instead open a short-lived connection from an
 * iiot_db_config record and close it after each call.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.tdstore.common.ConnectTypeEnums;
import com.lanrilor.iiot.apps.tdstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.tdstore.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine_store", type = SDK.Model.ModelType.Data, displayName = "TdEngine工业数据库存储操作")
public class TdEngineStore extends Model {
    /**
     * url, username and password together identify the pooled connection; getConnectMapId rejects
     * a record where any of them is blank.
     */
    static Property url = Property.String().displayName("url地址");
    static Property username = Property.String().displayName("用户名");
    static Property password = Property.String().displayName("密码");
    /**
     * db_name and table_name are put into SQL text as db.table without quoting, so every statement
     * names its table fully and does not rely on the connection's default database.
     */
    static Property db_name = Property.String().displayName("数据库名称");
    static Property table_name = Property.String().displayName("表名");
    /**
     * agg_mode picks the table layout the aggregation SQL expects: "sequence" for one value column
     * with a custom_property_id column, "struct" for one column per property; any other value
     * makes those builders produce no SQL.
     */
    static Property agg_mode = Property.Enum()
            .displayName("聚合模式").isRequired().values(new LinkedHashMap<String, String>() {{
                put("sequence", "时序存储");
                put("struct", "结构化存储");
            }}).defaultValue("sequence");
    /**
     * init fills field_list and tag_list from the keys of table_fields and table_tags; createData
     * reads tag_list back from the record to name sub-tables.
     */
    static Property field_list = Property.List(String.class).displayName("field名称列表");
    static Property tag_list = Property.List(String.class).displayName("tag名称列表");
    /**
     * Static, so every instance and every store record shares it; getConnectMapId gives the key.
     * Entries are only ever put by createConnect, and a connection stays open after the call that
     * used it. It is opened on the db_name of the record that created it, which is why all SQL
     * here qualifies tables with db_name.
     */
    private static Map<String, Connection> connectionMap = new HashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(TdEngineStore.class);


    /**
     * Saves connectMap as a new store record and prepares its server: the search for a record with
     * the same credentials only decides whether a new connection is opened, because a record is
     * created either way. Any exception from these steps is caught and logged, so the caller never
     * sees a failure.
     */
    public void init(RecordSet rs, Map<String, Object> connectMap) throws SQLException {
        String url = (String) connectMap.get("url");
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        try {
            // Asks for at most one id, since only whether any record matches is needed.
            List<Map<String, Object>> storeMapList = rs.search(Filter.AND(Filter
                            .equal("url", url), Filter.equal("username", username),
                    Filter.equal("password", password)), Collections.singletonList("id"), 1, 0, "");
            Boolean exist = true;
            if (Objects.isNull(storeMapList) || storeMapList.isEmpty()) {
                exist = false;
            }
            // tag_list is derived before the record is created so that it is stored with it, where
            // createData later finds it.
            if (connectMap.containsKey("table_tags")) {
                Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
                Set<String> keySet = tableTags.keySet();
                connectMap.put("tag_list", new ArrayList<>(keySet));
            }
            // The returned single-record RecordSet is the rs that all later steps, and
            // getConnectMapId, work on.
            RecordSet createRs = rs.create(Collections.singletonList(connectMap));
            String connectId = getConnectMapId(createRs);
            // A new connection is opened when no saved record had these credentials or none is
            // pooled yet (for example after a restart). Otherwise the pooled connection is reused
            // and only the record's database is created if missing, since that connection may have
            // been opened for another database.
            if (!exist || !connectionMap.containsKey(connectId)) {
                createConnect(createRs);
            } else if (!existsDB(createRs, connectionMap.get(connectId), createRs.getStr("db_name"))) {
                createDB(createRs, connectionMap.get(connectId), createRs.getStr("db_name"));
            }
            // table_fields must be present: its keys are read before the emptiness check below, so
            // a missing map ends init in the catch block without touching the table.
            Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");
            Set<String> fieldSet = tableFields.keySet();
            connectMap.put("field_list", new ArrayList<>(fieldSet));
            if (!Objects.isNull(tableFields) && !tableFields.isEmpty()) {
                //判断是新建表还是更新表
                String tableName = (String) connectMap.get("table_name");
                String dbName = (String) connectMap.get("db_name");
                Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
                // existsTable probes with SHOW CREATE STABLE, so only a super table of this name
                // counts as existing; then the table is either created with tags or widened with
                // new field columns.
                boolean existsTable = existsTable(createRs, dbName, tableName);
                if (!existsTable) {
                    logger.info("td开始创建表：" + tableName);
                    createTable(createRs, tableName, tableFields, tableTags);
                } else {
                    logger.info("td开始更新表：" + tableName);
                    updateTable(createRs, tableName, tableFields);
                }
            }
        } catch (Exception ex) {
            // Only the message is logged; the stack trace and the record already created stay as
            // they are.
            logger.error("init td_store失败：" + ex.getMessage());
        }
    }


    /**
     * Opens one connection to information_schema with the given credentials and closes it again;
     * the result is true only when DriverManager returned a connection.
     */
    public boolean testConnection(RecordSet rs, String url, String username, String password) throws SQLException {
        boolean isConnected = false;
        Connection connection = null;
        try {
            // Loading the REST driver class makes sure it has registered with DriverManager before
            // the jdbc:TAOS-RS url is resolved.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            connProps.setProperty("dbname" ,"information_schema");
            connProps.setProperty("user" ,username);
            connProps.setProperty("password" ,password);
            connection = DriverManager.getConnection(url,connProps);
            isConnected = true;
        } catch (Exception ex) {
            logger.info("td测试连接失败");
            // Any failure, including a missing driver class or wrong credentials, is logged and
            // reported as false; the finally block still runs.
            return isConnected;
        } finally {
            // close is outside the try, so an SQLException from it propagates to the caller.
            if (connection != null) {
                connection.close();
            }
        }
        return isConnected;
    }

    /**
     * Creates the table with a leading `time` column, one column per field and, when tags are
     * given, a TAGS clause that makes it a super table. Example: fields {temp: Double}, tags
     * {line: String} give "create table if not exists db.t (`time` TIMESTAMP,`temp` DOUBLE) TAGS
     * (`line` BINARY(1024))".
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("td创建表失败，参数rs期望单一记录");
            return false;
        }
        // db_name is read back through rs.read instead of from the in-memory value.
        List<Map<String, Object>> mapList = rs.read(Collections.singletonList("db_name"));
        if (Objects.isNull(mapList) || mapList.isEmpty()) {
            logger.error("td创建表失败，找不到ID为{}的数据", rs.getId());
        }
        // Returns false rather than throwing when no connection is pooled for these credentials,
        // so init's caller only sees a log line.
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("td新增数据失败，连接未初始化");
            return false;
        }
        Connection conn = connectionMap.get(connectId);
        String dbName = (String) mapList.get(0).get("db_name");
        List<String> fieldStrs = new ArrayList<>();
        for (Map.Entry<String, Object> columnEntry : tableFields.entrySet()) {
            String key = columnEntry.getKey();
            String type = (String) columnEntry.getValue();
            String columnType = getColumnType(type);
            // One unsupported type aborts the whole table before any SQL is sent; nothing is
            // partly created.
            if (columnType == null) {
                logger.error("td_store创建表失败，Fields type类型不正确请检查：" + type);
                return false;
            }
            fieldStrs.add(String.format("`%s` %s", key, columnType));
        }
        // Inserted at index 0 after the loop because a TDengine table's first column must be the
        // TIMESTAMP key; createData always writes this column.
        fieldStrs.add(0, "`time` TIMESTAMP");
        String schema = String.format("(%s)", String.join(",", fieldStrs));
        String tagSchema = "";
        // Without tags the same statement creates a plain table, which existsTable's SHOW CREATE
        // STABLE probe will not find on the next init.
        if (!Objects.isNull(tableTags) && !tableTags.isEmpty()) {
            tagSchema = "TAGS (%s)";
            List<String> tagStrs = new ArrayList<>();
            for (Map.Entry<String, Object> tagEntry : tableTags.entrySet()) {
                String key = tagEntry.getKey();
                String type = (String) tagEntry.getValue();
                String columnType = getColumnType(type);
                if (columnType == null) {
                    logger.error("td_store创建表失败，Tag type类型不正确请检查：" + type);
                    return false;
                }
                tagStrs.add(String.format("`%s` %s", key, columnType));
            }
            tagSchema = String.format(tagSchema, String.join(",", tagStrs));
        }
        String sql = String.format("create table if not exists %s.%s %s %s", dbName, tableName, schema, tagSchema);
        // try-with-resources closes only the statement; the pooled connection stays open for later
        // calls.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            logger.error("创建超级表失败", e);
            return false;
        }
        return true;
    }

    /**
     * Maps the type names used in table_fields and table_tags to TDengine column types. Integer
     * and Long share BIGINT; String and JSON share BINARY(1024), a fixed size. An unknown name
     * returns null, which every caller treats as failure, and a null name throws
     * NullPointerException from the switch.
     */
    private static String getColumnType(String type) {
        String columnType = null;
        //TIMESTAMP,TINYINT,SMALLINT,INT,BIGINT,FLOAT,DOUBLE,BIGINT UNSIGNED,BINARY,NCHAR,BOOL,VARBINARY
        switch (type) {
            case "String":
            case "JSON":
                columnType = "BINARY(1024)";
                break;
            case "Integer":
            case "Long":
                columnType = "BIGINT";
                break;
            case "Double":
                columnType = "DOUBLE";
                break;
            case "Boolean":
                columnType = "BOOL";
                break;
            case "DateTime":
                columnType = "TIMESTAMP";
                break;
            default:
                logger.error("未支持的类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * Adds columns that the table's DDL does not mention yet; it never drops or retypes one.
     * Returns false both when nothing needs adding and on failure, so callers cannot tell those
     * apart.
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("updateTable参数rs异常，期望单一记录");
        }
        // Validates rs first (throwing UserException), then treats an empty column map as nothing
        // to do.
        if (Objects.isNull(columns) || columns.isEmpty()) {
            return false;
        }
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("td updateTable失败，连接未初始化");
            return false;
        }
        Connection conn = connectionMap.get(connectId);
        String dbName = rs.getStr("db_name");
        // The DDL text from SHOW CREATE STABLE is the only schema source; tableList.get(0) assumes
        // the super table exists, as init checked just before.
        String tableSql = String.format("SHOW CREATE STABLE %s.%s", dbName, tableName);
        List<Map<String, Object>> tableList = query(rs, tableSql);
        Map<String, Object> tableMap = tableList.get(0);
        // "Create Table" is the column label TDengine gives the DDL text in this result.
        String createTableInfo = (String) tableMap.get("Create Table");
        Map<String, String> needAddColumns = new HashMap<>();
        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            String columnName = entry.getKey();
            String columnType = (String) entry.getValue();
            // A plain substring test on the backquoted name. Example: DDL containing "`temp`
            // DOUBLE" with columns {temp, pressure} adds only pressure. A tag of the same name
            // also appears backquoted in the DDL and counts as present.
            if (!createTableInfo.contains("`" + columnName + "`")) {
                needAddColumns.put(columnName, columnType);
            }
        }
        if (needAddColumns.isEmpty()) {
            logger.info("TD updateTable没有需要新增的列");
            return false;
        }

        String sql = "";
        List<String> sqls = new ArrayList<>();
        for (Map.Entry<String, String> entry : needAddColumns.entrySet()) {
            String key = entry.getKey();
            String type = entry.getValue();
            String columnType = getColumnType(type);
            // Every type is checked while the statements are only being collected, so an
            // unsupported type returns false before any ALTER runs.
            if (columnType == null) {
                return false;
            }
            String tempSql = String.format("ALTER TABLE %s.%s ADD COLUMN %s %s", dbName, tableName, key, columnType);
            sqls.add(tempSql);
            // sql joins the statements only for logging; execution below runs each from sqls
            // separately.
            sql += tempSql + ";";
        }
        // Statements run one by one; if a later one fails, the earlier columns stay added and
        // false is returned.
        try (Statement stmt = conn.createStatement()) {
            for (String tempSql : sqls) {
                stmt.executeUpdate(tempSql);
            }
            logger.info("TD-->updateTable sql:" + sql);
        } catch (SQLException e) {
            logger.error("TD修改表失败，异常信息：{},sql:{}", e, sql);
            return false;
        }
        return true;
    }

    /**
     * True only when SHOW CREATE STABLE runs without error, so a missing table, a missing database
     * or a broken connection all read as absent.
     */
    public boolean existsTable(RecordSet rs, String dbName, String tableName) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("existsTable参数rs异常，期望单一记录");
        }
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("td新增数据失败，连接未初始化");
            return false;
        }
        Connection conn = connectionMap.get(connectId);
        // Names are inserted unquoted into the probe, the same way createTable formats them.
        String sql = String.format("SHOW CREATE STABLE %s.%s", dbName, tableName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Writes all rows in one INSERT into the super table, naming each row's sub-table through the
     * tbname column. The column list comes from the first row's keys: later rows get NULL for keys
     * they lack and their extra keys are ignored. The whole batch succeeds or fails as one
     * statement.
     */
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("createData参数rs异常，期望单一记录");
        }
        if (Objects.isNull(fields) || fields.isEmpty()) {
            logger.error("td createData参数异常，fields不能为空");
            return false;
        }
        // A missing pooled connection returns false; the rs and fields checks above run first.
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("td新增数据失败，连接未初始化");
            return false;
        }
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        // tag_list must be set on the record: it is iterated below without a null check.
        List<String> tagList = (List<String>) rs.get("tag_list");
        Connection conn = connectionMap.get(connectId);
        StringBuilder sb = new StringBuilder();
        List<String> fieldHeadStrs = new ArrayList<>();
        List<String> fieldValueStrs = new ArrayList<>();
        // tbname and time head the column list; the two markers in fieldValueStrs are skipped in
        // the value loop because their values are added before it.
        fieldHeadStrs.add("tbname");
        fieldValueStrs.add("tbname");
        fieldHeadStrs.add("time");
        fieldValueStrs.add("time");
        for (Map.Entry<String, Object> entry : fields.get(0).entrySet()) {
            String columnName = entry.getKey();
            // time is left out here because it is already second in the list, whatever position it
            // has in the row map.
            if ("time".equals(columnName)) {
                continue;
            }
            fieldHeadStrs.add("`" + columnName + "`");
            fieldValueStrs.add(columnName);
        }
        // Example head: "INSERT INTO db.t (tbname,time,`temp`,`line`) VALUES", with the field
        // order taken from the first row's map iteration.
        sb.append(String.format("INSERT INTO %s.%s (%s) VALUES", dbName, tableName, String.join(",", fieldHeadStrs)));
        for (Map<String, Object> fieldMap : fields) {
            List<String> fieldValues = new ArrayList<>();
            //生成子表名
            StringBuilder tbNameBuilder = new StringBuilder();
            tbNameBuilder.append(tableName);
            // The sub-table name is table_name plus "_" and each tag value present, in tag_list
            // order. Example: table_name "m", tag_list [line, dev], row {line: "A", dev: 3} gives
            // 'm_A_3'; a row without tags lands in a sub-table named "m".
            for (String tag : tagList) {
                if (fieldMap.containsKey(tag)) {
                    tbNameBuilder.append("_").append(fieldMap.get(tag));
                }
            }
            String tbName = tbNameBuilder.toString();
            fieldValues.add("'" + escapeLiteral(tbName) + "'");

            // A row without time gets the current epoch milliseconds; a Timestamp is written as
            // its epoch milliseconds.
            if (!fieldMap.containsKey("time")) {
                fieldValues.add("" + new Date().getTime() + "");
            } else {
                Object timeObj = fieldMap.get("time");
                if (timeObj instanceof Timestamp) {
                    fieldValues.add(String.valueOf(((Timestamp) timeObj).getTime()));
                } else {
                    // Any other time value is written unquoted through String.valueOf, so it has
                    // to be usable as a bare SQL value such as an epoch number.
                    fieldValues.add(String.valueOf(timeObj));
                }
            }

            for (String fieldStr : fieldValueStrs) {
                if (fieldStr.equals("tbname") || fieldStr.equals("time")) {
                    continue;
                }
                Object value = fieldMap.get(fieldStr);
                // Values are formatted by type: null becomes NULL, Timestamp its epoch
                // milliseconds, Number and Boolean their bare text, and anything else a quoted
                // escaped string; for example it's becomes 'it\'s'.
                if (value == null) {
                    fieldValues.add("NULL");
                } else if (value instanceof Timestamp) {
                    fieldValues.add(String.valueOf(((Timestamp) value).getTime()));
                } else if (value instanceof Number || value instanceof Boolean) {
                    fieldValues.add(String.valueOf(value));
                } else {
                    fieldValues.add("'" + escapeLiteral(value) + "'");

                }
            }
            // Each row is appended as " (...)", so the statement reads VALUES (...) (...) with no
            // commas, one group per row.
            sb.append(String.format(" (%s)", String.join(",", fieldValues)));
        }
        // The JDBC exception is logged with the record id and the rows as JSON; the caller gets
        // only false.
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(sb.toString());
        } catch (SQLException e) {
            logger.error("插入数据失败：【{}】,id:[{}], fields信息：{}", e, rs.getId(), JSON.toJSONString(fields));
            return false;
        }
        return true;
    }

    /**
     * Selects all columns, with no ORDER BY, through the full overload.
     */
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, int limit, int offset) throws SQLException {
        return searchData(rs, filter, null, limit, offset, null);
    }

    /**
     * The rule's rows that the filter selects: the given properties (all for none or "*"), in the given
     * order (e.g. "time desc"), one page of them.
     */
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) throws SQLException {
        // Rejects anything but a single record before the limit is read.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("searchData参数rs异常，期望单一记录");
        }
        // limit must not be null because this comparison unboxes it; pages are capped at 100000
        // rows.
        if (limit > 100000) {
            limit = 100000;
        }
        String connectId = getConnectMapId(rs);
        // Returns null, not an empty list, when no connection is pooled for the record's
        // credentials.
        if (!connectionMap.containsKey(connectId)) {
            logger.error("td新增数据失败，连接未初始化");
            return null;
        }
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        // An empty list, null, or any "*" among the names selects every column; otherwise each
        // name is backquoted, so [a, b] becomes `a`,`b`.
        String select = CollectionUtils.isEmpty(properties) || properties.contains("*") ? "*"
                : properties.stream().map(p -> "`" + p + "`").collect(Collectors.joining(","));
        // order is inserted as raw text after ORDER BY, so it must be valid TDengine syntax such
        // as "time desc".
        String orderStr = StringUtils.isBlank(order) ? "" : "ORDER BY " + order;
        // Example: no properties, filter status = "on", limit 10, offset 0 give "SELECT * FROM
        // db.t where 1=1 and `status` = 'on'   LIMIT 10 OFFSET 0".
        String sql = String.format("SELECT %s FROM %s.%s %s %s LIMIT %s OFFSET %s", select, dbName, tableName,
                getWhereSqlFromFilter(filter), orderStr, limit, offset);
        return query(rs, sql);
    }

    /**
     * How many of the rule's rows the filter selects.
     */
    public Long countData(RecordSet rs, Filter filter) throws SQLException {
        // Unlike searchData there is no separate connection check: query returns null without one,
        // and countOf turns that null into 0.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("countData参数rs异常，期望单一记录");
        }
        // COUNT(*) is aliased to `count` because countOf reads exactly that key.
        String sql = String.format("SELECT COUNT(*) AS `count` FROM %s.%s %s", rs.getStr("db_name"), rs.getStr("table_name"),
                getWhereSqlFromFilter(filter));
        return countOf(query(rs, sql));
    }

    /**
     * Deletes rows whose time matches one of ids; each id becomes a quoted, escaped literal, so
     * ["1000", "2000"] gives "delete from db.t where time in ('1000','2000')".
     */
    public boolean deleteData(RecordSet rs, List<String> ids) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("deleteData参数rs异常，期望单一记录");
        }
        if (Objects.isNull(ids) || ids.isEmpty()) {
            logger.warn("deleteData参数ids不能为空");
            return false;
        }
        String db = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        ids = ids.stream().map(id -> String.format("'%s'", escapeLiteral(id))).collect(Collectors.toList());
        String sql = String.format("delete from %s.%s where time in (%s)", db, tableName, String.join(",", ids));
        // Runs through query, so a failure surfaces as SQLException; true does not depend on how
        // many rows matched.
        query(rs, sql);
        return true;
    }

    /**
     * Drops the table of this store record (an aggregation rule's results).
     */
    public List<Map<String, Object>> dropTable(RecordSet rs) throws SQLException {
        // Returns whatever query returns for the DROP, including null when no connection is
        // pooled; the record itself is not changed.
        return query(rs, String.format("drop table if exists %s.%s", rs.getStr("db_name"), rs.getStr("table_name")));
    }

    /**
     * Replaces the row whose time equals valueMap's time, which must be a String, by deleting it
     * and inserting valueMap again.
     */
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
        String time = (String) valueMap.get("time");
        if (StringUtils.isBlank(time)) {
            logger.warn("updateData主键time为空");
            return false;
        }
        // deleteData throws UserException for a bad rs, so that check happens here before anything
        // is inserted.
        boolean deleteResult = deleteData(rs, Collections.singletonList(time));
        if (!deleteResult) {
            logger.warn("updateData更新过程，删除数据失败");
            return false;
        }
        // The delete and the insert are separate statements, so a failing insert returns false
        // after the old row is already gone.
        return createData(rs, Collections.singletonList(valueMap));
    }

    /**
     * The common path for SQL on the pooled connection; it returns null when none is pooled for
     * the record's credentials.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("query参数rs异常，期望单一记录");
        }
        String connectId = getConnectMapId(rs);
        if (!connectionMap.containsKey(connectId)) {
            logger.error("td操作数据失败，连接未初始化");
            return null;
        }
        Connection conn = connectionMap.get(connectId);
        // The statement, and with it the ResultSet, is closed by try-with-resources once
        // processResult has copied the rows into maps.
        try (Statement statement = conn.createStatement()) {
            ResultSet resultSet = statement.executeQuery(sql);
            return processResult(resultSet);
        } catch (SQLException e) {
            // The rethrown exception carries the SQL text in its message and the driver's
            // exception as its cause.
            throw new SQLException("查询数据失败,sql:" + sql, e);
        }
    }

    /**
     * Copies every remaining row into a map, in result order; a null ResultSet gives an empty
     * list.
     */
    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        if (Objects.isNull(resultSet)) {
            return new LinkedList<>();
        }
        List<Map<String, Object>> resultList = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> rowMap = createRowMap(resultSet);
            resultList.add(rowMap);
        }
        return resultList;
    }

    /**
     * Keys are column labels, so aliases such as `value` and `count` become the map keys. A
     * HashMap keeps no column order, and a repeated label keeps only its last column.
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            // JDBC columns are 1-based, hence the loop from 1 to getColumnCount inclusive.
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    /**
     * Failures are only logged; callers go on as if the database exists. rs is not read.
     */
    public void createDB(RecordSet rs, Connection conn, String dbName) {
        String sql = String.format("create database if not exists %s", dbName);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            logger.error("创建数据库失败", e);
        }
    }

    /**
     * Same probe style as existsTable: any exception from SHOW CREATE DATABASE means false.
     */
    public boolean existsDB(RecordSet rs, Connection conn, String dbName) {
        String sql = String.format("SHOW CREATE DATABASE %s", dbName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Opens the record's pooled connection in two steps. The first connects to information_schema
     * so the record's database can be created if it is missing; that connection is closed and a
     * second one is opened with dbname set to the record's database, and only the second is
     * pooled.
     */
    private void createConnect(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("getConnectId参数rs异常，期望单一记录");
        }
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String dbname = rs.getStr("db_name");
        String connectStr = null;
        try {
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            // The first connection has to name a database that always exists, because the record's
            // own may not exist yet.
            connProps.setProperty("dbname" ,"information_schema");
            connProps.setProperty("user" ,username);
            connProps.setProperty("password" ,password);
            // The same timeout value is used in createTempConnection.
            connProps.setProperty("httpConnectTimeout","10000"); 
            Connection conn = DriverManager.getConnection(url,connProps);
            //初始化的时候，没有数据库则创建数据库
            if (!existsDB(rs, conn, dbname)) {
                createDB(rs, conn, dbname);
            }
            // The same connProps object is reused, so only dbname differs for the second
            // connection.
            connProps.setProperty("dbname" ,dbname);
            conn.close();
            conn = DriverManager.getConnection(url,connProps);
            // put replaces any earlier entry under the same key; the key is recomputed from the
            // record's url, username and password.
            connectionMap.put(getConnectMapId(rs), conn);
            logger.info("存储服务-->iiot_tdengine_store初始化完成【{}】", connectStr);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_tdengine_store初始化完成：" + connectStr);
        } catch (Exception ex) {
            logger.error("=====================================tdengine无法连接=======================================");
            logger.error("存储服务-->连接异常，请检测配置【{}】，异常信息：", connectStr, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),
                    "存储服务-->iiot_tdengine_store连接异常，请检测配置【" + connectStr + "】，异常信息：：" + ex);
        }
    }

    /**
     * Turns each FilterOp the filter yields into one "and" condition; other elements of the filter
     * are skipped. The clause starts with "where 1=1 " so that every condition, even the first,
     * can start with "and", and an empty or null filter still gives a valid clause.
     */
    private String getWhereSqlFromFilter(Filter filter) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // Ops outside this list throw UserException, which aborts the whole search or
                // count.
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // String values are quoted and escaped, while numbers and other values go
                        // in as their bare text. Example: status = "on" gives "and `status` = 'on'
                        // " and value > 5 gives "and `value` > 5 ".
                        if (value instanceof String) {
                            whereSql.append(String.format("and `%s` %s '%s' ", field, op, escapeLiteral(value)));
                        } else {
                            whereSql.append(String.format("and `%s` %s %s ", field, op, value));
                        }
                        break;
                    // value must be a List; each element is quoted as a string, so ["a", "b"]
                    // gives "in ('a','b')".
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> String.format("'%s'", escapeLiteral(p))).collect(Collectors.joining(","));
                        whereSql.append(String.format("and `%s` in (%s) ", field, ps));
                        break;
                    case "like":
                        // Percent signs are stripped and the value is wrapped in them, so "ab%"
                        // gives like '%ab%' and every like is a substring match; an underscore is
                        // still a wildcard.
                        String valueStr = value.toString();
                        valueStr = valueStr.replace("%", "");
                        whereSql.append(String.format("and `%s` like '%%%s%%' ", field, escapeLiteral(valueStr)));
                        break;
                    default:
                        throw new UserException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * Escapes backslash first, so the backslashes added for quotes are not doubled afterwards;
     * a'b\c becomes a\'b\\c. A null value becomes the text null through String.valueOf.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * 获取当前连接配置的ID
     */
    private String getConnectMapId(RecordSet rs) {
        // Throws on a bad rs, so every method that calls it rejects anything but a single record.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("getConnectMapId参数rs异常，期望单一记录");
        }
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        if (StringUtils.isBlank(url) || StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            throw new UserException("根据recordSet信息获取连接ID失败，缺少配置信息，请检查");
        }
        // The key is the decimal String.hashCode of the trimmed parts joined together. Example:
        // url " a ", username "b", password "c" join to "abc", whose hash gives the key "96354";
        // surrounding spaces do not change the key.
        String resultStr = url.trim() + username.trim() + password.trim();
        return String.valueOf(resultStr.hashCode());
    }


    //-------------------------------------------------------------聚合函数------------------------------------------------------------------------------------------

    /**
     * 最大值
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 聚合计算过程中的最大值
     */
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        // Every aggregate but discount, middle and state goes through getAggregationReslut, which
        // builds one grouped query and, in struct mode, reshapes the rows to the sequence form.
        return getAggregationReslut(rs, "max", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 最小值
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 聚合计算过程中的最小值
     */
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        // Same path as max; only the method name passed to the SQL builder differs.
        return getAggregationReslut(rs, "min", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 求和
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 聚合计算过程中基于 Value 类型求和
     */
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        return getAggregationReslut(rs, "sum", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 求均值
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 聚合计算过程中的算术平均值
     */
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        return getAggregationReslut(rs, "avg", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 时间段内最早值
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 聚合计算过程中最早值
     */
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        return getAggregationReslut(rs, "first", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 时间段内最晚值
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 聚合计算过程中最晚值
     */
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        return getAggregationReslut(rs, "last", entityIds, customPropertyIds, startTime, endTime);

    }

    /**
     * 计数
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 时间段内数据条数
     */
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        // In struct mode the counts come back one row per entity and property, keyed by
        // custom_property_id; middle relies on this shape.
        return getAggregationReslut(rs, "count", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 聚合函数-离散函数（去重计数）
     * 统计时间段内每个 entity_id、custom_property_id 的不同取值个数
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 去重计数结果
     */
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        // Builds its own SQL because a distinct count needs a subquery; entityIds and
        // customPropertyIds must not be null since both are streamed.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("discount参数rs异常，期望单一记录");
        }
        // Time is now() in both modes, not startTime as in getAggregationReslut's struct rows.
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        entityIds = entityIds.stream().map(bean -> "'" + escapeLiteral(bean) + "'").collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);
        String customPropertyIdsStr = customPropertyIds.stream().map(bean -> "'" + escapeLiteral(bean) + "'").collect(Collectors.joining(","));
        String sql = null;
        // Sequence: the inner query keeps each distinct (value, entity_id, custom_property_id) in
        // the half-open range [startTime, endTime); the outer query counts them per entity and
        // property.
        if ("sequence".equals(aggMode)) {
            sql = String.format("select now() as time,count(value) as `value`,entity_id,custom_property_id from (\nselect distinct value as `value`,entity_id,custom_property_id from %s.%s "
                    + "where entity_id in(%s) and custom_property_id in(%s) and time >= %s  and time < %s\n) group by entity_id,custom_property_id", dbName, tableName, entityIdsStr, customPropertyIdsStr, startTime, endTime);
        } else if ("struct".equals(aggMode)) {
            // Struct: one query per property, where the name is a backquoted column and also a
            // quoted literal for custom_property_id. Example: [p1, p2] give two selects joined by
            // " union all ".
            List<String> sqls = new ArrayList<>();
            for (String pid : customPropertyIds) {
                sqls.add(String.format("select now() as time,count(`%s`) as `value`,entity_id,'%s' as custom_property_id from (\nselect distinct entity_id,`%s` from %s.%s where entity_id in(%s) and time >= %s  and time < %s\n) group by entity_id",
                        pid, escapeLiteral(pid), pid, dbName, tableName, entityIdsStr, startTime, endTime));
            }
            sql = String.join(" union all ", sqls);
        }
        // An agg_mode other than sequence or struct leaves sql null, and that null is passed to
        // query.
        return query(rs, sql);
    }

    /**
     * 极差（最大值与最小值之差）
     */
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        // Delegates with method "spread"; TDStore.getMethodField turns the name into the SQL
        // expression.
        return getAggregationReslut(rs, "spread", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 方差（总体方差，由 STDDEV 求得）
     */
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        return getAggregationReslut(rs, "variance", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 标准差（总体标准差）
     */
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        return getAggregationReslut(rs, "stddev", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 中位数：按 count 的条数，按值排序后取中间一条，条数为偶数时取中间两条的平均值
     */
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        // Counts first, then fetches the middle rows of each group through a PreparedStatement on
        // the pooled connection, which must exist because conn is used without a null check.
        boolean sequence = "sequence".equals(rs.getStr("agg_mode"));
        Connection conn = connectionMap.get(getConnectMapId(rs));
        List<Map<String, Object>> result = new ArrayList<>();
        // Groups with no rows are skipped, so they are absent from the result rather than NaN.
        for (Map<String, Object> counted : count(rs, entityIds, customPropertyIds, startTime, endTime)) {
            long n = ((Number) counted.get("value")).longValue();
            if (n == 0) {
                continue;
            }
            String customPropertyId = (String) counted.get("custom_property_id");
            // Sequence tables keep every property in `value` and filter by custom_property_id;
            // struct tables use the property's own column.
            String column = sequence ? "`value`" : "`" + customPropertyId + "`";
            // limit 2 - n % 2 and offset (n - 1) / 2 pick the middle of the sorted non-null
            // values. Example: n = 5 gives limit 1 offset 2, the third value; n = 4 gives limit 2
            // offset 1, the second and third.
            String sql = String.format("select %s as `value` from %s.%s where entity_id = ?%s and %s is not null and time >= ? and time < ? order by %s limit %d offset %d",
                    column, rs.getStr("db_name"), rs.getStr("table_name"), sequence ? " and custom_property_id = ?" : "", column, column, 2 - n % 2, (n - 1) / 2);
            // entity_id, the optional custom_property_id and the time bounds are bound as
            // parameters; only the column names are formatted into the text.
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                int i = 1;
                statement.setString(i++, (String) counted.get("entity_id"));
                if (sequence) {
                    statement.setString(i++, customPropertyId);
                }
                statement.setLong(i++, startTime);
                statement.setLong(i, endTime);
                // The one or two values are averaged, so an even count gives the mean of the
                // middle pair; values must be numeric, and no rows give NaN. The result time is
                // startTime.
                double value = processResult(statement.executeQuery()).stream()
                        .mapToDouble(row -> ((Number) row.get("value")).doubleValue()).average().orElse(Double.NaN);
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("time", startTime);
                resultMap.put("entity_id", counted.get("entity_id"));
                resultMap.put("custom_property_id", customPropertyId);
                resultMap.put("value", value);
                result.add(resultMap);
            }
        }
        return result;
    }

    /**
     * 聚合函数-状态查询
     * 按状态窗口划分，当前状态持续到下一个状态的起始时间，最后一个状态持续到结束时间。
     *
     * @param entityIds         实体 ID 列表
     * @param customPropertyIds 自定义属性 ID 列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return 包含状态值、持续时长（毫秒）、状态起始时间、entity_id、custom_property_id
     */
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Runs one STATE_WINDOW query per entity and property pair, unions them, and turns each
        // window's start into a duration with dealStateResult.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("state参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        List<Map<String, Object>> result = new ArrayList<>();
        String aggMode = rs.getStr("agg_mode");
        // Sequence: the window key joins entity, property and the value cast to text, so a new
        // window starts whenever the value changes; a carries "entity_property" as the label
        // dealStateResult splits.
        if ("sequence".equals(aggMode)) {
            List<String> sqls = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String sql = String.format("select first(time) as time,first(`value`) `value`,first(a) custom_property_id from(\n" +
                                    "\tselect *,CONCAT_WS(\" \",entity_id,custom_property_id,cast(`value` as binary(1024))) as concat_value,CONCAT_WS(\"_\",entity_id,custom_property_id) as a from %s.%s \n" +
                                    "\twhere entity_id ='%s' and custom_property_id ='%s' and time >= %s  and time < %s\n" +
                                    ") STATE_WINDOW (concat_value)",
                            dbName, tableName, escapeLiteral(entityId), escapeLiteral(customPropertyId), startTime, endTime);
                    sqls.add(sql);
                }
            }
            // Empty entityIds or customPropertyIds make this an empty string.
            String sql = String.join(" union all ", sqls);
            // Runs through rs.call("query", ...) on the record, not through this class's query
            // method directly.
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                return result;
            }
            //处理状态时间
            dealStateResult(endTime, temps, result);
        } else if ("struct".equals(aggMode)) {
            // Struct: the window key is the property column cast to text, and pid joins entity_id
            // and the property name with "_" so dealStateResult can split them apart again.
            List<String> sqls = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String sql = String.format("select first(time) as time,first(`value`) as `value`,first(pid) as custom_property_id from (\n" +
                                    "\tselect time,cast(`%s` as binary(1024)) as `%s`,CONCAT_WS('_',entity_id,\"%s\") as pid,`%s` as `value` from %s.%s where entity_id='%s' and  time>=%s and time<%s\n" +
                                    ") STATE_WINDOW (`%s`)",
                            customPropertyId, customPropertyId, escapeLiteral(customPropertyId), customPropertyId, dbName, tableName, escapeLiteral(entityId), startTime, endTime, customPropertyId);
                    sqls.add(sql);
                }
            }
            String sql = String.join(" union all ", sqls);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                return result;
            }
            //处理状态时间
            dealStateResult(endTime, temps, result);
        }
        return result;
    }

    /**
     * Turns window starts into durations per "entity_property" label: the rows of each label are
     * sorted by time, and each window lasts until the next one starts, the last until endTime.
     * Example: starts at 1000 and 4000 with endTime 10000 give durations 3000 and 6000.
     */
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        // 使用 Streams API 进行分组操作
        Map<String, List<Map<String, Object>>> groupedTemps = temps.stream().collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));
        // 遍历分组结果
        for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            // The grouping keeps one list per label, so durations never run across two entities or
            // properties.
            List<Map<String, Object>> mapList = entry.getValue();
            // 比较函数，比较 "time" 字段的值
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");
                if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                    return ((Timestamp) time1).compareTo((Timestamp) time2);
                }
                throw new IllegalArgumentException("数据类型异常");
            };
            // 使用比较函数排序 mapList
            Collections.sort(mapList, timestampComparator);
            // Sorting first makes i + 1 the next window in time.
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration = 0;
                Timestamp currentTime = (Timestamp) currentMap.get("time");
                if (i < mapList.size() - 1) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    Timestamp nextTime = (Timestamp) nextMap.get("time");
                    duration = nextTime.getTime() - currentTime.getTime();
                } else {
                    duration = endTime - currentTime.getTime();
                }
                String tempStr = (String) currentMap.get("custom_property_id");
                // The label is split at the first underscore only, so everything after it becomes
                // custom_property_id; a label without an underscore adds no row.
                String[] parts = tempStr.split("_", 2);
                if (parts.length == 2) {
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
                    Object value = currentMap.get("value");
                    Object time = currentMap.get("time");
                    Map<String, Object> map = new HashMap<>();
                    map.put("entity_id", entityId);
                    map.put("custom_property_id", customPropertyId);
                    map.put("value", value);
                    map.put("time", time);
                    map.put("duration", duration);
                    result.add(map);
                }
            }
        }
    }

    //聚合函数方法
    private List<Map<String, Object>> getAggregationReslut(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        // Runs one grouped aggregate query; struct results are reshaped so both modes return rows
        // of time, entity_id, custom_property_id and value.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("getAggregationReslut参数rs异常，期望单一记录");
        }
        // "value" is passed as the field; getAggregationSql only uses it in sequence mode.
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("db_name");
        String tableName = rs.getStr("table_name");
        //结构化，时序
        String sql = getAggregationSql(aggMode, dbName, tableName, method, "value", entityIds, customPropertyIds, startTime, endTime);
        //统一做一个结构化的结果出来
        List<Map<String, Object>> mapList = query(rs, sql);
        // In struct mode each row holds one aliased column per property; every column except time
        // and entity_id becomes its own row. Example: {entity_id: e1, p1: 3, p2: 5} gives (e1, p1,
        // 3) and (e1, p2, 5), each with time set to startTime.
        if ("struct".equals(aggMode)) {
            List<Map<String, Object>> resultMapList = new ArrayList<>();
            for (Map<String, Object> map : mapList) {
                String entityId = (String) map.get("entity_id");
                for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                    String key = mapEntry.getKey();
                    if ("time".equals(key) || "entity_id".equals(key)) {
                        continue;
                    }
                    Object value = mapEntry.getValue();
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("time", startTime);
                    resultMap.put("entity_id", entityId);
                    resultMap.put("custom_property_id", key);
                    resultMap.put("value", value);
                    resultMapList.add(resultMap);
                }
            }
            return resultMapList;
        }
        // Sequence rows are returned as the query gave them, with time being first(time) of the
        // group.
        return mapList;
    }

    /**
     * Builds one grouped aggregate over the half-open range [startTime, endTime); it returns null
     * for empty id lists or an unknown agg_mode, and that null is what query then receives.
     */
    private String getAggregationSql(String aggMode, String dbName, String tableName, String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        // Ids are quoted and escaped as string literals for the IN list, so [e1, e2] become
        // 'e1','e2'.
        entityIds = entityIds.stream().map(bean -> "'" + escapeLiteral(bean) + "'").collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);
        String sql = null;
        // Example, sequence with max: "select first(time) as time,<expr> as
        // `value`,entity_id,custom_property_id from db.t where entity_id in('e1') and
        // custom_property_id in('p1') and time >= 0  and time < 1000 group by
        // entity_id,custom_property_id", where <expr> comes from TDStore.getMethodField.
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(bean -> "'" + escapeLiteral(bean) + "'").collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select first(time) as time,%s as `value`,entity_id,custom_property_id from %s.%s where entity_id in(%s) and custom_property_id in(%s) and time >= %s  and time < %s group by entity_id,custom_property_id",
                    TDStore.getMethodField(method, "`" + field + "`"), dbName, tableName, entityIdsStr, customPropertyIdsStr, startTime, endTime);
        } else if ("struct".equals(aggMode)) {
            // Struct: each property becomes "<expr> as `p`", keeping the property name as alias so
            // getAggregationReslut can turn it back into custom_property_id.
            customPropertyIds = customPropertyIds.stream().map(u -> String.format("%s as `%s`", TDStore.getMethodField(method, "`" + u + "`"), u)).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select first(time) as time,entity_id,%s from %s.%s where entity_id in (%s) and time >= %s  and time < %s group by entity_id",
                    customPropertyIdsStr, dbName, tableName, entityIdsStr, startTime, endTime);
        }
        return sql;
    }

    //-------------------------------------------------------------库表浏览------------------------------------------------------------------------------------------

    @SDK.MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) throws SQLException {
        // The keyword becomes a "%keyword%" parameter only when it is not blank; otherwise there
        // is no WHERE and likeParam's null is skipped by queryColumn.
        String sql = "SELECT name FROM information_schema.ins_databases" + (StringUtils.isNotBlank(keyWord) ? " WHERE name LIKE ?" : "");
        // A null database connects to information_schema, and try-with-resources closes the
        // connection after the single query.
        try (Connection conn = createTempConnection(rs, dbConfigId, null)) {
            return new ArrayList<>(queryColumn(conn, sql, "name", likeParam(keyWord)));
        } catch (SQLException e) {
            throw new UserException("查询数据库名称列表失败，详情：" + e.getMessage(), e);
        }
    }

    /**
     * The database's super tables and normal tables (a super table's sub-tables are reached through it),
     * by name, one page of them.
     */
    @SDK.MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) throws SQLException {
        // Missing or non-positive limits fall back to 1000 and negative offsets to 0.
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset < 0) {
            offset = 0;
        }
        // like is a format string; %s receives the name column of each query, and it is empty when
        // there is no keyword.
        String like = StringUtils.isNotBlank(keyWord) ? " AND %s LIKE ?" : "";
        try (Connection conn = createTempConnection(rs, dbConfigId, database)) {
            // Super tables come first, then normal tables only, so the sub-tables of a super table
            // are left out.
            List<String> names = queryColumn(conn, "SELECT stable_name FROM information_schema.ins_stables WHERE db_name = ?"
                    + String.format(like, "stable_name"), "stable_name", database, likeParam(keyWord));
            names.addAll(queryColumn(conn, "SELECT table_name FROM information_schema.ins_tables WHERE db_name = ? AND type = 'NORMAL_TABLE'"
                    + String.format(like, "table_name"), "table_name", database, likeParam(keyWord)));
            // The two lists are merged, sorted by name and paged in memory. Example: five names
            // with offset 1 and limit 2 give the second and third after sorting.
            return names.stream().sorted().skip(offset).limit(limit).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new UserException("查询数据库表信息列表失败，详情：" + e.getMessage(), e);
        }
    }

    /**
     * Describes a table's columns as data rows plus the field and column metadata a table view
     * needs, with the six keys of columnMap as its columns.
     */
    @SDK.MethodService(name = "getSchema", description = "查询表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        // A LinkedHashMap, so fields and columns keep this order of the six keys.
        Map<String, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("COLUMN_NAME", "字段名称");
        columnMap.put("COLUMN_COMMENT", "字段描述");
        columnMap.put("DATA_TYPE", "字段类型");
        columnMap.put("CHARACTER_MAXIMUM_LENGTH", "字段长度");
        columnMap.put("IS_NULLABLE", "是否可为空");
        columnMap.put("COLUMN_KEY", "是否主键");
        List<Map<String, Object>> data = new ArrayList<>();
        // DESCRIBE rows are mapped to these keys: note goes into COLUMN_KEY, and nullability and
        // comment are left empty.
        try (Connection conn = createTempConnection(rs, dbConfigId, database); Statement statement = conn.createStatement()) {
            // DESCRIBE: field, type, length, note (TAG for a tag column)
            for (Map<String, Object> row : processResult(statement.executeQuery("DESCRIBE " + quoteIdentifier(database) + "." + quoteIdentifier(tableName)))) {
                Map<String, Object> column = new HashMap<>();
                column.put("COLUMN_NAME", row.get("field"));
                column.put("DATA_TYPE", row.get("type"));
                column.put("CHARACTER_MAXIMUM_LENGTH", row.get("length"));
                column.put("COLUMN_KEY", row.get("note"));
                column.put("IS_NULLABLE", "");
                column.put("COLUMN_COMMENT", "");
                data.add(column);
            }
        } catch (SQLException e) {
            throw new UserException("查询表结构失败，详情：" + e.getMessage(), e);
        }
        // Each of the six keys gets a String property description and a display column; these
        // depend only on columnMap, not on the table.
        Map<String, Object> fields = new HashMap<>();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map.Entry<String, Object> entry : columnMap.entrySet()) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", "iiot_tdengine_store");
            propertyMap.put("attrs", new HashMap<>());
            propertyMap.put("dataType", "String");
            propertyMap.put("display", true);
            propertyMap.put("displayName", entry.getValue());
            propertyMap.put("id", String.format("%s.%s@Property", "iiot_tdengine_store", entry.getKey()));
            propertyMap.put("maxValue", 240);
            propertyMap.put("metaType", "Property");
            propertyMap.put("modelName", "iiot_data_query");
            propertyMap.put("modelType", "iiot_data_query");
            propertyMap.put("name", entry.getKey());
            propertyMap.put("readonly", false);
            propertyMap.put("required", false);
            fields.put(entry.getKey(), propertyMap);
            Map<String, Object> column = new HashMap<>();
            column.put("displayName", entry.getValue());
            column.put("name", entry.getKey());
            column.put("custom", "true");
            column.put("minWidth", "120");
            columns.add(column);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("fields", fields);
        result.put("columns", columns);
        return result;
    }

    /**
     * Names are backquoted by quoteIdentifier, while limit and offset are int values formatted
     * with %d.
     */
    @SDK.MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String tableName, int limit, int offset) throws SQLException {
        String sql = String.format("SELECT * FROM %s.%s LIMIT %d OFFSET %d", quoteIdentifier(database), quoteIdentifier(tableName), limit, offset);
        return tempQuery(rs, dbConfigId, database, sql, "预览某表数据失败");
    }

    @SDK.MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        // Counts all rows; countOf gives 0 for an empty result.
        String sql = String.format("SELECT COUNT(*) AS `count` FROM %s.%s", quoteIdentifier(database), quoteIdentifier(tableName));
        return countOf(tempQuery(rs, dbConfigId, database, sql, "预览某表数据总数失败"));
    }

    /**
     * The user's query, on the given database, one page of its rows.
     */
    @SDK.MethodService(name = "customQuery", description = "自定义sql查询")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String sql, Integer limit, Integer offset) throws SQLException {
        // A blank query is rejected before any connection is opened; limit and offset get the same
        // defaults as searchTables.
        if (StringUtils.isBlank(sql)) {
            throw new UserException("查询SQL不能为空");
        }
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset < 0) {
            offset = 0;
        }
        // The user's SQL becomes a subquery so paging applies to any query. Every semicolon is
        // removed, including ones inside literals. Example: "select * from t;" with limit 10 gives
        // "SELECT * FROM (select * from t) LIMIT 10 OFFSET 0".
        String pageSql = String.format("SELECT * FROM (%s) LIMIT %d OFFSET %d", sql.replaceAll(";", ""), limit, offset);
        return tempQuery(rs, dbConfigId, database, pageSql, "自定义SQL查询数据失败");
    }

    @SDK.MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String sql) throws SQLException {
        if (StringUtils.isBlank(sql)) {
            throw new UserException("查询SQL不能为空");
        }
        // Counts the rows of the user's query, with semicolons removed the same way as in
        // customQuery.
        String countSql = String.format("SELECT COUNT(*) AS `count` FROM (%s)", sql.replaceAll(";", ""));
        return countOf(tempQuery(rs, dbConfigId, database, countSql, "自定义SQL查询数据总数失败"));
    }

    /**
     * The user's query as an .xlsx file; past 200,000 rows only those are written, and the request's
     * message (iiot_data_query.getExportToExcelMsg) says so.
     */
    @SDK.MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbConfigId, String database, String sql, String requestId) throws SQLException {
        // One row more than maxLimit is requested so that a result over the cap can be detected
        // without a separate count.
        int maxLimit = 200000;
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, maxLimit + 1, 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            throw new UserException("未查询到相关数据");
        }
        // Over the cap, a message is stored under a key built from requestId through redis_utils
        // setString, with the value 2 * 60L passed, and only the first 200000 rows are kept.
        if (queryMapList.size() > maxLimit) {
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            rs.getMeta().get("redis_utils").call("setString", key, "当前连接数据库类型，仅支持导出最新的20万条数据", 2 * 60L);
            queryMapList = queryMapList.subList(0, maxLimit);
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        // One sheet with the key "结果"; the file name is the current epoch milliseconds plus
        // ".xlsx".
        rs.getMeta().get("iiot_importexportexcel").call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }

    /**
     * A connection to the TDengine of the db config (iiot_db_config) that dbConfigId names, on the
     * given database (information_schema for none).
     */
    private Connection createTempConnection(RecordSet rs, String dbConfigId, String database) {
        // Callers own the returned connection and must close it; every caller here does so through
        // try-with-resources.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new UserException("存储数据库配置ID不能为空");
        }
        // The config record is loaded from the iiot_db_config model by id; a missing record throws
        // UserException.
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new UserException("未找到相关数据库配置信息");
        }
        Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
        String connectType = MapUtils.getString(dbConfigMap, "connect_type");
        String url;
        if (ConnectTypeEnums.IP.getV().equals(connectType)) {
            url = String.format("jdbc:TAOS-RS://%s:%d", MapUtils.getString(dbConfigMap, "ip"), MapUtils.getIntValue(dbConfigMap, "port"));
        } else if (ConnectTypeEnums.JDBC.getV().equals(connectType) || StringUtils.isBlank(connectType)) {
            url = MapUtils.getString(dbConfigMap, "url");
            String urlDb = DbUtils.getDbNameFromJDBCUrl(url);
            if (StringUtils.isNotBlank(urlDb)) {
                url = url.replace("/" + urlDb, "");
            }
        } else {
            throw new UserException("不支持的connectType：" + connectType);
        }
        try {
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            // No database means information_schema, which getDatabaseNames needs.
            connProps.setProperty("dbname", StringUtils.isBlank(database) ? "information_schema" : database);
            connProps.setProperty("user", MapUtils.getString(dbConfigMap, "username"));
            connProps.setProperty("password", MapUtils.getString(dbConfigMap, "password"));
            connProps.setProperty("httpConnectTimeout", "10000");
            // Every failure here, including a missing driver class, becomes a UserException with
            // the driver's message.
            return DriverManager.getConnection(url, connProps);
        } catch (Exception e) {
            throw new UserException("获取TDengine数据库连接失败：" + e.getMessage(), e);
        }
    }

    /**
     * Opens, queries and closes in one step; an SQLException becomes a UserException prefixed with
     * failure, and createTempConnection's UserException passes through unchanged.
     */
    private List<Map<String, Object>> tempQuery(RecordSet rs, String dbConfigId, String database, String sql, String failure) {
        try (Connection conn = createTempConnection(rs, dbConfigId, database); Statement statement = conn.createStatement()) {
            return processResult(statement.executeQuery(sql));
        } catch (SQLException e) {
            throw new UserException(failure + "，详情：" + e.getMessage(), e);
        }
    }

    /** One column of the query's rows; the non-null parameters are its values in order. */
    private List<String> queryColumn(Connection conn, String sql, String column, String... params) throws SQLException {
        // Null parameters are skipped and placeholders are numbered only for the rest. Example:
        // searchTables without a keyword passes (database, null), so only placeholder 1 is set,
        // matching its SQL.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            int i = 1;
            for (String param : params) {
                if (param != null) {
                    statement.setString(i++, param);
                }
            }
            // Each row's value for column is cast to String; the list is mutable, which lets
            // searchTables add to it.
            return processResult(statement.executeQuery()).stream().map(row -> (String) row.get(column)).collect(Collectors.toList());
        }
    }

    /**
     * Wraps the keyword for a substring LIKE, so "ab" becomes "%ab%"; blank gives null, which
     * queryColumn skips.
     */
    private static String likeParam(String keyWord) {
        return StringUtils.isBlank(keyWord) ? null : "%" + keyWord + "%";
    }

    /**
     * Reads the `count` alias of the first row; a null or empty list gives 0.
     */
    private static Long countOf(List<Map<String, Object>> rows) {
        return CollectionUtils.isEmpty(rows) ? 0L : ((Number) rows.get(0).get("count")).longValue();
    }

    /**
     * Every backquote is removed before wrapping, so a name cannot end the quoting early; null
     * becomes `null`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "") + "`";
    }
}
