/*
 * Keeps GaussDB connection settings as platform records and uses them to create or extend a target
 * table, write and read rows, and compute per-entity, per-property aggregates over half-open time
 * windows. Every record-bound method expects a RecordSet holding exactly one store record, reads
 * schema_name, table_name and agg_mode from it, builds SQL as text, and runs it through query() or
 * a short-lived connection from getConnection() that is closed before returning. init() must run
 * first, since it saves the record that all later calls read. A second group of service methods
 * instead loads a saved database config by id and opens a temporary connection through
 * createTempConnection() to browse databases, schemas, tables, columns and ad-hoc query results.
 */
package com.lanrilor.iiot.apps.systemstore.model;

import com.lanrilor.iiot.apps.systemstore.common.AdjacentType;
import com.lanrilor.iiot.apps.systemstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.systemstore.common.DateUtil;
import com.lanrilor.iiot.apps.systemstore.common.EnumConnectType;
import com.lanrilor.iiot.apps.systemstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;
import com.lanrilor.iiot.apps.systemstore.common.exception.SystemStoreException;
import com.lanrilor.iiot.apps.systemstore.utils.GaussdbDbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data model whose records each describe one storage target: how to connect, which schema and
 * table to use, and how rows are laid out (agg_mode). The instance fields only declare the
 * record's properties; methods read every value from the RecordSet passed in, never from these
 * fields, except getConnection's use of url in its log and fallback.
 */
@Model(name = "iiot_gaussdb_store", type = Model.ModelType.Data, displayName = "GAUSSDB存储操作模型")
public class GaussdbStore extends BaseModel<GaussdbStore> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GaussdbStore.class);

    /**
     * JDBC URL used directly when connect_type selects JDBC, and also the source of the default
     * database and schema names in init().
     */
    @Property(displayName = "url地址")
    private String url;
    /**
     * Host and port in "host:port" form; required when connect_type selects IP, where it is
     * combined with database and schema_name into a URL.
     */
    @Property(displayName = "ip:端口")
    private String ip_port;
    /**
     * Login name passed to DriverManager for every connection opened from this record.
     */
    @Property(displayName = "用户名")
    private String username;
    /**
     * Password paired with username on every connection opened from this record.
     */
    @Property(displayName = "密码")
    private String password;
    /**
     * Database (catalog) name; init() fills it from the JDBC URL when blank, and existsTable and
     * updateTable pass it as the metadata catalog.
     */
    @Property(displayName = "数据库schema名称")
    private String database;
    /**
     * Schema that qualifies every table reference in generated SQL; init() fills it from the JDBC
     * URL when blank, and checkSchema creates it if missing.
     */
    @Property(displayName = "数据库schema名称")
    private String schema_name;
    /**
     * Table that all data and aggregation methods read and write.
     */
    @Property(displayName = "表名")
    private String table_name;
    /**
     * Row layout selector: "sequence" tables hold one row per entity, property and time with a
     * value column, while "struct" tables hold one row per entity and time with one column per
     * property, so every query builder branches on this value.
     */
    @Property(displayName = "聚合模式")
    @Selection(values = {@Option(label = "时序存储", value = "sequence"), @Option(label = "结构化存储", value = "struct")}, multiple = true)
    private String agg_mode;
    /**
     * Merged property-name-to-type-name map (tags plus fields) saved by init();
     * getAggResultByPartition uses it to turn text values from struct tables back into typed
     * values.
     */
    @Property(displayName = "字段类型映射")
    private Map<String, Object> columnsTypeMap;


    /**
     * Saves or updates the store record from connectMap, then makes sure the target table exists
     * with every listed field. Missing database and schema names are taken from the JDBC URL
     * before saving, the record is looked up by id to choose create or update, and table work is
     * skipped when no table_fields are given. Any failure is logged and rethrown as AppException
     * so the caller sees one error type.
     */
    @MethodService(description = "init")
    public void init(RecordSet rs, Map<String, Object> connectMap) {

        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        try {
            String url = (String) connectMap.get("url");
            // The defaults are written back into connectMap itself, so both the saved record and
            // the later table lookup see the same database name.
            if (connectMap.get("database") == null || StringUtils.isBlank(connectMap.get("database").toString())) {
                String dbname = GaussdbDbUtils.getDbNameFromJDBCUrl(url);
                connectMap.put("database", dbname);
            }
            // Same defaulting for the schema name, which every generated statement uses as its
            // qualifier.
            if(connectMap.get("schema_name") == null || StringUtils.isBlank(connectMap.get("schema_name").toString())){
                String schema_name = GaussdbDbUtils.getSchemaNameFromJDBCUrl(url);
                connectMap.put("schema_name", schema_name);
            }
            // Only the id column of at most one row is fetched; the presence of that row decides
            // between create and update.
            List<Map<String, Object>> storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
            boolean exist = !Objects.isNull(storeMapList) && !storeMapList.isEmpty();
            // A copy is saved so the caller's map keeps table_fields and table_tags; those two
            // nested maps are not stored as record properties.
            Map<String, Object> connectMapNew = new HashMap<>(connectMap);
            connectMapNew.remove("table_fields");
            connectMapNew.remove("table_tags");
            Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
            Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");
            // Tags go in first and fields second, so a name present in both keeps the field's
            // type.
            Map<String, Object> columnsFieldTypes = getFieldTypeMap(tableTags, tableFields);
            connectMapNew.put("columnsTypeMap", columnsFieldTypes);
            // Only a newly created record triggers checkSchema, which creates the schema when the
            // database lacks it; updates assume it is already there.
            if (!exist) {
                rs = rs.create(Collections.singletonList(connectMapNew));
                checkSchema(rs);
            } else {
                // Re-binding rs to the existing record makes the later table calls operate on that
                // single record.
                rs = rs.browse(MapUtils.getString(storeMapList.get(0), "id"));
                rs.update(connectMapNew);
            }

            // 创建表结构
            if (Objects.isNull(tableFields) || tableFields.isEmpty())
                return;
            // The names come from connectMap, which already holds any defaults filled in above.
            String tableName = (String) connectMap.get("table_name");
            String dbName = (String) connectMap.get("database");
            String schemaName = (String) connectMap.get("schema_name");
            // Existing tables are only extended with missing field columns; tags are used just
            // when the table is first created.
            boolean existsTable = existsTable(rs, dbName, schemaName, tableName);
            //表不存在则创建，存在则补充缺少的字段
            if (!existsTable) {
                createTable(rs, tableName, tableFields, tableTags);
            } else {
                updateTable(rs, tableName, tableFields);
            }
        } catch (Exception ex) {
            // Only the message is logged here; the full exception travels inside the AppException.
            LOGGER.error("init Gaussdb_store失败：" + ex.getMessage());
            throw new AppException("init Gaussdb_store失败：" + ex.getMessage(), ex);
        }
    }

    /**
     * Checks that the given settings can open a connection and run "SELECT 1", returning (true,
     * "") on success or (false, reason) otherwise. Exceptions are caught and turned into a false
     * result with the exception text, so only errors while closing resources can escape as
     * SQLException.
     */
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) throws SQLException {
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String connectUrl = null;
            String url = (String) connectMap.get("url");
            String dbname = GaussdbDbUtils.getDbNameFromJDBCUrl(url);
            if (StringUtils.isNotBlank(dbname)) {
                connectUrl = url.split(dbname)[0];
            } else {
                connectUrl = url;
            }
            // Loads the GaussDB JDBC driver class so DriverManager can find it for the gaussdb
            // URL.
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            // 30 * 1000 gives a 30000 ms connect timeout, so an unreachable host fails the test
            // instead of blocking the caller.
            properties.setProperty("connectTimeout", String.valueOf(30 * 1000));
            connection = DriverManager.getConnection(connectUrl, properties);
            statement = connection.createStatement();
            resultSet = statement.executeQuery("SELECT 1");
            // A working connection always yields one row, so an empty result is reported as a
            // failed connection.
            boolean isConnected = resultSet.next();
            if (!isConnected) {
                return new Tuple<>(false, "连接失败");
            }
            return new Tuple<>(true, "");
        } catch (Exception e) {
            LOGGER.error("Gauss 连通性测试失败", e);
            return new Tuple<>(false, e.toString());
        } finally {
            if (!Objects.isNull(resultSet)) {
                resultSet.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
            if (!Objects.isNull(connection)) {
                connection.close();
            }
        }
    }

    /**
     * Finds table rows that match any of the given records on the given columns, by building one
     * OR-ed WHERE clause with one AND group per record. Returns null for empty input, missing
     * columns, or when the query fails, since errors are printed and swallowed.
     */
    public List<Map<String, Object>> checkExistsData(RecordSet rs, List<Map<String, Object>> dataList, List<String> columns) {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("checkExistsData参数rs异常，期望单一记录");
        if (Objects.isNull(dataList) || dataList.isEmpty())
            return null;
        if (Objects.isNull(columns))
            return null;

        try {
            String tableName = rs.getStr("table_name");
            String aggMode = rs.getStr("agg_mode");
            String schema_name = rs.getStr("schema_name");
            String sql = String.format("SELECT * FROM %s.`%s` WHERE ", schema_name, tableName);
            List<String> whereList = new ArrayList<>();
            // Columns are copied so removing custom_property_id does not change the caller's list.
            List<String> finalColumns = new ArrayList<>(columns);
            // custom_property_id only exists as a column in sequence tables, so it is dropped from
            // the match for any other mode.
            if (!"sequence".equals(aggMode)) {
                finalColumns.remove("custom_property_id");
            }
            for (Map<String, Object> data : dataList) {
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append("(");
                List<String> andWheres = new ArrayList<>();
                // Columns are matched in list order and matching for a record stops at the first
                // column that record lacks, so only the leading present columns form its group.
                for (String column : finalColumns) {
                    if (!data.containsKey(column))
                        break;
                    Object value = data.get(column);
                    // Numbers and booleans go in bare, everything else as a quoted literal, e.g.
                    // {entity_id: "e1", value: 3} gives "(entity_id='e1' AND value=3)".
                    String valueStr = value instanceof Number || value instanceof Boolean ? String.valueOf(value) : quoteLiteral(value);
                    andWheres.add(String.format("%s=%s", column, valueStr));
                }
                whereBuilder.append(String.join(" AND ", andWheres));
                whereBuilder.append(")");
                whereList.add(whereBuilder.toString());
            }
            // Groups are OR-ed, so a row matching any one record is returned.
            sql += String.join(" or ", whereList);
            return query(rs, sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans the server's catalog list for dbname, ignoring case. Returns false when the name is
     * absent or the metadata call fails, since the exception is only printed.
     */
    public boolean existsDB(Connection conn, String dbname) {
        try {
            // 获取Connection的DatabaseMetaData
            DatabaseMetaData metaData = conn.getMetaData();

            // 使用getCatalogs()检查数据库名是否存在
            ResultSet resultSet = metaData.getCatalogs();
            while (resultSet.next()) {
                String existingDB = resultSet.getString("TABLE_CAT");
                // Returns on the first match; the result set is closed only when the scan reaches
                // its end.
                if (dbname.equalsIgnoreCase(existingDB)) {
                    return true;
                }
            }
            resultSet.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks information_schema for the schema with a bound parameter; a lookup error is printed
     * and reported as false.
     */
    public boolean existsSchema(Connection conn, String schemaName) {
        try {
            try (PreparedStatement stmt = conn.prepareStatement("SELECT schema_name FROM information_schema.schemata WHERE schema_name = ?")) {
                // Lower-casing assumes the schema is stored under its folded lower-case name, so
                // "Sensor" is looked up as "sensor".
                stmt.setString(1, schemaName.toLowerCase());
                try (ResultSet resultSet = stmt.executeQuery()) {
                    return resultSet.next();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Issues CREATE DATABASE with the name appended as-is; a failure is only printed, so callers
     * cannot tell from the result whether it worked.
     */
    public void createDB(Connection conn, String dbname) throws SQLException {
        Statement statement = null;

        try {
            statement = conn.createStatement();
            String sql = "CREATE DATABASE " + dbname;
            statement.executeUpdate(sql);

            LOGGER.info("成功创建Gaussdb数据库 " + dbname);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Issues CREATE SCHEMA with the name appended as-is; failure is printed and not rethrown, and
     * only closing the statement can throw.
     */
    public void createSchema(Connection conn, String schemaName) throws SQLException {
        Statement statement = null;

        try {
            statement = conn.createStatement();
            String sql = "CREATE SCHEMA " + schemaName;
            statement.executeUpdate(sql);

            LOGGER.info("成功创建Gaussdb数据库的schema " + schemaName);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Asks JDBC metadata whether the table exists in the given catalog and schema, using a
     * connection from the store record. A metadata error is logged and treated as "does not
     * exist", which makes init() try to create the table.
     */
    public boolean existsTable(RecordSet rs, String dbName, String schemaName, String tableName) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("existsTable参数rs异常，期望单一记录");
        Connection conn = null;

        try {
            conn = getConnection(rs);
            DatabaseMetaData metaData = conn.getMetaData();
            // dbName is the catalog argument and schemaName the schema pattern; the null last
            // argument accepts every table type.
            ResultSet resultSet = metaData.getTables(dbName, schemaName, tableName, null);
            // 检查结果集中是否包含表名
            boolean tableExists = resultSet.next();

            resultSet.close();
            return tableExists;
        } catch (SQLException e) {
            LOGGER.error("gaussdb existsTable发生异常：", e);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        return false;
    }

    /**
     * Builds and runs a CREATE TABLE with a VARCHAR id primary key, one column per field and tag,
     * and, when tags exist, a unique index over all tag columns. Returns true after execution,
     * false when rs is not a single record or the statement fails, since the SQL is logged and the
     * exception printed.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            LOGGER.warn("gaussdb创建表失败，参数rs期望单一记录");
            return false;
        }

        // The read only feeds the log message below; when it finds nothing, creation still
        // continues.
        List<Map<String, Object>> mapList = rs.read(Collections.singletonList("schema_name"));
        if (Objects.isNull(mapList) || mapList.isEmpty()) {
            LOGGER.error("gaussdb创建表失败，找不到ID为{}的数据", rs.getId());
        }
        // Despite its name this variable holds the schema, which qualifies the new table.
        String dbName = rs.getStr("schema_name");
        Connection conn = getConnection(rs);
        Statement statement = null;
        //创建表
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append(dbName).append(".`").append(tableName).append("`");
        sql.append(" (");
        // Every table gets this key column, so createData callers are expected to supply an id
        // value.
        sql.append("id VARCHAR(255) PRIMARY KEY,");

        try {
            // 创建Statement对象
            statement = conn.createStatement();
            for (Map.Entry<String, Object> entry : tableFields.entrySet()) {
                String columnName = entry.getKey();
                String dataType = (String) entry.getValue();
                // Type names map through getColumnType, e.g. "Double" becomes "double precision"
                // and "DateTime" becomes "TIMESTAMP(3)".
                String dbType = getColumnType(dataType);
                sql.append("`").append(columnName).append("` ").append(dbType).append(",");
            }

            // Each column clause ends in a comma; with tags present that trailing comma separates
            // the last column from the index clause, otherwise it is trimmed off.
            if (!Objects.isNull(tableTags) && !tableTags.isEmpty()) {
                for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                    String columnName = entry.getKey();
                    String dataType = (String) entry.getValue();
                    String dbType = getColumnType(dataType);
                    sql.append("`").append(columnName).append("` ").append(dbType).append(",");
                }
                // The index clause gets a name from "index" plus the table and tag names, and one
                // ascending entry per tag column.
                String indexSql = "UNIQUE `index%s` (%s) /*using BTREE*/";
                // 由表名和标签列名拼接唯一索引名称及索引列
                StringBuilder indexNameBuilder = new StringBuilder();
                List<String> indexInfos = new ArrayList<>();
                // For table t with tags entity_id and time the name becomes
                // "indext_entity_id_time" and the columns "`entity_id` ASC,`time` ASC".
                indexNameBuilder.append(tableName);
                for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                    String columnName = entry.getKey();
                    indexNameBuilder.append("_").append(columnName);
                    indexInfos.add(String.format("`%s` ASC", columnName));
                }
                indexSql = String.format(indexSql, indexNameBuilder, String.join(",", indexInfos));
                sql.append(indexSql);
            } else {
                // 移除最后一个逗号
                sql.setLength(sql.length() - 1);
            }
            // Example with table t, field v of type Double and no tags: "CREATE TABLE s.`t` (id
            // VARCHAR(255) PRIMARY KEY,`v` double precision)".
            sql.append(")");

            // 执行创建表操作
            statement.executeUpdate(sql.toString());
            LOGGER.info("gaussdb_store成功创建表 {}", tableName);
            return true;
        } catch (SQLException e) {
            LOGGER.error("gaussdb createTable失败：sql:{}", sql);
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return false;
    }

    /**
     * Drops the record's table if it exists. Every failure, including a failed connection, is
     * logged and swallowed, so callers never see an exception from this method.
     */
    public void dropTable(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            LOGGER.error("msqyStore, max参数rs异常，期望单一记录");
            return;
        }


        Connection conn = null;
        try {
            conn = getConnection(rs);
        } catch (Exception e) {
            LOGGER.error("gaussdb dropTable失败", e);
            return;
        }
        PreparedStatement statement = null;
        try {
            String dbName = rs.getStr("schema_name");
            String tableName = rs.getStr("table_name");
            // "if exists" makes dropping a table that is already gone succeed silently.
            String sql = String.format("drop table if exists %s.`%s`", dbName, tableName);
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            LOGGER.debug("GaussStore, {}数据库的表{}被删除", dbName, tableName);
        } catch (Exception e) {
            LOGGER.debug("GaussStore, dropTable失败， id:{}", rs.getIds(), e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // ignore
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Adds to an existing table every column from the map that the table lacks, in one ALTER TABLE
     * with several ADD COLUMN clauses; existing columns are never changed or removed. Returns
     * false when nothing is missing or the statement fails, true after a successful change.
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("updateTable参数rs异常，期望单一记录");
        if (Objects.isNull(columns) || columns.isEmpty())
            return false;

        Connection conn = getConnection(rs);
        Statement statement = null;
        String dbName = rs.getStr("database");
        String schemaName = rs.getStr("schema_name");
        try {
            // 创建Statement对象
            statement = conn.createStatement();

            // 获取当前表中的现有字段列表
            DatabaseMetaData metaData = conn.getMetaData();
            // Catalog, schema and table come from the record and argument; every returned
            // COLUMN_NAME goes into the set of existing names.
            ResultSet resultSet = metaData.getColumns(dbName, schemaName, tableName, null);

            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }


            // 构建修改表结构的SQL语句
            StringBuilder sql = new StringBuilder();
            sql.append("ALTER TABLE ");

            sql.append(schemaName).append(".`").append(tableName).append("`");
            // 遍历字段列表，只添加表中不存在的字段，已存在的字段不做修改
            boolean needUpdata = false;
            for (Map.Entry<String, Object> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                String dataType = (String) entry.getValue();
                String dbType = getColumnType(dataType);
                // Names are compared exactly as the metadata reports them, so a case difference
                // counts as a missing column.
                if (!existingColumns.contains(columnName)) {
                    // 字段不存在，添加字段
                    sql.append(" ADD COLUMN ");
                    sql.append("`").append(columnName).append("` ").append(dbType).append(",");
                    needUpdata = true;
                }
            }
            // Returning early avoids running a bare "ALTER TABLE s.`t`" with no clauses.
            if (!needUpdata) {
                LOGGER.info("gaussdb表结果未变更，update表结构结束");
                return false;
            }

            // 移除最后一个逗号
            sql.setLength(sql.length() - 1);

            // 执行修改表结构操作
            statement.executeUpdate(sql.toString());
            LOGGER.info("gaussdb成功修改表 " + tableName);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }

        }
        return false;
    }

    /**
     * Inserts all given rows in one JDBC batch through a single prepared INSERT whose column list
     * is the union of keys across the rows. Returns true after the batch runs, false when it
     * fails, since the exception is printed.
     */
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("createData参数rs异常，期望单一记录");
        String tableName = rs.getStr("table_name");
        String schema_name = rs.getStr("schema_name");
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;

        try {
            // 构建插入数据的SQL语句
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ");
            sql.append(schema_name).append(".`").append(tableName).append("`");
            // 构建字段列表
            sql.append(" (");
            // Columns keep first-seen order, e.g. rows {a,b} and {b,c} give a,b,c; a row lacking a
            // column binds null there.
            List<String> columnList = new ArrayList<>();
            for (Map<String, Object> fieldItem : fields) {
                for (String columnName : fieldItem.keySet()) {
                    if (columnList.indexOf(columnName) < 0)
                        columnList.add(columnName);
                }
            }
            for (String columnName : columnList) {
                sql.append("`").append(columnName).append("`,");
            }
            // Drops the trailing comma left after the last column name.
            sql.setLength(sql.length() - 1);
            sql.append(")").append(" VALUES ");


            // 遍历字段列表，构建插入数据的SQL
            sql.append("(?");

            // One "?" is already written, so the loop adds one more per remaining column, e.g.
            // three columns give "(?,?,?)".
            for (int i = 1; i < columnList.size(); i++) {
                sql.append(",?");
            }
            sql.append(")");
            // 创建PreparedStatement对象
            statement = conn.prepareStatement(sql.toString());

            // 设置插入数据的参数值
            for (Map<String, Object> record : fields) {
                // Placeholders are 1-based, and the same column order is used for every row so
                // values line up with the column list.
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    // Row keys not in the column list cannot occur, because the list was built
                    // from all rows.
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }
                // Rows are only queued here; nothing reaches the database until executeBatch.
                statement.addBatch();
            }
            // 执行插入数据操作
            int[] result = statement.executeBatch();
            // The count is the number of batch entries, one per input row.
            LOGGER.debug("gaussdb成功插入 " + result.length + " 条数据");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return false;
    }


    /**
     * Updates the row whose id equals valueMap's "id" entry, setting every key of valueMap as a
     * column. Returns true after execution even when no row matched, and false only when the
     * statement fails.
     */
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("updateData参数rs异常，期望单一记录");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;

        try {
            // 构建更新数据的SQL语句
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append(dbName).append(".").append("`" + tableName + "`");
            sql.append(" SET ");

            // 遍历valueMap，构建更新数据的SQL
            for (String columnName : valueMap.keySet()) {
                // Each column gets "= ?, ", so the last two characters are trimmed before the
                // WHERE clause.
                sql.append("`").append(columnName).append("` = ?, ");
            }

            // 移除最后一个逗号和空格
            sql.setLength(sql.length() - 2);

            // 添加条件
            sql.append(" WHERE id = ?");

            // 创建PreparedStatement对象
            statement = conn.prepareStatement(sql.toString());

            // 设置更新数据的参数值
            int index = 1;
            // keySet and values are iterated on the same unchanged map, so parameter order matches
            // the column order written above.
            for (Object value : valueMap.values()) {
                statement.setObject(index++, value);
            }
            // After the loop index points one past the last SET parameter, which is the WHERE id
            // placeholder.
            statement.setObject(index, valueMap.get("id"));

            // 执行更新数据操作
            int result = statement.executeUpdate();
            LOGGER.debug("gaussdb成功更新 " + result + " 条数据");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return false;
    }

    /**
     * Deletes all rows whose id is in the list with one parameterized IN clause. An empty or null
     * list is rejected before any connection is opened.
     */
    public boolean deleteData(RecordSet rs, List<String> ids) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("deleteData参数rs异常，期望单一记录");
        if (Objects.isNull(ids) || ids.isEmpty()) {
            LOGGER.warn("deleteData参数ids不能为空");
            return false;
        }

        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;

        try {
            // 构建删除数据的SQL语句
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ");
            sql.append(dbName).append(".").append("`" + tableName + "`");
            sql.append(" WHERE id IN (");

            // 构建 id 参数占位符
            for (int i = 0; i < ids.size(); i++) {
                // One placeholder per id separated by commas, e.g. three ids give "IN (?,?,?)".
                sql.append("?");
                if (i < ids.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
            // 创建PreparedStatement对象
            statement = conn.prepareStatement(sql.toString());

            // 设置删除数据的参数值
            for (int i = 0; i < ids.size(); i++) {
                // Ids are bound as strings, matching the VARCHAR id column created by createTable.
                statement.setString(i + 1, ids.get(i));
            }

            // 执行删除数据操作
            int result = statement.executeUpdate();
            LOGGER.debug("成功删除 " + result + " 条数据");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return false;
    }

    /**
     * Returns rows of the record's table that match the filter, paged by limit and offset and
     * optionally ordered; the SQL comes from getSqlFromFilter.
     */
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("searchData参数rs异常，期望单一记录");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        // A null filter matches every row, since the WHERE clause is then only "where 1=1".
        String sql = getSqlFromFilter(filter, dbName, tableName, limit, offset, order);
        return query(rs, sql);
    }

    /**
     * Counts rows matching the filter and parses the single "count" column of the one result row.
     */
    public Long countData(RecordSet rs, Filter filter) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("countData参数rs异常，期望单一记录");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String sql = getCountSqlFromFilter(filter, dbName, tableName);
        List<Map<String, Object>> result = query(rs, sql);
        // A COUNT query always returns one row, so the first row is read directly.
        return Long.parseLong(result.get(0).get("count").toString());
    }

    /**
     * Runs a SELECT on a fresh connection and returns each row as a map from column name to value.
     * SQL errors are logged with the statement and rethrown; the connection is always closed.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("query参数rs异常，期望单一记录");
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            // 创建PreparedStatement对象
            statement = conn.prepareStatement(sql);
            // 执行查询操作并获取结果集
            ResultSet resultSet = statement.executeQuery();
            // 获取结果集的列名和数据
            int columnCount = resultSet.getMetaData().getColumnCount();
            // Names are gathered once from the metadata and reused for every row.
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            // 遍历结果集并将数据添加到列表中
            while (resultSet.next()) {
                // HashMap gives no column order, and two result columns with the same name keep
                // only the later value.
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            LOGGER.error("gaussdb执行异常，sql:{}", sql);
            e.printStackTrace();
            // Rethrowing lets callers such as getAggregationResult catch and log with their own
            // context.
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return resultList;
    }

    /**
     * The fixed-function aggregates all delegate to getAggregationResult with the SQL function
     * name inserted as-is into the statement.
     */
    @MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "max", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "min", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "sum", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "avg", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "count", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Returns max minus min per entity and property over [startTime, endTime), with time set to
     * startTime in each result. Empty id lists return null; a failing query is logged and also
     * returns null.
     */
    @MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("spread参数rs异常，期望单一记录");
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");

        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("spread实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("spread属性ID列表不能为空");
            return null;
        }

        // Entity ids become quoted literals for the IN list, e.g. e1 and O'k give "'e1','O''k'".
        entityIds = entityIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);

        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        // Sequence tables group by entity and property on the single value column; struct tables
        // compute one spread column per property and group by entity only.
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            // The window is half-open: rows at startTime are included and rows at endTime are not.
            sql = String.format("select max(value)-min(value) as `value`,entity_id,custom_property_id from %s.`%s` where entity_id in(%s) and custom_property_id in(%s) and time >= '%s'  and time < '%s' group by entity_id,custom_property_id", dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            // Property ids are column names here, so they are not quoted, e.g. p1 gives
            // "max(p1)-min(p1) as p1".
            customPropertyIds = customPropertyIds.stream().map((bean) -> String.format("max(%s)-min(%s) as %s", bean, bean, bean)).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select entity_id,%s from %s.`%s` where entity_id in(%s) and time >= '%s'  and time < '%s' group by entity_id", customPropertyIdsStr, dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);
        }
        try {
            List<Map<String, Object>> mapList = query(rs, sql);
            // Struct rows are pivoted by getStructResult into one entry per property so both modes
            // return the same shape.
            if ("struct".equals(aggMode)) {
                return getStructResult(mapList, startTime);
            } else {
                for (Map<String, Object> map : mapList) {
                    // Every result is stamped with the window start rather than a row time.
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception ex) {
            LOGGER.error("gaussdb getAggregationReslut失败:{},sql:{}", ex, sql);
            return null;
        }
    }

    /**
     * Returns each entity and property's earliest non-null value in the window, via
     * getAggResultByPartition with FIRST_VALUE.
     */
    @MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggResultByPartition(rs, "FIRST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Computes the median per entity and property over [startTime, endTime) by first counting
     * values with count(), then fetching the middle row (odd counts) or averaging the two middle
     * rows (even counts) with ORDER BY, LIMIT and OFFSET. Pairs are processed in pages of 100,
     * each page running one UNION ALL query. Failures are logged and return an empty list.
     */
    @MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            LOGGER.error("middle参数rs异常，期望单一记录", rs.getIds());
            return new ArrayList<>();
        }

        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");

        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("middle实体ID列表不能为空");
            return null;
        }

        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("middle属性ID列表不能为空");
            return null;
        }

        try {
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            List<Map<String, Object>> result = new ArrayList<>();
            // count() returns entity_id, custom_property_id and value (the count) for either
            // layout, which is what the loop below reads.
            List<Map<String, Object>> countsList = count(rs, entityIds, customPropertyIds, startTime, endTime);
            int pageSize = 100;
            // Ceiling division, e.g. 250 pairs with pageSize 100 give (250 + 99) / 100 = 3 pages.
            int pageCount = (countsList.size() + pageSize - 1) / pageSize;
            int tempTableCount = 1;

            for (int i = 0; i < pageCount; i++) {
                // Each page takes the next 100 pairs in order, e.g. page 2 skips 200 and takes the
                // rest.
                List<Map<String, Object>> currentList = countsList.stream()
                        .skip(i * pageSize)
                        .limit(pageSize)
                        .collect(Collectors.toList());

                List<String> sqlList = new ArrayList<>();
                for (Map<String, Object> counts : currentList) {
                    String entityId = MapUtils.getString(counts, "entity_id");
                    String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                    // Pairs with no values are skipped, since an offset into an empty range would
                    // return nothing.
                    int count = MapUtils.getIntValue(counts, "value");
                    if (count == 0) {
                        continue;
                    }
                    // Ids are quoted because they are placed as constant output columns and in
                    // WHERE comparisons.
                    String entityIdLiteral = quoteLiteral(entityId);
                    String customPropertyIdLiteral = quoteLiteral(custom_property_id);
                    if ("sequence".equals(aggMode)) {
                        String sql;
                        // Odd count: the middle value sits at offset count / 2, e.g. 5 values give
                        // offset 2, the third smallest.
                        if (count % 2 == 1) {
                            sql = String.format("(select * from (select time,`value`,%s as entity_id,%s as custom_property_id from %s.`%s` where entity_id=%s and custom_property_id=%s and time>='%s' and time<'%s' and `value` is not null order by `value` limit 1 offset %s) %s)"
                                    , entityIdLiteral, customPropertyIdLiteral, dbName, tableName, entityIdLiteral, customPropertyIdLiteral, startTimeStr, endTimeStr, count / 2, "t" + tempTableCount);
                        } else {
                            // Even count: two rows from offset count / 2 - 1 are averaged, e.g. 4
                            // values give offset 1, averaging the second and third smallest, with
                            // the earlier of their times.
                            sql = String.format("(select min(time) as time, avg(`value`) as `value`,%s as entity_id,%s as custom_property_id from (select * from %s.`%s` where entity_id=%s and custom_property_id=%s and time >= '%s' and time < '%s' and `value` is not null order by `value` limit 2 offset %s)  %s)"
                                    , entityIdLiteral, customPropertyIdLiteral, dbName, tableName, entityIdLiteral, customPropertyIdLiteral, startTimeStr, endTimeStr, count / 2 - 1, "t" + tempTableCount);
                        }
                        sqlList.add(sql);
                    } else {
                        String sql;
                        if (count % 2 == 1) {
                            // In struct tables the property id is the column itself, so it appears
                            // unquoted for the value, null check and ordering.
                            sql = String.format("(select * from (select time,%s as `value`,%s as entity_id,%s as custom_property_id from %s.`%s` where entity_id=%s and %s is not null and time>='%s' and time<'%s' order by %s limit 1 offset %s)  %s)"
                                    , custom_property_id, entityIdLiteral, customPropertyIdLiteral, dbName, tableName, entityIdLiteral, custom_property_id, startTimeStr, endTimeStr, custom_property_id, count / 2, "t" + tempTableCount);
                        } else {
                            sql = String.format("(select min(time) as time, avg(%s) as `value`,%s as entity_id,%s as custom_property_id from (select * from %s.`%s` where entity_id=%s and %s is not null and time >= '%s' and time < '%s' order by %s limit 2 offset %s) %s)"
                                    , custom_property_id, entityIdLiteral, customPropertyIdLiteral, dbName, tableName, entityIdLiteral, custom_property_id, startTimeStr, endTimeStr, custom_property_id, count / 2 - 1, "t" + tempTableCount);
                        }
                        sqlList.add(sql);
                    }
                    // The counter is not reset between pages, so every derived table alias (t1,
                    // t2, ...) stays unique.
                    tempTableCount++;
                }

                if (sqlList.size() > 0) {
                    // A page whose pairs all had zero counts runs no query.
                    String resultSql = String.format("select * from (%s) tmp", String.join(" union all ", sqlList));
                    List<Map<String, Object>> currentResult = query(rs, resultSql);
                    for (Map<String, Object> item : currentResult) {
                        // As with the other aggregates, rows are stamped with the window start.
                        item.put("time", startTime);
                    }
                    result.addAll(currentResult);
                }
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("GaussStore 查询中位数异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns each entity and property's latest non-null value in the window, via
     * getAggResultByPartition with LAST_VALUE.
     */
    @MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggResultByPartition(rs, "LAST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Counts distinct non-null values per entity and property over [startTime, endTime), pivoting
     * struct rows into per-property entries. Query failures are logged and return null.
     */
    @MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("discount参数rs异常，期望单一记录");
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        // Both id lists are quoted here; struct mode below still uses the raw property ids as
        // column names.
        String entityIdsStr = entityIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.joining(","));
        String customPropertyIdsStr = customPropertyIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.joining(","));
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        try {
            if ("sequence".equals(aggMode)) {
                // Unlike the other builders this one does not wrap the table name in backticks.
                sql = "select entity_id,custom_property_id,COUNT(DISTINCT value) as `value` from " + dbName + "." + tableName + " where custom_property_id in(" + customPropertyIdsStr + ")" +
                        " and entity_id in(" + entityIdsStr + ") and time >= '" + startTimeStr + "' and time < '" + endTimeStr + "' and value is not null " +
                        " GROUP BY entity_id,custom_property_id;";
            } else if ("struct".equals(aggMode)) {
                // One COUNT(DISTINCT ...) per property column, e.g. p1 gives "COUNT(DISTINCT p1)
                // as p1"; COUNT(DISTINCT) skips nulls itself.
                String countStr = customPropertyIds.stream().map(p -> "COUNT(DISTINCT " + p + ") as " + p).collect(Collectors.joining(","));
                sql = "select entity_id," + countStr + " from " + dbName + "." + tableName + " where entity_id in(" + entityIdsStr + ") and time >= '" + startTimeStr + "' and time < '" + endTimeStr + "'" +
                        " GROUP BY entity_id;";
            }
            List<Map<String, Object>> mapList = query(rs, sql);
            // The pivot below matches getStructResult: every column except entity_id becomes its
            // own result entry.
            if ("struct".equals(aggMode)) {

                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String) map.get("entity_id");

                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String key = entry.getKey();
                        if (!"entity_id".equals(key)) {
                            Object value = entry.getValue();
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("time", startTime);
                            resultMap.put("entity_id", entityId);
                            resultMap.put("custom_property_id", key);
                            resultMap.put("value", value);
                            resultMapList.add(resultMap);
                        }
                    }
                }
                return resultMapList;
            } else {
                for (Map<String, Object> map : mapList) {
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception ex) {
            LOGGER.error("gaussdb discount失败：{},sql:{}", ex, sql);
            return null;
        }
    }

    /**
     * Turns raw readings in [startTime, endTime) into state intervals: each run of equal
     * consecutive values becomes one entry with its start time and how long it lasted. Raw rows
     * get a combined "entity_property" key in SQL, and dealStateResult groups, sorts and collapses
     * them. Empty results give an empty list, failures null.
     */
    @MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("state参数rs异常，期望单一记录");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String aggMode = rs.getStr("agg_mode");
        List<Map<String, Object>> result = new ArrayList<>();
        String sql = null;
        // Entity ids are always quoted; property ids are quoted only where they are compared as
        // values.
        entityIds = entityIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            // CONCAT_WS joins entity and property with "_", e.g. e1 and temp give "e1_temp", which
            // dealStateResult later splits back.
            sql = String.format("SELECT CONCAT_WS('_',entity_id,custom_property_id) AS custom_property_id,value,time FROM %s.`%s` \n" +
                            "WHERE entity_id in(%s) and custom_property_id in (%s) and time >= '%s' AND time < '%s'"
                    , dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            List<String> sqls = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                // Each struct property gets its own SELECT, putting the quoted property name into
                // the key and the column's value into `value`, so all parts share one shape.
                String tempSql = String.format("SELECT CONCAT_WS('_',entity_id,%s) AS custom_property_id,%s AS `value`,time\n" +
                                "FROM %s.`%s` WHERE entity_id in(%s) and time >= '%s' AND time < '%s'"
                        , quoteLiteral(customPropertyId), customPropertyId, dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);
                sqls.add(tempSql);
            }
            // UNION ALL keeps every row, including duplicates, so repeated readings still count
            // toward the runs.
            sql = String.join(" UNION ALL ", sqls);
        }
        try {
            List<Map<String, Object>> temps = query(rs, sql);
            // An empty result skips dealStateResult and returns the still-empty list.
            if (CollectionUtils.isEmpty(temps)) return result;
            dealStateResult(endTime, temps, result);
            return result;
        } catch (Exception ex) {
            LOGGER.error("gaussdb state异常：{},sql:{}", ex, sql);
            return null;
        }
    }

    /**
     * Population variance through the same grouped path as max or sum.
     */
    @MethodService(description = "方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "VAR_POP", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Population standard deviation through the same grouped path.
     */
    @MethodService(description = "标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult(rs, "STDDEV_POP", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * The four adjacent variants differ only in the AdjacentType passed to getAdjacentResult,
     * which pairs each reading with the previous one for the same entity and property.
     */
    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Fills result with one entry per run of equal values for each entity-property key, holding
     * the run's first time and its duration in milliseconds. Runs end where the next different
     * value starts; the final run ends at endTime.
     */
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        // Groups rows by the "entity_property" key built in the SQL, so sorting and run detection
        // happen per series.
        Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
                .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));
        // 遍历分组后的 Map 并按 time 字段进行排序
        for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            // 获取当前分组内的数据列表
            List<Map<String, Object>> mapList = entry.getValue();

            // 对当前分组内的数据列表按 time 字段进行升序排序
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                // Time values may arrive as LocalDateTime or Timestamp depending on the driver,
                // and each pair must share one of these types.
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");
                if (time1 instanceof LocalDateTime && time2 instanceof LocalDateTime) {
                    return ((LocalDateTime) time1).compareTo(((LocalDateTime) time2));
                } else if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                    return ((Timestamp) time1).compareTo((Timestamp) time2);
                } else {
                    // A mixed or other time type aborts the sort, and state() then logs and
                    // returns null.
                    throw new IllegalArgumentException("time数据类型异常:time1类型为：" + time1.getClass().getSimpleName());
                }
            };
            // Sorting in place makes "next row" mean the next reading in time.
            mapList.sort(timestampComparator);
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration;
                // The run's start time is captured before the loop below moves i past equal
                // values.
                Long currentTime = DateUtil.toEpochMilli(currentMap.get("time"));
                Object value = currentMap.get("value");

                // 检查相同值的数字
                boolean nextIsSame = true;
                // Advances i to the last row of the run, e.g. values A, A, B leave i on the second
                // A.
                while (i < mapList.size() - 1 && nextIsSame) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    if (Objects.equals(value, nextMap.get("value"))) {
                        i++;
                    } else {
                        nextIsSame = false;
                    }
                }

                // 计算持续时间
                if (i < mapList.size() - 1) {
                    // The run lasts until the next differing row, e.g. A at 1000 and 2000 then B
                    // at 5000 gives duration 5000 - 1000 = 4000.
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    Long nextTime = DateUtil.toEpochMilli(nextMap.get("time"));
                    duration = nextTime - currentTime;
                } else {
                    // The last run is measured to the window end, e.g. B at 5000 with endTime 8000
                    // gives 3000.
                    duration = endTime - currentTime;
                }

                String tempStr = (String) currentMap.get("custom_property_id");
                // The limit of 2 splits only at the first underscore, e.g. "e1_temp_a" gives
                // entity "e1" and property "temp_a"; keys without an underscore produce no entry.
                String[] parts = tempStr.split("_", 2);
                if (parts.length == 2) {
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
                    // The reported time is the run's start in epoch milliseconds, taken from the
                    // same row as currentTime.
                    long timestamp = DateUtil.toEpochMilli(currentMap.get("time"));

                    Map<String, Object> map = new HashMap<>();
                    map.put("entity_id", entityId);
                    map.put("custom_property_id", customPropertyId);
                    map.put("value", value);
                    map.put("time", timestamp);
                    map.put("duration", duration);
                    result.add(map);
                }
            }
        }
    }


    /**
     * Returns the first or last non-null value per entity and property in [startTime, endTime),
     * depending on whether method is FIRST_VALUE or LAST_VALUE. Sequence tables use a window
     * function; struct tables rank rows by time per property and keep rank 1, then convert the
     * text result back with columnsTypeMap. Empty id lists give null, as does a failing query.
     */
    private List<Map<String, Object>> getAggResultByPartition(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("last参数rs异常，期望单一记录");
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");

        // Entity ids are quoted once and shared by both branches.
        String entityIdsStr = entityIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.joining(","));

        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        try {
            if ("sequence".equals(aggMode)) {
                String customPropertyIdsStr = customPropertyIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.joining(","));
                // The frame spans the whole partition so LAST_VALUE sees the real last row rather
                // than the current one; DISTINCT then collapses each partition's identical rows to
                // one.
                sql = String.format("SELECT DISTINCT %s(`%s`) over(partition by entity_id,custom_property_id order by time rows between unbounded preceding and unbounded following) as `value`,entity_id,custom_property_id FROM %s.`%s` where entity_id in(%s) and custom_property_id in (%s) and time >= '%s'  and time < '%s' and `value` is not null",
                        method, "value", dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
            } else if ("struct".equals(aggMode)) {
                // Ascending time ranks the earliest row first for FIRST_VALUE; any other method
                // ranks the latest first.
                String order = Objects.equals(method, "FIRST_VALUE") ? "asc" : "desc";
                List<String> sqlList = new ArrayList<>();
                for (String customPropertyId : customPropertyIds) {
                    // ROW_NUMBER over time per entity with rn=1 picks one row per entity, and
                    // CONCAT turns the column into text so properties of different types can be
                    // united.
                    String sqlItem = "(select entity_id," + quoteLiteral(customPropertyId) + " as custom_property_id,CONCAT(" + customPropertyId + ") as `value` from(select entity_id," + customPropertyId + ",ROW_NUMBER() OVER (PARTITION BY entity_id ORDER BY time " + order + ") AS rn from " + dbName + ".`" + tableName + "`  where time>='" + startTimeStr + "' and time<'" + endTimeStr + "' and entity_id in (" + entityIdsStr + ") and `" + customPropertyId + "` is not null ) a where rn=1)";
                    sqlList.add(sqlItem);
                }
                sql = String.format("select * from (%s) tmp", String.join(" union all ", sqlList));
            }
            List<Map<String, Object>> mapList = query(rs, sql);
            // The type map saved by init() decides how each struct value text is parsed back.
            Map<String, Object> columnsTypeMap = (Map<String, Object>) rs.get("columnsTypeMap");
            for (Map<String, Object> map : mapList) {
                map.put("time", startTime);
                if ("struct".equals(aggMode)) {
                    String customPropertyId = map.get("custom_property_id").toString();
                    if (columnsTypeMap.containsKey(customPropertyId)) {
                        // Properties missing from the type map keep their text value.
                        Object value = getColumnValue(columnsTypeMap.get(customPropertyId).toString(), map.get("value").toString());
                        map.put("value", value);
                    }
                }
            }
            return mapList;
        } catch (Exception ex) {
            LOGGER.error("gaussdb getAggResultByPartition失败：{},sql:{}", ex, sql);
            return null;
        }
    }

    /**
     * Runs a grouped aggregate (max, min, sum, avg, count, variance or standard deviation) over
     * [startTime, endTime) and returns one entry per entity and property stamped with startTime. A
     * failing query is logged and returns null.
     */
    private List<Map<String, Object>> getAggregationResult(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            LOGGER.error("msqyStore, max参数rs异常，期望单一记录");
            return new ArrayList<>();
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        // The field is always "value", which only sequence SQL uses; struct SQL applies the method
        // to each property column.
        String sql = getAggregationSql(aggMode, dbName, tableName, method, "value", entityIds, customPropertyIds, startTime, endTime);
        try {
            List<Map<String, Object>> mapList = query(rs, sql);
            // Struct rows have one column per property and are pivoted to the sequence shape.
            if ("struct".equals(aggMode)) {
                return getStructResult(mapList, startTime);
            } else {
                for (Map<String, Object> map : mapList) {
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception ex) {
            LOGGER.error("GaussStore getAggregationResult失败:{},sql:{}", ex, sql);
            return null;
        }
    }

    /**
     * Pivots struct aggregate rows, each holding entity_id plus one column per property, into one
     * entry per property with time, entity_id, custom_property_id and value. For example
     * {entity_id: e1, p1: 3, p2: 7} becomes two entries for p1 and p2.
     */
    private static List<Map<String, Object>> getStructResult(List<Map<String, Object>> mapList, Long startTime) {
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String entityId = (String) map.get("entity_id");

            for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                String key = mapEntry.getKey();
                if (!"entity_id".equals(key)) {
                    Object value = mapEntry.getValue();
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("time", startTime);
                    resultMap.put("entity_id", entityId);
                    resultMap.put("custom_property_id", key);
                    resultMap.put("value", value);
                    resultMapList.add(resultMap);
                }
            }
        }
        return resultMapList;
    }

    /**
     * Builds the grouped aggregate SQL for either layout with the method name and field inserted
     * as-is. Returns null when either id list is null or empty.
     */
    private String getAggregationSql(String aggMode, String dbName, String tableName, String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        entityIds = entityIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);

        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            // Sequence mode skips null values and groups by entity and property, e.g. method max
            // gives "select max(value) as `value`,entity_id,custom_property_id ...".
            sql = String.format("select %s(%s) as `value`,entity_id,custom_property_id from %s.`%s` where entity_id in(%s) and custom_property_id in(%s) and time >= '%s'  and time < '%s' and `value` is not null group by entity_id,custom_property_id",
                    method, field, dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            // Struct mode aggregates each property column under its own name, e.g. avg with p1 and
            // p2 gives "avg(p1) as p1,avg(p2) as p2", grouped by entity.
            customPropertyIds = customPropertyIds.stream().map((bean) -> String.format("%s(%s) as %s", method, bean, bean)).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select entity_id,%s from %s.`%s` where entity_id in(%s) and time >= '%s'  and time < '%s' group by entity_id", customPropertyIdsStr, dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);
        }
        return sql;
    }

    /**
     * Builds a SELECT over the schema-qualified table with the filter's WHERE clause, an optional
     * ORDER BY text and LIMIT/OFFSET.
     */
    private String getSqlFromFilter(Filter filter, String database, String tableName, Integer limit, Integer offset, String order) {
        String whereSql = getWhereSqlFromFilter(filter);
        // 未分页时（limit、offset为空）查询全部
        limit = limit == null ? Integer.MAX_VALUE : limit;
        // Null limit becomes Integer.MAX_VALUE and null offset 0, so an unpaged call returns all
        // rows.
        offset = offset == null ? 0 : offset;
        // The order text is inserted as given, e.g. "time desc".
        if (StringUtils.isBlank(order))
            return String.format("SELECT * FROM %s.`%s` %s limit %s offset %s ", database, tableName, whereSql, limit, offset);
        return String.format("SELECT * FROM %s.`%s` %s order by %s limit %s offset %s ", database, tableName, whereSql, order, limit, offset);
    }

    /**
     * Same WHERE clause as the search, so a count matches the rows searchData would return without
     * paging.
     */
    private String getCountSqlFromFilter(Filter filter, String database, String tableName) {
        String whereSql = getWhereSqlFromFilter(filter);
        return String.format("SELECT count(1) as count FROM %s.`%s` %s ", database, tableName, whereSql);
    }

    /**
     * Turns a Filter's direct FilterOp children into AND-ed SQL conditions; only comparison, in
     * and like operators are allowed, and any other operator throws AppException.
     */
    private String getWhereSqlFromFilter(Filter filter) {
        // Starting with "where 1=1 " lets every condition begin with "and" whether or not others
        // precede it.
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                // Elements that are not FilterOp are skipped.
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    Object value = child.getValue();
                    String op = child.getOp();
                    switch (op) {
                        case "=":
                        case "!=":
                        case ">":
                        case "<":
                        case ">=":
                        case "<=":
                            // Strings are quoted, other values written bare, e.g. ("temp", ">", 5)
                            // gives "and temp > 5".
                            if (value instanceof String) {
                                whereSql.append(String.format("and %s %s %s ", field, op, quoteLiteral(value)));
                            } else {
                                whereSql.append(String.format("and %s %s %s ", field, op, value));
                            }
                            break;
                        case "in":
                            // The value must be a List; each element is quoted, e.g. [a, b] gives
                            // "in ('a','b')".
                            List<String> valueList = (List<String>) value;
                            String ps = valueList.stream().map(p -> quoteLiteral(p)).collect(Collectors.joining(","));
                            whereSql.append(String.format("and %s in (%s) ", field, ps));
                            break;
                        case "like":
                            // User % signs are removed and quotes doubled, then the text is
                            // wrapped as a contains match, e.g. "a%b" gives "like '%ab%'".
                            String valueStr = value.toString().replace("%", "").replace("'", "''");
                            whereSql.append(String.format("and %s like '%%%s%%' ", field, valueStr));
                            break;
                        default:
                            throw new AppException(String.format("不支持的逻辑符号:%s", op));
                    }
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * Wraps a value as a SQL string literal with single quotes doubled, e.g. O'Neil becomes
     * 'O''Neil'; null becomes 'null'.
     */
    private static String quoteLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Maps property type names to column types: String and JSON to varchar(255), Integer, Long and
     * Double to double precision, Boolean to tinyint and DateTime to TIMESTAMP(3). Unknown names
     * are logged and return null.
     */
    private static String getColumnType(String type) {
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = "varchar(255)";
                break;
            case "Integer":
            case "Long":
            case "Double":
                columnType = "double precision";
                break;
            case "Boolean":
                columnType = "tinyint";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            default:
                LOGGER.error("未支持的类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * Opens a new connection for the single store record, building the URL from ip_port, database
     * and schema_name for the IP connect type or using the stored url for JDBC. Unknown types and
     * missing ip_port throw; every failure is logged and rethrown as AppException, and callers
     * must close the connection.
     */
    private Connection getConnection(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        String dsConnectType = rs.getStr("connect_type");
        String dsUrl = rs.getStr("url");
        String dsUser = rs.getStr("username");
        String dsPassword = rs.getStr("password");
        String dsDatabase = rs.getStr("database");
        String dsSchema = rs.getStr("schema_name");

        try {
            // Starts from the instance field; both supported branches replace it, and other types
            // throw.
            String firstUrl = url;
            EnumConnectType enumConnectType = EnumConnectType.of(dsConnectType);
            if (EnumConnectType.IP.equals(enumConnectType)) {
                String ipPort = rs.getStr("ip_port");
                if (StringUtils.isBlank(ipPort)) {
                    LOGGER.error("系统数据存储服务-->gaussdb连接异常，ip和端口不允许为空：");
                    throw new SystemStoreException("系统数据存储服务-->gaussdb连接异常，ip和端口不允许为空：");
                }
                firstUrl = String.format("jdbc:gaussdb://%s/%s?currentSchema=%s", ipPort, dsDatabase, dsSchema);
            } else if (EnumConnectType.JDBC.equals(enumConnectType)) {
                firstUrl = dsUrl;
            } else {
                throw new SystemStoreException(String.format("暂未支持的数据库连接类型:【%s】", dsConnectType));
            }
            // Loads the GaussDB driver class before DriverManager looks up the gaussdb URL.
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            return DriverManager.getConnection(firstUrl, dsUser, dsPassword);
        } catch (Exception ex) {
            LOGGER.error("=====================================gaussdb无法连接=======================================");
            LOGGER.error("gaussdb存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_gaussdb_store连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
            // Wrapping lets callers that only catch SQLException pass the failure on unchecked.
            throw new AppException(ex);
        }
    }

    private void checkDB(RecordSet rs) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String dbname = rs.getStr("database");


        dbname = GaussdbDbUtils.getDbNameFromJDBCUrl(url);

        Connection conn = null;
        try {
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            String firstUrl = url.split(dbname)[0];
            conn = DriverManager.getConnection(firstUrl, username, password);
            if (!existsDB(conn, dbname)) {
                createDB(conn, dbname);
            }
        } catch (Exception ex) {
            LOGGER.error("=====================================gaussdb无法连接=======================================");
            LOGGER.error("gaussdb存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_gaussdb_store连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
        } finally {
            if (conn != null) {
                conn.close();
            }

        }
    }

    /**
     * Connects with the record's own url and creates schema_name when existsSchema reports it
     * missing. Connection errors are logged and not rethrown, so init() continues even if this
     * check fails.
     */
    private void checkSchema(RecordSet rs) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String schemaName = rs.getStr("schema_name");

        Connection conn = null;
        try {
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            conn = DriverManager.getConnection(url, username, password);
            // A failed existence query also reports false, which leads to a CREATE SCHEMA attempt.
            if (!existsSchema(conn, schemaName)) {
                createSchema(conn, schemaName);
            }
        } catch (Exception ex) {
            LOGGER.error("=====================================gaussdb无法连接=======================================");
            LOGGER.error("gaussdb存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_gaussdb_store连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
        } finally {
            if (conn != null) {
                conn.close();
            }

        }
    }

    /**
     * Merges tags and fields into one new map of property name to type name; null or empty inputs
     * are skipped, so the result may be empty but never null.
     */
    private Map<String, Object> getFieldTypeMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {
        Map<String, Object> result = new HashMap<>();
        if (tableTags != null && tableTags.size() > 0) {
            result.putAll(tableTags);
        }
        if (tableFields != null && tableFields.size() > 0) {
            // Fields are added after tags, so a shared name keeps the field's type.
            result.putAll(tableFields);
        }
        return result;
    }


    /**
     * Parses a value's text into the Java type named by type: text for String, JSON and DateTime,
     * numbers for Integer, Long and Double, and a Boolean. Unknown types are logged and the text
     * is returned unchanged; bad numeric text throws NumberFormatException.
     */
    private static Object getColumnValue(String type, String value) {
        if (value == null) return null;
        Object columnValue = null;
        switch (type) {
            case "String":
            case "JSON":
            case "DateTime":
                columnValue = value.toString();
                break;
            case "Integer":
                columnValue = Integer.valueOf(value.toString());
                break;
            case "Long":
                columnValue = Long.valueOf(value.toString());
                break;
            case "Double":
                columnValue = Double.valueOf(value.toString());
                break;
            case "Boolean":
                // "1" is read as true, which covers the tinyint column type used for Boolean;
                // other text goes to Boolean.valueOf, so "0" gives false.
                if ("1".equals(value))
                    columnValue = true;
                else
                    columnValue = Boolean.valueOf(value.toString());
                break;
            default:
                LOGGER.error("未支持的类型：{}", type);
                return value;
        }
        return columnValue;
    }

    /**
     * Describes a table's columns for a saved database config: name, type, length, nullability,
     * comment and primary-key flag. It merges a pg_catalog query (comments, keys, formatted types)
     * with an information_schema query (column list, udt type, length), fills missing lengths from
     * the type, and returns the rows plus field and column descriptors for display.
     */
    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        // The config record is loaded from the iiot_db_config model with all columns; missing
        // configs are rejected above and below.
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        String sql = "";
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            // Overriding these entries makes createTempConnection point the URL at the requested
            // database and schema.
            dbConfigMap.put("database", database);
            dbConfigMap.put("databaseSchemaName", databaseSchemaName);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            // The schema is compared in lower case while the table name is used as given; the LEFT
            // JOIN to pg_index marks columns that are part of a primary key.
            sql = String.format(" SELECT a.attname AS column_name, " +
                            "     col_description(a.attrelid, a.attnum) AS column_comment," +
                            "     format_type(a.atttypid, a.atttypmod) AS data_type, " +
                            "     a.attlen AS character_maximum_length, " +
                            "     CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END AS is_nullable, " +
                            "     CASE WHEN i.indisprimary THEN 'PRI' END AS column_key " +
                            "     FROM pg_catalog.pg_attribute a " +
                            "     JOIN pg_catalog.pg_class c ON a.attrelid = c.oid " +
                            "     JOIN pg_catalog.pg_namespace n ON c.relnamespace = n.oid " +
                            "     LEFT JOIN pg_catalog.pg_index i ON a.attnum = ANY(i.indkey) AND a.attrelid = i.indrelid " +
                            "     WHERE c.relkind = 'r' " +
                            "     AND n.nspname = %s" +
                            "     AND c.relname = %s", quoteLiteral(databaseSchemaName.toLowerCase()), quoteLiteral(tableName));
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> colWithCommentMapList = processResult(resultSet);
            //定义一个colNameMap，用于存储字段名与字段描述的对应关系
            Map<String, Map<String, Object>> colNameMap = new HashMap<>();
            // Indexing by column name lets the second result look up each column's comment, key
            // and formatted type.
            for (Map<String, Object> colWithCommentMap : colWithCommentMapList) {
                String columnName = colWithCommentMap.get("column_name").toString();
                colNameMap.put(columnName, colWithCommentMap);
            }

            // Sorting on column_name!='id' puts id first, since false sorts before true, then the
            // rest by name.
            String sqlColumns = String.format("SELECT " +
                    "    c.column_name, c.udt_name as data_type, c.character_maximum_length,c.is_nullable " +
                    " FROM information_schema.tables t " +
                    " JOIN " +
                    "    information_schema.columns c " +
                    "    ON t.table_schema = c.table_schema " +
                    "    AND t.table_name = c.table_name " +
                    " WHERE " +
                    "    t.table_catalog=%s " +
                    "    AND t.table_schema =%s " +
                    "    AND t.table_type = 'BASE TABLE' " +
                    "    and t.table_name=%s " +
                    " ORDER BY " +
                    "    c.column_name!='id'," +
                    "    t.table_schema," +
                    "    t.table_name," +
                    "    c.column_name", quoteLiteral(database), quoteLiteral(databaseSchemaName), quoteLiteral(tableName));

            resultSet = statement.executeQuery(sqlColumns);
            List<Map<String, Object>> colList = processResult(resultSet);
            // The first pattern takes a single number in parentheses, e.g. "character varying(64)"
            // gives 64; the second takes the first of two, e.g. "numeric(10,5)" gives 10.
            String regex = "\\((\\d+)\\)";                      //匹配 char(50) textmp等
            String regex2 = "\\((\\d+),\\d+\\)";                //匹配 decimal(10,5) smallmoney(10,5)等

            Pattern pattern = Pattern.compile(regex);
            Pattern pattern2 = Pattern.compile(regex2);

            for (Map<String, Object> col : colList) {
                String columnName = col.get("column_name").toString();
                // Columns missing from the catalog result keep only the information_schema values.
                if (colNameMap.containsKey(columnName)) {
                    Map<String, Object> colWithCommentMap = colNameMap.get(columnName);
                    col.put("column_comment", colWithCommentMap.get("column_comment"));
                    col.put("column_key", colWithCommentMap.get("column_key"));
                    // A reported length other than -1 is kept; only missing or -1 lengths are
                    // derived below.
                    if (col.get("character_maximum_length") != null && !col.get("character_maximum_length").toString().equals("-1")) {
                        continue;
                    }
                    // The pg_catalog formatted type is checked first for timestamp precision, then
                    // the udt name, and each listed type receives a fixed length.
                    if (colWithCommentMap.get("data_type").toString().contains("timestamp(3)")) {
                        col.put("character_maximum_length", 29);
                    } else if (colWithCommentMap.get("data_type").toString().contains("timestamp")) {
                        col.put("character_maximum_length", 26);
                    } else if (col.get("data_type").equals("int2")) {
                        col.put("character_maximum_length", 6);
                    } else if (col.get("data_type").equals("int4")) {
                        col.put("character_maximum_length", 10);
                    } else if (col.get("data_type").equals("int8")) {
                        col.put("character_maximum_length", 19);
                    } else if (col.get("data_type").equals("float4")) {
                        col.put("character_maximum_length", 14);
                    } else if (col.get("data_type").equals("float8")) {
                        col.put("character_maximum_length", 17);
                    } else if (col.get("data_type").equals("date")) {
                        col.put("character_maximum_length", 10);
                    } else if (col.get("data_type").equals("time")) {
                        col.put("character_maximum_length", 15);
                    } else if (col.get("data_type").equals("time")) {
                        col.put("character_maximum_length", 15);
                    } else {
                        //使用正则表达式匹配括号中的数字
                        Matcher matcher = pattern.matcher(colWithCommentMap.get("data_type").toString());
                        // Numbers found by the patterns are stored as strings, while the fixed
                        // lengths above are integers.
                        if (matcher.find()) {
                            String number = matcher.group(1);
                            col.put("character_maximum_length", number);
                        } else {
                            Matcher matcher2 = pattern2.matcher(colWithCommentMap.get("data_type").toString());
                            if (matcher2.find()) {
                                String number = matcher2.group(1);
                                col.put("character_maximum_length", number);
                            }
                        }
                    }
                }
            }

            // "fields" and "columns" describe the same six keys from getColumns for the display of
            // "data".
            Map<String, Object> result = new HashMap<>();
            result.put("data", colList);
            result.put("fields", getSchemaFieldsMap());
            result.put("columns", getSchemaColumnsMap());
            LOGGER.info("getSchema sql:" + sql);
            return result;
        } catch (Exception e) {
            LOGGER.error("getSchema 异常sql:" + sql);
            throw new AppException("查询表结构失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Builds one display-column descriptor per getColumns key, in its fixed order, with label,
     * name, custom flag and minimum width.
     */
    private List<Map<String, Object>> getSchemaColumnsMap() {
        Map<String, Object> columnMap = getColumns();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> map = new HashMap<>();
            map.put("displayName", column.getValue());
            map.put("name", column.getKey());
            map.put("custom", "true");
            map.put("minWidth", "120");
            columnsMapList.add(map);
        }
        return columnsMapList;
    }

    private Map<String, Object> getSchemaFieldsMap() {
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_gaussdb_store";
        Map<String, Object> columnMap = getColumns();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", appName);
            propertyMap.put("attrs", new HashMap<>());
            propertyMap.put("dataType", "String");
            propertyMap.put("display", true);
            propertyMap.put("displayName", column.getValue());
            propertyMap.put("id", String.format("%s.%s@Property", appName, column.getKey()));
            propertyMap.put("maxValue", 240);
            propertyMap.put("metaType", "Property");
            propertyMap.put("modelName", "iiot_data_query");
            propertyMap.put("modelType", "iiot_data_query");
            propertyMap.put("name", column.getKey());
            propertyMap.put("readonly", false);
            propertyMap.put("required", false);
            result.put(column.getKey(), propertyMap);
        }
        return result;
    }

    /**
     * Fixed ordered list of the describe-table keys with their display labels; LinkedHashMap keeps
     * this order for the descriptors built from it.
     */
    private static Map<String, Object> getColumns() {
        Map<String, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("column_name", "字段名称");
        columnMap.put("column_comment", "字段描述");
        columnMap.put("data_type", "字段类型");
        columnMap.put("character_maximum_length", "字段长度");
        columnMap.put("is_nullable", "是否可为空");
        columnMap.put("column_key", "是否主键");
        return columnMap;
    }


    /**
     * Lists table names in the given schema of the chosen database, optionally filtered by a
     * contains-match on keyWord, with paging. Errors are rethrown as AppException.
     */
    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String keyWord, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        // Null or zero limit falls back to 1000 rows; null offset to 0.
        if (limit == null || limit == 0) {
            limit = 1000;
        }
        if (offset == null) {
            offset = 0;
        }
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            String where = "";
            // Quotes in the keyword are doubled before it is placed in the like pattern.
            if (StringUtils.isNotBlank(keyWord)) {
                StringBuilder builder = new StringBuilder();
                builder.append(" AND ");
                builder.append("tablename like '%");
                builder.append(keyWord.replace("'", "''"));
                builder.append("%'");
                where = builder.toString();
            }
            // The schema is lower-cased before comparison, as in existsSchema and getSchema.
            String sql = String.format("SELECT tablename FROM pg_catalog.pg_tables WHERE schemaname = %s %slimit %s offset %s", quoteLiteral(databaseSchemaName.toLowerCase()), where, limit, offset);
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> maps = processResult(resultSet);
            // A HashSet drops duplicates but does not keep the database order of names.
            Set<Object> result = new HashSet<>();
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("查询数据库表信息列表失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Lists database names on the server of a saved config, optionally filtered by a
     * contains-match on keyWord; errors are rethrown as AppException.
     */
    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            // LinkedHashSet removes duplicates while keeping the order the database returned.
            Set<Object> result = new LinkedHashSet<>();
            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                StringBuilder builder = new StringBuilder();
                builder.append(" WHERE ");
                builder.append("datname like '%");
                builder.append(keyWord.replace("'", "''"));
                builder.append("%'");
                where = builder.toString();
            }
            String sql = String.format("SELECT datname FROM pg_database %s", where);
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> maps = processResult(resultSet);
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("查询数据库表信息列表失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Lists schema names of one database, optionally filtered by keyword, sorted by name. Any
     * failure is rethrown with a general connection message.
     */
    @MethodService(name = "getGaussdbSchemas", description = "查询模型列表")
    public List<Object> getGaussdbSchemas(RecordSet rs, String dbConfigId, String dbName, String keyWord) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("数据库名不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", dbName);
            // Only the key's presence matters: createTempConnection then removes the configured
            // currentSchema from the URL.
            dbConfigMap.put("removeDatabaseSchemaName", true);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            Set<Object> result = new LinkedHashSet<>();
            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                StringBuilder builder = new StringBuilder();
                builder.append("where nspname like '%");
                builder.append(keyWord.replace("'", "''"));
                builder.append("%'");
                where = builder.toString();
            }
            // pg_namespace lists every schema, including system ones, since only the keyword
            // filter applies.
            String sql = String.format("select  nspname from  pg_catalog.pg_namespace %s order by nspname ", where);
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> maps = processResult(resultSet);
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("系统暂时无法连接数据库，请联系管理员或稍后再试 ,可能原因如下：\n\n数据库正在维护或已关闭\n\n您的账号没有访问权限\n\n数据库配置限制了新连接 ", e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Returns one page of raw rows from a table of a saved config's database, with any backticks
     * in the names doubled before they are wrapped.
     */
    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            // limit and offset are primitives here, so the caller must always pass both.
            String sql = String.format("select * from `%s`.`%s` limit %s offset %s", String.valueOf(databaseSchemaName).replace("`", "``"), String.valueOf(tableName).replace("`", "``"), limit, offset);
            ResultSet resultSet = statement.executeQuery(sql);
            return processResult(resultSet);
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Returns the total row count of a table of a saved config's database, or 0 when no row comes
     * back.
     */
    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            String sql = String.format("select count(*) `count` from `%s`.`%s`", String.valueOf(databaseSchemaName).replace("`", "``"), String.valueOf(tableName).replace("`", "``"));
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0L;
            }
            // The cast assumes the driver returns count(*) as a Long.
            return (Long) resultMapList.get(0).get("count");
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Runs caller-provided SQL against a saved config's database, wrapped as a subquery so limit
     * and offset can be applied. Null limit defaults to 1000 and null offset to 0; errors are
     * rethrown as AppException.
     */
    @MethodService(name = "customQuery", description = "自定义sql查询")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if (limit == null) {
            limit = 1000;
        }
        if (offset == null) {
            offset = 0;
        }
        Connection conn = null;
        Statement statement = null;
        try {
            // Removing every semicolon keeps the text usable inside the outer subquery.
            sql = sql.replaceAll(";", "");
            // Table references without a qualifier get the chosen schema prefixed by
            // paddingDatabase.
            sql = paddingDatabase(sql, databaseSchemaName);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            dbConfigMap.put("databaseSchemaName", databaseSchemaName);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            // e.g. "select a from s.t" with limit 10 becomes "SELECT * FROM (select a from s.t)
            // temp limit 10 offset 0".
            sql = String.format("SELECT * FROM (%s) temp limit %s offset %s", sql, limit, offset);
            ResultSet resultSet = statement.executeQuery(sql);
            return processResult(resultSet);
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Counts the rows caller-provided SQL would return, using the same semicolon removal and
     * schema padding as customQuery.
     */
    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            sql = sql.replaceAll(";", "");
            sql = paddingDatabase(sql, databaseSchemaName);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            dbConfigMap.put("databaseSchemaName", databaseSchemaName);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            // The count is taken over the whole query as a subquery, so no paging applies.
            sql = String.format("select count(*) `count` from (%s) tempTb", sql);
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0L;
            }
            return (Long) resultMapList.get(0).get("count");
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Exports the result of caller-provided SQL to an Excel file, capped at 200000 rows. When more
     * rows exist, a notice is stored under a request-specific key and the export keeps only the
     * first 200000 rows.
     */
    public void exportToExcel(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql, String requestId) throws SQLException {
        Integer max_limit = 200000;
        // Asking for one row more than the cap is how an oversized result is detected without a
        // separate count.
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, databaseSchemaName, sql, max_limit + 1, 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            throw new AppException("未查询到相关数据");
        }
        // e.g. 200001 rows returned means at least one row exceeds the cap.
        if (queryMapList.size() > max_limit) {
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            redisRs.call("setString", key, msg, 120L);
            // Keeps the first 200000 rows in query order.
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());

        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        // The single sheet is named "结果", and the file name is the current epoch milliseconds plus
        // ".xlsx".
        rs.getMeta().get("iiot_importexportexcel").call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }

    /**
     * Opens a connection from a config map whose url is adjusted by optional entries:
     * databaseSchemaName sets or replaces currentSchema, removeDatabaseSchemaName removes the
     * URL's currentSchema, and database replaces or appends the database path. Any failure becomes
     * AppException; callers close the connection.
     */
    private Connection createTempConnection(Map<String, Object> dbConfigMap) {
        try {
            String username = MapUtils.getString(dbConfigMap, "username");
            String password = MapUtils.getString(dbConfigMap, "password");

            String connectUrl = null;
            String url = MapUtils.getString(dbConfigMap, "url");
            String database = MapUtils.getString(dbConfigMap, "database");
            String databaseSchemaName = MapUtils.getString(dbConfigMap, "databaseSchemaName");
            String schemaByUrl = GaussdbDbUtils.getSchemaNameFromJDBCUrl(url);
            if (StringUtils.isNotBlank(databaseSchemaName)) {
                if (StringUtils.isBlank(schemaByUrl)) {
                    if (!url.contains("?")) {
                        url = url + "?";
                    }
                    if (!url.endsWith("&") && !url.endsWith("?")) {
                        url = url + "&";
                    }
                    url = url + "currentSchema=" + databaseSchemaName;
                } else {
                    // An existing currentSchema value is swapped by text replacement, e.g.
                    // currentSchema=a becomes currentSchema=s1.
                    String oldSchema = "currentSchema=" + schemaByUrl;
                    String newSchema = "currentSchema=" + databaseSchemaName;
                    url = url.replace(oldSchema, newSchema);
                }

            }
            // Uses the schema found in the original URL, so it removes that parameter even when
            // databaseSchemaName was also set.
            if (dbConfigMap.containsKey("removeDatabaseSchemaName")) {
                String oldSchema = "currentSchema=" + schemaByUrl;
                String newSchema = "";
                url = url.replace(oldSchema, newSchema);
            }
            // The database is read again from the adjusted URL.
            String dbName = GaussdbDbUtils.getDbNameFromJDBCUrl(url);
            if (StringUtils.isNotBlank(dbName)) {
                // e.g. URL database db1 with database db2 replaces "/db1" with "/db2".
                if (StringUtils.isNotBlank(database) && !database.equals(dbName)) {
                    String oldDatabase = "/" + dbName;
                    String newDatabase = "/" + database;
                    url = url.replace(oldDatabase, newDatabase);
                }
                connectUrl = url;

            } else {
                // Without a database in the URL, the requested one is appended after a slash, or
                // the URL is used as is.
                connectUrl = StringUtils.isNotBlank(database) ? (url + "/" + database) : url;
            }

            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            // 30 * 1000 sets a 30000 ms connect timeout, as in testConnection.
            properties.setProperty("connectTimeout", String.valueOf(30 * 1000));
            return DriverManager.getConnection(connectUrl, properties);
        } catch (Exception e) {
            throw new AppException("获取Gaussdb数据库连接失败：", e);
        }
    }

    /**
     * Reads every remaining row of the result set into maps; a null result set gives an empty
     * list. It does not close the result set.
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
     * Keys each value by column label, so SQL aliases such as "count" become the map keys.
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();

        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Labels are used rather than names so callers can read aliased columns like `count`.
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    /**
     * Applies an adjacent operation (sum, diff, multiply or diff rate) between each reading and
     * the previous reading of the same entity and property, in time order over [startTime,
     * endTime). The previous value for the first reading is seeded from last() over the 30 days
     * before startTime. Failures are logged and return an empty list.
     */
    private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            LOGGER.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
            return new ArrayList<>();
        }
        try {
            String aggMode = rs.getStr("agg_mode");
            String dbName = rs.getStr("schema_name");
            String tableName = rs.getStr("table_name");
            // Raw readings are fetched ordered by time so "previous" means the earlier reading.
            String sql = getAdjacentSql(aggMode, dbName, tableName, entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> mapList = query(rs, sql);

            //查询首个时间点的前一个值
            //设置查询beforeFirstValue的数据时间段,时间段应该是起始时间的前一个月
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();

            // 30L * 24 * 60 * 60 * 1000 = 2592000000 ms, so the seed window runs from 30 days
            // before startTime up to startTime.
            Long beforeOneMonth = startTime - 30L * 24 * 60 * 60 * 1000;
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);

            //遍历所有符合条件的last值
            if (lastData != null) {
                for (Map<String, Object> dataItem : lastData) {
                    if (dataItem.get("value") == null)
                        continue;
                    // Seeds use the same "entity_property" key as the loops below, e.g. "e1_temp".
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }

            // Struct rows hold several property columns, so each non-empty property column is
            // handled as its own reading.
            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String) map.get("entity_id");
                    // Struct results carry each row's own time in epoch milliseconds, unlike the
                    // window aggregates stamped with startTime.
                    Long timeByData = DateUtil.objToTimeMillis(map.get("time"));
                    for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                        String key = mapEntry.getKey();
                        if (!("time".equals(key) || "entity_id".equals(key))) {
                            // Empty values are skipped and do not replace the previous value, so
                            // the next reading pairs with the last non-empty one.
                            if (mapEntry.getValue() == null || StringUtils.isBlank(mapEntry.getValue().toString())) {
                                continue;
                            }
                            Double currentValue = Double.parseDouble(mapEntry.getValue().toString());
                            String customPropertyId = key;
                            // For the first reading without a seed, the previous value passed is
                            // null, and AdjacentUtils decides the outcome.
                            Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityId + "_" + customPropertyId), currentValue);
                            // The current value becomes the previous one for the next reading of
                            // this key.
                            preCustomPropertyIdValue.put(entityId + "_" + customPropertyId, currentValue);
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("time", timeByData);
                            resultMap.put("entity_id", entityId);
                            resultMap.put("custom_property_id", key);
                            resultMap.put("value", value);
                            resultMapList.add(resultMap);
                        }
                    }
                }
                return resultMapList;
            } else {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                // Sequence rows are updated in place: value becomes the adjacent result and time
                // epoch milliseconds.
                for (Map<String, Object> mapItem : mapList) {
                    if (mapItem.get("value") == null || StringUtils.isBlank(mapItem.get("value").toString())) {
                        continue;
                    }
                    String custom_property_id = mapItem.get("custom_property_id").toString();
                    Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                    // The map lookup uses the raw value before it is overwritten below, so the
                    // chain always uses original readings.
                    Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(mapItem.get("entity_id") + "_" + custom_property_id), currentValue);
                    preCustomPropertyIdValue.put(mapItem.get("entity_id") + "_" + custom_property_id, currentValue);
                    mapItem.put("value", value);
                    mapItem.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
                    resultMapList.add(mapItem);
                }
                return resultMapList;
            }
        } catch (Exception e) {
            LOGGER.error("iiot_gaussdb_store查询相邻值数据聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}",
                    rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns, keyed by "entity_property", the last non-null value of each pair in the 30 days
     * before startTime, parsed as Double; this is the same seed getAdjacentResult uses. Pairs with
     * no value in that window are left out.
     */
    @MethodService(description = "获取指定时间、物实体下的属性的last值，只查最近一个月")
    public Map getInitLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        //查询首个时间点的前一个值
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        Long beforeOneMonth = startTime - 30L * 24 * 60 * 60 * 1000;
        List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);

        //遍历所有符合条件的last值
        if (lastData != null) {
            for (Map<String, Object> dataItem : lastData) {
                if (dataItem.get("value") == null)
                    continue;
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }


    /**
     * Builds the time-ordered raw-reading query used by getAdjacentResult for either layout;
     * returns null when either id list is null or empty.
     */
    private String getAdjacentSql(String aggMode, String dbName, String tableName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAdjacentSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAdjacentSql属性ID列表不能为空");
            return null;
        }

        String sql = null;
        String entityIdsStr = entityIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.joining(","));
        if ("sequence".equals(aggMode)) {
            // Sequence mode returns time, entity, property and value rows, with both id lists
            // quoted.
            sql = String.format("select time, entity_id, custom_property_id, value from %s.`%s` where entity_id in (%s) and custom_property_id in (%s) and time >= '%s'  and time < '%s' order by time "
                    , dbName, tableName, entityIdsStr, customPropertyIds.stream().map(GaussdbStore::quoteLiteral).collect(Collectors.joining(",")), DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));
        } else if ("struct".equals(aggMode)) {
            // Struct mode selects the property names as columns, so they are joined without
            // quotes.
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select time,entity_id,%s from %s.`%s` where entity_id in (%s) and time >= '%s' and time < '%s' order by time "
                    , customPropertyIdsStr, dbName, tableName
                    , entityIdsStr, DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));
        }
        return sql;
    }

    /**
     * Prefixes a schema onto table references in SQL text that have none, using the three groups
     * of PATTERN_DATABASE_TABLE: keyword, optional schema and table. References that already name
     * a schema are written back unchanged.
     */
    private String paddingDatabase(String sql, String database) {
        StringBuffer modifiedSql = new StringBuffer();
        Matcher matcher = SystemStoreConstant.PATTERN_DATABASE_TABLE.matcher(sql);
        while (matcher.find()) {
            String keyword = matcher.group(1);
            String dbName = matcher.group(2);
            String tableName = matcher.group(3);

            String replacement;
            // e.g. keyword FROM, no schema and table t with database s become "FROM s.t".
            if (StringUtils.isBlank(dbName)) {
                replacement = keyword + " " + database + "." + tableName;
            } else {
                replacement = matcher.group(0);
            }

            // Copies the text between matches and then the replacement into the output buffer.
            matcher.appendReplacement(modifiedSql, replacement);
        }
        // Copies the text after the last match, so SQL without any match is returned unchanged.
        matcher.appendTail(modifiedSql);
        return modifiedSql.toString();
    }

}
