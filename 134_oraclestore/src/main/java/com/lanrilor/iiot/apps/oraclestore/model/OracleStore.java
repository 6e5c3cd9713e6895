package com.lanrilor.iiot.apps.oraclestore.model;

import com.lanrilor.iiot.apps.oraclestore.common.AdjacentType;
import com.lanrilor.iiot.apps.oraclestore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.oraclestore.common.DateUtil;
import com.lanrilor.iiot.apps.oraclestore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.oraclestore.common.OracleStoreConstant;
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
import java.time.ZoneOffset;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each record of this model is one storage target. Nearly every instance method requires the
 * RecordSet it is given to hold exactly one record; otherwise it throws AppException or returns
 * false.
 */
@Model(name = "iiot_oracle_store", type = Model.ModelType.Data, displayName = "oracle存储操作模型")
public class OracleStore extends BaseModel<OracleStore> {

    /**
     * Chooses how getConnection builds its JDBC URL: "ip" joins ip_port with database, and "jdbc"
     * uses url unchanged. Any other value makes getConnection throw AppException.
     */
    @Property(displayName = "连接类型ip、jdbc")
    private String connect_type;
    /**
     * A full Oracle thin URL. In jdbc mode getConnection uses it as is, and init parses its third
     * colon-separated part into database.
     */
    @Property(displayName = "url地址")
    private String url;
    /**
     * Host and port joined by a colon. In ip mode getConnection places it after
     * "jdbc:oracle:thin:@", and a blank value makes getConnection throw.
     */
    @Property(displayName = "ip:端口")
    private String ip_port;
    /**
     * username and password are passed to the driver as the user and password connection
     * properties.
     */
    @Property(displayName = "用户名")
    private String username;
    @Property(displayName = "密码")
    private String password;
    /**
     * Holds the SID. In jdbc mode init overwrites it with the value parsed from url; in ip mode it
     * must be non-blank for getConnection.
     */
    @Property(displayName = "SID")
    private String database;
    /**
     * Written unquoted into all generated SQL, so Oracle resolves it the same way whether or not a
     * builder upper-cases it first.
     */
    @Property(displayName = "表名")
    private String table_name;

    /**
     * The code compares this value with "sequence" and "struct" to pick the table layout. Some
     * branches send every other value to one of the two layouts, so the field should hold only
     * these two strings.
     */
    @Property(displayName = "聚合模式")
    @Selection(multiple = true, values = {
            @Option(value = "时序存储", label = "sequence"),
            @Option(value = "结构化存储", label = "struct")
    })
    private String agg_mode;

    /**
     * Maps each upper-cased column name to the spelling given in init, with tags and fields
     * merged. transferUpperResultToOrigin uses it to rename result keys back to that spelling.
     */
    @Property(displayName = "字段映射")
    private Map<String, String> columnsMap;

    /**
     * Maps each original column name to its type name, such as String, Integer, Long, Double,
     * Boolean, JSON or DateTime. getFirstOrLastValue uses it to turn struct values fetched as text
     * back into typed values.
     */
    @Property(displayName = "字段类型映射")
    private Map<String, Object> columnsTypeMap;

    private static final Logger logger = LoggerFactory.getLogger(OracleStore.class);

    /**
     * Creates or updates the configuration record named by connectMap's id, then brings the Oracle
     * table in line with table_fields and table_tags. Every failure is only logged, and the method
     * returns nothing, so a caller cannot tell success from failure.
     */
    public void init(RecordSet rs, Map<String, Object> connectMap) {
        String connectType = (String) connectMap.get("connect_type");
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        // connect_type is checked first because it decides which branch looks up the existing
        // record; without it nothing is saved.
        if (StringUtils.isBlank(connectType)) {
            logger.error("oracle init失败，参数connect_type不能为空");
            return;
        }
        // 保存存储配置，并创建或更新表
        Connection conn = null;
        try {
            // 先判断有没有iiot数据，
            List<Map<String, Object>> storeMapList = null;
            // Both branches search by id for at most one record. An unknown connect_type leaves
            // storeMapList null, and the record is then created.
            if ("jdbc".equals(connectType)) {
                String url = (String) connectMap.get("url");
                // 先查询当前模型里面有没有该条数据
                storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
                // getSidFromUrl throws AppException for a URL without the thin prefix, and the
                // catch below only logs it. For other URL shapes it returns null, and null is
                // stored as database.
                String sid = getSidFromUrl(url);
                // 保存数据库数据
                connectMap.put("database", sid);

            } else if ("ip".equals(connectType)) {
                String ipPort = (String) connectMap.get("ip_port");
                // 先查询当前模型里面有没有该条数据
                storeMapList = rs.search(Filter.equal("id", connectMap.get("id")), Collections.singletonList("id"), 1, 0, "");
            }
            // A null search result and an empty one both give false, so either leads to create.
            boolean exist = !Objects.isNull(storeMapList) && !storeMapList.isEmpty();
            // The record is saved from this copy so that the nested table_fields and table_tags
            // maps are not written into it. connectMap still holds them for the steps below.
            Map<String, Object> connectMapNew = new HashMap<>(connectMap);
            connectMapNew.remove("table_fields");
            connectMapNew.remove("table_tags");
            // 获取字段
            Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
            Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");
            // 先记录字段映射
            Map<String, String> columnsFields = getUpperFieldMap(tableTags, tableFields);
            connectMapNew.put("columnsMap", columnsFields);
            // 获取字段对应类型
            Map<String, Object> columnsFieldTypes = getFieldTypeMap(tableTags, tableFields);
            connectMapNew.put("columnsTypeMap", columnsFieldTypes);
            if (!exist) {
                // After create, rs holds only the new record, which createOrUpdateTable and
                // getConnection below require.
                rs = rs.create(Collections.singletonList(connectMapNew));
            } else {
                // browse loads the existing record by the id the search found, so update writes to
                // it and rs again holds exactly one record.
                rs = rs.browse(new String[]{MapUtils.getString(storeMapList.get(0), "id")});
                rs.update(connectMapNew);
            }
            // 添加表和字段
            if (!Objects.isNull(tableFields) && !tableFields.isEmpty()) {
                String tableName = (String) connectMap.get("table_name");
                createOrUpdateTable(rs, tableName, tableFields, tableTags);
            }
        } catch (Exception ex) {
            logger.error("init oracle_store失败：" + ex);
        }
    }

    //测试数据源是否可用，判断连通性
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) throws SQLException {
        // Opens a temporary connection from connectMap without saving anything and runs SELECT 1
        // FROM DUAL. It returns (true, "") when a row comes back and (false, message) on any
        // failure. In ip mode it reads the ip, port and database keys, whereas getConnection reads
        // ip_port from the stored record.
        String connectType = (String) connectMap.get("connect_type");
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        // 验证连通性
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String connectUrl = null;
            if ("ip".equals(connectType)) {
                String ip = MapUtils.getString(connectMap, "ip");
                int port = MapUtils.getIntValue(connectMap, "port");
                String database = MapUtils.getString(connectMap, "database");
                // 创建连接字符串
                connectUrl = String.format("jdbc:oracle:thin:@%s:%d:%s", ip, port, database);
            } else if ("jdbc".equals(connectType) || StringUtils.isBlank(connectType)) {
                String url = (String) connectMap.get("url");
                String sid = getSidFromUrl(url);
                if (StringUtils.isNotBlank(sid)) {
                    // Cuts the URL right after the SID, which drops any "?..." parameters; for
                    // example "jdbc:oracle:thin:@h:1521:S?x=1" becomes
                    // "jdbc:oracle:thin:@h:1521:S". indexOf finds the first place where the SID
                    // text occurs.
                    connectUrl = url.substring(0, url.indexOf(sid) + sid.length());
                } else {
                    // When no SID can be parsed, the configured database is appended after a colon
                    // and used as the SID.
                    connectUrl = url + ":" + MapUtils.getString(connectMap, "database");
                }
            } else {
                throw new AppException("不支持的connectType：" + connectType);
            }
            // 注册Oracle驱动程序
            Class.forName("oracle.jdbc.OracleDriver");
            // 建立连接
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            properties.setProperty("connectTimeout", String.valueOf(5000));
            connection = DriverManager.getConnection(connectUrl, properties);
            // 检查连接是否有效
            statement = connection.createStatement();
            resultSet = statement.executeQuery("SELECT 1 FROM DUAL");
            // A working connection always gets one row back from DUAL, so false here means the
            // query returned nothing.
            boolean isConnected = resultSet.next();
            if (!isConnected) {
                return new Tuple<>(false, "连接失败");
            }
            return new Tuple<>(true, "");
        } catch (Exception e) {
            logger.error("Oracle连通性测试失败", e);

            return new Tuple<>(false, e.getMessage());
        } finally {
            // 释放资源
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

    // ===================================表结构操作
    public boolean existsTable(RecordSet rs, String tableName) {
        // Opens a connection from the single configuration record, checks USER_TABLES for the
        // name, and closes the connection. A SQLException, including one from close, gives false.
        // A connection failure is an AppException from getConnection and propagates, as does a
        // RecordSet that does not hold exactly one record.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try (Connection connection = getConnection(rs)) {
                return existsTable(connection, tableName);
            } catch (SQLException e) {
                logger.error("oracle existsTable发生异常：" + e);
                return false;
            }
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Public wrapper around the Connection overload. Unlike existsTable, it returns false instead
     * of throwing when rs does not hold one record.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        if (rs != null && rs.size() == 1) {
            try (Connection connection = getConnection(rs)) {
                return createTable(connection, tableName, tableFields, tableTags);
            } catch (SQLException e) {
                logger.error("oracle createTable发生异常：" + e);
                return false;
            }
        } else {
            logger.warn("oracle创建表失败，参数rs期望单一记录");
            return false;
        }
    }

    /**
     * Adds only the columns the table lacks. A null or empty map returns false before any
     * connection is opened.
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (Objects.isNull(columns) || columns.isEmpty()) {
                return false;
            }
            try (Connection connection = getConnection(rs)) {
                return updateTable(connection, tableName, columns);
            } catch (SQLException e) {
                logger.error("oracle updateTable发生异常：" + e);
                return false;
            }
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Drops the table named in the record. Errors are logged and not thrown, and a blank
     * table_name does nothing.
     */
    public void dropTable(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try (Connection connection = getConnection(rs)) {
                String tableName = rs.getStr("table_name");
                if (StringUtils.isNotBlank(tableName)) {
                    // Upper-casing matches the name createTable gave the table.
                    String sql = "DROP TABLE " + tableName.toUpperCase() + "";
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.executeUpdate();
                    } catch (SQLException e) {
                        logger.error("oracle dropTable发生异常【" + sql + "】：" + e);
                    }
                }
            } catch (Exception e) {
                logger.error("oracle dropTable发生异常：" + e);
            }
        } else {
            throw new AppException("dropTable参数rs异常，期望单一记录");
        }
    }

    // 检查重复数据
    public List<Map<String, Object>> checkExistsData(RecordSet rs, List<Map<String, Object>> dataList, List<String> columns) {
        // Returns the stored rows that match any of the given records on the key columns. The rows
        // are renamed to their original spelling and their time columns are converted by DateUtil.
        // It returns null for empty input or on any failure, and throws when rs is not one record.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (Objects.isNull(dataList) || dataList.isEmpty()) {
                return null;
            }
            if (Objects.isNull(columns)) {
                return null;
            }
            // Copied so that removing custom_property_id below leaves the caller's list unchanged.
            List<String> columnsFinal = new ArrayList<>(columns);
            try {
                String tableName = rs.getStr("table_name").toUpperCase();
                String sql = String.format("SELECT * FROM %s WHERE ", tableName);
                List<String> whereList = new ArrayList<>();
                String aggMode = rs.getStr("agg_mode");
                if (!"sequence".equals(aggMode)) {
                    // 结构化模式此字段是tag，拼接条件没加
                    columnsFinal.remove("custom_property_id");
                }
                // Each record becomes one parenthesised AND group, and the groups are joined with
                // OR. Example with key columns [entity_id, value] and record {entity_id: e1,
                // value: 3}: (ENTITY_ID='e1' AND VALUE=3).
                for (Map<String, Object> data : dataList) {
                    StringBuilder whereBuilder = new StringBuilder();
                    whereBuilder.append("(");
                    List<String> andWheres = new ArrayList<>();
                    for (String column : columnsFinal) {
                        // A record that lacks a key column ends its group at that column, so the
                        // group compares only the columns before it.
                        if (!data.containsKey(column)) {
                            break;
                        }
                        Object value = data.get(column);
                        String valueStr;
                        if (column.equals("time")) {
                            // time is compared through TO_TIMESTAMP, so its value must be text of
                            // the YYYY-MM-DD HH24:MI:SS.FF shape.
                            valueStr = "TO_TIMESTAMP(" + toSqlLiteral(value) + ",'YYYY-MM-DD HH24:MI:SS.FF')";
                        } else if (value instanceof Number || value instanceof Boolean) {
                            valueStr = String.valueOf(value);
                        } else {
                            valueStr = toSqlLiteral(value);
                        }
                        andWheres.add(String.format("%s=%s", column.toUpperCase(), valueStr));
                    }
                    whereBuilder.append(String.join(" AND ", andWheres));
                    whereBuilder.append(")");
                    whereList.add(whereBuilder.toString());
                }
                sql += String.join(" OR ", whereList);
                // query returns an empty list when the SQL fails, so a failed lookup reads as no
                // duplicates found.
                List<Map<String, Object>> queryResult = query(rs, sql);
                List<Map<String, Object>> result = transferUpperResultToOrigin(rs, queryResult);

                if (result != null) {
                    for (Map<String, Object> resultItem : result) {
                        if (resultItem.containsKey("ID")) {
                            resultItem.put("id", resultItem.remove("ID"));
                        }
                        // time, exec_time, start_time and end_time are each converted from the
                        // driver's time object with DateUtil.getTimestampFromOracleTime. Other
                        // columns keep the values the driver returned.
                        if (resultItem.containsKey("time")) {
                            resultItem.put("time", DateUtil.getTimestampFromOracleTime(resultItem.get("time")));
                        }
                        if (resultItem.containsKey("exec_time")) {
                            resultItem.put("exec_time", DateUtil.getTimestampFromOracleTime(resultItem.get("exec_time")));
                        }
                        if (resultItem.containsKey("start_time")) {
                            resultItem.put("start_time", DateUtil.getTimestampFromOracleTime(resultItem.get("start_time")));
                        }
                        if (resultItem.containsKey("end_time")) {
                            resultItem.put("end_time", DateUtil.getTimestampFromOracleTime(resultItem.get("end_time")));
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                logger.error("checkExistsData异常", e);
                return null;
            }
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    /**
     * Inserts all records in one JDBC batch. The column list is the union of keys across all
     * records, in the order first seen, and a record that lacks a column binds null for it.
     * Returns false on a SQLException and throws AppException when rs is not one record.
     */
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) throws SQLException {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            Connection connection = null;
            PreparedStatement statement = null;
            String tableName = rs.getStr("table_name").toUpperCase();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ").append(tableName).append(" (");
            try {
                // 字段名统一转为大写，并收集所有列名
                List<Map<String, Object>> finalFields = new ArrayList<>();
                List<String> columnList = new ArrayList<>();
                // Example: records {a:1} and {a:2, b:3} give columns [A, B] and bind the rows (1,
                // null) and (2, 3).
                for (Map<String, Object> fieldItem : fields) {
                    Map<String, Object> fieldNew = new HashMap<>();
                    for (String key : fieldItem.keySet()) {
                        String keyUpper = key.toUpperCase();
                        fieldNew.put(keyUpper, fieldItem.get(key));
                        if (columnList.indexOf(keyUpper) < 0) {
                            columnList.add(keyUpper);
                        }
                    }
                    finalFields.add(fieldNew);
                }
                // 拼接sql
                Map<String, Object> firstRecord = fields.get(0);
                for (String columnName : columnList) {
                    sql.append(columnName.toUpperCase()).append(",");
                }

                // Removes the trailing comma left by the loop over column names.
                sql.setLength(sql.length() - 1);
                sql.append(") VALUES ");
                sql.append("(");

                for (int i = 0; i < columnList.size(); i++) {
                    sql.append("?,");
                }

                sql.setLength(sql.length() - 1);
                sql.append(")");

                connection = getConnection(rs);
                statement = connection.prepareStatement(sql.toString());
                for (Map<String, Object> record : finalFields) {
                    int parameterIndex = 1;
                    for (String column : columnList) {
                        Object value = record.get(column);
                        // The four time columns are bound as java.sql.Timestamp, so their values
                        // must be text in Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.fffffffff]
                        // form.
                        if (column.equals("START_TIME") || column.equals("END_TIME") || column.equals("TIME") || column.equals("EXEC_TIME")) {
                            value = Timestamp.valueOf(value.toString());
                        }
                        statement.setObject(parameterIndex, value);
                        parameterIndex++;
                    }
                    statement.addBatch();
                }
                // 执行批处理
                int[] result = statement.executeBatch();
                logger.info("oracle成功插入 " + result.length + " 条数据");
                return true;
            } catch (SQLException e) {
                logger.error("oracle createData发生异常【" + sql + "】：", e);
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

    // 根据传入数据中的id进行更新
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
        // Sets every key of valueMap as a column of the row whose ID equals valueMap's id. If id
        // is among the keys, ID is also written with its own value.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            Connection connection = null;
            PreparedStatement statement = null;

            String tableName = rs.getStr("table_name").toUpperCase();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append(tableName).append(" SET ");
            try {
                // Placeholders follow keySet order and values are bound in values() order. Both
                // walk the same unmodified map, so each value lines up with its column.
                for (String columnName : valueMap.keySet()) {
                    sql.append(columnName.toUpperCase()).append(" = ?, ");
                }
                // Removes the trailing ", " after the last assignment.
                sql.setLength(sql.length() - 2);
                sql.append(" WHERE ID = ?");

                connection = getConnection(rs);
                statement = connection.prepareStatement(sql.toString());
                int index = 1;
                for (Object value : valueMap.values()) {
                    statement.setObject(index++, value);
                }
                // The WHERE placeholder always takes the last index, one past the bound values.
                statement.setObject(index, valueMap.get("id"));
                int result = statement.executeUpdate();
                logger.debug("oracle成功更新 " + result + " 条数据");
                // true means the statement ran, even if no row matched; the count is only logged.
                return true;
            } catch (SQLException e) {
                logger.error("oracle updateData发生异常【" + sql + "】：" + e);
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
     * Deletes the rows whose ID is in ids, binding one placeholder per id. Errors while closing
     * the statement or connection are ignored.
     */
    public boolean deleteData(RecordSet rs, List<String> ids) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (Objects.isNull(ids) || ids.isEmpty()) {
                logger.warn("deleteData参数ids不能为空");
                return false;
            }
            Connection connection = null;
            PreparedStatement statement = null;
            String tableName = rs.getStr("table_name");
            StringBuilder sql = new StringBuilder();
            // table_name is not upper-cased here, but an unquoted identifier is resolved by Oracle
            // as if it were written in upper case.
            sql.append("DELETE FROM ").append(tableName).append(" WHERE ID IN (");
            try {
                // Example: three ids give "IN (?,?,?)" once the trailing comma is removed.
                for (int i = 0; i < ids.size(); i++) {
                    sql.append("?,");
                }
                sql.setLength(sql.length() - 1);
                sql.append(")");

                connection = getConnection(rs);
                statement = connection.prepareStatement(sql.toString());

                for (int i = 0; i < ids.size(); i++) {
                    statement.setString(i + 1, ids.get(i));
                }

                int result = statement.executeUpdate();
                logger.debug("成功删除 " + result + " 条数据");
                return true;
            } catch (SQLException e) {
                logger.error("oracle deleteData发生异常【" + sql + "】：" + e);
                return false;
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        // no-op
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        //no-op
                    }
                }
            }
        } else {
            throw new AppException("deleteData参数rs异常，期望单一记录");
        }
    }

    // =============================数据查询
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Runs a filtered and paged SELECT *, turns LocalDateTime and oracle.sql.TIMESTAMP values
        // into formatted strings, and renames the upper-case columns back to their original names.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String tableName = rs.getStr("table_name");
            String sql = getSqlFromFilter(filter, tableName, limit, offset, order);
            List<Map<String, Object>> resultByQuery = query(rs, sql);
            // 把时间类型的值格式化为字符串
            for (Map<String, Object> dataItem : resultByQuery) {
                // Replacing the value of an existing key does not change the structure of a
                // HashMap, so the put calls inside this keySet loop do not break the iteration.
                for (String key : dataItem.keySet()) {
                    Object value = dataItem.get(key);
                    // 判断值是否为null
                    if (value == null) {
                        continue;
                    }
                    // 判断值是否为java.time.LocalDateTime
                    if (value instanceof java.time.LocalDateTime) {
                        // LocalDateTime has no zone, so it is read as UTC to get epoch
                        // milliseconds before formatting.
                        String timeStr = DateUtil.formatDateMilliSecond(((java.time.LocalDateTime) value).toInstant(ZoneOffset.UTC).toEpochMilli());
                        dataItem.put(key, timeStr);
                        // 判断值是否为Oracle Timestamp类型
                    } else if (value instanceof oracle.sql.TIMESTAMP) {
                        String timeStr;
                        try {
                            // If the driver timestamp cannot be read, the SQLException is rethrown
                            // unchecked and ends the whole search.
                            timeStr = DateUtil.formatDateMilliSecond(((oracle.sql.TIMESTAMP) value).timestampValue().getTime());
                        } catch (SQLException e) {
                            // 处理 SQLException
                            throw new RuntimeException(e);
                        }
                        dataItem.put(key, timeStr);
                    }
                }
            }
            List<Map<String, Object>> result = transferUpperResultToOrigin(rs, resultByQuery);
            return result;
        } else {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
    }

    // 根据filter查询数量
    public Long countData(RecordSet rs, Filter filter) {
        // Returns the number of rows that match the filter. The unquoted alias count comes back
        // from Oracle as COUNT, which is the key read here.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String tableName = rs.getStr("table_name");
            String sql = getCountSqlFromFilter(filter, tableName);
            List<Map<String, Object>> result = query(rs, sql);
            // A query that fails returns an empty list, and this path then reports 0.
            if (result.size() > 0) {
                return Long.parseLong(result.get(0).get("COUNT").toString());
            }
            return 0L;
        } else {
            throw new AppException("countData参数rs异常，期望单一记录");
        }
    }

    // 内部查询方法，异常时只记录日志并返回已读取的结果
    private List<Map<String, Object>> query(Connection conn, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            // 获取结果集的元数据
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            // 遍历结果集
            while (resultSet.next()) {
                // Rows are keyed by the column name the driver reports, so unquoted names arrive
                // in upper case and quoted aliases such as "entity_id" keep their case.
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            logger.error("oracle query发生异常【" + sql + "】：" + e);
        }
        return resultList;
    }

    /**
     * Runs raw SQL on a new connection from the configuration record and closes it afterwards. A
     * SQLException gives an empty list. A connection failure is thrown by getConnection as
     * AppException and propagates.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try (Connection conn = getConnection(rs)) {
                return query(conn, sql);
            } catch (SQLException e) {
                logger.error("oracle query发生异常【" + sql + "】：" + e);
                return new ArrayList<>();
            }
        } else {
            throw new AppException("query参数rs异常，期望单一记录");
        }
    }
    // =====================================聚合接口

    @MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Maximum per entity and property over [startTime, endTime); every result is stamped with
        // startTime as its time.
        return getNormalAggregation(rs, "MAX", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Minimum, built and shaped the same way as max.
        return getNormalAggregation(rs, "MIN", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Sum. In sequence mode, rows with a null VALUE are left out by the WHERE clause.
        return getNormalAggregation(rs, "SUM", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Average. Oracle's AVG skips nulls in both layouts.
        return getNormalAggregation(rs, "AVG", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Count of non-null values per entity and property. middle uses these counts to choose the
        // median's offset.
        return getNormalAggregation(rs, "COUNT", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Range of values per entity and property, computed as MAX minus MIN over [startTime,
        // endTime). It returns null when either id list is empty or when querying or reshaping
        // throws.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name");
            if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
                logger.warn("spread实体ID列表不能为空");
                return null;
            }
            if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
                logger.warn("spread属性ID列表不能为空");
                return null;
            }
            tableName = tableName.toUpperCase();
            // Entity ids are quoted with toSqlLiteral; for example [a, b] gives 'a','b' for the IN
            // list.
            String entityIdsStr = entityIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            String sql = null;
            // The sequence layout filters rows by CUSTOM_PROPERTY_ID. The struct layout instead
            // computes one range column per property, aliased with the property's own spelling.
            if ("sequence".equals(aggMode)) {
                String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
                sql = "SELECT MAX(VALUE)-MIN(VALUE) AS \"value\", ENTITY_ID AS \"entity_id\"," +
                        " CUSTOM_PROPERTY_ID AS \"custom_property_id\" FROM " +
                        tableName + " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                        " AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ")" +
                        " AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                        " AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                        " GROUP BY ENTITY_ID, CUSTOM_PROPERTY_ID";
            } else if ("struct".equals(aggMode)) {
                // Example for the struct layout with property temp: MAX(TEMP)-MIN(TEMP) AS "temp".
                String customPropertyIdsStr = customPropertyIds.stream().map(bean -> String.format("MAX(%s)-MIN(%s) AS \"%s\"",
                        bean.toUpperCase(), bean.toUpperCase(), bean)).collect(Collectors.joining(","));
                sql = "SELECT ENTITY_ID AS \"entity_id\"," + customPropertyIdsStr + " FROM " +
                        tableName + " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                        " AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                        " AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                        " GROUP BY ENTITY_ID";
            }
            try {
                List<Map<String, Object>> mapList = query(rs, sql);
                // Struct rows hold several property columns, so getStructResult splits them into
                // one map per property. Sequence rows already carry one value per entity and
                // property and only get the time added.
                if ("struct".equals(aggMode)) {
                    return getStructResult(mapList, startTime);
                } else {
                    for (Map<String, Object> map : mapList) {
                        map.put("time", startTime);
                    }
                    return mapList;
                }
            } catch (Exception e) {
                logger.error("oracle spread发生异常【" + sql + "】：" + e);
                return null;
            }
        } else {
            throw new AppException("spread参数rs异常，期望单一记录");
        }
    }


    @MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Earliest non-null value per entity and property in the interval, chosen by ascending
        // TIME.
        return getFirstOrLastValue(rs, "FIRST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Finds the median per entity and property in [startTime, endTime). It first counts the
        // non-null values with count, then fetches the middle row, or the average of the two
        // middle rows. Both ids lists must be non-empty, or it returns null.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name").toUpperCase();
            if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
                logger.warn("middle实体ID列表不能为空");
                return null;
            }
            if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
                logger.warn("middle属性ID列表不能为空");
                return null;
            }
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            List<Map<String, Object>> result = new ArrayList<>();
            // 1.查出每个entity_id+field_name的个数，再分页拼接查询，避免sql过长
            List<Map<String, Object>> countsList = count(rs, entityIds, customPropertyIds, startTime, endTime);
            int pageSize = 100;
            // Ceiling division; for example 250 pairs give 3 pages of at most 100 pairs each.
            int pageCount = (countsList.size() + pageSize - 1) / pageSize;
            for (int i = 0; i < pageCount; i++) {
                // skip and limit take the i-th slice of pairs; example page 1 covers pairs 100 to
                // 199.
                List<Map<String, Object>> currentList = countsList.stream().skip(i * pageSize).limit(pageSize).collect(Collectors.toList());
                List<String> sqlList = new ArrayList<>();
                for (Map<String, Object> counts : currentList) {
                    String entityId = MapUtils.getString(counts, "entity_id");
                    String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                    int count = MapUtils.getIntValue(counts, "value");
                    // A pair with no values in the interval has no median and is skipped.
                    if (count == 0) {
                        continue;
                    }
                    String sql;
                    if ("sequence".equals(aggMode)) {
                        // For an odd count, the median is the row at zero-based position count/2
                        // in value order; count 5 skips 2 rows and returns the third. For an even
                        // count, count/2-1 rows are skipped and the next two values are averaged;
                        // count 4 skips 1 and averages the second and third, taking the earlier
                        // TIME through MIN.
                        if (count % 2 == 1) {
                            sql = String.format("(SELECT TIME AS \"time\",VALUE AS \"value\",'%s' AS \"entity_id\",'%s' AS \"custom_property_id\" FROM " +
                                            "%s WHERE ENTITY_ID='%s' AND CUSTOM_PROPERTY_ID='%s' AND TIME>=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')" +
                                            " AND TIME<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  AND VALUE IS NOT NULL" +
                                            " ORDER BY VALUE OFFSET %s ROWS FETCH NEXT 1 ROWS ONLY)", entityId, custom_property_id, tableName,
                                    entityId, custom_property_id, startTimeStr, endTimeStr, count / 2);
                        } else {
                            // 为偶数，取中间两条数据的平均
                            sql = String.format("(SELECT MIN(TIME) AS \"time\", AVG(VALUE) AS \"value\",'%s' AS \"entity_id\",'%s' AS \"custom_property_id\" from " +
                                            "(SELECT * FROM %s WHERE ENTITY_ID='%s' AND CUSTOM_PROPERTY_ID='%s' AND TIME >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')" +
                                            " and TIME < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') AND VALUE IS NOT NULL" +
                                            " ORDER BY VALUE OFFSET %S ROWS FETCH NEXT 2 ROWS ONLY))", entityId, custom_property_id, tableName,
                                    entityId, custom_property_id, startTimeStr, endTimeStr, count / 2 - 1);
                        }
                        sqlList.add(sql);
                    } else {
                        // 结构化模式
                        if (count % 2 == 1) {
                            // The struct layout orders by the property column itself and filters
                            // only on ENTITY_ID. The property id appears as a literal
                            // custom_property_id.
                            sql = String.format("(SELECT TIME AS \"time\",%s AS \"value\",'%s' AS \"entity_id\",'%s' AS \"custom_property_id\" FROM %s " +
                                            "WHERE ENTITY_ID='%s' AND %s IS NOT NULL AND TIME>=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')" +
                                            " AND TIME<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  ORDER BY %s OFFSET %s ROWS FETCH NEXT 1 ROWS ONLY)",
                                    custom_property_id.toUpperCase(), entityId, custom_property_id, tableName, entityId, custom_property_id.toUpperCase(),
                                    startTimeStr, endTimeStr, custom_property_id, count / 2);
                        } else {
                            // 为偶数，取中间两条数据的平均
                            sql = String.format("(SELECT MIN(TIME) AS \"time\", AVG(%s) AS \"value\",'%s' AS \"entity_id\",'%s' AS \"custom_property_id\" FROM " +
                                            "(SELECT * FROM %s WHERE ENTITY_ID='%s' AND %s IS NOT NULL AND TIME>=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')" +
                                            " AND TIME<TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')  ORDER BY %s OFFSET %S ROWS FETCH NEXT 2 ROWS ONLY))",
                                    custom_property_id.toUpperCase(), entityId, custom_property_id, tableName, entityId, custom_property_id.toUpperCase(),
                                    startTimeStr, endTimeStr, custom_property_id, count / 2 - 1);
                        }

                        sqlList.add(sql);
                    }
                }
                if (sqlList.size() > 0) {
                    // Each pair's query is parenthesised and joined with UNION ALL, so one round
                    // trip covers a whole page of pairs. The quoted aliases already match the
                    // result keys.
                    String resultSql = String.format("SELECT * FROM (%s) TMP", String.join(" UNION ALL ", sqlList));
                    List<Map<String, Object>> currentResult = query(rs, resultSql);
                    for (Map<String, Object> item : currentResult) {
                        // The row's own time is replaced by startTime, as in every other
                        // aggregation here.
                        item.put("time", startTime);
                    }
                    result.addAll(currentResult);
                }
            }
            return result;
        } else {
            throw new AppException("middle参数rs异常，期望单一记录");
        }
    }

    @MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Latest non-null value per entity and property in the interval, chosen by descending
        // TIME.
        return getFirstOrLastValue(rs, "LAST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Counts the distinct values per entity and property in [startTime, endTime), with every
        // result stamped startTime. When querying or reshaping throws, it returns null.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name").toUpperCase();
            String entityIdsStr = entityIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
            String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            String sql = null;
            try {
                if ("sequence".equals(aggMode)) {
                    sql = "SELECT ENTITY_ID AS \"entity_id\",CUSTOM_PROPERTY_ID AS \"custom_property_id\",COUNT(DISTINCT VALUE) AS \"value\" " +
                            "FROM " + tableName + " WHERE CUSTOM_PROPERTY_ID IN(" + customPropertyIdsStr + ") AND ENTITY_ID IN(" + entityIdsStr + ")" +
                            " AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                            " AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') GROUP BY ENTITY_ID,CUSTOM_PROPERTY_ID";
                } else if ("struct".equals(aggMode)) {
                    // Example for properties [a, b]: COUNT(DISTINCT A) as "a",COUNT(DISTINCT B) as
                    // "b".
                    String countStr = customPropertyIds.stream()
                            .map(p -> "COUNT(DISTINCT " + p.toUpperCase() + ") as \"" + p + "\"")
                            .collect(Collectors.joining(","));
                    sql = "SELECT ENTITY_ID AS \"entity_id\"," + countStr + " FROM " + tableName + " WHERE ENTITY_ID IN(" + entityIdsStr + ") " +
                            "AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                            " GROUP BY ENTITY_ID";
                }
                List<Map<String, Object>> mapList = query(rs, sql);
                // Struct rows are split here, inline, into the same per-property shape that
                // getStructResult produces.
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
            } catch (Exception e) {
                logger.error("oracle discount发生异常【" + sql + "】：" + e);
                return null;
            }
        } else {
            throw new AppException("discount参数rs异常，期望单一记录");
        }
    }

    @MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Reports each run of an unchanged state value with its start time and its duration in
        // milliseconds, as worked out by dealStateResult. Rows are read ordered by TIME. An
        // unknown agg_mode or any exception gives null.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String tableName = rs.getStr("table_name").toUpperCase();
            String aggMode = rs.getStr("agg_mode");
            List<Map<String, Object>> result = new ArrayList<>();
            String sql = null;
            String entityIdsStr = entityIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            try {
                if ("sequence".equals(aggMode)) {
                    String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
                    sql = "SELECT " +
                            "ENTITY_ID AS \"entity_id\", " +
                            "CUSTOM_PROPERTY_ID AS \"custom_property_id\", " +
                            "VALUE as \"value\", TIME as \"time\" " +
                            "FROM " + tableName + " WHERE ENTITY_ID IN   (" + entityIdsStr + ") " +
                            "AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ") " +
                            "AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') " +
                            "AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') " +
                            "ORDER BY TIME";
                    // Sequence rows already have the entity_id, custom_property_id, value and time
                    // keys, so they go straight to dealStateResult.
                    dealStateResult(endTime, query(rs, sql), result);
                    return result;
                } else if ("struct".equals(aggMode)) {
                    // 结构化模式
                    String customPropertyIdsStr = customPropertyIds.stream().map(bean -> bean.toUpperCase() + " AS \"" + bean + "\"").collect(Collectors.joining(","));
                    // Each property column is aliased to its original spelling, so that
                    // temp.get(customPropertyId) below finds it.
                    sql = "SELECT " +
                            "ENTITY_ID AS \"entity_id\", " +
                            "TIME as \"time\"," + customPropertyIdsStr + " " +
                            "FROM " + tableName + " WHERE ENTITY_ID IN(" + entityIdsStr + ") " +
                            "AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') " +
                            "AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') " +
                            "ORDER BY TIME";
                    List<Map<String, Object>> temps = query(rs, sql);
                    List<Map<String, Object>> temps1 = new ArrayList<>();
                    // temps按字段名称分开
                    for (Map<String, Object> temp : temps) {
                        // Each wide row is split into one row per property. Null property values
                        // are left out, so only stored values start or end a run.
                        for (String customPropertyId : customPropertyIds) {
                            if (temp.get(customPropertyId) != null) {
                                // An anonymous HashMap subclass whose initializer block fills the
                                // row; it captures temp and customPropertyId from the loops.
                                temps1.add(new HashMap<String, Object>() {{
                                    put("entity_id", temp.get("entity_id"));
                                    put("custom_property_id", customPropertyId);
                                    put("value", temp.get(customPropertyId));
                                    put("time", temp.get("time"));
                                }});
                            }
                        }
                    }
                    // dealStateResult fills result in place.
                    dealStateResult(endTime, temps1, result);
                    return result;
                } else {
                    logger.error("oracle state异常：不支持的聚合模式");
                    return null;
                }
            } catch (Exception e) {
                logger.error("oracle state发生异常【" + sql + "】：" + e);
                return null;
            }
        } else {
            throw new AppException("state参数rs异常，期望单一记录");
        }
    }
    // ==================================adjacent 相邻值聚合

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Passes AdjacentType.ADJACENT_SUM to getAdjacentResult, which hands each value in the
        // interval, with the last value before it, to AdjacentUtils.getAdjacent.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Same flow as adjacentSum, with AdjacentType.ADJACENT_DIFF.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Same flow as adjacentSum, with AdjacentType.ADJACENT_MULTI.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Same flow as adjacentSum, with AdjacentType.ADJACENT_DIFF_RATE.
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }


    // =================================================私有方法==========================================
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        // Groups the rows by entity and property with SimpleEntry keys; equals and hashCode on
        // SimpleEntry compare both strings.
        Map<AbstractMap.SimpleEntry<String, String>, List<Map<String, Object>>> groupedTemps = temps.stream()
                .collect(Collectors.groupingBy(temp -> new AbstractMap.SimpleEntry<>(
                        temp.get("entity_id").toString(),
                        temp.get("custom_property_id").toString()
                ), Collectors.toList()));

        for (Map.Entry<AbstractMap.SimpleEntry<String, String>, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();
            // Times can be LocalDateTime, java.sql.Timestamp or oracle.sql.TIMESTAMP. Both sides
            // of a comparison must have the same type, or the sort throws AppException.
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");

                if (time1 instanceof LocalDateTime && time2 instanceof LocalDateTime) {
                    return ((LocalDateTime) time1).compareTo((LocalDateTime) time2);
                } else if (time1 instanceof java.sql.Timestamp && time2 instanceof java.sql.Timestamp) {
                    return ((java.sql.Timestamp) time1).compareTo((java.sql.Timestamp) time2);
                } else if (time1 instanceof oracle.sql.TIMESTAMP && time2 instanceof oracle.sql.TIMESTAMP) {
                    try {
                        Timestamp t1 = ((oracle.sql.TIMESTAMP) time1).timestampValue();
                        Timestamp t2 = ((oracle.sql.TIMESTAMP) time2).timestampValue();
                        return t1.compareTo(t2);
                    } catch (SQLException e) {
                        logger.error("时间解析异常：{},{}", time1, time2, e);
                        throw new AppException("时间解析异常：{},{}", time1, time2);
                    }
                }
                throw new AppException("time数据类型异常:time1类型为：" + time1.getClass().getSimpleName());
            };
            // Each group is sorted by time because the run detection below assumes ascending
            // order.
            mapList.sort(timestampComparator);
            // 遍历排序后的List<Map<String, Object>>
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration = 0;
                Long currentTime = DateUtil.getTimestampFromOracleTime(currentMap.get("time"));
                Object value = currentMap.get("value");
                // 跳过后续相同的状态值，计算当前状态持续时间
                Boolean nextIsSame = true;
                // Moves i past the following rows that hold an equal value, so i ends on the last
                // row of the run while currentTime stays at its first row.
                while (i < mapList.size() - 1 && nextIsSame) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    if (!value.equals(nextMap.get("value"))) {
                        nextIsSame = false;
                    } else {
                        i++;
                    }
                }
                // The duration reaches the first row with a different value, or endTime for the
                // final run. Example: values A at 0, A at 10 and B at 20, with endTime 50, give A
                // lasting 20 and B lasting 30.
                if (i < mapList.size() - 1) {
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    Long nextTime = DateUtil.getTimestampFromOracleTime(nextMap.get("time"));
                    duration = nextTime - currentTime;
                } else {
                    duration = endTime - currentTime;
                }
                // 仅保留custom_property_id含下划线的记录
                String tempStr = (String) currentMap.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                // split with a limit of 2 yields two parts exactly when the id contains an
                // underscore; for example "run_state" is kept and "temp" is dropped.
                if (parts.length == 2) {
                    String entityId = currentMap.get("entity_id").toString();
                    String customPropertyId = currentMap.get("custom_property_id").toString();
                    // The reported time is the start of the run, the same instant as currentTime.
                    long timestamp = DateUtil.getTimestampFromOracleTime(currentMap.get("time"));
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

    // 聚合取最后一条和聚合取第一条
    private List<Map<String, Object>> getFirstOrLastValue(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Picks row 1 of ROW_NUMBER in each partition ordered by TIME, so method only sets the
        // sort direction. Null values are excluded before numbering. It returns null for empty id
        // lists or on any exception.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
                logger.warn("getFirstOrLastValue实体ID列表不能为空");
                return null;
            }
            if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
                logger.warn("getFirstOrLastValue属性ID列表不能为空");
                return null;
            }
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name").toUpperCase();
            String entityIdsStr = entityIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            String sql = null;
            // ASC only for FIRST_VALUE; any other method, LAST_VALUE included, sorts descending.
            String order = Objects.equals(method, "FIRST_VALUE") ? "ASC" : "DESC";
            try {
                if ("sequence".equals(aggMode)) {
                    String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
                    sql = "SELECT " +
                            "ENTITY_ID as \"entity_id\", " +
                            "CUSTOM_PROPERTY_ID as \"custom_property_id\", " +
                            "VALUE as \"value\" " +
                            "FROM (" +
                            "    SELECT ENTITY_ID, CUSTOM_PROPERTY_ID, VALUE," +
                            "           ROW_NUMBER() OVER(PARTITION BY ENTITY_ID, CUSTOM_PROPERTY_ID ORDER BY TIME " + order + ") AS RN" +
                            "    FROM " + tableName + "" +
                            "    WHERE ENTITY_ID IN (" + entityIdsStr + ")" +
                            "      AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ") " +
                            "AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') " +
                            "AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF') " +
                            "AND VALUE IS NOT NULL " +  // 排除空值
                            ") A WHERE RN = 1";
                } else if ("struct".equals(aggMode)) {
                    // The struct layout needs one subquery per property, because each has its own
                    // IS NOT NULL condition. TO_CHAR gives every UNION ALL branch the same value
                    // type.
                    List<String> sqlList = new ArrayList<>();
                    for (String customPropertyId : customPropertyIds) {
                        String sqlItem = String.format("(SELECT ENTITY_ID AS \"entity_id\",'%s' as \"custom_property_id\"," +
                                "TO_CHAR(%s) as \"value\" FROM ( SELECT ENTITY_ID," +
                                "%s, ROW_NUMBER() OVER (PARTITION BY ENTITY_ID ORDER BY TIME " + order + ") AS RN FROM " +
                                "%s  WHERE ENTITY_ID IN(%s) AND TIME >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') " +
                                "AND TIME < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') " +
                                "AND %s IS NOT NULL " +  // 排除空值
                                " ) A WHERE RN=1)", customPropertyId, customPropertyId.toUpperCase(), customPropertyId.toUpperCase(),
                                tableName, entityIdsStr, startTimeStr, endTimeStr, customPropertyId
                        );
                        sqlList.add(sqlItem);
                    }
                    // Wrapping the union in SELECT * FROM (...) TMP hands query a single
                    // statement.
                    sql = String.format("SELECT * FROM (%s) TMP", String.join(" UNION ALL ", sqlList));
                } else {
                    throw new AppException("不支持的聚合模式");
                }
                List<Map<String, Object>> mapList = query(rs, sql);
                // init saved columnsTypeMap under the original property names, which are the
                // custom_property_id values here.
                Map<String, Object> columnsTypeMap = (Map<String, Object>) rs.get("columnsTypeMap");
                for (Map<String, Object> map : mapList) {
                    // 使用设定的聚合时间戳
                    map.put("time", startTime);
                    // 需要从value判断类型转成字符串的转成字段类型
                    if ("struct".equals(aggMode)) {
                        String customPropertyId = map.get("custom_property_id").toString();
                        if (columnsTypeMap.containsKey(customPropertyId)) {
                            // Example: a Boolean property stored as NUMBER(1) comes back as "1"
                            // and becomes true, and a Double "2.5" becomes 2.5.
                            Object value = getColumnValue(columnsTypeMap.get(customPropertyId).toString(), map.get("value").toString());
                            map.put("value", value);
                        }
                    }
                }
                return mapList;
            } catch (Exception e) {
                logger.error("oracle getFirstOrLastValue发生异常【" + sql + "】：" + e);
                return null;
            }
        } else {
            throw new AppException("last参数rs异常，期望单一记录");
        }
    }

    /**
     * Runs the SQL from getNormalAggregationSql for MAX, MIN, SUM, AVG or COUNT and stamps every
     * result with startTime. An exception while querying or reshaping gives null.
     */
    private List<Map<String, Object>> getNormalAggregation(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String aggMode = rs.getStr("agg_mode");
            String tableName = rs.getStr("table_name");
            String sql = getNormalAggregationSql(aggMode, tableName, method, entityIds, customPropertyIds, startTime, endTime);
            try {
                List<Map<String, Object>> mapList = query(rs, sql);
                if ("struct".equals(aggMode)) {
                    return getStructResult(mapList, startTime);
                } else {
                    for (Map<String, Object> map : mapList) {
                        map.put("time", startTime);
                    }
                    return mapList;
                }
            } catch (Exception e) {
                logger.error("oracle getNormalAggregation发生异常【" + sql + "】：" + e);
                return null;
            }
        } else {
            throw new AppException("getNormalAggregation参数rs异常，期望单一记录");
        }
    }

    /**
     * Splits wide struct rows into one map per property. Example: {entity_id: e1, a: 3, b: 4}
     * becomes the maps (e1, a, 3) and (e1, b, 4), both with time startTime.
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
     * Returns null when either id list is empty, or when agg_mode is neither "sequence" nor
     * "struct".
     */
    private String getNormalAggregationSql(String aggMode, String tableName, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        tableName = tableName.toUpperCase();
        String entityIdsStr = entityIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
        // startTime and endTime are epoch milliseconds. DateUtil formats them as text that
        // TO_TIMESTAMP reads back with fractional seconds, and the interval is half-open.
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String sql = null;
        if ("sequence".equals(aggMode)) {
            String customPropertyIdsStr = customPropertyIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
            // Example with MAX in the sequence layout: SELECT MAX(VALUE) AS "value", ENTITY_ID AS
            // "entity_id", CUSTOM_PROPERTY_ID AS "custom_property_id" ... GROUP BY ENTITY_ID,
            // CUSTOM_PROPERTY_ID.
            sql = "SELECT " + method + "(VALUE) AS \"value\", ENTITY_ID AS \"entity_id\"," +
                    " CUSTOM_PROPERTY_ID AS \"custom_property_id\" FROM " +
                    tableName + " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                    " AND CUSTOM_PROPERTY_ID IN (" + customPropertyIdsStr + ")" +
                    " AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                    " AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                    " AND VALUE IS NOT NULL " +  // 排除空值
                    " GROUP BY ENTITY_ID, CUSTOM_PROPERTY_ID";
        } else if ("struct".equals(aggMode)) {
            // The column goes through toSqlIdentifier, and the alias doubles any double quote, so
            // property names outside plain identifier characters still form valid SQL.
            String customPropertyIdsStr = customPropertyIds.stream().map(bean -> String.format("%s(%s) AS \"%s\"",
                    method, toSqlIdentifier(bean.toUpperCase()), bean.replace("\"", "\"\""))).collect(Collectors.joining(","));
            sql = "SELECT ENTITY_ID AS \"entity_id\"," + customPropertyIdsStr + " FROM " +
                    tableName + " WHERE ENTITY_ID IN (" + entityIdsStr + ") " +
                    " AND TIME >= TO_TIMESTAMP('" + startTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                    " AND TIME < TO_TIMESTAMP('" + endTimeStr + "','YYYY-MM-DD HH24:MI:SS.FF')" +
                    " GROUP BY ENTITY_ID";
        }
        return sql;
    }


    /**
     * Turns the FilterOp entries of filter into AND-joined conditions and appends Oracle
     * OFFSET/FETCH paging. Entries that are not FilterOp are skipped, and an unknown operator
     * throws AppException.
     */
    private String getSqlFromFilter(Filter filter, String tableName, Integer limit, Integer offset, String order) {
        // WHERE 1=1 lets every condition, the first included, start with AND.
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
                // The field is upper-cased, and it is quoted only when it holds characters other
                // than letters, digits, _, $ and #.
                String column = toSqlIdentifier(field.toUpperCase());
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // The four time fields compare against TO_TIMESTAMP of the quoted value;
                        // for example time with op >= gives AND TIME >=
                        // TO_TIMESTAMP('<value>','YYYY-MM-DD HH24:MI:SS.FF').
                        if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                            whereSql.append(String.format("AND %s %s TO_TIMESTAMP(%s,'YYYY-MM-DD HH24:MI:SS.FF') ", column, op, toSqlLiteral(value)));
                        } else if (value instanceof String) {
                            whereSql.append(String.format("AND %s %s %s ", column, op, toSqlLiteral(value)));
                        } else {
                            // Values that are not strings, such as numbers, are written in their
                            // toString form.
                            whereSql.append(String.format("AND %s %s %s ", column, op, value));
                        }
                        break;
                    case "in":
                        // The in value must be a List, and each element is quoted by toSqlLiteral.
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", column, ps));
                        break;
                    case "like":
                        // like removes every % from the value, doubles single quotes and wraps the
                        // result in %...%, so it is always a contains match; for example ab
                        // becomes LIKE '%ab%'.
                        String valueStr = value.toString().replace("%", "").replace("'", "''");
                        whereSql.append(String.format("AND %s LIKE '%%%s%%' ", column, valueStr));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        if (StringUtils.isBlank(order)) {
            return String.format("SELECT * FROM %s %s  OFFSET %s ROWS FETCH NEXT %s ROWS ONLY",
                    tableName.toUpperCase(), whereSql, offset, limit);
        } else {
            // order is upper-cased and inserted as given; for example "time desc" becomes ORDER BY
            // TIME DESC.
            return String.format("SELECT * FROM %s %s order by %s  OFFSET %s ROWS FETCH NEXT %s ROWS ONLY",
                    tableName.toUpperCase(), whereSql, order.toUpperCase(), offset, limit);
        }
    }


    /**
     * Builds the same WHERE clause as getSqlFromFilter, without paging, around SELECT COUNT(1).
     * The two switch blocks have to change together for counts to match searches.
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
                String column = toSqlIdentifier(field.toUpperCase());
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
                            whereSql.append(String.format("AND %s %s TO_TIMESTAMP(%s,'YYYY-MM-DD HH24:MI:SS.FF') ", column, op, toSqlLiteral(value)));
                        } else if (value instanceof String) {
                            whereSql.append(String.format("AND %s %s %s ", column, op, toSqlLiteral(value)));
                        } else {
                            whereSql.append(String.format("AND %s %s %s ", column, op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", column, ps));
                        break;
                    case "like":
                        String valueStr = value.toString().replace("%", "").replace("'", "''");
                        whereSql.append(String.format("AND %s LIKE '%%%s%%' ", column, valueStr));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return String.format("SELECT COUNT(1) AS count FROM %s %s ", tableName.toUpperCase(), whereSql);
    }

    /**
     * Creates the table with fields and tags when USER_TABLES does not list it. Otherwise it only
     * adds missing field columns, so an update never changes tag columns or existing column types.
     */
    private void createOrUpdateTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try (Connection connection = getConnection(rs)) {
                if (!existsTable(connection, tableName)) {
                    // 表不存在 创建新表
                    createTable(connection, tableName, tableFields, tableTags);
                } else {
                    // 表已存在 更新表结构
                    updateTable(connection, tableName, tableFields);
                }
            } catch (SQLException e) {
                logger.error("oracle createOrUpdateTable发生异常：" + e);
            }
        } else {
            throw new AppException("createOrUpdateTable参数rs异常，期望单一记录");
        }
    }

    /**
     * Builds CREATE TABLE with an ID VARCHAR2(255) primary key and one column per field and per
     * tag, typed by getColumnType. When there are tags, it also adds a UNIQUE constraint over all
     * tag columns. Returns false on a SQLException.
     */
    private boolean createTable(Connection connection, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) {
        tableName = tableName.toUpperCase();
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(tableName).append(" (")
                // 添加主键字段 ID
                .append("ID VARCHAR2(255) PRIMARY KEY,");
        try (Statement statement = connection.createStatement()) {
            // 添加其他字段
            for (Map.Entry<String, Object> entry : tableFields.entrySet()) {
                String columnName = entry.getKey().toUpperCase();
                String dataType = (String) entry.getValue();
                String dbType = getColumnType(dataType);
                sql.append(columnName).append(" ").append(dbType).append(",");
            }
            // 添加tag字段及其唯一约束
            if (MapUtils.isEmpty(tableTags)) {
                sql.setLength(sql.length() - 1);
            } else {
                List<String> columnNames = tableTags.keySet().stream()
                        .map(String::toUpperCase)
                        .collect(Collectors.toList());
                for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                    String columnName = entry.getKey().toUpperCase();
                    String dataType = (String) entry.getValue();
                    String dbType = getColumnType(dataType);
                    sql.append(columnName).append(" ").append(dbType).append(",");
                }
                // Example: table T with tags a and b gives CONSTRAINT idx_T_A_B UNIQUE (A,B).
                String indexName = "idx_" + tableName + "_" + String.join("_", columnNames);
                String indexSql = "CONSTRAINT " + indexName + " UNIQUE (" + String.join(",", columnNames) + ")";
                sql.append(" ").append(indexSql);
            }
            sql.append(")");
            // 创建表
            statement.execute(sql.toString());
            logger.info("oracle成功创建表 " + tableName);
            return true;
        } catch (SQLException e) {
            logger.error("oracle createTable发生异常【" + sql + "】：" + e);
            return false;
        }
    }

    /**
     * USER_TABLES lists only the connected user's tables, so a table in another schema counts as
     * missing. The name is compared in upper case.
     */
    private boolean existsTable(Connection connection, String tableName) {
        String sql = "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME =" + toSqlLiteral(tableName.toUpperCase());
        List<Map<String, Object>> result = query(connection, sql);
        return CollectionUtils.isNotEmpty(result);
    }

    private boolean updateTable(Connection connection, String tableName, Map<String, Object> columns) {
        tableName = tableName.toUpperCase();
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(tableName).append(" ");
        try (Statement statement = connection.createStatement()) {
            // 检索现有列信息
            String columnSql = "SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = " + toSqlLiteral(tableName);
            // The existing names come from USER_TAB_COLUMNS, in upper case for columns created
            // unquoted, so each wanted column is upper-cased before the contains check.
            List<Map<String, Object>> columnList = query(connection, columnSql);
            List<String> existingColumns = columnList.stream()
                    .map(p -> MapUtils.getString(p, "COLUMN_NAME"))
                    .collect(Collectors.toList());
            // 构建更新字段
            Map<String, String> addColumns = new HashMap<>();
            for (Map.Entry<String, Object> entry : columns.entrySet()) {
                String columnName = entry.getKey().toUpperCase();
                String dataType = (String) entry.getValue();
                String dbType = getColumnType(dataType);
                if (!existingColumns.contains(columnName)) {
                    addColumns.put(columnName, dbType);
                }
            }

            if (MapUtils.isEmpty(addColumns)) {
                logger.info("oracle表结构未变更，update表结构结束");
                // false here means there was nothing to add, not a failure.
                return false;
            }
            // One ALTER TABLE ... ADD (c1 t1, c2 t2) statement adds all missing columns at once.
            sql.append("ADD (");
            for (Map.Entry<String, String> entry : addColumns.entrySet()) {
                String columnName = entry.getKey();
                String dbType = entry.getValue();
                sql.append(columnName).append(" ").append(dbType).append(",");
            }

            sql.setLength(sql.length() - 1);
            sql.append(")");
            // 修改表结构
            statement.executeUpdate(sql.toString());
            logger.info("oracle成功修改表 " + tableName);

            return true;
        } catch (SQLException e) {
            logger.error("oracle updateTable发生异常【" + sql + "】：" + e);
            return false;
        }
    }

    /**
     * Maps the type names used in table_fields and table_tags to Oracle column types. For example,
     * Double gives NUMBER(38,9): up to 38 digits, 9 of them after the point. Unknown names are
     * logged and give null.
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
                columnType = "TIMESTAMP(3)";  // 时间戳只保留毫秒位
                break;
            default:
                logger.error("未支持的类型：{}", type);
                break;
        }
        return columnType;
    }

    /**
     * Wraps the text form of value in single quotes and doubles embedded quotes; for example it's
     * becomes 'it''s', and null becomes the text 'null'.
     */
    private static String toSqlLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * A name that starts with a letter and holds only letters, digits, _, $ and # stays unquoted.
     * Anything else is double-quoted with inner quotes doubled, and Oracle then matches it
     * case-sensitively; for example my col becomes "my col".
     */
    private static String toSqlIdentifier(String name) {
        if (name.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            return name;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Converts text back to the Java type that type names. A parsing failure in the Integer, Long
     * or Double branch propagates as NumberFormatException, and DateTime stays text.
     */
    private static Object getColumnValue(String type, String value) {
        if (value == null) {
            return null;
        }
        Object result;
        switch (type) {
            case "String":
            case "JSON":
                result = value.toString();
                break;
            case "Integer":
                result = Integer.valueOf(value.toString());
                break;
            case "Long":
                result = Long.valueOf(value.toString());
                break;
            case "Double":
                result = Double.valueOf(value.toString());
                break;
            case "Boolean":
                // Boolean columns are NUMBER(1), so "1" means true. Any other text goes through
                // Boolean.valueOf, which makes "0" false.
                if ("1".equals(value)) {
                    result = true;
                } else {
                    result = Boolean.valueOf(value.toString());
                }
                break;
            case "DateTime":
                result = value.toString();
                break;
            default:
                logger.error("未支持的类型：{}", type);
                result = value;
        }
        return result;
    }

    private String getSidFromUrl(String url) {
        // 检查URL是否为Oracle JDBC URL
        if (!url.startsWith("jdbc:oracle:thin:")) {
            throw new AppException("Invalid Oracle JDBC URL");
        }
        // 去除URL前缀及参数部分
        url = url.substring("jdbc:oracle:thin:@".length());
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        // 解析SID
        String[] parts = url.split(":");
        if (parts.length == 3) {
            return parts[2];
        }
        logger.error("Invalid JDBC URL format.");
        return null;
    }

    /**
     * Opens a new connection from the record's stored settings. The caller owns the connection and
     * closes it, which the callers here do with try-with-resources or finally blocks. Any failure
     * is logged, also through KeyLogUtils with the iiot_log_loki model, and rethrown as
     * AppException, so callers that catch only SQLException let it propagate.
     */
    private Connection getConnection(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            String connectType = rs.getStr("connect_type");
            String url = rs.getStr("url");
            String username = rs.getStr("username");
            String password = rs.getStr("password");
            String sid = rs.getStr("database");
            String firstUrl;
            try {
                // 加载和注册Oracle JDBC驱动程序
                Class.forName("oracle.jdbc.OracleDriver");
                if ("ip".equals(connectType)) {
                    String ipPort = rs.getStr("ip_port");
                    if (StringUtils.isBlank(ipPort)) {
                        logger.error("存储服务-->oracle连接异常，ip和端口不允许为空：");
                        throw new AppException("存储服务-->oracle连接异常，ip和端口不允许为空：");
                    }
                    if (StringUtils.isBlank(sid)) {
                        logger.error("存储服务-->oracle连接异常，sid不允许为空：");
                        throw new AppException("存储服务-->oracle连接异常，sid不允许为空：");
                    }
                    // Example: ip_port h:1521 and SID S give jdbc:oracle:thin:@h:1521:S.
                    firstUrl = String.format("jdbc:oracle:thin:@%s:%s", ipPort, sid);
                } else if ("jdbc".equals(connectType)) {
                    // jdbc mode uses url unchanged, parameters included, whereas testConnection
                    // cuts the URL after the SID.
                    firstUrl = url;
                } else {
                    throw new AppException("不支持的connectType：" + connectType);
                }
                Properties properties = new Properties();
                properties.setProperty("user", username);
                properties.setProperty("password", password);
                properties.setProperty("connectTimeout", String.valueOf(5000));
                // 建立数据库连接
                return DriverManager.getConnection(firstUrl, properties);
            } catch (Exception ex) {
                logger.error("=====================================oracle无法连接=======================================");
                logger.error("存储服务-->oracle连接异常，请检测配置【{}】，异常信息：", url, ex);
                KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),
                        "存储服务-->iiot_oracle_store连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
                throw new AppException(ex);
            }
        } else {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
    }

    // 获取大写字段映射map
    private Map<String, String> getUpperFieldMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {
        // Fields are put after tags, so when a field and a tag differ only in case, the field's
        // spelling wins.
        Map<String, String> result = new HashMap<>();
        if (tableTags != null && tableTags.size() > 0) {
            for (String field : tableTags.keySet()) {
                result.put(field.toUpperCase(), field);
            }
        }
        if (tableFields != null && tableFields.size() > 0) {
            for (String field : tableFields.keySet()) {
                result.put(field.toUpperCase(), field);
            }
        }
        return result;
    }

    // 获取字段类型映射表，两个map合并
    private Map<String, Object> getFieldTypeMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {
        // Because of the putAll order, a field's type replaces a tag's type for the same name.
        Map<String, Object> result = new HashMap<>();
        if (tableTags != null && tableTags.size() > 0) {
            result.putAll(tableTags);
        }
        if (tableFields != null && tableFields.size() > 0) {
            result.putAll(tableFields);
        }
        return result;
    }

    // 将大写的查询结果返回为原字段名称
    private List<Map<String, Object>> transferUpperResultToOrigin(RecordSet rs, List<Map<String, Object>> upperDataList) {
        // Renames the keys of query rows: ID becomes id, then every key found in columnsMap takes
        // its original spelling. Other keys, quoted lower-case aliases included, pass through
        // unchanged. The input rows lose their ID key as a side effect.
        List<Map<String, Object>> result = new ArrayList<>();
        if (upperDataList == null || upperDataList.size() == 0) {
            return result;
        }
        Map<String, String> columnsMap = (Map<String, String>) rs.get("columnsMap");
        for (Map<String, Object> upperDataItem : upperDataList) {
            if (upperDataItem.containsKey("ID")) {
                upperDataItem.put("id", upperDataItem.remove("ID"));
            }
            Map<String, Object> resultItem = new HashMap<>();
            for (String key : upperDataItem.keySet()) {
                if (columnsMap.containsKey(key)) {
                    resultItem.put(columnsMap.get(key), upperDataItem.get(key));
                } else {
                    resultItem.put(key, upperDataItem.get(key));
                }
            }
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Fetches the raw rows in [startTime, endTime), then gets each entity and property's last
     * value in the 30 days before startTime through last. Each current value goes, with that
     * earlier value, to AdjacentUtils.getAdjacent. The earlier value is keyed entity_id + "_" +
     * custom_property_id, stays the same for the whole interval, and is null when last found
     * nothing. Any exception gives an empty list.
     */
    private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            try {
                String aggMode = rs.getStr("agg_mode");
                String dbName = rs.getStr("database");
                String tableName = rs.getStr("table_name");
                String sql = getAdjacentSql(aggMode, dbName, tableName, entityIds,
                        customPropertyIds, startTime, endTime);
                List<Map<String, Object>> mapList = query(rs, sql);
                Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
                Long beforeOneMonth = startTime - 2592000000L;      // 30*24*60*60*1000，前1个月
                // 取上一个区间的最后值
                List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
                if (lastData != null) {
                    for (Map<String, Object> dataItem : lastData) {
                        // Null last values are skipped so that parseDouble does not fail on them;
                        // those pairs then get a null earlier value.
                        if (dataItem.get("value") == null) {
                            continue;
                        }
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
                            // time, entity_id, and null or blank property values are skipped and
                            // not combined.
                            if ("time".equals(key) || "entity_id".equals(key) || mapEntry.getValue() == null || StringUtils.isBlank(mapEntry.getValue().toString())) {
                                continue;
                            }
                            Double currentValue = Double.parseDouble(mapEntry.getValue().toString());
                            String customPropertyId = key;
                            Double value = AdjacentUtils.getAdjacent(adjacentType,
                                    preCustomPropertyIdValue.get(entityId + "_" + customPropertyId), currentValue);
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
                        // 如果当前聚合区间值为空，不进行处理
                        if (mapItem.get("value") == null || StringUtils.isBlank(mapItem.get("value").toString())) {
                            continue;
                        }
                        String custom_property_id = mapItem.get("custom_property_id").toString();
                        Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                        Double value = AdjacentUtils.getAdjacent(adjacentType,
                                preCustomPropertyIdValue.get(mapItem.get("entity_id") + "_" + custom_property_id), currentValue);
                        mapItem.put("value", value);
                        // time is converted to epoch milliseconds with DateUtil.objToTimeMillis,
                        // whereas the other aggregations report startTime.
                        mapItem.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
                        resultMapList.add(mapItem);
                    }
                    return resultMapList;
                }
            } catch (Exception e) {
                logger.error("iiot_oracle_store查询相邻值数据聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}",
                        rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
                return new ArrayList<>();
            }
        } else {
            logger.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
            return new ArrayList<>();
        }
    }

    /**
     * Selects raw rows without aggregating. The sequence layout filters properties through a
     * quoted IN list, and the struct layout lists the property names directly as columns. It
     * returns null for empty id lists.
     */
    private String getAdjacentSql(String aggMode, String dbName, String tableName, List<String> entityIds,
                                  List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAdjacentSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAdjacentSql属性ID列表不能为空");
            return null;
        }
        String sql = null;
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
        String entityIdsStr = entityIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(","));
        // 判断属性存储方式
        if ("sequence".equals(aggMode)) {
            sql = String.format("select time, entity_id, custom_property_id, value from %s where entity_id in (%s) " +
                            "and custom_property_id in (%s) and time >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') " +
                            "  and time < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF')   ", tableName, entityIdsStr,
                    customPropertyIds.stream().map(OracleStore::toSqlLiteral).collect(Collectors.joining(",")), startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select entity_id,%s from %s where entity_id in (%s) " +
                            "and time >= TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') and time < TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS.FF') ",
                    customPropertyIdsStr, tableName, entityIdsStr, startTimeStr, endTimeStr);
        }
        return sql;
    }

    // 根据数据库配置信息创建连接
    private Connection createConnection(Map<String, Object> dbConfigMap) {
        // Builds a connection from an iiot_db_config record, not from this model's record, and
        // reads ip, port and database in ip mode. A blank connect_type is handled as jdbc. Every
        // failure is wrapped in AppException.
        try {
            String connectType = MapUtils.getString(dbConfigMap, "connect_type");
            String username = MapUtils.getString(dbConfigMap, "username");
            String password = MapUtils.getString(dbConfigMap, "password");
            String connectUrl = null;
            if ("ip".equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                String database = MapUtils.getString(dbConfigMap, "database");
                // 创建连接字符串
                connectUrl = String.format("jdbc:oracle:thin:@%s:%d:%s", ip, port, database);
            } else if ("jdbc".equals(connectType) || StringUtils.isBlank(connectType)) {
                String url = MapUtils.getString(dbConfigMap, "url");
                String database = MapUtils.getString(dbConfigMap, "database");
                String sid = getSidFromUrl(url);
                if (StringUtils.isNotBlank(sid)) {
                    connectUrl = url.substring(0, url.indexOf(sid) + sid.length());
                } else {
                    // When the URL has no parsable SID, the configured database is appended as the
                    // SID if present; otherwise the URL is used as is.
                    connectUrl = StringUtils.isNotBlank(database) ? (url + ":" + database) : url;
                }
            } else {
                throw new AppException("不支持的connectType：" + connectType);
            }
            // 加载Oracle数据库驱动
            Class.forName("oracle.jdbc.OracleDriver");
            return DriverManager.getConnection(connectUrl, username, password);
        } catch (Exception e) {
            throw new AppException("获取Oracle数据库连接发生异常", e);
        }
    }

    // 将结果集转为列表
    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        // A null result set gives an empty list; otherwise rows are read until next returns false.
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
     * Keys each row by column label, so SQL aliases become the keys; for example count(*) AS count
     * gives the key COUNT, because Oracle upper-cases unquoted aliases.
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();

        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    /**
     * Lists Oracle usernames from SYS.DBA_USERS as schema names, optionally narrowed by a contains
     * match on keyWord. The configured user needs read access to that view.
     */
    @MethodService(name = "getDatabaseNames", description = "查询数据库名称（schema）列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createConnection(dbConfigMap);
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT DISTINCT USERNAME FROM SYS.DBA_USERS");
            if (StringUtils.isNotBlank(keyWord)) {
                sb.append(" WHERE USERNAME LIKE ?");
            }
            PreparedStatement preparedStatement = conn.prepareStatement(sb.toString());
            statement = preparedStatement;
            if (StringUtils.isNotBlank(keyWord)) {
                // keyWord is bound as a parameter with % on both sides, so it matches anywhere in
                // the name; any % or _ inside keyWord still acts as a LIKE wildcard.
                preparedStatement.setString(1, "%" + keyWord + "%");
            }
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            // A HashSet removes duplicate names but does not keep the row order.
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
     * Pages through ALL_TABLES for one owner using ROWNUM: the inner query numbers the rows, and
     * the outer query keeps rn in (offset, offset+limit]. For example, offset 20 and limit 10
     * return rows 21 to 30. limit defaults to 1000 and offset to 0.
     */
    @MethodService(name = "searchTables", description = "查询数据库表列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset <= 0) {
            offset = 0;
        }
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createConnection(dbConfigMap);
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
            sb.append(") t ")
                    .append(") ")
                    .append("WHERE rn > ").append(offset)
                    .append(" AND rn <= ").append(offset + limit);
            PreparedStatement preparedStatement = conn.prepareStatement(sb.toString());
            statement = preparedStatement;
            // database is compared with owner exactly, so it must have the case Oracle stores.
            preparedStatement.setString(1, database);
            if (StringUtils.isNotBlank(where)) {
                preparedStatement.setString(2, "%" + keyWord + "%");
            }
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            Set<Object> result = new HashSet<>();
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            // The names go through a HashSet, so the page comes back deduplicated and unordered.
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
     * Returns the column metadata of one table together with the display descriptors from
     * getSchemaFieldsMap and getSchemaColumnsMap. Primary-key membership comes from left joins on
     * ALL_CONS_COLUMNS and ALL_CONSTRAINTS, so columns outside the key get an empty column_key.
     */
    @MethodService(name = "getSchema", description = "查询某表表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createConnection(dbConfigMap);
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
                    .append("WHERE cols.owner = ? AND cols.table_name = ?");
            PreparedStatement preparedStatement = conn.prepareStatement(sb.toString());
            statement = preparedStatement;
            preparedStatement.setString(1, database);
            preparedStatement.setString(2, tableName);
            // The keys are column labels, upper-cased by Oracle, which match the keys in
            // getColumns.
            ResultSet resultSet = preparedStatement.executeQuery();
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
     * Builds one table-column descriptor per entry of getColumns, in its insertion order.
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
     * Builds one String property descriptor per entry of getColumns, keyed by the column key and
     * tied to the iiot_data_query model.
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
     * The LinkedHashMap keeps this display order. The keys equal the upper-cased labels getSchema
     * returns; for example character_maximum_length arrives as CHARACTER_MAXIMUM_LENGTH.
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
     * Pages the rows of database.tableName with the same ROWNUM scheme as searchTables, and each
     * row also carries the RN column added for paging. Both names go through toSqlIdentifier.
     */
    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String tableName, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createConnection(dbConfigMap);
            statement = conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM (")
                    .append("SELECT t.*, ROWNUM AS rn ")
                    .append("FROM ")
                    .append(toSqlIdentifier(database)).append(".").append(toSqlIdentifier(tableName)).append(" t")
                    .append(") ")
                    .append("WHERE rn > ").append(offset)
                    .append(" AND rn <= ").append(offset + limit);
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
     * Counts all rows of database.tableName. The COUNT key comes from the upper-cased alias, and a
     * missing value gives 0.
     */
    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createConnection(dbConfigMap);
            statement = conn.createStatement();
            String sql = String.format("SELECT count(*) AS count FROM %s.%s", toSqlIdentifier(database), toSqlIdentifier(tableName));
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
     * Runs caller-written SQL after removing every semicolon and after paddingSchema adds the
     * default schema to unqualified tables. The query is wrapped in ROWNUM paging, limit defaults
     * to 1000 and offset to 0, and each row carries RN.
     */
    @MethodService(name = "customQuery", description = "自定义SQL查询数据")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String sql, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }

        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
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
            // Every semicolon is removed, so the text must be a single statement for the wrapping
            // SELECT to be valid.
            sql = sql.replaceAll(";", "");
            sql = paddingSchema(sql, database);

            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createConnection(dbConfigMap);
            statement = conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM (")
                    .append("SELECT t.*, ROWNUM AS rn ")
                    .append("FROM (").append(sql).append(") t")
                    .append(")")
                    .append("WHERE rn > ").append(offset)
                    .append(" AND rn <= ").append(offset + limit);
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

    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String sql) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        Statement statement = null;
        try {
            sql = sql.replaceAll(";", "");
            sql = paddingSchema(sql, database);

            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createConnection(dbConfigMap);
            statement = conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT count(*) AS count ")
                    .append("FROM (").append(sql).append(")");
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
     * Rewrites each match of OracleStoreConstant.PATTERN_SCHEMA_TABLE. When group 2 is blank, the
     * match becomes group 1, a space, schema, a dot and group 3; otherwise the match is kept.
     * appendReplacement and appendTail copy the text between matches.
     */
    private String paddingSchema(String sql, String schema) {
        StringBuffer modifiedSql = new StringBuffer();
        Matcher matcher = OracleStoreConstant.PATTERN_SCHEMA_TABLE.matcher(sql);
        while (matcher.find()) {
            String keyword = matcher.group(1);// 关键字
            String schemaName = matcher.group(2);// 数据库名
            String tableName = matcher.group(3);// 表名
            String replacement;
            if (StringUtils.isBlank(schemaName)) {
                // 如果数据库名为空，使用传入的默认数据库 schema，关键字 + 默认数据库 + 点号 + 表名
                replacement = keyword + " " + schema + "." + tableName;
            } else {
                replacement = matcher.group(0);// 返回原始匹配内容
            }
            matcher.appendReplacement(modifiedSql, replacement);
        }
        matcher.appendTail(modifiedSql);
        return modifiedSql.toString();
    }

    /**
     * Fetches up to 200001 rows through customQuery, so that one extra row shows the 200000 limit
     * was passed. In that case it stores a notice for requestId through the redis_utils model and
     * keeps only the first 200000 rows. The rows go under one sheet key to
     * iiot_importexportexcel's fileExport, with a file name built from the current time in
     * milliseconds.
     */
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbConfigId, String database, String sql, String requestId) throws SQLException {
        Integer max_limit = 200000;
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, (max_limit + 1), 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            // No rows makes the export fail with AppException instead of producing an empty file.
            throw new AppException("未查询到相关数据");
        }
        if (queryMapList.size() > max_limit) {
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            // The key includes requestId, which ties the notice to this export; 120L is passed as
            // the last argument of setString.
            redisRs.call("setString", key, msg, 120L);
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        rs.getMeta().get("iiot_importexportexcel").call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }
}
