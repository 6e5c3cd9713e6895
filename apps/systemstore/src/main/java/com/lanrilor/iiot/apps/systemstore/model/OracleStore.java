/*
 * Stores and queries device data in an Oracle table whose connection settings live in records of
 * this model. init saves the connection record with a merged column type map and creates or widens
 * the target table. The data, search and aggregation methods open one JDBC connection per call
 * through getConnection, build SQL with double-quoted identifiers and single-quoted literals, and
 * close it afterwards. Aggregations branch on agg_mode: "sequence" rows hold one value per
 * entity_id, custom_property_id and time, "struct" rows hold one column per property, and struct
 * results are flattened into the sequence shape. The schema-browsing services connect through
 * createConnection using an iiot_db_config record instead.
 */
package com.lanrilor.iiot.apps.systemstore.model;

import com.lanrilor.iiot.apps.systemstore.common.AdjacentType;
import com.lanrilor.iiot.apps.systemstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.systemstore.common.DateUtil;
import com.lanrilor.iiot.apps.systemstore.common.EnumConnectType;
import com.lanrilor.iiot.apps.systemstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;
import com.lanrilor.iiot.apps.systemstore.common.exception.SystemStoreException;
import com.lanrilor.iiot.apps.systemstore.utils.OracleDbUtils;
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
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import oracle.jdbc.OracleType;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NCLOB;
import oracle.sql.TIMESTAMP;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each record of this data model describes one Oracle target. Every record-based method below
 * takes that record as rs and rejects any RecordSet that does not hold exactly one record.
 */
@Model(name = "iiot_oracle_store", type = Model.ModelType.Data, displayName = "ORACLE 存储操作模型")
public class OracleStore extends BaseModel<OracleStore> {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleStore.class);
    /**
     * Read by getConnection through EnumConnectType: the IP type builds the URL from ip_port and
     * database, the JDBC type uses url unchanged, and any other value raises SystemStoreException.
     */
    @Property(displayName = "连接类型ip、jdbc")
    private String connect_type;
    /**
     * Used as the whole JDBC URL in "jdbc" mode; init also derives the SID from it and stores that
     * into database.
     */
    @Property(displayName = "url地址")
    private String url;
    /**
     * Concatenated verbatim after "jdbc:oracle:thin:@" by getConnection, so it must already be in
     * host:port form; blank raises SystemStoreException in IP mode.
     */
    @Property(displayName = "ip:端口")
    private String ip_port;
    @Property(displayName = "用户名")
    private String username;
    @Property(displayName = "密码")
    private String password;
    /**
     * Holds the SID appended after ip_port in IP mode; in "jdbc" mode init overwrites it with the
     * SID taken from url.
     */
    @Property(displayName = "SID")
    private String database;
    /**
     * Always emitted inside double quotes, so Oracle matches it with exactly the case stored here,
     * both in DML and in the USER_TABLES lookup.
     */
    @Property(displayName = "表名")
    private String table_name;
    /**
     * "sequence" means columns entity_id, custom_property_id, value and time; "struct" means
     * entity_id, time and one column per property. Most SQL builders leave the query null for any
     * other value.
     */
    @Property(displayName = "聚合模式")
    @Selection(values = {
            @Option(
                    label = "时序存储",
                    value = "sequence"
            ), @Option(
            label = "结构化存储",
            value = "struct"
    )}, multiple = true
    )
    private String agg_mode;
    /**
     * Column name to type name ("String", "Integer", "Double" and so on) built by init from
     * table_tags and table_fields; getFirstOrLastValue uses it to turn struct values back from
     * TO_CHAR strings.
     */
    @Property(displayName = "字段类型映射")
    private Map<String, Object> columnsTypeMap;

    /**
     * Saves connectMap as a record of this model, inserting or updating by id, then ensures the
     * physical table exists with every field column. connectMap is also written to: in "jdbc" mode
     * its database key is replaced before the copy is taken.
     */
    public void init(RecordSet rs, Map<String, Object> connectMap) {
        String connectType = (String) connectMap.get("connect_type");
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        // A blank connect_type only logs and returns: nothing is stored and no table is touched,
        // and the caller gets no exception.
        if (StringUtils.isBlank(connectType)) {
            LOGGER.error("oracle init失败，参数connect_type不能为空");
            return;
        }
        Connection conn = null;
        try {
            List<Map<String, Object>> storeMapList = null;
            // Looks up an existing record by id, at most one row. The SID is placed into
            // connectMap here, before the copy below, so it is persisted with the rest of the
            // record.
            if ("jdbc".equals(connectType)) {
                String url = (String) connectMap.get("url");
                storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
                String sid = OracleDbUtils.getSidFromJDBCUrl(url);
                connectMap.put("database", sid);
            } else if ("ip".equals(connectType)) {
                storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
            }

            // A connect_type that is neither "ip" nor "jdbc" leaves storeMapList null, which
            // counts as not existing and creates a new record.
            boolean exist = !Objects.isNull(storeMapList) && !storeMapList.isEmpty();
            // table_fields and table_tags are removed from the copy and replaced by the merged
            // columnsTypeMap, so the record only carries that merged map.
            Map<String, Object> connectMapNew = new HashMap<>(connectMap);
            connectMapNew.remove("table_fields");
            connectMapNew.remove("table_tags");
            Map<String, Object> tableTags = (Map) connectMap.get("table_tags");
            Map<String, Object> tableFields = (Map) connectMap.get("table_fields");
            // Tags are merged first and fields second, so a name present in both keeps its field
            // type.
            Map<String, Object> columnsFieldTypes = this.getFieldTypeMap(tableTags, tableFields);
            connectMapNew.put("columnsTypeMap", columnsFieldTypes);
            // rs is reassigned to the stored record so createOrUpdateTable receives a
            // single-record set holding the saved connection values.
            if (!exist) {
                rs = rs.create(Collections.singletonList(connectMapNew));
            } else {
                rs = rs.browse(MapUtils.getString(storeMapList.get(0), "id"));
                rs.update(connectMapNew);
            }

            // DDL runs only when fields are given; tags alone never create or alter the table.
            if (!Objects.isNull(tableFields) && !tableFields.isEmpty()) {
                String tableName = (String) connectMap.get("table_name");
                this.createOrUpdateTable(rs, tableName, tableFields, tableTags);
            }
        } catch (Exception ex) {
            LOGGER.error("init oracle_store失败：", ex);
            throw new AppException(ex);
        }

    }

    /**
     * Tries the settings in connectMap without saving anything: it builds a URL, connects and runs
     * SELECT 1 FROM DUAL. It returns (true, "") when a row comes back and (false, message) on any
     * failure.
     */
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) throws SQLException {
        String connectType = (String) connectMap.get("connect_type");
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            String connectUrl = null;
            // IP mode reads separate ip, port and database keys, unlike getConnection, which reads
            // the stored ip_port. For ip "db", port 1521 and database ORCL the URL is
            // jdbc:oracle:thin:@db:1521:ORCL; a missing port becomes 0 through getIntValue.
            if ("ip".equals(connectType)) {
                String ip = MapUtils.getString(connectMap, "ip");
                int port = MapUtils.getIntValue(connectMap, "port");
                String database = MapUtils.getString(connectMap, "database");
                connectUrl = String.format("jdbc:oracle:thin:@%s:%d:%s", ip, port, database);
            } else {
                // A blank connect_type is treated as "jdbc"; only a non-blank value other than
                // "ip" or "jdbc" is rejected.
                if (!"jdbc".equals(connectType) && !StringUtils.isBlank(connectType)) {
                    throw new AppException("不支持的connectType：" + connectType);
                }

                String url = (String) connectMap.get("url");
                String sid = OracleDbUtils.getSidFromJDBCUrl(url);
                if (StringUtils.isNotBlank(sid)) {
                    // Cuts the URL right after the SID text, dropping anything that follows it.
                    // For example, with SID ORCL, "jdbc:oracle:thin:@h:1521:ORCL?x=1" becomes
                    // "jdbc:oracle:thin:@h:1521:ORCL".
                    connectUrl = url.substring(0, url.indexOf(sid) + sid.length());
                } else {
                    // When no SID can be taken from the URL, the database value is appended after
                    // a colon.
                    connectUrl = url + ":" + MapUtils.getString(connectMap, "database");
                }
            }

            Class.forName("oracle.jdbc.OracleDriver");
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            properties.setProperty("connectTimeout", String.valueOf(30000));
            connection = DriverManager.getConnection(connectUrl, properties);
            statement = connection.createStatement();
            resultSet = statement.executeQuery("SELECT 1 FROM DUAL");
            boolean isConnected = resultSet.next();
            // Only a query that returns no row reports failure here; connection and SQL errors go
            // to the catch block.
            return !isConnected ? new Tuple(false, "连接失败") : new Tuple(true, "");
        } catch (Exception e) {
            LOGGER.error("Oracle连通性测试失败", e);
            return new Tuple(false, e.getMessage());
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

    public boolean existsDB(Connection conn, String sid) {
        return true;
    }

    public void createDB(Connection conn, String dbname) {
    }

    /**
     * Opens a connection from the record, asks the private overload, and closes the connection.
     * The Throwable bookkeeping attaches a close failure to the original error as suppressed. A
     * SQLException, which here can only come from closing, yields false; AppException from the
     * query itself propagates.
     */
    public boolean existsTable(RecordSet rs, String tableName) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try {
                Connection connection = this.getConnection(rs);
                Throwable e = null;
                try {
                    return this.existsTable(connection, tableName);
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (connection != null) {
                        if (e != null) {
                            try {
                                connection.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            connection.close();
                        }
                    }
                }
            } catch (SQLException e) {
                LOGGER.error("oracle existsTable发生异常：", e);
                return false;
            }
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Public wrapper around the private createTable with the same open, delegate and close
     * pattern. Unlike the other wrappers, an invalid rs only logs and returns false instead of
     * throwing.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        if (rs != null && rs.size() == 1) {
            try {
                Connection connection = this.getConnection(rs);
                Throwable e = null;
                try {
                    return this.createTable(connection, tableName, tableFields, tableTags);
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (connection != null) {
                        if (e != null) {
                            try {
                                connection.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            connection.close();
                        }
                    }
                }
            } catch (SQLException e) {
                LOGGER.error("oracle createTable发生异常：", e);
                return false;
            }
        } else {
            LOGGER.warn("oracle创建表失败，参数rs期望单一记录");
            return false;
        }
    }

    /**
     * Adds any missing columns from columns to the record's table. Null or empty columns returns
     * false without opening a connection, and false is also returned when every column already
     * exists.
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (!Objects.isNull(columns) && !columns.isEmpty()) {
                try {
                    Connection connection = this.getConnection(rs);
                    Throwable e = null;
                    try {
                        return this.updateTable(connection, tableName, columns);
                    } catch (Throwable e1) {
                        e = e1;
                        throw e1;
                    } finally {
                        if (connection != null) {
                            if (e != null) {
                                try {
                                    connection.close();
                                } catch (Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                            } else {
                                connection.close();
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOGGER.error("oracle updateTable发生异常：", e);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Drops the table named by the record's table_name; a blank name does nothing. Errors from the
     * DROP, and any exception from getConnection, are only logged, so the caller cannot tell
     * whether the table was dropped.
     */
    public void dropTable(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try {
                Connection connection = this.getConnection(rs);
                Throwable e = null;

                try {
                    String tableName = rs.getStr("table_name");
                    if (StringUtils.isNotBlank(tableName)) {
                        // The name is quoted so the DROP targets exactly the case-sensitive table
                        // that createTable created.
                        String sql = "DROP TABLE \"" + tableName + "\"";

                        try {
                            PreparedStatement statement = connection.prepareStatement(sql);
                            Throwable e1 = null;

                            try {
                                statement.executeUpdate();
                            } catch (Throwable e2) {
                                e1 = e2;
                                throw e2;
                            } finally {
                                if (statement != null) {
                                    if (e1 != null) {
                                        try {
                                            statement.close();
                                        } catch (Throwable e2) {
                                            e1.addSuppressed(e2);
                                        }
                                    } else {
                                        statement.close();
                                    }
                                }

                            }
                        } catch (SQLException e1) {
                            LOGGER.error("oracle dropTable发生异常【" + sql + "】：", e1);
                        }
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (connection != null) {
                        if (e != null) {
                            try {
                                connection.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            connection.close();
                        }
                    }

                }
            } catch (Exception e) {
                LOGGER.error("oracle dropTable发生异常：", e);
            }

        } else {
            throw new AppException("dropTable参数rs异常，期望单一记录");
        }
    }

    /**
     * Looks up which rows of dataList already exist by matching them on columns in a single
     * SELECT. Each row becomes one AND group, and the groups are joined with OR. Returns the
     * matches with time columns as epoch milliseconds, or null when dataList is empty, columns is
     * null or the query fails.
     */
    public List<Map<String, Object>> checkExistsData(RecordSet rs, List<Map<String, Object>> dataList, List<String> columns) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (!Objects.isNull(dataList) && !dataList.isEmpty()) {
                if (Objects.isNull(columns)) {
                    return null;
                } else {
                    // Works on a copy so that removing custom_property_id below never changes the
                    // caller's list.
                    List<String> columnsFinal = new ArrayList<>(columns);

                    try {
                        String tableName = rs.getStr("table_name");
                        String sql = String.format("SELECT * FROM \"%s\" WHERE ", tableName);
                        List<String> whereList = new ArrayList<>();
                        String aggMode = rs.getStr("agg_mode");
                        // Struct tables have no custom_property_id column, so it is dropped from
                        // the match unless the mode is "sequence".
                        if (!"sequence".equals(aggMode)) {
                            columnsFinal.remove("custom_property_id");
                        }

                        for (Map<String, Object> data : dataList) {
                            StringBuilder whereBuilder = new StringBuilder();
                            whereBuilder.append("(");
                            List<String> andWheres = new ArrayList<>();

                            // The group stops at the first column a row lacks, so it only holds
                            // the columns listed before that one.
                            for (String column : columnsFinal) {
                                if (!data.containsKey(column)) {
                                    break;
                                }

                                Object value = data.get(column);
                                String valueStr;
                                // time is compared through TO_TIMESTAMP; numbers and booleans are
                                // inlined bare; anything else is quoted. For columns [entity_id,
                                // value] and row {entity_id: "e'1", value: 3}, the group is
                                // ("entity_id"='e''1' AND "value"=3).
                                if (column.equals("time")) {
                                    valueStr = "TO_TIMESTAMP(" + quoteLiteral(String.valueOf(value)) + ",'YYYY-MM-DD HH24:MI:SS.FF')";
                                } else if (!(value instanceof Number) && !(value instanceof Boolean)) {
                                    valueStr = quoteLiteral(String.valueOf(value));
                                } else {
                                    valueStr = String.valueOf(value);
                                }

                                andWheres.add(String.format("%s=%s", quoteIdentifier(column), valueStr));
                            }

                            whereBuilder.append(String.join(" AND ", andWheres));
                            whereBuilder.append(")");
                            whereList.add(whereBuilder.toString());
                        }

                        // Two rows give "... WHERE (group1) OR (group2)", so one round trip checks
                        // the whole batch.
                        sql = sql + String.join(" OR ", whereList);
                        // query(rs, ...) throws AppException on a SQL error, which the catch below
                        // turns into null.
                        List<Map<String, Object>> queryResult = this.query(rs, sql);
                        List<Map<String, Object>> result = this.transferUpperResultToOrigin(rs, queryResult);
                        if (result != null) {
                            for (Map<String, Object> resultItem : result) {
                                if (resultItem.containsKey("ID")) {
                                    resultItem.put("id", resultItem.remove("ID"));
                                }

                                // Each time-like column is converted through DateUtil.toEpochMilli
                                // so callers compare numbers rather than driver time objects.
                                if (resultItem.containsKey("time")) {
                                    resultItem.put("time", DateUtil.toEpochMilli(resultItem.get("time")));
                                }

                                if (resultItem.containsKey("exec_time")) {
                                    resultItem.put("exec_time", DateUtil.toEpochMilli(resultItem.get("exec_time")));
                                }

                                if (resultItem.containsKey("start_time")) {
                                    resultItem.put("start_time", DateUtil.toEpochMilli(resultItem.get("start_time")));
                                }

                                if (resultItem.containsKey("end_time")) {
                                    resultItem.put("end_time", DateUtil.toEpochMilli(resultItem.get("end_time")));
                                }
                            }
                        }

                        return result;
                    } catch (Exception e) {
                        LOGGER.error("checkExistsData异常", e);
                        return null;
                    }
                }
            } else {
                return null;
            }
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Inserts all rows with one prepared statement executed as a batch. The column list is the
     * union of keys across every row, in first-seen order, and a row without a column binds null
     * for it. For rows {a:1,b:2} and {b:3,c:4}, the SQL is INSERT INTO "t" ("a","b","c") VALUES
     * (?,?,?), and the second row binds null,3,4.
     */
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) throws SQLException {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            Connection connection = null;
            PreparedStatement statement = null;
            String tableName = rs.getStr("table_name");
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO \"").append(tableName).append("\" (");

            try {
                List<Map<String, Object>> finalFields = new ArrayList<>();
                List<String> columnList = new ArrayList<>();

                for (Map<String, Object> fieldItem : fields) {
                    Map<String, Object> fieldNew = new HashMap<>();
                    for (String key : fieldItem.keySet()) {
                        String keyUpper = key;
                        fieldNew.put(keyUpper, fieldItem.get(key));
                        if (columnList.indexOf(keyUpper) < 0) {
                            columnList.add(keyUpper);
                        }
                    }

                    finalFields.add(fieldNew);
                }

                // An empty fields list throws IndexOutOfBoundsException here, before any
                // connection is opened; that exception is not caught below.
                Map<String, Object> firstRecord = fields.get(0);

                for (String columnName : columnList) {
                    sql.append("\"").append(columnName).append("\",");
                }

                // Removes the trailing comma left by the loop; the same trick is used after the
                // placeholder loop.
                sql.setLength(sql.length() - 1);
                sql.append(") VALUES ");
                sql.append("(");

                for (int i = 0; i < columnList.size(); ++i) {
                    sql.append("?,");
                }

                sql.setLength(sql.length() - 1);
                sql.append(")");
                connection = this.getConnection(rs);
                statement = connection.prepareStatement(sql.toString());

                for (Map<String, Object> record : finalFields) {
                    int parameterIndex = 1;
                    for (String column : columnList) {
                        Object value = record.get(column);
                        // Time columns are turned into java.sql.Timestamp with Timestamp.valueOf,
                        // which needs the text form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any other text
                        // throws IllegalArgumentException, which is not caught here.
                        if (value != null && (column.equals("start_time") || column.equals("end_time") || column.equals("time") || column.equals("exec_time"))) {
                            value = Timestamp.valueOf(value.toString());
                        }

                        statement.setObject(parameterIndex, value);
                        parameterIndex++;
                    }
                    statement.addBatch();
                }

                // The whole batch runs in one call; true is returned whatever the per-row counts
                // are.
                int[] result = statement.executeBatch();
                LOGGER.info("oracle成功插入 " + result.length + " 条数据");
                return true;
            } catch (SQLException e) {
                LOGGER.error("oracle createData发生异常【" + sql + "】：", e);
                return false;
            } finally {
                if (statement != null) {
                    statement.close();
                }

                if (connection != null) {
                    connection.close();
                }

            }
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Updates the row whose "id" equals valueMap's id, setting every key in valueMap, id included.
     * Keys and values are walked from the same map, so placeholders and bindings line up. For
     * {id:"x", v:5} the SQL is UPDATE "t" SET "id" = ?, "v" = ? WHERE "id" = ?, with id bound
     * again last.
     */
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            Connection connection = null;
            PreparedStatement statement = null;
            String tableName = rs.getStr("table_name");
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE \"").append(tableName).append("\" SET ");

            try {
                for (String columnName : valueMap.keySet()) {
                    sql.append("\"").append(columnName).append("\" = ?, ");
                }

                // Strips the trailing ", " left after the last SET assignment.
                sql.setLength(sql.length() - 2);
                sql.append(" WHERE \"id\" = ?");
                connection = this.getConnection(rs);
                statement = connection.prepareStatement(sql.toString());
                int index = 1;

                for (Object value : valueMap.values()) {
                    statement.setObject(index++, value);
                }

                statement.setObject(index, valueMap.get("id"));
                int result = statement.executeUpdate();
                // true is returned even when no row matched and the count is 0.
                LOGGER.debug("oracle成功更新 " + result + " 条数据");
                return true;
            } catch (SQLException e) {
                LOGGER.error("oracle updateData发生异常【" + sql + "】：", e);
                return false;
            } finally {
                if (statement != null) {
                    statement.close();
                }

                if (connection != null) {
                    connection.close();
                }

            }
        } else {
            throw new AppException("updateData参数rs异常，期望单一记录");
        }
    }

    /**
     * Deletes the rows whose "id" is in ids, with one bound placeholder per id. An empty or null
     * list logs and returns false; an invalid rs throws.
     */
    public boolean deleteData(RecordSet rs, List<String> ids) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (!Objects.isNull(ids) && !ids.isEmpty()) {
                Connection connection = null;
                PreparedStatement statement = null;
                String tableName = rs.getStr("table_name");
                StringBuilder sql = new StringBuilder();
                sql.append("DELETE FROM \"").append(tableName).append("\" WHERE \"id\" IN (");

                try {
                    for (int i = 0; i < ids.size(); ++i) {
                        sql.append("?,");
                    }

                    sql.setLength(sql.length() - 1);
                    sql.append(")");
                    connection = this.getConnection(rs);
                    statement = connection.prepareStatement(sql.toString());

                    for (int i = 0; i < ids.size(); ++i) {
                        statement.setString(i + 1, ids.get(i));
                    }

                    // true is returned even when no row matched. Close errors in finally are
                    // ignored here, unlike in createData and updateData.
                    int result = statement.executeUpdate();
                    LOGGER.debug("成功删除 " + result + " 条数据");
                    return true;
                } catch (SQLException e) {
                    LOGGER.error("oracle deleteData发生异常【" + sql + "】：", e);
                    return false;
                } finally {
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (SQLException e) {
                        }
                    }

                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                        }
                    }

                }
            } else {
                LOGGER.warn("deleteData参数ids不能为空");
                return false;
            }
        } else {
            throw new AppException("deleteData参数rs异常，期望单一记录");
        }
    }

    /**
     * Turns the Filter into SQL with getSqlFromFilter, runs it, replaces LocalDateTime and oracle
     * TIMESTAMP values in place with DateUtil's millisecond text form, and renames ID to id
     * through transferUpperResultToOrigin.
     */
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String tableName = rs.getStr("table_name");
            String sql = this.getSqlFromFilter(filter, tableName, properties, limit, offset, order);
            List<Map<String, Object>> resultByQuery = this.query(rs, sql);

            for (Map<String, Object> dataItem : resultByQuery) {
                // Values are replaced with put on keys that already exist, which does not change
                // the HashMap's structure, so iterating keySet at the same time is allowed.
                for (String key : dataItem.keySet()) {
                    Object value = dataItem.get(key);
                    if (value == null) {
                        continue;
                    }

                    if (value instanceof LocalDateTime) {
                        String timeStr = DateUtil.formatDateMilliSecond(DateUtil.toEpochMilli(value));
                        dataItem.put(key, timeStr);
                        continue;
                    }

                    if (value instanceof TIMESTAMP) {
                        String timeStr;
                        try {
                            timeStr = DateUtil.formatDateMilliSecond(((TIMESTAMP) value).timestampValue().getTime());
                        } catch (SQLException e) {
                            // A TIMESTAMP that cannot be read aborts the whole search as an
                            // unchecked exception.
                            throw new RuntimeException(e);
                        }

                        dataItem.put(key, timeStr);
                    }
                }
            }

            return this.transferUpperResultToOrigin(rs, resultByQuery);
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Counts the matching rows with the same WHERE rules as searchData, so page counts and page
     * contents agree.
     */
    public Long countData(RecordSet rs, Filter filter) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String tableName = rs.getStr("table_name");
            String sql = this.getCountSqlFromFilter(filter, tableName);
            List<Map<String, Object>> result = this.query(rs, sql);
            // The alias count is unquoted in getCountSqlFromFilter, so Oracle reports it
            // upper-cased as COUNT. An empty result gives 0.
            return result.size() > 0 ? Long.parseLong(result.get(0).get("COUNT").toString()) : 0L;
        } else {
            throw new AppException("countData参数rs异常，期望单一记录");
        }
    }

    /**
     * Runs sql on a connection the caller owns and does not close it. Column names are read once
     * from the metadata, and each row becomes a HashMap keyed by name. Unquoted aliases come back
     * upper-cased and quoted ones as written. SQL errors are logged and rethrown as AppException.
     */
    private List<Map<String, Object>> query(Connection conn, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();

        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            Throwable e = null;

            try {
                ResultSet resultSet = statement.executeQuery();
                Throwable e1 = null;

                try {
                    int columnCount = resultSet.getMetaData().getColumnCount();
                    List<String> columnNames = new ArrayList<>();

                    for (int i = 1; i <= columnCount; ++i) {
                        columnNames.add(resultSet.getMetaData().getColumnName(i));
                    }

                    while (resultSet.next()) {
                        Map<String, Object> row = new HashMap<>();

                        for (String columnName : columnNames) {
                            // Values are fetched by name, so two result columns with the same name
                            // end up under one key holding a single value.
                            Object value = resultSet.getObject(columnName);
                            row.put(columnName, value);
                        }

                        resultList.add(row);
                    }
                } catch (Throwable e2) {
                    e1 = e2;
                    throw e2;
                } finally {
                    if (resultSet != null) {
                        if (e1 != null) {
                            try {
                                resultSet.close();
                            } catch (Throwable e2) {
                                e1.addSuppressed(e2);
                            }
                        } else {
                            resultSet.close();
                        }
                    }

                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (statement != null) {
                    if (e != null) {
                        try {
                            statement.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        statement.close();
                    }
                }

            }
        } catch (SQLException e) {
            LOGGER.error("oracle query发生异常【" + sql + "】：", e);
            throw new AppException("oracle query发生异常：" + e.getMessage(), e);
        }

        return resultList;
    }

    /**
     * Wraps query(Connection, String) with a connection opened from the record and always closed.
     * Errors from the query propagate as AppException; only a SQLException from closing is turned
     * into an empty list.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try {
                Connection conn = this.getConnection(rs);
                Throwable e = null;
                try {
                    return this.query(conn, sql);
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (conn != null) {
                        if (e != null) {
                            try {
                                conn.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            conn.close();
                        }
                    }
                }
            } catch (SQLException e) {
                LOGGER.error("oracle query发生异常【" + sql + "】：", e);
                return new ArrayList<>();
            }
        } else {
            throw new AppException("query参数rs异常，期望单一记录");
        }
    }

    /**
     * max, min, sum, avg and count only differ by the SQL aggregate name handed to
     * getNormalAggregation. That name is inserted directly into the generated SELECT.
     */
    @MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getNormalAggregation(rs, "MAX", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getNormalAggregation(rs, "MIN", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getNormalAggregation(rs, "SUM", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getNormalAggregation(rs, "AVG", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * middle depends on this returning one row per entity and property with the number in value.
     * Sequence mode gives that directly and struct mode through getStructResult. Both count only
     * non-null values, so the count matches the IS NOT NULL filter in middle's queries.
     */
    @MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getNormalAggregation(rs, "COUNT", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Returns MAX minus MIN per entity and property over [startTime, endTime), with time set to
     * startTime. Empty lists log and return null, and a failed query also returns null.
     */
    @MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name");
            if (!Objects.isNull(entityIds) && !entityIds.isEmpty()) {
                if (!Objects.isNull(customPropertyIds) && !customPropertyIds.isEmpty()) {
                    String entityIdsStr = entityIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                    String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
                    String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
                    String sql = null;
                    String customPropertyIdsStr;
                    if ("sequence".equals(aggMode)) {
                        customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                        // Both modes use a half-open range, so a sample stamped exactly at endTime
                        // belongs to the next window.
                        sql = "SELECT MAX(\"value\")-MIN(\"value\") AS \"value\", \"entity_id\",  \"custom_property_id\" FROM \"" + tableName + "\" WHERE \"entity_id\" IN (" + entityIdsStr + ")  AND \"custom_property_id\" IN (" + customPropertyIdsStr + ") AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY \"entity_id\", \"custom_property_id\"";
                    } else if ("struct".equals(aggMode)) {
                        // %1$s repeats the same quoted column three times; property p1 gives
                        // MAX("p1")-MIN("p1") AS "p1". The column alias then becomes
                        // custom_property_id when the row is flattened.
                        customPropertyIdsStr = customPropertyIds.stream().map(bean -> String.format("MAX(%1$s)-MIN(%1$s) AS %1$s", quoteIdentifier(bean))).collect(Collectors.joining(","));
                        sql = "SELECT \"entity_id\" AS \"entity_id\"," + customPropertyIdsStr + " FROM \"" + tableName + "\" WHERE \"entity_id\" IN (" + entityIdsStr + ")  AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY \"entity_id\"";
                    }

                    try {
                        List<Map<String, Object>> mapList = this.query(rs, sql);
                        if ("struct".equals(aggMode)) {
                            return getStructResult(mapList, startTime);
                        } else {
                            for (Map<String, Object> map : mapList) {
                                map.put("time", startTime);
                            }

                            return mapList;
                        }
                    } catch (Exception e) {
                        LOGGER.error("oracle spread发生异常【" + sql + "】：", e);
                        return null;
                    }
                } else {
                    LOGGER.warn("spread属性ID列表不能为空");
                    return null;
                }
            } else {
                LOGGER.warn("spread实体ID列表不能为空");
                return null;
            }
        } else {
            throw new AppException("spread参数rs异常，期望单一记录");
        }
    }

    /**
     * first and last share getFirstOrLastValue; the method name only decides whether rows are
     * sorted by time ascending or descending.
     */
    @MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getFirstOrLastValue(rs, "FIRST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Computes the median of each entity and property over [startTime, endTime). Per-pair counts
     * are fetched first, then one ORDER BY/OFFSET subquery is built per pair, and these are joined
     * with UNION ALL. Pairs with no values are left out of the result.
     */
    @MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name");
            if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
                LOGGER.warn("middle实体ID列表不能为空");
                return null;
            } else if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
                LOGGER.warn("middle属性ID列表不能为空");
                return null;
            } else {
                String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
                String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
                List<Map<String, Object>> result = new ArrayList<>();
                List<Map<String, Object>> countsList = this.count(rs, entityIds, customPropertyIds, startTime, endTime);
                int pageSize = 100;
                // Pairs are processed 100 at a time so each UNION ALL holds at most 100
                // subqueries. For 250 pairs, pageCount = (250 + 99) / 100 = 3, giving pages of
                // 100, 100 and 50.
                int pageCount = (countsList.size() + pageSize - 1) / pageSize;

                for (int i = 0; i < pageCount; ++i) {
                    List<Map<String, Object>> currentList = countsList.stream().skip(i * pageSize).limit(pageSize).collect(Collectors.toList());
                    List<String> sqlList = new ArrayList<>();

                    for (Map<String, Object> counts : currentList) {
                        String entityId = MapUtils.getString(counts, "entity_id");
                        String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                        int count = MapUtils.getIntValue(counts, "value");
                        if (count != 0) {
                            String entityIdLiteral = quoteLiteral(entityId);
                            String propertyLiteral = quoteLiteral(custom_property_id);
                            String propertyColumn = quoteIdentifier(custom_property_id);
                            int offset;
                            if ("sequence".equals(aggMode)) {
                                String sql;
                                // Odd count: skip count/2 sorted values and take one. For count 5,
                                // offset 2 selects the third smallest.
                                if (count % 2 == 1) {
                                    offset = count / 2;
                                    sql = String.format("(SELECT \"time\", \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" FROM \"%s\" WHERE \"entity_id\"=%s AND \"custom_property_id\"=%s AND \"time\">=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\"<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  AND \"value\" IS NOT NULL ORDER BY \"value\" OFFSET %s ROWS FETCH NEXT 1 ROWS ONLY)", entityIdLiteral, propertyLiteral, tableName, entityIdLiteral, propertyLiteral, startTimeStr, endTimeStr, offset);
                                } else {
                                    // Even count: skip count/2 - 1 and average the next two. For
                                    // count 4, offset 1 averages the 2nd and 3rd smallest. %S
                                    // upper-cases the offset text, which leaves digits unchanged.
                                    offset = count / 2 - 1;
                                    sql = String.format("(SELECT MIN(\"time\") AS \"time\", AVG(\"value\") AS \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" from (SELECT * FROM \"%s\" WHERE \"entity_id\"=%s AND \"custom_property_id\"=%s AND \"time\" >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') and \"time\" < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND \"value\" IS NOT NULL ORDER BY \"value\" OFFSET %S ROWS FETCH NEXT 2 ROWS ONLY))", entityIdLiteral, propertyLiteral, tableName, entityIdLiteral, propertyLiteral, startTimeStr, endTimeStr, offset);
                                }

                                sqlList.add(sql);
                            } else {
                                String sql;
                                if (count % 2 == 1) {
                                    offset = count / 2;
                                    sql = String.format("(SELECT \"time\",%s AS \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" FROM \"%s\" WHERE \"entity_id\"=%s AND %s IS NOT NULL AND \"time\">=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\"<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  ORDER BY %s OFFSET %s ROWS FETCH NEXT 1 ROWS ONLY)", propertyColumn, entityIdLiteral, propertyLiteral, tableName, entityIdLiteral, propertyColumn, startTimeStr, endTimeStr, propertyColumn, offset);
                                } else {
                                    offset = count / 2 - 1;
                                    sql = String.format("(SELECT MIN(\"time\") AS \"time\", AVG(%s) AS \"value\",%s AS \"entity_id\",%s AS \"custom_property_id\" FROM (SELECT * FROM \"%s\" WHERE \"entity_id\"=%s AND %s IS NOT NULL AND \"time\">=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\"<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  ORDER BY %s OFFSET %S ROWS FETCH NEXT 2 ROWS ONLY))", propertyColumn, entityIdLiteral, propertyLiteral, tableName, entityIdLiteral, propertyColumn, startTimeStr, endTimeStr, propertyColumn, offset);
                                }

                                sqlList.add(sql);
                            }
                        }
                    }

                    if (sqlList.size() > 0) {
                        // Wraps the union so the page runs as one statement with one round trip.
                        String resultSql = String.format("SELECT * FROM (%s) TMP", String.join(" UNION ALL ", sqlList));
                        List<Map<String, Object>> currentResult = this.query(rs, resultSql);

                        for (Map<String, Object> item : currentResult) {
                            // Each median is stamped with the window start instead of the time of
                            // the row it came from.
                            item.put("time", startTime);
                        }

                        result.addAll(currentResult);
                    }
                }

                return result;
            }
        } else {
            throw new AppException("middle参数rs异常，期望单一记录");
        }
    }

    @MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getFirstOrLastValue(rs, "LAST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Counts distinct values per entity and property over [startTime, endTime). Unlike the other
     * aggregations, null entity or property lists are not checked and fail when streamed.
     */
    @MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name");
            String entityIdsStr = entityIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
            String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            String sql = null;

            try {
                if ("sequence".equals(aggMode)) {
                    sql = "SELECT \"entity_id\" AS \"entity_id\",\"custom_property_id\" AS \"custom_property_id\",COUNT(DISTINCT \"value\") AS \"value\" FROM \"" + tableName + "\" WHERE \"custom_property_id\" IN(" + customPropertyIdsStr + ") AND \"entity_id\" IN(" + entityIdsStr + ") AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY \"entity_id\",\"custom_property_id\"";
                } else if ("struct".equals(aggMode)) {
                    // Struct mode gives one COUNT(DISTINCT "p") AS "p" per property column; the
                    // loop below flattens the result the same way getStructResult does.
                    String countStr = customPropertyIds.stream().map(p -> "COUNT(DISTINCT " + quoteIdentifier(p) + ") as " + quoteIdentifier(p)).collect(Collectors.joining(","));
                    sql = "SELECT \"entity_id\"," + countStr + " FROM \"" + tableName + "\" WHERE \"entity_id\" IN(" + entityIdsStr + ") AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY \"entity_id\"";
                }

                List<Map<String, Object>> mapList = this.query(rs, sql);
                if ("struct".equals(aggMode)) {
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
                } else {
                    for (Map<String, Object> map : mapList) {
                        map.put("time", startTime);
                    }

                    return mapList;
                }
            } catch (Exception e) {
                LOGGER.error("oracle discount发生异常【" + sql + "】：", e);
                return null;
            }
        } else {
            throw new AppException("discount参数rs异常，期望单一记录");
        }
    }

    /**
     * Returns state segments: runs of equal values per entity and property with the time each run
     * lasted. Rows are read in time order, turned into the sequence shape, and passed to
     * dealStateResult together with endTime, which closes the last run.
     */
    @MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String tableName = rs.getStr("table_name");
            String aggMode = rs.getStr("agg_mode");
            List<Map<String, Object>> result = new ArrayList<>();
            String sql = null;
            String entityIdsStr = entityIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

            try {
                String customPropertyIdsStr;
                if ("sequence".equals(aggMode)) {
                    customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                    sql = "SELECT  \"entity_id\",  \"custom_property_id\", \"value\",\"time\" FROM \"" + tableName + "\" WHERE \"entity_id\" IN   (" + entityIdsStr + ") AND \"custom_property_id\" IN (" + customPropertyIdsStr + ") AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') ORDER BY \"time\"";
                    this.dealStateResult(endTime, this.query(rs, sql), result);
                    return result;
                } else if ("struct".equals(aggMode)) {
                    // Property ids become quoted column names, so the result keys match the ids
                    // exactly as given and temp.get(customPropertyId) finds them.
                    customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteIdentifier).collect(Collectors.joining(","));
                    sql = "SELECT \"entity_id\", \"time\"," + customPropertyIdsStr + " FROM \"" + tableName + "\" WHERE \"entity_id\" IN(" + entityIdsStr + ") AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') ORDER BY \"time\"";
                    List<Map<String, Object>> temps = this.query(rs, sql);
                    List<Map<String, Object>> temps1 = new ArrayList<>();

                    // Unpivots each struct row into one sequence-shaped row per non-null property
                    // cell; null cells produce no row and so do not break a run.
                    for (Map<String, Object> temp : temps) {
                        for (String customPropertyId : customPropertyIds) {
                            if (temp.get(customPropertyId) != null) {
                                // Anonymous HashMap subclass filled in its instance initializer;
                                // each instance also captures the loop variables it uses.
                                temps1.add(new HashMap<String, Object>() {
                                    {
                                        this.put("entity_id", temp.get("entity_id"));
                                        this.put("custom_property_id", customPropertyId);
                                        this.put("value", temp.get(customPropertyId));
                                        this.put("time", temp.get("time"));
                                    }
                                });
                            }
                        }
                    }

                    this.dealStateResult(endTime, temps1, result);
                    return result;
                } else {
                    LOGGER.error("oracle state异常：不支持的聚合模式");
                    return null;
                }
            } catch (Exception e) {
                LOGGER.error("oracle state发生异常【" + sql + "】：", e);
                return null;
            }
        } else {
            throw new AppException("state参数rs异常，期望单一记录");
        }
    }

    /**
     * VAR_POP and STDDEV_POP are Oracle's population forms, which divide by n rather than n - 1.
     */
    @MethodService(description = "方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getNormalAggregation(rs, "VAR_POP", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getNormalAggregation(rs, "STDDEV_POP", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * The four adjacent services differ only in the AdjacentType passed to
     * AdjacentUtils.getAdjacent for each pair of consecutive values.
     */
    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return this.getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Groups rows by (entity_id, custom_property_id), sorts each group by time, merges consecutive
     * equal values into one segment and appends segment rows to result. AbstractMap.SimpleEntry
     * compares by key and value, so it works as a composite grouping key.
     */
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        Map<AbstractMap.SimpleEntry<String, String>, List<Map<String, Object>>> groupedTemps = temps.stream().collect(Collectors.groupingBy(
                temp -> new AbstractMap.SimpleEntry<>(temp.get("entity_id").toString(), temp.get("custom_property_id").toString()),
                Collectors.toList()));

        for (Map.Entry<AbstractMap.SimpleEntry<String, String>, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();
            // Both times must have the same type: LocalDateTime, Timestamp or oracle TIMESTAMP.
            // Mixed or other types throw AppException and end the sort.
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");
                if (time1 instanceof LocalDateTime && time2 instanceof LocalDateTime) {
                    return ((LocalDateTime) time1).compareTo((LocalDateTime) time2);
                } else if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                    return ((Timestamp) time1).compareTo((Timestamp) time2);
                } else if (time1 instanceof TIMESTAMP && time2 instanceof TIMESTAMP) {
                    try {
                        Timestamp t1 = ((TIMESTAMP) time1).timestampValue();
                        Timestamp t2 = ((TIMESTAMP) time2).timestampValue();
                        return t1.compareTo(t2);
                    } catch (SQLException e) {
                        LOGGER.error("时间解析异常：{},{}", time1, time2, e);
                        throw new AppException("时间解析异常：{},{}", time1, time2);
                    }
                } else {
                    throw new AppException("time数据类型异常:time1类型为：" + time1.getClass().getSimpleName());
                }
            };
            mapList.sort(timestampComparator);

            // The duration runs from a segment's first row to the next different value, and the
            // last segment runs to endTime. For A@0, A@10, B@30 with endTime 60, the output is A
            // at 0 lasting 30 and B at 30 lasting 30, because i skips over the repeated A.
            for (int i = 0; i < mapList.size(); ++i) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration = 0L;
                Long currentTime = DateUtil.toEpochMilli(currentMap.get("time"));
                Object value = currentMap.get("value");

                // skip following records that keep the same value
                boolean nextIsSame = true;
                while (i < mapList.size() - 1 && nextIsSame) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    if (Objects.equals(value, nextMap.get("value"))) {
                        i++;
                        continue;
                    }
                    nextIsSame = false;
                }

                if (i < mapList.size() - 1) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    Long nextTime = DateUtil.toEpochMilli(nextMap.get("time"));
                    duration = nextTime - currentTime;
                } else {
                    duration = endTime - currentTime;
                }

                // A row is only emitted when its custom_property_id contains an underscore, since
                // split("_", 2) must yield two parts. Rows without one are dropped.
                String tempStr = (String) currentMap.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                if (parts.length == 2) {
                    String entityId = currentMap.get("entity_id").toString();
                    String customPropertyId = currentMap.get("custom_property_id").toString();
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
     * Picks each pair's earliest (ASC) or latest (DESC) non-null value in [startTime, endTime)
     * with ROW_NUMBER() ... RN = 1. Struct mode runs one window query per property, and the
     * results are joined with UNION ALL.
     */
    private List<Map<String, Object>> getFirstOrLastValue(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (!Objects.isNull(entityIds) && !entityIds.isEmpty()) {
                if (!Objects.isNull(customPropertyIds) && !customPropertyIds.isEmpty()) {
                    String aggMode = rs.getStr("agg_mode");
                    String tableName = rs.getStr("table_name");
                    String entityIdsStr = entityIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                    String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
                    String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
                    String sql = null;
                    String order = Objects.equals(method, "FIRST_VALUE") ? "ASC" : "DESC";

                    try {
                        if ("sequence".equals(aggMode)) {
                            String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                            sql = "SELECT  \"entity_id\",  \"custom_property_id\",  \"value\" FROM (" + "    SELECT \"entity_id\", \"custom_property_id\", \"value\","
                                    + "           ROW_NUMBER() OVER(PARTITION BY \"entity_id\", \"custom_property_id\" ORDER BY \"time\" " + order + ") AS RN"
                                    + "    FROM \"" + tableName + "\"" + "    WHERE \"entity_id\" IN (" + entityIdsStr
                                    + ")      AND \"custom_property_id\" IN (" + customPropertyIdsStr + ")"
                                    + " AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')"
                                    + " AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')"
                                    + " AND \"value\" IS NOT NULL )" + " A WHERE RN = 1";
                        } else {
                            if (!"struct".equals(aggMode)) {
                                throw new AppException("不支持的聚合模式");
                            }

                            List<String> sqlList = new ArrayList<>();

                            for (String customPropertyId : customPropertyIds) {
                                String propertyLiteral = quoteLiteral(customPropertyId);
                                String propertyColumn = quoteIdentifier(customPropertyId);
                                // TO_CHAR gives every branch of the UNION ALL the same text type
                                // in value whatever the column type. The values are converted back
                                // below.
                                String sqlItem = "(SELECT \"entity_id\"," + propertyLiteral + " as \"custom_property_id\",TO_CHAR("
                                        + propertyColumn + ") as \"value\" FROM ( SELECT \"entity_id\"," + propertyColumn
                                        + ", ROW_NUMBER() OVER (PARTITION BY \"entity_id\" ORDER BY \"time\" " + order
                                        + ") AS RN FROM \"" + tableName + "\"  WHERE \"entity_id\" IN(" + entityIdsStr
                                        + ") AND \"time\" >= TO_TIMESTAMP('" + startTimeStr
                                        + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr
                                        + "','YYYY-MM-DD HH24:MI:SS.FF') AND " + propertyColumn
                                        + " IS NOT NULL  ) A WHERE RN=1)";
                                sqlList.add(sqlItem);
                            }

                            sql = String.format("SELECT * FROM (%s) TMP", String.join(" UNION ALL ", sqlList));
                        }

                        List<Map<String, Object>> mapList = this.query(rs, sql);
                        // The type map stored by init; only struct rows need it, because sequence
                        // values keep their database type.
                        Map<String, Object> columnsTypeMap = (Map) rs.get("columnsTypeMap");

                        for (Map<String, Object> map : mapList) {
                            map.put("time", startTime);
                            if ("struct".equals(aggMode)) {
                                String customPropertyId = map.get("custom_property_id").toString();
                                if (columnsTypeMap.containsKey(customPropertyId)) {
                                    // Converts the TO_CHAR text back using the declared type; for
                                    // "Integer" and "42" the value becomes 42. Properties missing
                                    // from the map stay as strings.
                                    Object value = getColumnValue(columnsTypeMap.get(customPropertyId).toString(), map.get("value").toString());
                                    map.put("value", value);
                                }
                            }
                        }

                        return mapList;
                    } catch (Exception e) {
                        LOGGER.error("oracle getFirstOrLastValue发生异常【" + sql + "】：", e);
                        return null;
                    }
                } else {
                    LOGGER.warn("getFirstOrLastValue属性ID列表不能为空");
                    return null;
                }
            } else {
                LOGGER.warn("getFirstOrLastValue实体ID列表不能为空");
                return null;
            }
        } else {
            throw new AppException("last参数rs异常，期望单一记录");
        }
    }

    /**
     * Runs the SQL from getNormalAggregationSql and stamps every row with startTime. Struct rows
     * are first flattened by getStructResult, and any failure is logged and turned into null.
     */
    private List<Map<String, Object>> getNormalAggregation(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name");
            String sql = this.getNormalAggregationSql(aggMode, tableName, method, entityIds, customPropertyIds, startTime, endTime);

            try {
                List<Map<String, Object>> mapList = this.query(rs, sql);
                if ("struct".equals(aggMode)) {
                    return getStructResult(mapList, startTime);
                } else {
                    for (Map<String, Object> map : mapList) {
                        map.put("time", startTime);
                    }

                    return mapList;
                }
            } catch (Exception e) {
                LOGGER.error("oracle getNormalAggregation发生异常【" + sql + "】：", e);
                return null;
            }
        } else {
            throw new AppException("getNormalAggregation参数rs异常，期望单一记录");
        }
    }

    /**
     * Flattens wide rows into sequence-shaped rows, one per column other than entity_id.
     * {entity_id: e1, p1: 5, p2: 7} becomes (e1, p1, 5) and (e1, p2, 7), both at startTime, in
     * HashMap iteration order.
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
     * Builds the grouped aggregate query for either mode, or returns null when a list is empty or
     * the mode is unknown. Sequence mode filters out null values explicitly; in struct mode the
     * SQL aggregate already skips nulls in each column.
     */
    private String getNormalAggregationSql(String aggMode, String tableName, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAggregationSql实体ID列表不能为空");
            return null;
        } else if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAggregationSql属性ID列表不能为空");
            return null;
        } else {
            String entityIdsStr = entityIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            String sql = null;
            String customPropertyIdsStr;
            if ("sequence".equals(aggMode)) {
                customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                sql = "SELECT " + method + "(\"value\") AS \"value\", \"entity_id\", \"custom_property_id\" FROM \"" + tableName + "\" WHERE \"entity_id\" IN (" + entityIdsStr + ")  AND \"custom_property_id\" IN (" + customPropertyIdsStr + ") AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"value\" IS NOT NULL " + " GROUP BY \"entity_id\", \"custom_property_id\"";
            } else if ("struct".equals(aggMode)) {
                // For method AVG and property p1 this gives AVG("p1") AS "p1", so the alias
                // becomes custom_property_id after flattening.
                customPropertyIdsStr = customPropertyIds.stream().map(bean -> String.format("%s(%s) AS %s", method, quoteIdentifier(bean), quoteIdentifier(bean))).collect(Collectors.joining(","));
                sql = "SELECT \"entity_id\"," + customPropertyIdsStr + " FROM \"" + tableName + "\" WHERE \"entity_id\" IN (" + entityIdsStr + ")  AND \"time\" >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND \"time\" < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY \"entity_id\"";
            }

            return sql;
        }
    }

    /**
     * Renders a Filter as one paged SELECT. Only FilterOp entries are used, and each adds an AND
     * condition, so every condition must hold. The page uses OFFSET/FETCH with the given offset
     * and limit.
     */
    private String getSqlFromFilter(Filter filter, String tableName, List<String> properties, Integer limit, Integer offset, String order) {
        // 未分页时（limit、offset为空）查询全部
        limit = limit == null ? Integer.MAX_VALUE : limit;
        offset = offset == null ? 0 : offset;
        // Starts from 1=1 so every condition can be added with a leading AND.
        StringBuilder whereSql = new StringBuilder("WHERE 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }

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
                        // Time columns compare through TO_TIMESTAMP on the value's text; other
                        // strings are quoted, and non-strings are inlined with their toString.
                        if (!field.equals("time") && !field.equals("start_time") && !field.equals("end_time") && !field.equals("exec_time")) {
                            if (value instanceof String) {
                                whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), op, quoteLiteral((String) value)));
                            } else {
                                whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), op, value));
                            }
                        } else {
                            whereSql.append(String.format("AND %s %s TO_TIMESTAMP(%s,'YYYY-MM-DD HH24:MI:SS.FF') ", quoteIdentifier(field), op, quoteLiteral(String.valueOf(value))));
                        }
                        break;
                    // in expects a List of strings, each quoted; an empty list would produce IN
                    // ().
                    case "in":
                        List<String> valueList = (List) value;
                        String ps = valueList.stream().map(p -> quoteLiteral(p)).collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", quoteIdentifier(field), ps));
                        break;
                    case "like":
                        // like always becomes a contains match: % is removed, quotes are doubled
                        // and the value is wrapped in %...%. "a%b'c" gives LIKE '%ab''c%', and _
                        // still matches any single character.
                        String valueStr = value.toString().replace("%", "").replace("'", "''");
                        whereSql.append(String.format("AND %s LIKE '%%%s%%' ", quoteIdentifier(field), valueStr));
                        break;
                    // Any other operator aborts the whole search.
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        String selectProperty = "*";
        // Requested properties are wrapped in quotes without escaping; a "*" anywhere in the list
        // selects all columns.
        if (CollectionUtils.isNotEmpty(properties) && !properties.contains("*")) {
            selectProperty = properties.stream().map(property -> "\"" + property + "\"").collect(Collectors.joining(", "));
        }

        if (StringUtils.isBlank(order)) {
            return String.format("SELECT %s FROM \"%s\" %s  OFFSET %s ROWS FETCH NEXT %s ROWS ONLY", selectProperty, tableName, whereSql, offset, limit);
        } else {
            // order is inlined as raw SQL, so only word characters, whitespace, commas, dots and
            // double quotes are allowed. "\"time\" DESC" passes; anything with parentheses or a
            // single quote is rejected.
            if (!order.matches("[\\w\\s,.\"]+")) {
                throw new AppException("非法的排序：" + order);
            }
            return String.format("SELECT %s FROM \"%s\" %s order by %s  OFFSET %s ROWS FETCH NEXT %s ROWS ONLY", selectProperty, tableName, whereSql, order, offset, limit);
        }
    }

    /**
     * Repeats getSqlFromFilter's WHERE rules without paging. A change to one must be mirrored in
     * the other, or countData and searchData disagree.
     */
    private String getCountSqlFromFilter(Filter filter, String tableName) {
        StringBuilder whereSql = new StringBuilder("WHERE 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }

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
                        if (!field.equals("time") && !field.equals("start_time") && !field.equals("end_time") && !field.equals("exec_time")) {
                            if (value instanceof String) {
                                whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), op, quoteLiteral((String) value)));
                            } else {
                                whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), op, value));
                            }
                        } else {
                            whereSql.append(String.format("AND %s %s TO_TIMESTAMP(%s,'YYYY-MM-DD HH24:MI:SS.FF') ", quoteIdentifier(field), op, quoteLiteral(String.valueOf(value))));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List) value;
                        String ps = valueList.stream().map(p -> quoteLiteral(p)).collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", quoteIdentifier(field), ps));
                        break;
                    case "like":
                        String valueStr = value.toString().replace("%", "").replace("'", "''");
                        whereSql.append(String.format("AND %s LIKE '%%%s%%' ", quoteIdentifier(field), valueStr));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        // The unquoted alias count is reported as COUNT, the key countData reads.
        return String.format("SELECT COUNT(1) AS count FROM \"%s\" %s ", tableName, whereSql);
    }

    /**
     * Creates the table when it is missing, otherwise adds the missing field columns, all on one
     * connection. Tags are only used at creation time. SQLException is logged and swallowed;
     * AppException from the existence query propagates.
     */
    private void createOrUpdateTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try {
                Connection connection = this.getConnection(rs);
                Throwable e = null;

                try {
                    if (!this.existsTable(connection, tableName)) {
                        this.createTable(connection, tableName, tableFields, tableTags);
                    } else {
                        this.updateTable(connection, tableName, tableFields);
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (connection != null) {
                        if (e != null) {
                            try {
                                connection.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            connection.close();
                        }
                    }

                }
            } catch (SQLException e) {
                LOGGER.error("oracle createOrUpdateTable发生异常：", e);
            }

        } else {
            throw new AppException("createOrUpdateTable参数rs异常，期望单一记录");
        }
    }

    /**
     * Builds CREATE TABLE with an "id" VARCHAR2(255) primary key, one column per field and then
     * per tag, and a UNIQUE constraint over all tag columns. Table t with tags entity_id and time
     * gets CONSTRAINT "idx_t_entity_id_time" UNIQUE ("entity_id","time").
     */
    private boolean createTable(Connection connection, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append("\"").append(tableName).append("\"");
        sql.append(" (");
        sql.append("\"id\" VARCHAR2(255) PRIMARY KEY,");

        try {
            Statement statement = connection.createStatement();
            Throwable e = null;

            try {
                for (Map.Entry<String, Object> entry : tableFields.entrySet()) {
                    String columnName = entry.getKey();
                    String dataType = (String) entry.getValue();
                    // An unsupported type makes getColumnType return null, which is appended as
                    // text, and the statement then fails at execute.
                    String dbType = getColumnType(dataType);
                    sql.append("\"").append(columnName).append("\" ").append(dbType).append(",");
                }

                // Without tags the last field's trailing comma is trimmed; with tags the comma
                // after the last tag column is followed by the constraint, so nothing needs
                // trimming.
                if (MapUtils.isEmpty(tableTags)) {
                    sql.setLength(sql.length() - 1);
                } else {
                    List<String> columnNames = tableTags.keySet().stream().map(bean -> "\"" + bean + "\"").collect(Collectors.toList());
                    // Holds the tag names without quotes, used to build the constraint name;
                    // columnNames above holds the quoted forms used in the column list.
                    List<String> columnNamesWithQuotes = tableTags.keySet().stream().collect(Collectors.toList());

                    for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                        String columnName = entry.getKey();
                        String dataType = (String) entry.getValue();
                        String dbType = getColumnType(dataType);
                        sql.append("\"").append(columnName).append("\" ").append(dbType).append(",");
                    }

                    String indexName = "idx_" + tableName + "_" + String.join("_", columnNamesWithQuotes);
                    String indexSql = "CONSTRAINT \"" + indexName + "\" UNIQUE (" + String.join(",", columnNames) + ")";
                    sql.append(" ").append(indexSql);
                }

                sql.append(")");
                statement.execute(sql.toString());
                LOGGER.info("oracle成功创建表 " + tableName);
                return true;
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (statement != null) {
                    if (e != null) {
                        try {
                            statement.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        statement.close();
                    }
                }

            }
        } catch (SQLException e) {
            // DDL errors are logged with the full statement and reported as false instead of being
            // thrown.
            LOGGER.error("oracle createTable发生异常【" + sql + "】：", e);
            return false;
        }
    }

    /**
     * USER_TABLES lists only the connected user's tables. The name is compared exactly, which
     * matches the case kept by the quoted CREATE TABLE.
     */
    private boolean existsTable(Connection connection, String tableName) {
        String sql = "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME =" + quoteLiteral(tableName);
        List<Map<String, Object>> result = this.query(connection, sql);
        return CollectionUtils.isNotEmpty(result);
    }

    /**
     * Widens an existing table: it reads the current column names from USER_TAB_COLUMNS and adds
     * only the names not already there. Existing columns are never retyped or dropped. It returns
     * false when nothing was added.
     */
    private boolean updateTable(Connection connection, String tableName, Map<String, Object> columns) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE \"").append(tableName).append("\" ");

        try {
            Statement statement = connection.createStatement();
            Throwable e = null;

            try {
                String columnSql = "SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = " + quoteLiteral(tableName);
                List<Map<String, Object>> columnList = this.query(connection, columnSql);
                List<String> existingColumns = columnList.stream().map(p -> MapUtils.getString(p, "COLUMN_NAME")).collect(Collectors.toList());
                Map<String, String> addColumns = new HashMap<>();

                for (Map.Entry<String, Object> entry : columns.entrySet()) {
                    String columnName = entry.getKey();
                    String dataType = (String) entry.getValue();
                    String dbType = getColumnType(dataType);
                    // The comparison is case-sensitive, because the stored names keep the case of
                    // the quoted names used at creation.
                    if (!existingColumns.contains(columnName)) {
                        addColumns.put(columnName, dbType);
                    }
                }

                if (MapUtils.isEmpty(addColumns)) {
                    LOGGER.info("oracle表结构未变更，update表结构结束");
                    return false;
                }

                sql.append("ADD (");

                // All new columns go into a single ALTER TABLE "t" ADD ("a" T,"b" T), so they are
                // added together.
                for (Map.Entry<String, String> entry : addColumns.entrySet()) {
                    String columnName = entry.getKey();
                    String dbType = entry.getValue();
                    sql.append("\"").append(columnName).append("\" ").append(dbType).append(",");
                }

                sql.setLength(sql.length() - 1);
                sql.append(")");
                statement.executeUpdate(sql.toString());
                LOGGER.info("oracle成功修改表 " + tableName);
                return true;
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (statement != null) {
                    if (e != null) {
                        try {
                            statement.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        statement.close();
                    }
                }

            }
        } catch (SQLException e) {
            LOGGER.error("oracle updateTable发生异常【" + sql + "】：", e);
            return false;
        }
    }

    /**
     * Maps the type names used in table_fields and table_tags to Oracle column types. Every
     * numeric type shares NUMBER(38,9), and Boolean is NUMBER(1). Unknown names log an error and
     * return null.
     */
    private static String getColumnType(String type) {
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = "VARCHAR2(255)";
                break;
            case "Integer":
            case "Long":
            case "Double":
                columnType = "NUMBER(38,9)";
                break;
            case "Boolean":
                columnType = "NUMBER(1)";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            default:
                LOGGER.error("未支持的类型：{}", type);
                break;
        }

        return columnType;
    }

    /**
     * Reverses TO_CHAR output for getFirstOrLastValue. "1" gives true; any other Boolean text goes
     * through Boolean.valueOf, so "0" gives false. Integer and Long parsing throws
     * NumberFormatException on text with decimals, such as "3.5".
     */
    private static Object getColumnValue(String type, String value) {
        if (value == null) {
            return null;
        } else {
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
                    if ("1".equals(value)) {
                        return true;
                    }

                    return Boolean.valueOf(value.toString());
                default:
                    LOGGER.error("未支持的类型：{}", type);
                    return value;
            }
        }
    }

    /**
     * Wraps the text in single quotes and doubles embedded ones, so "it's" becomes 'it''s'. null
     * becomes the literal 'null' through String.valueOf.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Double-quotes the name and doubles embedded quotes, so a"b becomes "a""b". Quoted
     * identifiers in Oracle are case-sensitive.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    private Connection getConnection(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String dsConnectType = rs.getStr("connect_type");
            String dsUrl = rs.getStr("url");
            String dsUser = rs.getStr("username");
            String dsPassword = rs.getStr("password");
            String dsDatabase = rs.getStr("database");

            try {
                String firstUrl = null;
                EnumConnectType enumConnectType = EnumConnectType.of(dsConnectType);
                if (EnumConnectType.IP.equals(enumConnectType)) {
                    String ipPort = rs.getStr("ip_port");
                    if (StringUtils.isBlank(ipPort)) {
                        LOGGER.error("系统数据存储服务-->oracle连接异常，ip和端口不允许为空：");
                        throw new SystemStoreException("系统数据存储服务-->oracle连接异常，ip和端口不允许为空：");
                    }

                    if (StringUtils.isBlank(dsDatabase)) {
                        LOGGER.error("系统数据存储服务-->oracle连接异常，sid不允许为空：");
                        throw new SystemStoreException("系统数据存储服务-->oracle连接异常，sid不允许为空：");
                    }

                    firstUrl = String.format("jdbc:oracle:thin:@%s:%s", ipPort, dsDatabase);
                } else {
                    if (!EnumConnectType.JDBC.equals(enumConnectType)) {
                        throw new SystemStoreException(String.format("暂未支持的数据库连接类型:【%s】", dsConnectType));
                    }
                    firstUrl = dsUrl;
                }

                Class.forName("oracle.jdbc.OracleDriver");
                return DriverManager.getConnection(firstUrl, dsUser, dsPassword);
            } catch (Exception ex) {
                LOGGER.error("=====================================oracle无法连接=======================================");
                LOGGER.error("存储服务-->oracle连接异常，请检测配置【{}】，异常信息：", this.url, ex);
                KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_oracle_store连接异常，请检测配置【" + this.url + "】，异常信息：：" + ex);
                throw new AppException(ex);
            }
        } else {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
    }

    private Map<String, String> getUpperFieldMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {
        Map<String, String> result = new HashMap<>();
        if (tableTags != null && tableTags.size() > 0) {
            for (String field : tableTags.keySet()) {
                result.put(field, field);
            }
        }

        if (tableFields != null && tableFields.size() > 0) {
            for (String field : tableFields.keySet()) {
                result.put(field, field);
            }
        }

        return result;
    }

    /**
     * Merges tags and fields into one name-to-type map. Fields are added last and win on shared
     * names. {entity_id: String} plus {value: Double} gives both entries.
     */
    private Map<String, Object> getFieldTypeMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {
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
     * Renames the key ID to id in each input row, in place, then returns shallow copies. Null or
     * empty input gives an empty list, never null; rs is not read.
     */
    private List<Map<String, Object>> transferUpperResultToOrigin(RecordSet rs, List<Map<String, Object>> upperDataList) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (upperDataList != null && upperDataList.size() != 0) {
            for (Map<String, Object> upperDataItem : upperDataList) {
                if (upperDataItem.containsKey("ID")) {
                    upperDataItem.put("id", upperDataItem.remove("ID"));
                }

                Map<String, Object> resultItem = new HashMap<>();
                for (String key : upperDataItem.keySet()) {
                    resultItem.put(key, upperDataItem.get(key));
                }

                result.add(resultItem);
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * Fetches raw rows in time order and seeds each entity_property key's previous value from
     * last() over the preceding window. It then feeds (previous, current) pairs to
     * AdjacentUtils.getAdjacent. With a seeded 10 and rows 12 then 15, the calls get (10, 12) and
     * then (12, 15). Any failure gives an empty list.
     */
    private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try {
                String aggMode = rs.getStr("agg_mode");
                String dbName = rs.getStr("database");
                String tableName = rs.getStr("table_name");
                String sql = this.getAdjacentSql(aggMode, dbName, tableName, entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> mapList = this.query(rs, sql);
                Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
                // look back 30 days for the previous value
                Long beforeOneMonth = startTime - 2592000000L;
                List<Map<String, Object>> lastData = this.last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
                if (lastData != null) {
                    for (Map<String, Object> dataItem : lastData) {
                        if (dataItem.get("value") == null) {
                            continue;
                        }
                        // Keys use entity_id + "_" + custom_property_id, the same form used when
                        // the loops below read and update the previous value.
                        String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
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
                            // Null or blank cells are skipped and do not update the previous
                            // value, so the next value pairs with the last non-blank one. A key
                            // with no previous value passes null.
                            if (!"time".equals(key) && !"entity_id".equals(key) && (mapEntry.getValue() != null
                                    && !StringUtils.isBlank(mapEntry.getValue().toString()))) {
                                Double currentValue = Double.parseDouble(mapEntry.getValue().toString());
                                String customPropertyId = key;
                                Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityId + "_" + customPropertyId), currentValue);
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

                    for (Map<String, Object> mapItem : mapList) {
                        if (mapItem.get("value") != null && !StringUtils.isBlank(mapItem.get("value").toString())) {
                            String custom_property_id = mapItem.get("custom_property_id").toString();
                            Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                            Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(mapItem.get("entity_id") + "_" + custom_property_id), currentValue);
                            preCustomPropertyIdValue.put(mapItem.get("entity_id") + "_" + custom_property_id, currentValue);
                            mapItem.put("value", value);
                            // Times are converted to epoch milliseconds with
                            // DateUtil.objToTimeMillis, unlike the window aggregations, which
                            // report startTime.
                            mapItem.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
                            resultMapList.add(mapItem);
                        }
                    }

                    return resultMapList;
                }
            } catch (Exception e) {
                LOGGER.error("iiot_oracle_store查询相邻值数据聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}", rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
                return new ArrayList<>();
            }
        } else {
            LOGGER.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
            return new ArrayList<>();
        }
    }

    /**
     * Selects raw, unaggregated rows for the adjacent calculations; ORDER BY "time" makes the
     * previous-value chain follow time order. Returns null for empty lists or an unknown mode.
     */
    private String getAdjacentSql(String aggMode, String dbName, String tableName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            LOGGER.warn("getAdjacentSql实体ID列表不能为空");
            return null;
        } else if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            LOGGER.warn("getAdjacentSql属性ID列表不能为空");
            return null;
        } else {
            String sql = null;
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            if ("sequence".equals(aggMode)) {
                String entityIdsStr = entityIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                sql = String.format("select \"time\", \"entity_id\", \"custom_property_id\", \"value\" from \"%s\" where \"entity_id\" in (%s) and \"custom_property_id\" in (%s) and \"time\" >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')   and \"time\" < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') order by \"time\" ", tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
            } else if ("struct".equals(aggMode)) {
                String entityIdsStr = entityIds.stream().map(OracleStore::quoteLiteral).collect(Collectors.joining(","));
                String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::quoteIdentifier).collect(Collectors.joining(","));
                sql = String.format("select \"entity_id\", \"time\",%s from \"%s\" where \"entity_id\" in (%s) and \"time\" >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') and \"time\" < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') order by \"time\" ", customPropertyIdsStr, tableName, entityIdsStr, startTimeStr, endTimeStr);
            }

            return sql;
        }
    }

    /**
     * Builds a connection from an iiot_db_config map with the same URL rules as testConnection. In
     * "jdbc" mode, when no SID is found and database is blank, the URL is used as is. All failures
     * are wrapped in AppException, and the caller must close the connection.
     */
    private Connection createConnection(Map<String, Object> dbConfigMap) {
        try {
            String connectType = MapUtils.getString(dbConfigMap, "connect_type");
            String username = MapUtils.getString(dbConfigMap, "username");
            String password = MapUtils.getString(dbConfigMap, "password");
            String connectUrl = null;
            if ("ip".equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                String database = MapUtils.getString(dbConfigMap, "database");
                connectUrl = String.format("jdbc:oracle:thin:@%s:%d:%s", ip, port, database);
            } else {
                if (!"jdbc".equals(connectType) && !StringUtils.isBlank(connectType)) {
                    throw new AppException("不支持的connectType：" + connectType);
                }

                String url = MapUtils.getString(dbConfigMap, "url");
                String database = MapUtils.getString(dbConfigMap, "database");
                String sid = OracleDbUtils.getSidFromJDBCUrl(url);
                if (StringUtils.isNotBlank(sid)) {
                    connectUrl = url.substring(0, url.indexOf(sid) + sid.length());
                } else {
                    connectUrl = StringUtils.isNotBlank(database) ? url + ":" + database : url;
                }
            }

            Class.forName("oracle.jdbc.OracleDriver");
            return DriverManager.getConnection(connectUrl, username, password);
        } catch (Exception e) {
            throw new AppException("获取Oracle数据库连接发生异常", e);
        }
    }

    /**
     * Reads every remaining row into a map through createRowMap. A null ResultSet gives an empty
     * list.
     */
    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        if (Objects.isNull(resultSet)) {
            return new LinkedList<>();
        } else {
            List<Map<String, Object>> resultList = new ArrayList<>();

            while (resultSet.next()) {
                Map<String, Object> rowMap = this.createRowMap(resultSet);
                resultList.add(rowMap);
            }

            return resultList;
        }
    }

    /**
     * Converts one row so values can be serialised. RAW columns become byte arrays and
     * timestamp-family columns become getString text. CLOB and NCLOB give their full text, BLOB
     * its toString, and interval types their stringValue. Keys are column labels.
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        List<Tuple<String, Integer>> columns = new ArrayList<>();

        OracleType oracleType;
        for (int i = 1; i <= meta.getColumnCount(); ++i) {
            String colLabel = meta.getColumnLabel(i);
            oracleType = OracleType.toOracleType(meta.getColumnType(i));
            // raw columns are read first
            if (SystemStoreConstant.RAW_TYPE_SET.contains(oracleType)) {
                columns.add(0, new Tuple(colLabel, meta.getColumnType(i)));
            } else {
                columns.add(new Tuple(colLabel, meta.getColumnType(i)));
            }
        }

        Map<String, Object> rowMap = new HashMap<>();

        for (Tuple<String, Integer> column : columns) {
            String columnLabel = column.getItem1();
            oracleType = OracleType.toOracleType(column.getItem2());
            if (SystemStoreConstant.RAW_TYPE_SET.contains(oracleType)) {
                byte[] bytes = resultSet.getBytes(columnLabel);
                rowMap.put(columnLabel, bytes);
            } else if (SystemStoreConstant.TIMESTAMP_TYPE_SET.contains(oracleType)) {
                String strValue = resultSet.getString(columnLabel);
                rowMap.put(columnLabel, strValue);
            } else {
                Object objValue = resultSet.getObject(columnLabel);
                if (objValue instanceof CLOB) {
                    // The CLOB length is cast to int, so the whole content is read in a single
                    // getSubString call starting at position 1.
                    String strValue2 = ((CLOB) objValue).getSubString(1L, (int) ((CLOB) objValue).length());
                    rowMap.put(columnLabel, strValue2);
                } else if (objValue instanceof NCLOB) {
                    String strValue2 = ((NCLOB) objValue).getSubString(1L, (int) ((NCLOB) objValue).length());
                    rowMap.put(columnLabel, strValue2);
                } else if (objValue instanceof BLOB) {
                    rowMap.put(columnLabel, objValue.toString());
                } else if (objValue instanceof INTERVALDS) {
                    rowMap.put(columnLabel, ((INTERVALDS) objValue).stringValue());
                } else if (objValue instanceof INTERVALYM) {
                    rowMap.put(columnLabel, ((INTERVALYM) objValue).stringValue());
                } else {
                    rowMap.put(columnLabel, objValue);
                }
            }
        }

        return rowMap;
    }

    /**
     * Lists schema names from SYS.DBA_USERS, optionally filtered by a case-sensitive LIKE on
     * %keyWord%. The keyword is bound, not inlined. Results pass through a HashSet, so duplicates
     * are removed and the order is not kept.
     */
    @MethodService(name = "getDatabaseNames",description = "查询数据库名称（schema）列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = this.createConnection(dbConfigMap);
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT DISTINCT USERNAME FROM SYS.DBA_USERS");
            if (StringUtils.isNotBlank(keyWord)) {
                sb.append(" WHERE USERNAME LIKE ?");
            }
            statement = conn.prepareStatement(sb.toString());
            if (StringUtils.isNotBlank(keyWord)) {
                statement.setString(1, "%" + keyWord + "%");
            }
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            Set<Object> result = new HashSet<>();
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("查询数据库名称列表失败，详情：" + e.getMessage(), e);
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
     * Lists table names owned by the database schema, optionally filtered by keyword, paged with
     * ROWNUM. Owner is matched exactly, so the schema name must use the case Oracle stores. There
     * is no ORDER BY, and the HashSet at the end drops row order.
     */
    @MethodService(name="searchTables",description = "查询数据库表列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        // A null or non-positive limit becomes 1000, and a non-positive offset becomes 0.
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset <= 0) {
            offset = 0;
        }
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = this.createConnection(dbConfigMap);
            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                where = " AND table_name LIKE ?";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT table_name FROM (")
                    .append("SELECT t.table_name, ROWNUM AS rn FROM (")
                    .append("SELECT table_name FROM all_tables ")
                    .append("WHERE owner = ?");
            if (StringUtils.isNotBlank(where)) {
                sb.append(where);
            }
            // The outer filter keeps rn in (offset, offset + limit], so offset 20 with limit 10
            // returns rows 21 to 30.
            sb.append(") t ")
                    .append(") ")
                    .append("WHERE rn > ")
                    .append(offset)
                    .append(" AND rn <= ")
                    .append(offset + limit);
            statement = conn.prepareStatement(sb.toString());
            statement.setString(1, database);
            if (StringUtils.isNotBlank(keyWord)) {
                statement.setString(2, "%" + keyWord + "%");
            }
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            Set<Object> result = new HashSet<>();
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("查询数据库表列表失败，详情：" + e.getMessage(), e);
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
     * Describes a table's columns: name, type, length, nullability, primary-key flag and comment.
     * The result carries the rows under data and UI descriptors under fields and columns. Unquoted
     * aliases come back upper-cased, which matches the keys in getColumns.
     */
    @MethodService(name="getSchema",description = "查询某表表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = this.createConnection(dbConfigMap);
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ")
                    .append("cols.column_name, ")
                    .append("cols.data_type, ")
                    .append("cols.data_length AS character_maximum_length, ")
                    .append("(CASE WHEN cols.nullable = 'Y' THEN 'YES' ELSE 'NO' END) AS is_nullable, ")
                    .append("(CASE WHEN cons.constraint_type = 'P' THEN 'PRI' ELSE '' END) AS column_key, ")
                    .append("comm.comments AS column_comment ")
                    .append("FROM all_tab_columns cols ")
                    .append("LEFT JOIN all_cons_columns cons_cols ON cols.table_name = cons_cols.table_name AND cols.column_name = cons_cols.column_name AND cons_cols.position IS NOT NULL ")
                    .append("LEFT JOIN all_constraints cons ON cons_cols.constraint_name = cons.constraint_name AND cons.constraint_type = 'P' ")
                    .append("LEFT JOIN all_col_comments comm ON cols.table_name = comm.table_name AND cols.column_name = comm.column_name ")
                    .append("WHERE cols.owner = ?")
                    .append(" AND cols.table_name = ?");
            statement = conn.prepareStatement(sb.toString());
            statement.setString(1, database);
            statement.setString(2, tableName);
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> dbResultMapList = processResult(resultSet);
            Map<String, Object> result = new HashMap<>();
            result.put("data", dbResultMapList);
            result.put("fields", getSchemaFieldsMap());
            result.put("columns", getSchemaColumnsMap());
            return result;
        } catch (Exception e) {
            throw new AppException("查询某表表结构失败，详情：" + e.getMessage(), e);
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
     * Builds one column descriptor per getColumns entry, for displaying getSchema's rows.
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

    /**
     * Builds one property descriptor per getColumns entry, keyed by column name, with ids such as
     * iiot_oracle_store.COLUMN_NAME@Property.
     */
    private Map<String, Object> getSchemaFieldsMap() {
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_oracle_store";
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
     * LinkedHashMap keeps the display order. The keys must equal the upper-cased labels that
     * getSchema's query returns.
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

    /**
     * Returns a page of rows from "database"."tableName", with embedded double quotes doubled,
     * paged by ROWNUM over (offset, offset + limit]. limit and offset are not defaulted here. Each
     * row also carries the paging column as RN.
     */
    @MethodService(name = "preview",description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String tableName, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = this.createConnection(dbConfigMap);
            statement = conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM (")
                    .append("SELECT t.*, ROWNUM AS rn ")
                    .append("FROM \"")
                    .append(String.valueOf(database).replace("\"", "\"\""))
                    .append("\".\"")
                    .append(String.valueOf(tableName).replace("\"", "\"\""))
                    .append("\" t")
                    .append(") ")
                    .append("WHERE rn > ")
                    .append(offset)
                    .append(" AND rn <= ")
                    .append(offset + limit);
            ResultSet resultSet = statement.executeQuery(sb.toString());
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
     * Counts all rows of "database"."tableName"; the unquoted alias comes back as COUNT, and an
     * empty or missing value gives 0.
     */
    @MethodService(name = "previewCount",description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = this.createConnection(dbConfigMap);
            statement = conn.createStatement();
            String sql = String.format("SELECT count(*) AS count FROM \"%s\".\"%s\"",
                    String.valueOf(database).replace("\"", "\"\""), String.valueOf(tableName).replace("\"", "\"\""));
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0L;
            }
            return MapUtils.getLongValue(resultMapList.get(0), "COUNT", 0L);
        } catch (Exception e) {
            throw new AppException("预览某表数据总数失败，详情：" + e.getMessage(), e);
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
     * Runs caller-supplied SQL, paged by ROWNUM and with a null or non-positive limit defaulting
     * to 1000. Every semicolon in the text is removed and unqualified table names are prefixed
     * with database by paddingSchema. Each returned row also carries RN.
     */
    @MethodService(name = "customQuery",description = "自定义SQL查询数据")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String sql, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset <= 0) {
            offset = 0;
        }
        Connection conn = null;
        Statement statement = null;
        try {
            sql = sql.replaceAll(";", "");
            sql = this.paddingSchema(sql, database);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = this.createConnection(dbConfigMap);
            statement = conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM (")
                    .append("SELECT t.*, ROWNUM AS rn ")
                    .append("FROM (")
                    .append(sql)
                    .append(") t")
                    .append(")")
                    .append("WHERE rn > ")
                    .append(offset)
                    .append(" AND rn <= ")
                    .append(offset + limit);
            ResultSet resultSet = statement.executeQuery(sb.toString());
            return processResult(resultSet);
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据失败，详情：" + e.getMessage(), e);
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
     * Counts the rows the prepared query would return, with the same semicolon removal and schema
     * prefixing as customQuery, so the total matches its pages.
     */
    @MethodService(name = "customQueryCount",description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String sql) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
                .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            sql = sql.replaceAll(";", "");
            sql = this.paddingSchema(sql, database);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = this.createConnection(dbConfigMap);
            statement = conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT count(*) AS count ")
                    .append("FROM (")
                    .append(sql)
                    .append(")");
            ResultSet resultSet = statement.executeQuery(sb.toString());
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0L;
            }
            return MapUtils.getLongValue(resultMapList.get(0), "COUNT", 0L);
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
     * Rewrites each match of SystemStoreConstant.PATTERN_DATABASE_TABLE. Group 1 is used as the
     * keyword, group 2 as the schema and group 3 as the table. A match without a schema becomes
     * keyword, a space, then schema.table, so FROM, empty and orders with schema APP give "FROM
     * APP.orders". A match that already has a schema is kept unchanged.
     */
    private String paddingSchema(String sql, String schema) {
        StringBuffer modifiedSql = new StringBuffer();
        Matcher matcher = SystemStoreConstant.PATTERN_DATABASE_TABLE.matcher(sql);
        while (matcher.find()) {
            String keyword = matcher.group(1);
            String schemaName = matcher.group(2);
            String tableName = matcher.group(3);
            String replacement;
            if (StringUtils.isBlank(schemaName)) {
                replacement = keyword + " " + schema + "." + tableName;
            } else {
                replacement = matcher.group(0);
            }
            // appendReplacement treats $ and \ in the replacement as group references and escapes,
            // so these characters in names are interpreted, not copied.
            matcher.appendReplacement(modifiedSql, replacement);
        }
        matcher.appendTail(modifiedSql);
        return modifiedSql.toString();
    }

    /**
     * Exports up to 200000 rows of a custom query as an Excel file through the
     * iiot_importexportexcel model's fileExport, using a single sheet. One extra row is requested
     * so an overflow can be detected without a separate count.
     */
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbConfigId, String database, String sql, String requestId) throws SQLException {
        Integer max_limit = 200000;
        List<Map<String, Object>> queryMapList = this.customQuery(rs, dbConfigId, database, sql, max_limit + 1, 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            throw new AppException("未查询到相关数据");
        }
        // With 200001 rows returned, a notice is stored in redis_utils under a key made from
        // requestId, with 120 passed as the third setString argument. The list is then cut to the
        // first 200000 rows.
        if (queryMapList.size() > max_limit.intValue()) {
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            redisRs.call("setString", key, msg, 120L);
            queryMapList = queryMapList.stream().limit(max_limit.intValue()).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        rs.getMeta().get("iiot_importexportexcel").call("fileExport",
                exportDatas, System.currentTimeMillis() + ".xlsx");
    }
}
