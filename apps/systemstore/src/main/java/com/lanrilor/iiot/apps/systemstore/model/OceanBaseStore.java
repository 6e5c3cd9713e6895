/*
 * Stores an OceanBase connection as a model record and runs table upkeep, row writes, filtered
 * reads, time-window aggregations and schema browsing through the MySQL JDBC driver. init saves
 * the record and creates or extends the target table. Most other public methods take a one-record
 * RecordSet, read the connection and table settings from it, open a fresh connection through
 * getConnection, build SQL and turn rows into maps through query. agg_mode picks the row layout:
 * "sequence" rows hold entity_id, custom_property_id, time and value, while "struct" rows hold
 * entity_id, time and one column per property. Struct results are pivoted back into the sequence
 * shape. The schema-browsing methods look up an iiot_db_config record and connect through
 * createTempConnection.
 */
package com.lanrilor.iiot.apps.systemstore.model;

import com.lanrilor.iiot.apps.systemstore.common.AdjacentType;
import com.lanrilor.iiot.apps.systemstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.systemstore.common.DateUtil;
import com.lanrilor.iiot.apps.systemstore.common.EnumConnectType;
import com.lanrilor.iiot.apps.systemstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;
import com.lanrilor.iiot.apps.systemstore.common.exception.SystemStoreException;
import com.lanrilor.iiot.apps.systemstore.utils.OceanbaseDbUtils;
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCEANBASE 存储操作模型
 **/
@Model(name = "iiot_oceanbase_store",
        type = Model.ModelType.Data,
        displayName = "OCEANBASE 存储操作模型")
public class OceanBaseStore extends BaseModel<OceanBaseStore> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(OceanBaseStore.class);
    
    /**
     * 连接类型  ip、jdbc
     */
    @Property(displayName = "连接类型ip、jdbc")
    @Selection(values = {@Option(label = "使用主机地址", value = "ip"),
            @Option(label = "使用JDBC", value = "jdbc")
    })
    private String connect_type;
    
    /**
     * JDBC URL that getConnection passes unchanged when connect_type is jdbc. init and checkDB
     * also cut the database name out of it with OceanbaseDbUtils.
     */
    @Property(displayName = "url地址")
    private String url;

    @Property(displayName = "IP:PORT")
    private String ip_port;
    
    /** 用户名 ***/
    @Property(displayName = "用户名")
    private String username;

    /***** 密码  ******/
	@Property(displayName = "密码")
	private String password;

    /**
     * 数据库名称
     */
    @Property(displayName = "数据库名称")
    private String database;

    /**
     * 对应oceanbase表名称
     */
    @Property(displayName = "表名")
    private String table_name;


    /** 聚合模式  sequence\struct**/
    @Property(displayName = "聚合模式")
    @Selection(values = {@Option(label = "时序存储", value = "sequence"),
            @Option(label = "结构化存储", value = "struct")
    }, multiple = true)
    private String agg_mode;

    /**
     * 字段类型映射
     */
    @Property(displayName = "字段类型映射")
    private Map<String, Object> columnsTypeMap;
    
    /**
     * 创建/更新时初始化一次
     * @param rs
     * @param connectMap
     */
    @MethodService(description = "init")
    public void init(RecordSet rs, Map<String, Object> connectMap) {
        // connectMap is the record being saved. Its id decides between create and update, and
        // table_fields and table_tags describe the columns. Only connect_type is checked up front;
        // when it is blank, init logs and returns without saving anything.
        String connectType = (String)connectMap.get("connect_type");
        String username = (String)connectMap.get("username");
        String password = (String)connectMap.get("password");
        if (StringUtils.isBlank(connectType)) {
            LOGGER.error("OceanBase存储服务，初始化失败，参数connect_type不能为空");
            return;
        }
        // Every failure below, including ones from the RecordSet calls, is logged and rethrown as
        // AppException. A record created before a failing DDL step stays saved.
        try {
            // 根据connect_type来构建url
            if ("jdbc".equals(connectType)) {
                // In jdbc mode the database name is taken from the URL and written back into
                // connectMap. The saved record and the later existsTable call then both use it.
                String url = (String) connectMap.get("url");
                String dbname = OceanbaseDbUtils.getDbNameFromJDBCUrl(url);
                connectMap.put("database", dbname);
            } else if ("ip".equals(connectType)) {
            }
            // 查询此记录是否存在
            List<Map<String, Object>> storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
            // A null or empty search result counts as "not yet stored".
            boolean exist = !Objects.isNull(storeMapList) && !storeMapList.isEmpty();
            // Saves a copy without table_fields and table_tags, which are not model properties
            // here. Only their merged type map is kept, under columnsTypeMap.
            Map<String, Object> connectMapNew = new HashMap<>(connectMap);
            connectMapNew.remove("table_fields");
            connectMapNew.remove("table_tags");
            // 获取字段类型映射
            Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
            Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");
            // The merged name-to-type map is saved with the record. getAggResultByPartition later
            // uses it to turn struct first/last values, which come back as text, into typed
            // values.
            Map<String, Object> columnsFieldTypes = getFieldTypeMap(tableTags, tableFields);
            connectMapNew.put("columnsTypeMap", columnsFieldTypes);
            // 新增
            if (!exist) {
                rs = rs.create(Collections.singletonList(connectMapNew));
                checkDB(rs);
            } else {
                // rs is rebound to the stored record so that the table calls below get exactly one
                // record, which they all require.
                rs = rs.browse(MapUtils.getString(storeMapList.get(0),"id"));
                rs.update(connectMapNew);
            }
            // 1、判断表是否存在
            if (Objects.isNull(tableFields) || tableFields.isEmpty()) {
                return;
            }
            String tableName = (String) connectMap.get("table_name");
            String dbName = (String) connectMap.get("database");
            // Creates a missing table from both fields and tags. For an existing table only the
            // fields are passed on, so new tag columns are not added, and updateTable adds only
            // columns that are absent.
            boolean existsTable = existsTable(rs, dbName,tableName);
            if (!existsTable) {
                createTable(rs, tableName, tableFields, tableTags);
            } else {
                updateTable(rs, tableName, tableFields);
            }
        }
        catch (Exception ex) {
            LOGGER.error("OceanBase存储服务，初始化失败", ex);
            throw new AppException(ex);
        }
    }

    /**
     * 测试连通性
     */
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) throws SQLException {
        // Checks connectivity without touching any saved record. The URL is built from connectMap
        // alone, and the database part is left off so that a database that does not exist yet does
        // not fail the check.
        String connectType = (String)connectMap.get("connect_type");
        String username = (String)connectMap.get("username");
        String password = (String)connectMap.get("password");
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String connectUrl = null;
            if ("ip".equals(connectType)) {
                String ip = MapUtils.getString(connectMap, "ip");
                int port = MapUtils.getIntValue(connectMap, "port");
                // ip mode reads separate ip and port keys, unlike getConnection, which reads one
                // ip_port text. A missing port becomes 0 through MapUtils.getIntValue.
                connectUrl = String.format("jdbc:mysql://%s:%d", ip, port);
            } else if ("jdbc".equals(connectType) || StringUtils.isBlank(connectType)) {
                String url = (String) connectMap.get("url");
                String dbname = OceanbaseDbUtils.getDbNameFromJDBCUrl(url);
                if (StringUtils.isNotBlank(dbname)) {
                    connectUrl = url.split(dbname)[0];
                } else {
                    connectUrl = url;
                }
            } else {
                throw new AppException("不支持的connectType："+ connectType);
            }

            // Loads the Connector/J driver class so that DriverManager can resolve jdbc:mysql
            // URLs.
            Class.forName("com.mysql.cj.jdbc.Driver");
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            // connectTimeout is a Connector/J property in milliseconds, so an unreachable host
            // fails after about 30 seconds instead of waiting on the default.
            properties.setProperty("connectTimeout", String.valueOf(30000));
            connection = DriverManager.getConnection(connectUrl, properties);
            statement = connection.createStatement();
            resultSet  = statement.executeQuery("SELECT 1");
            // A live connection returns one row for SELECT 1. The false branch covers a query that
            // comes back empty.
            boolean isConnected = resultSet.next();
            if (!isConnected) {
                return new Tuple<>(false, "连接失败");
            }
            return new Tuple<>(true, "");
        } catch (Exception e) {
            LOGGER.error("OceanBase存储服务，连通性测试失败", e);
            return new Tuple<>(false, e.toString());
        }
        finally {
            // Resources are closed in reverse order of opening, and each only if it was reached.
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
     * 检测输入数据是否存在
     * @param rs
     * @param dataList
     * @param columns
     * @return
     */
    public List<Map<String, Object>> checkExistsData(RecordSet rs, List<Map<String, Object>> dataList, List<String> columns) {
        // Returns the stored rows that match any input row on the given key columns. A bad rs
        // throws. Null or empty input, or a query error, returns null instead of an empty list.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("参数rs异常，期望单一记录");
        }
        if (Objects.isNull(dataList) || dataList.isEmpty()) {
            return null;
        }
        if (Objects.isNull(columns)) {
            return null;
        }
        try {
            /***
             1、select * from xxxxxx where (entity_id='a' and custom_property_id='a1')
             */
            String tableName = rs.getStr("table_name");
            String aggMode = rs.getStr("agg_mode");
            // The query has the form SELECT * FROM t WHERE (c1=v1 AND c2=v2) or (...), with one
            // parenthesised group per input row.
            String sql = String.format("SELECT * FROM %s WHERE ", tableName);
            List<String> whereList = new ArrayList<>();

            // Works on a copy so that removing custom_property_id does not change the caller's
            // list.
            List<String> finalColumns = new ArrayList<>(columns);
            // 非时序存储时，custom_property_id列不参与
            if (!"sequence".equals(aggMode)) {
                finalColumns.remove("custom_property_id");
            }
            for (Map<String, Object> data: dataList) {
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append("(");
                List<String> andWheres = new ArrayList<>();
                for (String column: finalColumns) {
                    // Stops at the first column the row lacks, so the group holds only the columns
                    // before it. For columns [entity_id, time] and a row with only entity_id "a",
                    // the group is (`entity_id`='a').
                    if (!data.containsKey(column)) {
                        break;
                    }
                    Object value = data.get(column);
                    String valueStr;
                    // Numbers and booleans are written bare. Everything else goes through
                    // quoteLiteral, so null becomes the text 'null' rather than SQL NULL.
                    if (value instanceof Number || value instanceof Boolean) {
                        valueStr = String.valueOf(value);
                    } else {
                        valueStr = quoteLiteral(value);
                    }
                    andWheres.add(String.format("%s=%s", quoteIdentifier(column), valueStr));
                }
                whereBuilder.append(String.join(" AND ", andWheres));
                whereBuilder.append(")");
                whereList.add(whereBuilder.toString());
            }
            // OR between groups returns a stored row if it matches any one input row.
            sql += String.join(" or ", whereList);

            return query(rs, sql);
        } catch (Exception e) {
            LOGGER.error("OceanBase存储服务，checkExistsData失败", e);
            return null;
        }
    }

    /**
     * 判断数据库是否存在
     * @param conn 指定一个链接方式，特殊情况使用
     * @param dbname
     * @return
     */
    public boolean existsDB(Connection conn, String dbname) {
        // Searches the server's catalog list and compares names without regard to case. A
        // SQLException is logged and reported as false.
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getCatalogs();
            while (resultSet.next()) {
                String existingDB = resultSet.getString("TABLE_CAT");
                if (dbname.equalsIgnoreCase(existingDB)) {
                    // 存在
                    return true;
                }
            }
            resultSet.close();
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，existsDB失败", e);
        }
        return false;
    }

    /**
     * 创建数据库
     * @param dbname
     */
    public void createDB(Connection conn, String dbname) throws SQLException {
        // Builds CREATE DATABASE from the raw name. A SQLException is logged and not rethrown, so
        // checkDB carries on as if the database exists.
        try (Statement statement = conn.createStatement()) {
            String sql = "CREATE DATABASE " + dbname;
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，createDB失败", e);
        }
    }
    
    /**
     * 是否存在表
     * @param rs
     * @param dbName
     * @return
     * @throws SQLException
     */
    public boolean existsTable(RecordSet rs, String dbName, String tableName) throws SQLException {
        // Opens its own connection through getConnection, which try-with-resources closes. A
        // failing connection throws AppException, while SQL errors after that return false.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("参数rs异常，期望单一记录");
        }
        try (Connection conn = getConnection(rs)) {
            DatabaseMetaData metaData = conn.getMetaData();
            // Asks metadata for tables in catalog dbName. Per JDBC the table name is a pattern, so
            // _ and % in it act as wildcards, and any match counts as existing.
            ResultSet resultSet = metaData.getTables(dbName, null, tableName, null);
            boolean tableExists = resultSet.next();
            resultSet.close();
            return tableExists;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，existsTable失败", e);
        }
        return false;
    }
    
    /***
     * 创建表
     * @param tableName
     * @param tableFields
     * @param tableTags
     * @throws SQLException
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) throws SQLException {
        // Unlike the other table methods, a bad rs here is logged and reported as false instead of
        // thrown.
        if (Objects.isNull(rs) || rs.size() !=1) {
            LOGGER.error("参数rs期望单一记录");
            return false;
        }
        // Only checks that the record can be read, and logs when it cannot; table creation goes on
        // either way.
        List<Map<String, Object>> mapList = rs.read(Collections.singletonList("database"));
        if (Objects.isNull(mapList) || mapList.isEmpty()) {
            LOGGER.error("找不到ID为{}的数据", rs.getId());
        }
        StringBuilder sql = new StringBuilder();
        // Every table starts with an id VARCHAR(255) primary key. createData, updateData and
        // deleteData rely on this key.
        sql.append("CREATE TABLE ").append(tableName).append(" (");
        sql.append("id VARCHAR(255) PRIMARY KEY,");
        Connection conn = null;
        Statement statement = null;
        try {
            conn = getConnection(rs);
            statement = conn.createStatement();
            for (Map.Entry<String, Object> entry : tableFields.entrySet()) {
                String columnName = entry.getKey();
                String dataType = (String) entry.getValue();
                // Field type names are mapped by getColumnType. For example {"value": "Double"}
                // adds "value double,"; Integer, Long and Double all become double.
                String dbType = getColumnType(dataType);
                sql.append(columnName).append(" ").append(dbType).append(",");
            }
            // Tag columns are added after the field columns and then bound together by one unique
            // index. At most one row can then exist per combination of tag values.
            if (!Objects.isNull(tableTags) && !tableTags.isEmpty()) {
                for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                    String columnName = entry.getKey();
                    String dataType = (String) entry.getValue();
                    String dbType = getColumnType(dataType);
                    sql.append(columnName).append(" ").append(dbType).append(",");
                }
                String indexSql = "UNIQUE INDEX `index%s`(%s) USING BTREE";
                StringBuilder indexNameBuilder = new StringBuilder();
                List<String> indexInfos = new ArrayList<>();
                for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                    String columnName = entry.getKey();
                    indexNameBuilder.append("_").append(columnName);
                    indexInfos.add(String.format("`%s` ASC", columnName));
                }
                // The index name joins the tag names, so tags entity_id and time give UNIQUE INDEX
                // `index_entity_id_time`(`entity_id` ASC,`time` ASC) USING BTREE, in the map's
                // order. This clause follows the last column's comma, so no trimming is needed.
                indexSql = String.format(indexSql, indexNameBuilder, String.join(",", indexInfos));
                sql.append(indexSql);
            } else {
                // With no tags the last column's trailing comma is dropped before the closing
                // parenthesis.
                sql.setLength(sql.length() - 1);
            }
            sql.append(")");
            statement.executeUpdate(sql.toString());
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，createTable失败", e);
            return false;
        }
        finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * 删除指定表
     * @param rs
     */
    public void dropTable(RecordSet rs) {
        // Drops the table named by the record's database and table_name. Every failure, including
        // a failing connection, is only logged, and errors while closing are ignored.
        if (Objects.isNull(rs) || rs.size() != 1) {
            LOGGER.error("参数rs期望单一记录");
            return;
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = getConnection(rs);
            // 获取值
            String dbName = rs.getStr("database");
            String tableName = rs.getStr("table_name");
            String sql = String.format("drop table %s.%s", dbName, tableName);
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } catch (Exception ex) {
            LOGGER.error("OceanBase存储服务，dropTable失败", ex);
        }
        finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }
    
    /**
     * 更新表结构，只支持新增结构
     * @param tableName
     * @param columns
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) throws SQLException {
        // Only adds columns. Existing columns keep their type and are never dropped. Returns true
        // only when an ALTER was executed.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("updateTable参数rs异常，期望单一记录");
        }
        if (Objects.isNull(columns) || columns.isEmpty()) {
            return false;
        }
        // The connection is opened before the try, so a connection failure surfaces as
        // AppException from getConnection rather than as false.
        Connection conn = getConnection(rs);
        Statement statement = null;
        String dbName = rs.getStr("database");
        try {
            statement = conn.createStatement();
            DatabaseMetaData metaData = conn.getMetaData();
            // Reads the table's current column names from metadata for catalog dbName. The name
            // check below is exact and case-sensitive.
            ResultSet resultSet = metaData.getColumns(dbName, null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }
            StringBuilder sql = new StringBuilder();
            sql.append("ALTER TABLE ").append(tableName);
            boolean needUpdata = false;
            // One " ADD COLUMN name type," clause per missing column. With existing {id, value}
            // and input {value: Double, unit: String}, the result is ALTER TABLE t ADD COLUMN unit
            // varchar(255).
            for (Map.Entry<String, Object> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                String dataType = (String) entry.getValue();
                String dbType = getColumnType(dataType);
                if (!existingColumns.contains(columnName)) {
                    sql.append(" ADD COLUMN ").append(columnName).append(" ").append(dbType).append(",");
                    needUpdata = true;
                }
            }
            // When every column already exists nothing is executed and false is returned.
            if (!needUpdata) {
                LOGGER.info("oceanbase表结果未变更，update表结构结束");
                return false;
            }
            // Drops the trailing comma of the last ADD COLUMN clause.
            sql.setLength(sql.length() - 1);
            statement.executeUpdate(sql.toString());
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，updateTable失败", e);
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * 创建数据
     * @param rs
     * @param fields
     * @return
     * @throws SQLException
     */
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) throws SQLException {
        // Inserts all maps in one batched INSERT whose column list is the union of their keys.
        // Returns false on SQLException; a bad rs throws.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
        String tableName = rs.getStr("table_name");
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ").append(tableName).append(" (");
            List<String> columnList = new ArrayList<>();
            // Collects keys in first-seen order without duplicates. For example {a:1,b:2} and
            // {b:3,c:4} give [a,b,c], and so INSERT INTO t (`a`,`b`,`c`) VALUES (?,?,?).
            for (Map<String, Object> fieldItem: fields) {
                for (String columnName: fieldItem.keySet()) {
                    if (columnList.indexOf(columnName) < 0) {
                        columnList.add(columnName);
                    }
                }
            }
            for (String columnName: columnList) {
                sql.append(quoteIdentifier(columnName)).append(",");
            }
            sql.setLength(sql.length() - 1);
            sql.append(") VALUES ");
            // One placeholder per collected column. The loop starts at 1 because the first "?" is
            // written before it.
            sql.append("(?");
            for (int i = 1; i < columnList.size(); i++) {
                sql.append(",?");
            }
            sql.append(")");
            statement = conn.prepareStatement(sql.toString());

            // Each map is bound in the shared column order. A map lacking a column gets null from
            // get, so that column is bound as null for that row.
            for (Map<String, Object> record: fields) {
                int parameterIndex = 1;
                for (String columnName: columnList) {
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }
                statement.addBatch();
            }
            // All rows go in a single executeBatch. A SQLException is logged and reported as
            // false.
            statement.executeBatch();
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，createData失败", e);
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * 更新数据
     * @param rs
     * @param valueMap
     * @return
     * @throws SQLException
     */
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
        // Sets every key of valueMap, id included, on the row whose id equals valueMap's id. A map
        // without id matches no row, because "id = NULL" is never true in SQL.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("updateData参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append(dbName).append(".").append(tableName).append(" SET ");
            // keySet and values of one unchanged map iterate in matching order, which keeps each
            // "column = ?" aligned with its bound value.
            for (String columnName : valueMap.keySet()) {
                sql.append(quoteIdentifier(columnName)).append(" = ?, ");
            }
            // Removes the trailing ", " left by the last SET clause.
            sql.setLength(sql.length() - 2);
            sql.append(" WHERE id = ?");
            statement = conn.prepareStatement(sql.toString());
            int index = 1;
            for (Object value : valueMap.values()) {
                statement.setObject(index++, value);
            }
            // The id is bound once more after the SET values. With {id:"r1", v:5}, the parameters
            // are r1, 5 and then r1 for the WHERE placeholder.
            statement.setObject(index, valueMap.get("id"));
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，updateData失败", e);
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * 删除记录
     * @param rs
     * @param ids
     * @return
     * @throws SQLException
     */
    public boolean deleteData(RecordSet rs, List<String> ids) throws SQLException {
        // Deletes rows whose id is in the list, using one placeholder per id. An empty or null
        // list is logged and reported as false without connecting.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("deleteData参数rs异常，期望单一记录");
        }
        if (Objects.isNull(ids) || ids.isEmpty()) {
            LOGGER.warn("deleteData参数ids不能为空");
            return false;
        }
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append(dbName).append(".").append(tableName).append(" WHERE id IN (");
            // Writes the placeholders with commas between them. Three ids give "WHERE id IN
            // (?,?,?)".
            for (int i = 0; i < ids.size(); i++) {
                sql.append("?");
                if (i < ids.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
            statement = conn.prepareStatement(sql.toString());
            for (int i = 0; i < ids.size(); i++) {
                statement.setString(i + 1, ids.get(i));
            }
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务，deleteData失败", e);
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /***
     * 查询记录
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return
     * @throws SQLException
     */
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter,
                                                              List<String> properties, Integer limit,
                                                              Integer offset, String order) throws SQLException {
        // Turns the Filter, projection, paging and order into SQL through getSqlFromFilter, then
        // runs it with query.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("searchData参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        String sql = getSqlFromFilter(filter, dbName, tableName, properties, limit, offset, order);
        return query(rs, sql);
    }
    
    /**
     * 统计数据行数
     * @param rs
     * @param filter
     * @return
     * @throws SQLException
     */
    public Long countData(RecordSet rs, Filter filter) throws SQLException {
        // Runs the count statement from getCountSqlFromFilter and parses the "count" alias of the
        // first row as a long.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("countData参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        String sql = getCountSqlFromFilter(filter, dbName, tableName);
        List<Map<String, Object>> result = query(rs, sql);
        return Long.parseLong(result.get(0).get("count").toString());
    }
    
    /**
     * 执行查询
     * @param rs
     * @param sql
     * @return
     * @throws SQLException
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
        // Opens a new connection for each call and closes it in finally. Callers must not expect a
        // shared transaction across calls.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("query参数rs异常，期望单一记录");
        }
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            statement = conn.prepareStatement(sql);
            ResultSet resultSet = statement.executeQuery();
            // Column names are read once from metadata and then used to fetch each row by name.
            // Rows are HashMaps, so a name that appears twice keeps only the later value.
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            // The failing SQL is logged and the exception is rethrown, unlike most callers, which
            // catch it and return null or an empty list.
            LOGGER.error("OceanBase存储服务，执行查询失败，sql:{}", sql, e);
            throw e;
        }  finally {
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
     * 求最大值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // The method name is placed verbatim as the SQL aggregate, so in sequence mode this yields
        // max(`value`) per entity_id and custom_property_id.
        return getAggregationResult(rs, "max", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 最小值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Same flow as max, using min.
        return getAggregationResult(rs, "min", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 求和值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Same flow as max, using sum.
        return getAggregationResult(rs, "sum", entityIds, customPropertyIds ,startTime, endTime);
    }

    /**
     * 平均值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Same flow as max, using avg.
        return getAggregationResult(rs, "avg", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 计数值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Counts non-null values, since the sequence query filters `value` is not null and
        // COUNT(col) skips nulls in struct mode. middle uses these counts to find median offsets.
        return getAggregationResult(rs, "count", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 极差值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) throws SQLException {
        // Range is max minus min over the half-open window [startTime, endTime). A bad rs throws,
        // and an empty id list returns null.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("spread参数rs异常，期望单一记录");
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("spread实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("spread属性ID列表不能为空");
            return null;
        }
        entityIds = entityIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;

        // Sequence mode groups by entity_id and custom_property_id. For values 3, 7 and 5 in the
        // window, the result value is 7 - 3 = 4.
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select max(value)-min(value) as `value`,entity_id,custom_property_id from %s.%s where entity_id in(%s) and custom_property_id in(%s) and time >= '%s'  and time < '%s' group by entity_id,custom_property_id",
                    dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            // Struct mode writes one max(col)-min(col) expression per property, aliased with the
            // property's own name, so that getStructResult can turn each column back into a
            // property row.
            customPropertyIds = customPropertyIds.stream().map(bean -> String.format("max(%s)-min(%s) as %s", quoteIdentifier(bean), quoteIdentifier(bean), quoteIdentifier(bean))).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select entity_id,%s from %s.%s where entity_id in(%s) and time >= '%s'  and time < '%s' group by entity_id",
                    customPropertyIdsStr, dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);

        }
        try {
            List<Map<String, Object>> mapList = query(rs, sql);
            // Struct rows are pivoted into one row per entity and property. In both modes time is
            // set to startTime, because grouping removes the row times.
            if ("struct".equals(aggMode)) {
                return getStructResult(mapList, startTime);
            }
            for(Map<String, Object> map: mapList) {
                map.put("time", startTime);
            }
            return mapList;
        }
        catch (Exception ex) {
            LOGGER.error("OceanBase存储服务，getAggregationReslut失败，sql: {}", sql, ex);
        }
        return null;
    }

    /**
     * 第一条值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        return getAggResultByPartition(rs, "FIRST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 中位数值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Median per entity and property in [startTime, endTime). First count gives the number of
        // non-null values, then each pair is read at the middle offset of its value-sorted rows.
        if (Objects.isNull(rs) || rs.size() !=1) {
            LOGGER.error("middle参数rs异常，期望单一记录", rs.getIds());
            return new ArrayList<>();
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("database");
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
            // Each count row holds entity_id, custom_property_id and the count under "value", in
            // both modes, because struct counts have already been pivoted.
            List<Map<String, Object>> countsList = count(rs, entityIds, customPropertyIds, startTime, endTime);

            // 按页拼接查询语句
            final int pageSize = 100; // 设置每页的大小
            // Rounds up to whole pages of 100 count rows, each run as one UNION ALL query. For
            // example 250 rows give (250 + 99) / 100 = 3 pages of 100, 100 and 50.
            int pageCount = (countsList.size() + pageSize - 1) / pageSize;
            // The derived-table alias counter is not reset per page, so t1, t2, … stay unique over
            // the whole call. MySQL requires an alias on every derived table.
            int tempTableCount = 1;
            for (int i = 0; i < pageCount; i++) {
                // 使用skip和limit实现分页
                List<Map<String, Object>> currentList = countsList.stream()
                        .skip(i * pageSize)
                        .limit(pageSize)
                        .collect(Collectors.toList());

                List<String> sqlList = new ArrayList<>();
                for (Map<String, Object> counts: currentList) {
                    // 每行构建加工参数
                    String entityId = MapUtils.getString(counts, "entity_id");
                    String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                    int count = MapUtils.getIntValue(counts,"value");
                    // Pairs with no values are skipped, so they produce no median row.
                    if (count == 0) {
                        continue;
                    }
                    String sql;
                    String entityIdLiteral = quoteLiteral(entityId);
                    String propertyLiteral = quoteLiteral(custom_property_id);
                    if ("sequence".equals(aggMode)) {
                        // Odd count: the single middle row is at offset count/2. For count 5 that
                        // is offset 2, the third smallest value, and that row's time is kept.
                        if (count % 2 == 1) {
                            sql = String.format("(" +
                                    "select * from (select time,`value`,%s as entity_id,%s as custom_property_id from %s.%s " +
                                    "where entity_id=%s and custom_property_id=%s " +
                                    "and time>='%s' and time<'%s' and `value` is not null " +
                                    "order by `value` " +
                                    "limit 1 offset %s) %s" +
                                    ")", entityIdLiteral, propertyLiteral, dbName, tableName, entityIdLiteral, propertyLiteral, startTimeStr, endTimeStr, count / 2, "t" + tempTableCount);
                        } else {
                            // Even count: the two middle rows start at offset count/2 - 1 and are
                            // averaged. For count 4 that is offsets 1 and 2, and the time is the
                            // earlier of the two.
                            sql = String.format("(" +
                                    "select min(time) as time, avg(`value`) as `value`,%s as entity_id,%s as custom_property_id from (select * from %s.%s " +
                                    "where entity_id=%s and custom_property_id=%s " +
                                    "and time >= '%s' and time < '%s' and `value` is not null " +
                                    "order by `value` " +
                                    "limit 2 offset %s)  %s" +
                                    ")", entityIdLiteral, propertyLiteral, dbName, tableName, entityIdLiteral, propertyLiteral, startTimeStr, endTimeStr, count / 2 - 1, "t" + tempTableCount);
                        }
                        sqlList.add(sql);
                    } else {
                        // In struct mode the property is a column. It is sorted and filtered as an
                        // identifier, while its name is returned as a literal under
                        // custom_property_id.
                        String propertyColumn = quoteIdentifier(custom_property_id);
                        if (count % 2 == 1) {
                            sql = String.format("(" +
                                    "select * from (select time,%s as `value`,%s as entity_id,%s as custom_property_id from %s.%s " +
                                    "where entity_id=%s and %s is not null and time>='%s' " +
                                    "and time<'%s' " +
                                    "order by %s " +
                                    "limit 1 offset %s)  %s" +
                                    ")", propertyColumn, entityIdLiteral, propertyLiteral, dbName, tableName, entityIdLiteral, propertyColumn, startTimeStr, endTimeStr, propertyColumn, count / 2, "t" + tempTableCount);
                        } else {
                            sql = String.format("(" +
                                    "select min(time) as time, avg(%s) as `value`,%s as entity_id,%s as custom_property_id from (select * from %s.%s " +
                                    "where entity_id=%s and %s is not null and time >= '%s' " +
                                    "and time < '%s' " +
                                    "order by %s " +
                                    "limit 2 offset %s) %s" +
                                    ")", propertyColumn, entityIdLiteral, propertyLiteral, dbName, tableName, entityIdLiteral, propertyColumn, startTimeStr, endTimeStr, propertyColumn, count / 2 - 1, "t" + tempTableCount);
                        }
                        sqlList.add(sql);
                    }
                    tempTableCount++;

                }
                if (sqlList.size() > 0) {
                    // The page's subqueries are joined by UNION ALL inside one outer select. A
                    // page where every count was 0 runs no query.
                    String resultSql = String.format("select * from (%s) tmp", String.join(" union all ", sqlList));
                    List<Map<String, Object>> currentResult = query(rs, resultSql);
                    for(Map<String, Object> item: currentResult) {
                        // Every median row carries startTime as its time, like the other
                        // aggregations, whatever time the SQL selected.
                        item.put("time", startTime);
                    }
                    result.addAll(currentResult);
                }
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("OceanBase存储服务，查询中位数失败,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }


    /**
     * 最后一条值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        return getAggResultByPartition(rs, "LAST_VALUE", entityIds, customPropertyIds, startTime, endTime);

    }

    /**
     * 去重计数值
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Counts distinct non-null values per entity and property in [startTime, endTime). The id
        // lists are not checked here, so null lists fail before the try.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("discount参数rs异常，期望单一记录");
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        String entityIdsStr = entityIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.joining(","));
        String customPropertyIdsStr = customPropertyIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.joining(","));
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr= DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        try {
            if ("sequence".equals(aggMode)) {
                // Sequence mode counts distinct values of the value column per entity_id and
                // custom_property_id pair.
                sql = "select entity_id,custom_property_id,COUNT(DISTINCT value) as `value` from "+ dbName +"." + tableName + " where custom_property_id in("+ customPropertyIdsStr + ") and " +
                        "entity_id in("+ entityIdsStr + ") and time >= '" + startTimeStr + "' and time < '" +  endTimeStr + "' and value is not null  GROUP BY entity_id,custom_property_id;";
            } else if ("struct".equals(aggMode)) {
                // Struct mode writes one COUNT(DISTINCT col) per property, aliased with the
                // property's name. Nulls are ignored by COUNT(DISTINCT), so no not-null filter is
                // needed.
                String countStr = customPropertyIds.stream().map(p -> "COUNT(DISTINCT " + quoteIdentifier(p) + ") as " + quoteIdentifier(p)).collect(Collectors.joining(","));
                sql = "select entity_id," + countStr + " from "+ dbName + "." + tableName + " where entity_id in("+ entityIdsStr + ") and time >= '" + startTimeStr + "' and time < '" +  endTimeStr + "' GROUP BY entity_id;";
            }
            List<Map<String, Object>> mapList = query(rs, sql);
            // Pivots each struct row so that every column other than entity_id becomes its own
            // property row stamped with startTime. This is the same shape getStructResult gives.
            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for(Map<String, Object> map: mapList) {
                    String entityId = (String)map.get("entity_id");
                    for(Map.Entry<String, Object> entry: map.entrySet()) {
                        String key = entry.getKey();
                        if ("entity_id".equals(key)) {
                            continue;
                        }
                        Object value = entry.getValue();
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
            for(Map<String, Object> map: mapList) {
                map.put("time", startTime);
            }
            return mapList;
        }
        catch (Exception ex) {
            LOGGER.error("OceanBase存储服务，discount失败，sql: {}", sql, ex);
        }
        return null;
    }

    @MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Lists state runs: for each entity and property, the times where the value changes and
        // how long each value lasted. The query fetches raw rows and dealStateResult does the run
        // logic.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("state参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        String aggMode = rs.getStr("agg_mode");

        List<Map<String, Object>> result = new ArrayList<>();

        String sql = null;
        // entityIds and customPropertyIds are not null-checked, so a null list throws
        // NullPointerException outside the try.
        entityIds = entityIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr= DateUtil.formatDateMilliSecond(endTime);

        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            // CONCAT_WS('_', entity_id, custom_property_id) builds one grouping key per pair.
            // dealStateResult later splits it at the first underscore.
            sql = String.format("SELECT CONCAT_WS('_',entity_id,custom_property_id) AS custom_property_id,value,time FROM %s.%s \n" +
                    "WHERE entity_id in(%s) and custom_property_id in (%s) and time >= '%s' AND time < '%s'", dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            List<String> sqls = new ArrayList<>();
            for(String customPropertyId: customPropertyIds) {
                // One SELECT per property, each giving the same three columns so that UNION ALL
                // can stack them. CONCAT(col) makes every value text, so equal values of any type
                // compare as equal strings.
                String tempSql = String.format("SELECT CONCAT_WS('_',entity_id,%s) AS custom_property_id,CONCAT(%s) AS `value`,time\n" +
                        "FROM %s.%s WHERE entity_id in(%s) and time >= '%s' AND time < '%s'", quoteLiteral(customPropertyId), quoteIdentifier(customPropertyId), dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);
                sqls.add(tempSql);
            }
            sql = String.join(" UNION ALL ", sqls);
        }

        try {
            List<Map<String, Object>> temps = query(rs, sql);
            // No rows in the window gives an empty list. A query failure gives null.
            if (CollectionUtils.isEmpty(temps)) {
                return result;
            }

            dealStateResult(endTime, temps, result);
        }
        catch (Exception ex) {
            LOGGER.error("OceanBase存储服务，state失败：sql:{}", sql, ex);
            return null;
        }

        return result;
    }

    /**
     * 方差
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // VAR_POP is the population variance, dividing by n rather than n - 1.
        return getAggregationResult(rs, "VAR_POP", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 标准差
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // No stddev function is used. getAggregationSql rewrites this name into
        // SQRT(VAR_POP(...)), the population standard deviation.
        return getAggregationResult(rs, "stddev", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 相邻和
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Pairs each value with the one before it for the same entity and property, using
        // AdjacentUtils for the ADJACENT_SUM rule.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 相邻差
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Same flow as adjacentSum with the ADJACENT_DIFF rule.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 相邻乘积
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Same flow as adjacentSum with the ADJACENT_MULTI rule.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }


    /**
     * 相邻差变化率
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Same flow as adjacentSum with the ADJACENT_DIFF_RATE rule.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }


    /**
     * Groups rows by the entity_property key, sorts each group by time, and collapses runs of
     * equal consecutive values into one row. Each row carries the run's first time and its
     * duration in milliseconds, appended to result.
     */
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        // 通过 custom_property_id 分组
        Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
                .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));

        // 对每个分组的 time 进行排序
        for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();
            // Only compares two LocalDateTime or two Timestamp times. Any other pair, null
            // included, throws, and the caller turns that into a null result.
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");

                if (time1 instanceof LocalDateTime && time2 instanceof LocalDateTime) {
                    return ((LocalDateTime) time1).compareTo((LocalDateTime) time2);
                } else if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                    return ((Timestamp) time1).compareTo((Timestamp) time2);
                } else {
                    throw new IllegalArgumentException("time数据类型异常:time1类型为：" + time1.getClass().getSimpleName());
                }
            };
            // 使用自定义排序算法排序
            mapList.sort(timestampComparator);
            // 相邻值相同的数据只保留第一条，持续时间算到下一个不同值
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration = 0;
                Long currentTime = DateUtil.toEpochMilli(currentMap.get("time"));
                Object value = currentMap.get("value");
                // 相邻值都相同的时候，跳过
                boolean nextIsSame = true;
                // Moves i to the last row of a run of equal values. Objects.equals treats two
                // nulls as equal, so a null run also collapses.
                while (i < mapList.size() - 1 && nextIsSame) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    if (Objects.equals(value, nextMap.get("value"))) {
                        i++;
                    } else {
                        nextIsSame = false;
                    }
                }
                if (i < mapList.size() - 1) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    Long nextTime = DateUtil.toEpochMilli(nextMap.get("time"));
                    duration = nextTime - currentTime;
                } else {
                    duration = endTime - currentTime;
                }
                String tempStr = (String)currentMap.get("custom_property_id");
                // Splits at the first underscore only, so "e1_temp_max" gives entity e1 and
                // property temp_max. An entity id containing an underscore is split in the wrong
                // place, and a key without one is dropped.
                String[] parts = tempStr.split("_", 2);
                if (parts.length == 2) {
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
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
     * 对于最第一条和最后一条
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    private List<Map<String, Object>> getAggResultByPartition(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Serves first and last: method must be FIRST_VALUE or LAST_VALUE. A bad rs throws, empty
        // id lists give null, and query errors are logged and give null.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("last参数rs异常，期望单一记录");
        }
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        String entityIdsStr = entityIds.stream().map(bean -> quoteLiteral(bean))
                .collect(Collectors.joining(","));
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        try {
            if ("sequence".equals(aggMode)) {
                String customPropertyIdsStr = customPropertyIds.stream().map(bean -> quoteLiteral(bean))
                    .collect(Collectors.joining(","));
                // The window frame covers the whole partition because, with ORDER BY, the default
                // frame ends at the current row, which would make LAST_VALUE return each row's own
                // value. Every row then carries the same result, and DISTINCT collapses them to
                // one row per pair.
                sql = String
                    .format("SELECT DISTINCT %s(`%s`) over(partition by entity_id,custom_property_id order by time rows between unbounded preceding and unbounded following) as `value`,entity_id,custom_property_id FROM %s.%s where entity_id in(%s) and custom_property_id in (%s) and time >= '%s'  and time < '%s' and `value` is not null",
                            method, "value", dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
            }else if("struct".equals(aggMode)){
                // Struct mode uses ROW_NUMBER per entity, ordered by time ascending for first and
                // descending for last, and keeps rn = 1. Rows where the column is null are
                // excluded first.
                String order = Objects.equals(method,"FIRST_VALUE")?"asc":"desc";
                List<String> sqlList = new ArrayList<>();
                for(String customPropertyId: customPropertyIds) {
                    String propertyColumn = quoteIdentifier(customPropertyId);
                    // CONCAT(col) makes every property value text so that the UNION ALL branches
                    // share one column type. The real type is restored below.
                    String sqlItem = "(select entity_id,"+quoteLiteral(customPropertyId) + " as custom_property_id,CONCAT("+propertyColumn+") as `value` from(select entity_id," +propertyColumn+
                            ",ROW_NUMBER() OVER (PARTITION BY entity_id ORDER BY time " + order +") AS rn from "+
                            dbName + "." + tableName + "  where time>='"+ startTimeStr +"' and time<'"+ endTimeStr +"' and entity_id in ("+entityIdsStr+") and "+
                            propertyColumn+" is not null ) a where rn=1)";
                    sqlList.add(sqlItem);
                }

                sql = String.format("select * from (%s) tmp",String.join(" union all ",sqlList));
            }

            List<Map<String, Object>> mapList = query(rs, sql);
            // columnsTypeMap is the field and tag type map saved by init. Properties missing from
            // it stay as text.
            Map<String, Object> columnsTypeMap = (Map<String, Object>)rs.get("columnsTypeMap");
            for(Map<String, Object> map: mapList) {
                map.put("time", startTime);
                if ("struct".equals(aggMode)) {
                    String customPropertyId = map.get("custom_property_id").toString();
                    if (columnsTypeMap.containsKey(customPropertyId)) {
                        // Turns the text back using the declared type, for example "12.5" with
                        // Double becomes 12.5. The not-null filter above means the value here is
                        // never null.
                        Object value = getColumnValue(columnsTypeMap.get(customPropertyId).toString(), map.get("value").toString());
                        map.put("value", value);
                    }
                }
            }
            return mapList;
        }
        catch (Exception ex) {
            LOGGER.error("OceanBase存储服务，getAggResultByPartition失败，sql:{}", sql, ex);
        }
        return null;
    }

    /**
     * Shared by the plain aggregates. A bad rs gives an empty list, while a query failure,
     * including the null SQL returned for empty id lists, is logged and gives null.
     */
    private List<Map<String, Object>> getAggregationResult(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        if (Objects.isNull(rs) || rs.size() !=1) {
            LOGGER.error("OceanBase存储服务，max参数rs异常，期望单一记录");
            return new ArrayList<>();
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("database");
        String tableName = rs.getStr("table_name");
        String sql = getAggregationSql(aggMode, dbName, tableName, method, "value", entityIds, customPropertyIds, startTime, endTime);
        try {
            List<Map<String, Object>> mapList = query(rs, sql);
            if ("struct".equals(aggMode)) {
                // Struct results are pivoted into per-property rows, and sequence rows get time
                // set to startTime. Both end up as entity_id, custom_property_id, value and time.
                return getStructResult(mapList, startTime);
            }
            for(Map<String, Object> map: mapList) {
                map.put("time", startTime);
            }
            return mapList;
        }
        catch (Exception ex) {
            LOGGER.error("OceanBase存储服务，getAggregationResult失败,sql:{}", sql, ex);
        }
        return null;
    }

    /**
     * Unpivots struct aggregate rows. {entity_id:e1, a:1, b:2} becomes two rows {time:startTime,
     * entity_id:e1, custom_property_id:a, value:1} and the same for b. Every column except
     * entity_id is treated as a property.
     */
    private static List<Map<String, Object>> getStructResult(List<Map<String, Object>> mapList, Long startTime) {
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        for(Map<String, Object> map: mapList) {
            String entityId = (String)map.get("entity_id");
            for(Map.Entry<String, Object> mapEntry: map.entrySet()) {
                String key = mapEntry.getKey();
                if ("entity_id".equals(key)) {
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

    /**
     * Returns null when either id list is null or empty, which makes the caller's query fail.
     * Otherwise it returns one grouped SELECT over the half-open window [startTime, endTime).
     */
    private String getAggregationSql(String aggMode, String dbName, String tableName, String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        entityIds = entityIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.toList());
        String entityIdsStr = String.join(",", entityIds);
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        if ("sequence".equals(aggMode)) {
            customPropertyIds = customPropertyIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            // method and field are inserted verbatim, so method avg with field value gives
            // avg(`value`). stddev alone is rewritten, because it is built from VAR_POP.
            String methodField = String.format("%s(`%s`)", method, field);
            if ("stddev".equals(method)) {
                methodField = String.format("SQRT(VAR_POP(`%s`))", field);
            }
            sql = String.format("select %s as `value`,entity_id,custom_property_id from %s.%s where entity_id in(%s) and custom_property_id in(%s) and time >= '%s'  and time < '%s' and `value` is not null group by entity_id,custom_property_id",
                    methodField, dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            // Struct mode aggregates each property column under an alias equal to its own name,
            // with no not-null filter. SQL aggregates other than COUNT(*) ignore nulls anyway.
            if ("stddev".equals(method)) {
                customPropertyIds = customPropertyIds.stream()
                        .map(bean -> String.format("SQRT(VAR_POP(%s)) as %s", quoteIdentifier(bean), quoteIdentifier(bean)))
                        .collect(Collectors.toList());
            }else {
                customPropertyIds = customPropertyIds.stream()
                        .map(bean -> String.format("%s(%s) as %s", method, quoteIdentifier(bean), quoteIdentifier(bean)))
                        .collect(Collectors.toList());
            }

            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select entity_id,%s from %s.%s where entity_id in(%s) and time >= '%s'  and time < '%s' group by entity_id",
                    customPropertyIdsStr, dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);

        }
        return sql;
    }

    /**
     * 根据filter查询语句
     * @param filter
     * @param database
     * @param tableName
     * @param properties
     * @param limit
     * @param offset
     * @return
     */
    private String getSqlFromFilter(Filter filter, String database, String tableName, List<String> properties, Integer limit, Integer offset, String order) {
        // The WHERE clause comes from getWhereSqlFromFilter and always starts with "where 1=1".
        String whereSql = getWhereSqlFromFilter(filter);
        // 未分页时（limit、offset为空）查询全部
        limit = limit == null ? Integer.MAX_VALUE : limit;
        offset = offset == null ? 0 : offset;
        String selectProperty = "*";
        // Selects * when properties is empty or contains "*". Otherwise each name is quoted as an
        // identifier and joined with ", ".
        if (CollectionUtils.isNotEmpty(properties) && !properties.contains("*")) {
            selectProperty = properties.stream().map(property -> quoteIdentifier(property)).collect(Collectors.joining(", "));
        }
        if(StringUtils.isBlank(order)){
            // With defaults this gives e.g. "SELECT * FROM db.t where 1=1 and `x` = 5 limit
            // 2147483647 offset 0".
            return String.format("SELECT %s FROM %s.%s %s limit %s offset %s ", selectProperty, database, tableName, whereSql,limit,offset);
        }else {
            // 传入的order参数范例：time desc key1 desc key2 asc
            return String.format("SELECT %s FROM %s.%s %s order by %s limit %s offset %s ", selectProperty, database, tableName, whereSql, order,limit,offset);
        }
    }

    /***
     * 查询总记录数语句
     * @param filter
     * @param database
     * @param tableName
     * @return
     */
    private String getCountSqlFromFilter(Filter filter, String database, String tableName) {
        // Shares the WHERE builder with searchData, so the count matches the same rows without
        // paging. The alias count is what countData reads.
        String whereSql = getWhereSqlFromFilter(filter);
        return String.format("SELECT count(1) as count FROM %s.%s %s ", database, tableName, whereSql);
    }

    /**
     * filter转sql
     * @param filter
     * @return
     */
    private String getWhereSqlFromFilter(Filter filter) {
        // Every condition is appended as "and …", so the leading 1=1 keeps the clause valid when
        // no condition follows.
        StringBuilder whereSql = new StringBuilder();
        whereSql.append("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                // Only FilterOp elements become conditions, and all of them are joined with AND.
                // Other elements of the Filter are skipped.
                if(!(filterOp instanceof Filter.FilterOp)){
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = quoteIdentifier(child.getField().toString());
                Object value = child.getValue();
                String op = child.getOp();
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // null, numbers and booleans are written bare, so a null value gives "`x`
                        // = null", which matches no row in SQL. Other values are quoted.
                        if (value == null || value instanceof Number || value instanceof Boolean) {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, quoteLiteral(value)));
                        }
                        break;
                    case "in":
                        // Expects a list. Each element is quoted as a literal, so ["a","b"] gives
                        // `f` in ('a','b').
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> quoteLiteral(p)).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        // Any % in the value is removed and the value is wrapped in %, so like is
                        // always a substring match: "ab%c" gives '%abc%'.
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s like %s ", field, quoteLiteral("%" + valueStr + "%")));
                        break;
                    default:
                        // Any other operator throws, which fails the whole search or count.
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * 根据字段类型获取数据库的字段类型
     * @param type
     * @return
     */
    private static String getColumnType(String type) {
        // Maps a field type name to a column type: text and JSON to varchar(255), all numbers to
        // double, Boolean to tinyint and DateTime to TIMESTAMP(3). Unknown names are logged and
        // return null.
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = "varchar(255)";
                break;
            case "Integer":
            case "Long":
            case "Double":
                columnType = "double";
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
     * Doubles backslashes first, then single quotes, and wraps the result in single quotes.
     * O'Brien\x gives 'O''Brien\\x', and null gives the text 'null'.
     */
    private static String quoteLiteral(Object value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, so a`b gives `a``b`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * 根据rs构建连接
     * @param rs
     * @return
     */
    private Connection getConnection(RecordSet rs) {
        // Opens a new connection from the record's settings, and the caller must close it. Every
        // failure is logged, reported through KeyLogUtils and rethrown as AppException.
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
        final String dsConnectType = rs.getStr("connect_type");
        final String dsUrl = rs.getStr("url");
        final String dsUser = rs.getStr("username");
        final String dsPassword = rs.getStr("password");
        final String dsDatabase = rs.getStr("database");
        try {
            String firstUrl = null;
            EnumConnectType enumConnectType = EnumConnectType.of(dsConnectType);
            if (EnumConnectType.IP.equals(enumConnectType)) {
                String ipPort = rs.getStr("ip_port");
                if (StringUtils.isBlank(ipPort)) {
                    LOGGER.error("系统数据存储服务-->mysql连接异常，ip和端口不允许为空：");
                    throw new SystemStoreException("系统数据存储服务-->mysql连接异常，ip和端口不允许为空：");
                }
                firstUrl = StringUtils.isBlank(dsDatabase)
                        ? String.format("jdbc:mysql://%s", ipPort)
                        : String.format("jdbc:mysql://%s/%s", ipPort, dsDatabase);
            }else if( EnumConnectType.JDBC.equals(enumConnectType) ){
                firstUrl = dsUrl;
            }else {
                // connect types other than ip and jdbc are refused, and that exception is wrapped
                // like any other failure below.
                throw new SystemStoreException(String.format("暂未支持的数据库连接类型:【%s】",dsConnectType));
            }
            Class.forName("com.mysql.cj.jdbc.Driver");
            return DriverManager.getConnection(firstUrl, dsUser, dsPassword);
        }
        catch (Exception ex) {
            LOGGER.error("=====================================OceanBase无法连接=======================================");
            LOGGER.error("OceanBase存储服务，连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error( rs.getMeta().get("iiot_log_loki"),"OceanBase存储服务-->iiot_oceanbase_store连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
            throw new AppException(ex);
        }
    }
    
    /**
     * Makes sure the record's database exists by connecting to the server without a database and
     * creating it if it is missing. Connection failures are only logged, so init carries on.
     */
    private void checkDB(RecordSet rs) throws SQLException {
        if (Objects.isNull(rs) || rs.size() !=1) {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
        String connectType = rs.getStr("connect_type");
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String dbname = rs.getStr("database");

        if ("ip".equals(connectType)) {
            String ipPort = rs.getStr("ip_port");
            url = String.format("jdbc:mysql://%s", ipPort);
        } else if ("jdbc".equals(connectType)) {
            // In jdbc mode the database name comes from the URL, not from the stored database
            // property.
            dbname = OceanbaseDbUtils.getDbNameFromJDBCUrl(url);
        }

        Connection conn = null;
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            String firstUrl = null;
            if ("ip".equals(connectType)) {
                String ipPort = rs.getStr("ip_port");
                firstUrl = String.format("jdbc:mysql://%s", ipPort);
            } else if ("jdbc".equals(connectType)) {
                // Cuts the URL at the first match of the database name, as in testConnection, so
                // the connection does not require the database to exist.
                firstUrl = url.split(dbname)[0];
            }
            conn = DriverManager.getConnection(firstUrl, username, password);
            if(!existsDB(conn, dbname)) {
                createDB(conn, dbname);
            }
        }
        catch (Exception ex) {
            LOGGER.error("=====================================OceanBase无法连接=======================================");
            LOGGER.error("OceanBase存储服务，连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),"OceanBase存储服务-->iiot_oceanbase_store连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * 合并标签和字段的字段类型映射
     * @param tableTags
     * @param tableFields
     * @return
     */
    private Map<String, Object> getFieldTypeMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {
        // Tags are put first and fields second, so a name declared in both keeps the field type.
        // For example tag {entity_id: String} and field {entity_id: Long} give Long.
        Map<String, Object> result = new HashMap<>();
        if (tableTags != null && tableTags.size() > 0) {
            result.putAll(tableTags);
        }
        if (tableFields != null && tableFields.size() > 0) {
            result.putAll(tableFields);
        }
        return result;
    }

    /**
     * Turns text from first/last queries back into the declared type. Integer, Long and Double
     * parse with valueOf and throw on text they cannot parse. Unknown types are logged and the
     * text is returned.
     */
    private static Object getColumnValue(String type,String value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "String":
            case "JSON":
            case "DateTime":
                return value.toString();
            case "Integer":
                return Integer.valueOf(value.toString());
            case "Long":
                return Long.valueOf(value.toString());
            case "Double":
                return Double.valueOf(value.toString());
            case "Boolean":
                // "1" counts as true. Otherwise Boolean.valueOf gives true only for "true",
                // ignoring case, and false for anything else.
                if ("1".equals(value)) {
                    return true;
                }
                return Boolean.valueOf(value.toString());
            default:
                LOGGER.error("未支持的类型：{}", type);
                return value;
        }
    }

    @MethodService(description = "查询表结构", name = "getSchema")
    public Map<String, Object> getSchema(RecordSet rs,
                                         String dbConfigId,
                                         String database,
                                         String tableName) throws SQLException {
        // Lists the columns of any table on the server named by an iiot_db_config record, not by
        // this model's own record. Bound parameters keep tableName and database out of the SQL
        // text.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config" )
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0 , "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            String sql = "SELECT column_name,column_comment,data_type,character_maximum_length,is_nullable,column_key FROM information_schema.`COLUMNS` WHERE table_name=? AND table_schema=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, tableName);
            statement.setString(2, database);
            ResultSet resultSet = statement.executeQuery();
            // Row keys are upper-cased by createRowMap. getColumns uses the same upper-case keys,
            // so the data rows line up with the field and column descriptors.
            List<Map<String, Object>> dbResultMapList = processResult(resultSet);
            Map<String, Object> result = new HashMap<>();
            result.put("data", dbResultMapList);
            result.put("fields", getSchemaFieldsMap());
            result.put("columns", getSchemaColumnsMap());
            return result;
        } catch (Exception e) {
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
     * Builds one display column per entry of getColumns, in its insertion order, with a fixed
     * minWidth of "120".
     */
    private List<Map<String, Object>> getSchemaColumnsMap() {
        Map<String, Object> columnMap = getColumns();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        for(Map.Entry<String, Object> column: columnMap.entrySet()) {
            Map<String, Object> map = new HashMap<>();
            map.put("displayName", column.getValue());
            map.put("name", column.getKey());
            map.put("custom", "true");
            map.put("minWidth", "120");
            columnsMapList.add(map);
        }
        return columnsMapList;
    }

    /**
     * Builds one string property descriptor per schema column, keyed by column name, with an id
     * such as "iiot_oceanbase_store.COLUMN_NAME@Property".
     */
    private Map<String, Object> getSchemaFieldsMap() {
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_oceanbase_store";
        Map<String, Object> columnMap = getColumns();
        for(Map.Entry<String, Object> column: columnMap.entrySet()) {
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
     * LinkedHashMap keeps the display order stable. The keys must match the upper-cased labels
     * from createRowMap.
     */
    private static Map<String, Object> getColumns() {
        Map<String, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("COLUMN_NAME", "字段名称");
        columnMap.put("COLUMN_COMMENT", "字段描述");
        columnMap.put("DATA_TYPE", "字段类型");
        columnMap.put("CHARACTER_MAXIMUM_LENGTH", "字段长度");
        columnMap.put("IS_NULLABLE", "是否可为空");
        columnMap.put("COLUMN_KEY", "是否主键");
        return columnMap;
    }

    @MethodService(description = "查询数据库表信息列表", name = "searchTables")
    public List<Object> searchTables(RecordSet rs,
                                     String dbConfigId,
                                     String database,
                                     String keyWord,
                                     Integer limit,
                                     Integer offset) throws SQLException {
        // Lists table names in one schema of the configured server. Errors are wrapped into
        // AppException with the cause's message.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config" )
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0 , "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        // A missing or zero limit becomes 1000, and a missing offset becomes 0.
        if (limit == null || limit == 0) {
            limit = 1000;
        }
        if (offset == null) {
            offset = 0;
        }
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                where = " AND table_name like ? ";
            }
            String sql = String.format("SELECT table_name FROM information_schema.`TABLES` WHERE table_schema=? %slimit %s offset %s",
                    where, limit, offset);
            statement = conn.prepareStatement(sql);
            statement.setString(1, database);
            if (StringUtils.isNotBlank(keyWord)) {
                // The keyword placeholder exists only when the where text was added, so it is
                // always parameter 2. "abc" is bound as "%abc%".
                statement.setString(2, "%" + keyWord + "%");
            }
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            // Values are merged into a HashSet, which removes duplicates but does not keep the
            // order of the query.
            Set<Object> result = new HashSet<>();
            for(Map<String, Object> map: maps) {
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

    @MethodService(description = "查询数据库名称列表", name = "getDatabaseNames")
    public List<Object> getDatabaseNames(RecordSet rs,
                                         String dbConfigId,
                                         String keyWord) throws SQLException {
        // Lists schema names on the configured server, optionally filtered by a substring like
        // pattern.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config" )
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0 , "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            // LinkedHashSet removes duplicates while keeping the order in which the server
            // returned the names.
            Set<Object> result = new LinkedHashSet<>();
            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                where = " WHERE schema_name like ?";
            }
            String sql = String.format("SELECT schema_name FROM `information_schema`.`SCHEMATA` %s",where);
            statement = conn.prepareStatement(sql);
            if (StringUtils.isNotBlank(keyWord)) {
                statement.setString(1, "%" + keyWord + "%");
            }
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            for(Map<String, Object> map: maps) {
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

    @MethodService(description = "预览某表数据", name = "preview")
    public List<Map<String, Object>> preview(RecordSet rs,
                                             String dbConfigId,
                                             String database,
                                             String tableName,
                                             int limit,
                                             int offset) throws SQLException {
        // Reads a page of raw rows from any table on the configured server. Database and table are
        // quoted as identifiers, and limit and offset are plain ints.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config" )
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0 , "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            String sql = String.format("select * from %s.%s limit %s offset %s",
                    quoteIdentifier(database), quoteIdentifier(tableName), limit, offset);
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

    @MethodService(description = "预览某表数据总数", name = "previewCount")
    public Long previewCount(RecordSet rs,
                             String dbConfigId,
                             String database,
                             String tableName) throws SQLException {
        // Counts all rows of a table on the configured server. An empty result gives 0.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config" )
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0 , "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            String sql = String.format("select count(*) `count` from %s.%s",
                    quoteIdentifier(database), quoteIdentifier(tableName));
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0L;
            } else {
                // The alias `count` is read back as "COUNT" because createRowMap upper-cases
                // labels. The cast to Long relies on the driver returning count(*) as a BIGINT
                // Long.
                return (Long)resultMapList.get(0).get("COUNT");
            }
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

    @MethodService(description = "自定义sql查询", name = "customQuery")
    public List<Map<String, Object>> customQuery(RecordSet rs,
                                                 String dbConfigId,
                                                 String database,
                                                 String sql,
                                                 Integer limit,
                                                 Integer offset) throws SQLException {
        // Runs caller SQL as a paged derived table: SELECT * FROM (sql) temp limit … offset ….
        // limit defaults to 1000 and offset to 0.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config" )
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0 , "");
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
            // Every semicolon is removed, including ones inside string literals, so that the
            // statement can sit inside the derived table.
            sql = sql.replaceAll(";", "");
            // Table names without a database get the given database name in front, using the
            // SystemStoreConstant pattern.
            sql = paddingDatabase(sql, database);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            sql = String.format("SELECT * FROM (%s) temp limit %s offset %s",
                    sql, limit, offset);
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

    @MethodService(description = "自定义SQL查询数据总数", name = "customQueryCount")
    public Long customQueryCount(RecordSet rs,
                                 String dbConfigId,
                                 String database,
                                 String sql) throws SQLException {
        // Counts the rows of caller SQL by wrapping it as a derived table, after the same
        // semicolon removal and database padding as customQuery.
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config" )
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0 , "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            sql = sql.replaceAll(";", "");
            sql = paddingDatabase(sql, database);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            sql = String.format("select count(*) `count` from (%s) tempTb", sql);
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0L;
            } else {
                return (Long) resultMapList.get(0).get("COUNT");
            }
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
    
    public void exportToExcel(RecordSet rs,
                              String dbConfigId,
                              String database, 
                              String sql,
                              String requestId) throws SQLException {
        // Asks for one row more than the cap of 200000, so that getting 200001 rows shows the
        // result was cut.
        Integer max_limit = 200000;
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, max_limit + 1, 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            throw new AppException("未查询到相关数据");
        }
        // When the cap is exceeded, a notice is stored under the request's key through the
        // redis_utils model and only the first 200000 rows are exported.
        if (queryMapList.size() > max_limit) {
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            redisRs.call("setString", key, msg, 120L);
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        // Hands the rows, under the key "结果", to the iiot_importexportexcel model's fileExport,
        // with a file name made of the current epoch milliseconds plus ".xlsx".
        rs.getMeta().get("iiot_importexportexcel" )
                .call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }

    /**
     * Builds a connection from an iiot_db_config map instead of this model's record. Every failure
     * is wrapped into AppException.
     */
    private Connection createTempConnection(Map<String, Object> dbConfigMap) {
        try {
            String connectType = MapUtils.getString(dbConfigMap, "connect_type");
            String username = MapUtils.getString(dbConfigMap, "username");
            String password = MapUtils.getString(dbConfigMap, "password");
            String connectUrl = null;
            if ("ip".equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                String database = MapUtils.getString(dbConfigMap, "database");
                // ip mode always adds the database to the path. Unlike getConnection, it uses
                // separate ip and port keys.
                connectUrl = String.format("jdbc:mysql://%s:%d/%s", ip, port, database);
            } else if ("jdbc".equals(connectType) || StringUtils.isBlank(connectType)) {
                String url = MapUtils.getString(dbConfigMap, "url");
                String database = MapUtils.getString(dbConfigMap, "database");
                String dbName = OceanbaseDbUtils.getDbNameFromJDBCUrl(url);
                if (StringUtils.isNotBlank(dbName)) {
                    connectUrl = url;
                } else {
                    connectUrl = StringUtils.isNotBlank(database) ? url + "/" + database : url;
                }
            } else {
                throw new AppException("不支持的connectType："+ connectType);
            }
            Class.forName("com.mysql.cj.jdbc.Driver");
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            properties.setProperty("connectTimeout", String.valueOf(30000));
            return DriverManager.getConnection(connectUrl, properties);
        } catch (Exception e) {
            throw new AppException("OceanBase存储服务，createTempConnection失败：", e);
        }
    }

    /**
     * A null result set gives an empty list. Otherwise every remaining row is read, leaving the
     * cursor at the end.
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
     * Uses column labels, so SQL aliases win over real names, and upper-cases them. Callers
     * therefore read keys such as "COUNT" and "TABLE_NAME".
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel.toUpperCase(), value);
        }
        return rowMap;
    }

    /**
     * adjacentDiff（相邻差）函数功能：相邻两点差值，返回第二个点的差值，为当前
     * 点与上一个点的差值；
     * adjacentSum（相邻和）函数功能：相邻两点和值，返回第二个点的和值，为当前
     * 点与上一个点的和；
     * @param adjacentType
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Reads the window's raw rows in time order and feeds each value together with the
        // previous value of the same entity and property to AdjacentUtils. Failures give an empty
        // list.
        if (Objects.isNull(rs) || rs.size() != 1) {
            LOGGER.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
            return new ArrayList<>();
        }
        try {
            String aggMode = rs.getStr("agg_mode");
            String dbName = rs.getStr("database");
            String tableName = rs.getStr("table_name");
            String sql = getAdjacentSql(aggMode, dbName, tableName, entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> mapList = query(rs, sql);
            // 取出开始时间点的前移一个月最新的一个值，插入到结果集
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            // One month back is 30 * 24 * 60 * 60 * 1000L = 2,592,000,000 ms. The int part
            // 2,592,000 is widened to long before the last multiply, so nothing overflows.
            Long beforeOneMonth = startTime - 30 * 24 * 60 * 60 * 1000L;
            // The last value in the month before startTime seeds the "previous value" map, so the
            // first row in the window has a value to pair with when one exists.
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> dataItem: lastData) {
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    // The key is entity_id + "_" + custom_property_id. The loops below use the
                    // same form to look up and store previous values.
                    String finalCustomPropertyId = dataItem.get("entity_id")+"_"+dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }
            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String) map.get("entity_id");
                    Long timeByData = DateUtil.objToTimeMillis(map.get("time"));
                    for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                        String key = mapEntry.getKey();
                        if ("time".equals(key) || "entity_id".equals(key)) {
                            continue;
                        }
                        // Null or blank cells are skipped and do not replace the previous value,
                        // so the next real value pairs with the last real one.
                        if (mapEntry.getValue() == null || StringUtils.isBlank(mapEntry.getValue().toString())) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(mapEntry.getValue().toString());
                        String customPropertyId = key;
                        Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityId + "_" + customPropertyId), currentValue);
                        // Storing the current value after computing the result makes each row pair
                        // with the row just before it in time for the same key.
                        preCustomPropertyIdValue.put(entityId + "_" + customPropertyId, currentValue);
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("time", timeByData);
                        resultMap.put("entity_id", entityId);
                        resultMap.put("custom_property_id", key);
                        resultMap.put("value", value);
                        resultMapList.add(resultMap);
                    }
                }
                return resultMapList;
            } else {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> mapItem : mapList) {
                    // In sequence mode each row is changed in place: value becomes the adjacent
                    // result and time becomes epoch milliseconds.
                    if (mapItem.get("value") == null || StringUtils.isBlank(mapItem.get("value").toString())) {
                        continue;
                    }
                    String custom_property_id = mapItem.get("custom_property_id").toString();
                    Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                    Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(mapItem.get("entity_id") + "_" + custom_property_id), currentValue);
                    preCustomPropertyIdValue.put(mapItem.get("entity_id") + "_" + custom_property_id, currentValue);
                    mapItem.put("value", value);
                    mapItem.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
                    resultMapList.add(mapItem);
                }
                return resultMapList;
            }
        }catch (Exception e) {
            LOGGER.error("OceanBase存储服务，getAdjacentResult失败, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}",
                    rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @MethodService(description = "获取指定时间、物实体下的属性的last值，只查最近一个月")
    public Map getInitLastData(RecordSet rs , List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        // 取出开始时间点的前移一个月最新的一个值，插入到结果集
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        // Same seeding as getAdjacentResult: the last value of each entity and property during the
        // 30 days before startTime. Keys have the form entity_property and values are parsed to
        // Double.
        Long beforeOneMonth = startTime - 30 * 24 * 60 * 60 * 1000L;
        List<Map<String, Object>>  lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
        if (lastData != null){
            for (Map<String, Object> dataItem: lastData){
                if (dataItem.get("value") == null ){
                    continue;
                }
                String finalCustomPropertyId = dataItem.get("entity_id")+"_"+dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId,value);
            }
        }
        return preCustomPropertyIdValue;
    }

    /**
     * 构建相邻计算所需的原始数据查询语句
     * @param aggMode
     * @param dbName
     * @param tableName
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    private String getAdjacentSql(String aggMode, String dbName, String tableName, List<String> entityIds, List<String> customPropertyIds, Long startTime , Long endTime) {
        // Returns null when either id list is empty. Otherwise it returns the raw rows of the
        // half-open window [startTime, endTime).
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAdjacentSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAdjacentSql属性ID列表不能为空");
            return null;
        }
        String sql = null;
        String entityIdsStr = entityIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.joining(","));
        if ("sequence".equals(aggMode)) {
            String customPropertyIdsStr = customPropertyIds.stream().map(bean -> quoteLiteral(bean)).collect(Collectors.joining(","));
            // Ordering by time across all pairs is enough, because previous values are tracked per
            // entity and property key, so interleaved pairs do not mix.
            sql = String.format("select time, entity_id, custom_property_id, value from %s.%s where entity_id in (%s) and custom_property_id in (%s) and time >= '%s'  and time < '%s' order by time ",
                    dbName, tableName, entityIdsStr, customPropertyIdsStr, DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));
        } else if ("struct".equals(aggMode)) {
            // Struct mode selects each property as its own column, quoted as an identifier.
            // getAdjacentResult then treats every column other than time and entity_id as a
            // property.
            String customPropertyIdsStr = customPropertyIds.stream().map(bean -> quoteIdentifier(bean)).collect(Collectors.joining(","));
            sql = String.format("select time,entity_id,%s from %s.%s where entity_id in (%s) and time >= '%s' and time < '%s' order by time ",
                    customPropertyIdsStr, dbName, tableName, entityIdsStr, DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));
        }
        return sql;
    }

    /**
     * 为未指定数据库的表名补全数据库名
     * @param sql
     * @param database
     * @return
     */
    private String paddingDatabase(String sql, String database) {
        // Rewrites each match of the SystemStoreConstant pattern, read as keyword, database and
        // table groups. A match without a database becomes "keyword database.table", and one with
        // a database is kept as it is.
        StringBuffer modifiedSql = new StringBuffer();
        Matcher matcher = SystemStoreConstant.PATTERN_DATABASE_TABLE.matcher(sql);
        while (matcher.find()) {
            String keyword = matcher.group(1);
            String dbName = matcher.group(2);
            String tableName = matcher.group(3);

            String replacement;
            if (StringUtils.isBlank(dbName)) {
                replacement = keyword + " " + database + "." + tableName;
            } else {
                replacement = matcher.group(0); // 保留原字符串
            }

            matcher.appendReplacement(modifiedSql, replacement);
        }
        matcher.appendTail(modifiedSql);
        return modifiedSql.toString();
    }
}
