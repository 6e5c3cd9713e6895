/*
 * Stores and reads device time-series values through a JDBC RESTful driver by building SQL text
 * and running it on one shared connection. init must run first: it fills the static conn, db and
 * proxyUrl fields, which every instance then shares and which every statement-running method
 * relies on. Writes name a sub-table from tag values and insert through a super-table with TAGS or
 * a tbname column. Reads turn Filter leaf operations into WHERE clauses and run them directly
 * through query or by name through rs.call("query"). queryGroupBy and the aggregate helpers then
 * reshape the rows into tag/value groups or flat maps keyed by entity_id and custom_property_id.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.tdstore.common.DateUtil;
import com.lanrilor.iiot.apps.tdstore.common.HttpUtil;
import com.lanrilor.iiot.apps.tdstore.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK annotation registers this as a data model with parent time_series_store. Its public
 * methods are also invoked by name through RecordSet, as in rs.call("query", sql) further down.
 */
@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "IDB工业数据库存储操作")
public class TDStore extends Model {
    private static final Logger logger = LoggerFactory.getLogger(TDStore.class);
    /**
     * Static, so one connection serves every instance and every caller. It stays null until init
     * reaches its first getConnection. init replaces it, so it finally points at the configured
     * database rather than information_schema.
     */
    static Connection conn = null;
    /**
     * Set in init before any connection attempt, so it keeps its value even when connecting fails.
     * Methods fall back to it when their database argument is blank, and the aggregate helpers
     * always use it.
     */
    static String db = null;
    /**
     * The base URI that batchInsert2 resolves its request path against. It is only written when
     * the system configuration holds a non-blank value.
     */
    static String proxyUrl = null;

    /**
     * Reads the proxy URL from system configuration, connects to information_schema, and creates
     * the target database if needed. It then reconnects with the database as default. Failures are
     * logged, not thrown, so callers learn of them only through ping or later statement errors.
     */
    public void init(RecordSet rs, String url, String database, String username, String password) {
        // Stays null until the proxy URL is known, so a failure before that point logs "null" as
        // the configuration.
        String connectStr = null;
        try {
            // This local shadows the static field. The value comes from the
            // iiot_system_configuration model's getByKey method.
            String proxyUrl = (String) rs.getMeta().get("iiot_system_configuration")
                    .call("getByKey", "tdstore_proxy_url");
            // Without a proxy URL init returns before touching db or conn, so any earlier
            // connection is kept as it was.
            if (StringUtils.isBlank(proxyUrl)) {
                logger.error(String.format("TDengine初始化异常：缺少key为【%s】的系统配置", "tdstore_proxy_url"));
                return;
            }
            TDStore.proxyUrl = proxyUrl;
            // 密码不写入日志
            connectStr = String.format("url=%s,username=%s,password=%s,database=%s,proxy=%s", url, username, "******", database, proxyUrl);

            db = database;
            // Loading the driver class registers it with DriverManager before getConnection is
            // called.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            // The first connection targets information_schema because the configured database may
            // not exist yet. existsDB and createDB below run on this connection.
            connProps.setProperty("dbname", "information_schema");
            connProps.setProperty("user", username);
            connProps.setProperty("password", password);
            conn = DriverManager.getConnection(url, connProps);
            if (!existsDB(rs, db)) {
                createDB(rs, db);
            }
            // Reconnecting with dbname set lets later SQL refer to the database by default. The
            // first connection is closed before conn is overwritten, so it is not left open.
            connProps.setProperty("dbname", db);
            conn.close();
            conn = DriverManager.getConnection(url, connProps);
            logger.info("存储服务-->tdengine初始化完成【{}】", connectStr);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), "存储服务-->tdengine初始化完成：" + connectStr);
        } catch (Exception ex) {
            logger.error("=====================================tdengine无法连接=======================================");
            logger.error("存储服务-->连接异常，请检测配置【{}】，异常信息：", connectStr, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->tdengine连接异常，请检测配置【" + connectStr + "】，异常信息：：" + ex);
        }
    }

    /**
     * ping
     *
     * @param rs 容器对象
     * @return 是否可用
     */
    public boolean ping(RecordSet rs) {
        // Reports the state of the shared connection only; it does not reconnect.
        try {
            return conn.isValid(3000);
        } catch (SQLException e) {
            // Any SQLException from the validity check is reported as unavailable rather than
            // thrown.
            return false;
        }
    }

    /**
     * 测试时序数据库连接
     *
     * @param url      数据库连接
     * @param username 用户名
     * @param password 密码
     * @return 是否连接成功
     */
    public boolean testConnection(RecordSet rs, String url, String username, String password) throws SQLException {
        // Opens a separate throwaway connection with the given credentials and leaves the shared
        // conn and db untouched.
        boolean isConnected = false;
        Connection connection = null;
        try {
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            connProps.setProperty("dbname", "information_schema");
            connProps.setProperty("user", username);
            connProps.setProperty("password", password);
            connection = DriverManager.getConnection(url, connProps);
            isConnected = true;
        } catch (Exception ex) {
            // A connect failure of any kind is logged and yields false.
            logger.info("td测试连接失败");
        } finally {
            if (connection != null) {
                // Closing happens in finally, so a successful test never leaves the connection
                // open. A SQLException from close propagates to the caller.
                connection.close();
            }
        }
        return isConnected;
    }

    /**
     * 判断数据库是否存在
     */
    public boolean existsDB(RecordSet rs, String dbName) {
        // Existence is inferred from whether this statement succeeds. Any exception, including one
        // from a closed connection, yields false.
        String sql = String.format("SHOW CREATE DATABASE %s", dbName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 创建数据库
     */
    public void createDB(RecordSet rs, String dbName) {
        // "if not exists" makes a repeat call harmless. SQL errors are logged and swallowed, so
        // callers cannot tell whether creation worked.
        String sql = String.format("create database if not exists %s", dbName);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            logger.error("创建数据库失败", e);
        }
    }

    /**
     * 判断是否存在该数据库
     *
     * @param rs     容器对象
     * @param dbName 数据库名
     * @return dbName数据库是否存在
     */
    public boolean dbExists(RecordSet rs, String dbName) {
        // Walks the JDBC catalog list and compares names case-insensitively. Unlike existsDB it
        // inspects metadata instead of running a statement, and it returns false after logging any
        // SQLException.
        boolean result = false;
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getCatalogs();
            while (resultSet.next()) {
                String existingDatabaseName = resultSet.getString("TABLE_CAT");
                if (existingDatabaseName.equalsIgnoreCase(dbName)) {
                    result = true;
                    break;
                }
            }
        } catch (SQLException e) {
            logger.error("判断是否存在数据库失败：", e);
        }
        return result;
    }

    /**
     * 删除数据库
     *
     * @param rs     容器对象
     * @param dbName 数据库名
     */
    public void deleteDB(RecordSet rs, String dbName) {
        // Errors are logged and swallowed, so a missing database produces a log entry, not an
        // exception.
        String sql = String.format("DROP DATABASE %s", dbName);
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            logger.error("删除数据库失败：", e);
        }

    }

    /**
     * 先按标签和时间删除数据，然后重新批量写入
     *
     * @param rs          容器对象
     * @param tagsList    map key
     * @param fieldsList  map value list
     * @param database    数据库
     * @param measurement 表
     */
    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList, List<Long> timeList, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList, String database, String retentionPolicy, String measurement) {
        // delTagList and timeList are paired by index, so timeList must be at least as long as
        // delTagList. A failed delete is logged and the loop goes on to the next pair.
        for (int i = 0; i < delTagList.size(); i++) {
            try {
                deleteByTag(rs, delTagList.get(i), timeList.get(i), database, retentionPolicy, measurement);
            } catch (SQLException e) {
                logger.error("删除td数据异常。", e);
            }
        }
        // Runs after all deletes whether or not any failed. The success or error text that
        // batchInsert returns is discarded.
        batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
    }

    /**
     * Deletes the row at one exact timestamp from a single sub-table. The sub-table is named the
     * same way batchInsert names rows that have no current_value field.
     */
    private void deleteByTag(RecordSet rs, Map<String, String> tagItem, long time, String database, String retentionPolicy, String measurement) throws SQLException {
        if (StringUtils.isBlank(database)) {
            // A blank database argument falls back to the database chosen in init.
            database = db;
        }
        if (0 == time) {
            // 默认时间戳为当前系统时间
            time = System.currentTimeMillis();
        }
        StringBuilder subTName = new StringBuilder();
        // For tags alarm_id=7, entity_id=3, is_not=1 the name is sub_7_3_1. Otherwise the tag
        // values are joined in the map's iteration order, so the map's order must match the one
        // used when the rows were written.
        if (tagItem.containsKey("alarm_id") && tagItem.containsKey("entity_id")) {
            subTName.append("sub_").append(tagItem.get("alarm_id")).append("_").append(tagItem.get("entity_id"))
                    .append("_").append(tagItem.get("is_not"));
        } else {
            subTName.append("sub_").append(String.join("_", tagItem.values()));
        }
        String sqlStr = String.format("delete from %s.%s where %s = %s ", database, subTName, "time", time);
        // The DELETE goes through query, so it runs as executeQuery and any driver error comes
        // back as a wrapped SQLException.
        query(rs, sqlStr);
    }

    /**
     * 判断是否存在该超级表
     *
     * @param rs     容器对象
     * @param dbName 数据库名
     * @return tableName表是否存在
     */
    public boolean existsTable(RecordSet rs, String dbName, String tableName) {
        // Checks for a super-table the same way existsDB checks for a database: success means it
        // exists, and any exception means it does not.
        String sql = String.format("SHOW CREATE STABLE %s.%s", dbName, tableName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 创建数据表
     */
    public void createTable(RecordSet rs, String dbName, String name, String schema) {
        // A blank dbName falls back to the database chosen in init.
        if (StringUtils.isBlank(dbName)) {
            dbName = db;
        }
        // schema is appended verbatim after the table name, so it must supply both the column list
        // and the TAGS clause. SQL errors are only logged.
        String sql = String.format("create stable if not exists %s.%s %s", dbName, name, schema);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            logger.error("创建超级表失败", e);
        }
    }

    /**
     * 插入数据
     *
     * @param rs          容器对象
     * @param tags        标签
     * @param fields      字段
     * @param database    数据库
     * @param measurement 表
     * @param time        时间
     * @return success-成功   error-失败
     */
    public String insert(RecordSet rs, String database, String measurement, String retentionPolicy, Map<String, String> tags, Map<String, Object> fields, long time, TimeUnit timeUnit) {
        // Empty tags or fields are rejected with IllegalArgumentException before any SQL is built.
        if (MapUtils.isEmpty(tags)) {
            throw new IllegalArgumentException("tags不能为空");
        }
        if (MapUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields不能为空");
        } else {
            // A time of 0 means now in milliseconds. Other values are converted to milliseconds,
            // so 5 with TimeUnit.SECONDS becomes 5000.
            if (0 == time) {
                // 默认时间戳为当前系统时间
                time = System.currentTimeMillis();
            } else if (timeUnit != TimeUnit.MILLISECONDS) {
                // 转换为毫秒
                time = timeUnit.toMillis(time);
            }
            List<String> fieldStrs = new ArrayList<>();
            List<Object> fieldValues = new ArrayList<>();
            StringBuilder tbNameBuilder = new StringBuilder();
            // The sub-table name starts with the runtime class of current_value, so fields must
            // hold a non-null current_value. For a Double with tags entity_id=E1 and
            // custom_property_id=P2 the name becomes Double_E1_P2, following the tag map's
            // iteration order.
            tbNameBuilder.append(fields.get("current_value").getClass().getSimpleName());
            // Writes the resolved timestamp into the caller's fields map, so the map also carries
            // a time entry after the call.
            fields.put("time", time);
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                String key = tag.getKey();
                String value = tag.getValue();
                fieldStrs.add(key);
                // Tag values are always quoted and escaped as string literals, whatever they
                // contain.
                fieldValues.add("'" + escape(value) + "'");
                tbNameBuilder.append("_").append(tag.getValue());
            }
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String key = field.getKey();
                Object value = field.getValue();
                fieldStrs.add(key);
                // Numbers and booleans go in as bare literals. Any other value is written as its
                // toString text, quoted and escaped.
                if (value instanceof Number || value instanceof Boolean) {
                    fieldValues.add(value);
                } else {
                    fieldValues.add("'" + escape(value) + "'");
                }
            }
            // The tbname pseudo-column tells the super-table insert which sub-table the row
            // belongs to. Its value is the name built above from the class name and tag values.
            fieldStrs.add("tbname");
            String tbName = tbNameBuilder.toString();
            fieldValues.add("'" + escape(tbName) + "'");


            StringBuilder sql = new StringBuilder();
            // Produces INSERT INTO db.measurement (tag columns, field columns, tbname) VALUES
            // (...). The column and value lists line up because both were filled in the same
            // loops.
            sql.append("INSERT INTO ").append(database).append(".")
                    .append(measurement)
                    .append(" (" + StringUtils.join(fieldStrs, ",") + ") " +
                            "VALUES (" + StringUtils.join(fieldValues, ",") + ")");
            try (Statement statement = conn.createStatement()) {
                // Inserts the single row. A SQLException is turned into an "error：" string instead
                // of being thrown.
                statement.executeUpdate(sql.toString());
            } catch (SQLException e) {
                logger.error("插入数据失败：", e.toString());
                return "error：" + e;
            }
            return "success";
        }
    }


    /**
     * 查询数据
     *
     * @param rs  容器对象
     * @param sql 查询语句
     * @return 查询结果数据
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
        // Rows are converted inside the try block, so the Statement, and the ResultSet it owns,
        // close only after every row has been copied out.
        try (Statement statement = conn.createStatement()) {
            ResultSet resultSet = statement.executeQuery(sql);
            return processResult(resultSet);
        } catch (SQLException e) {
            // Rethrows with the SQL text in the message so callers can see which generated
            // statement failed.
            throw new SQLException("查询数据失败,sql:" + sql, e);
        }
    }


    /**
     * A null ResultSet yields an empty list, so callers always get a non-null list back.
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
     * Keys are column labels, so SQL aliases such as `value` or time become the map keys. Values
     * keep the driver's native types, and a repeated label keeps the last column's value.
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // 一行数据的map
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    /**
     * Backslashes are doubled before quotes are escaped. The reverse order would double the
     * backslash just added in front of each quote. O'Brien becomes O\'Brien, and a\b becomes a\\b.
     */
    private static String escape(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Only the six comparison operators are accepted for time; anything else throws UserException.
     */
    private static String timeCondition(String op, Object value) {
        if (!Arrays.asList("=", "!=", ">", "<", ">=", "<=").contains(op)) {
            throw new UserException(String.format("不支持的逻辑符号:%s", op));
        }
        String v = String.valueOf(value);
        // Numbers and all-digit strings, including a leading minus, stay bare, so 1700000000000
        // gives "and time >= 1700000000000 ". Any other text is quoted and escaped for the
        // database to parse.
        if (!(value instanceof Number) && !v.matches("-?\\d+")) {
            v = "'" + escape(value) + "'";
        }
        return String.format("and time %s %s ", op, v);
    }

    /**
     * 通过过滤器过滤查询
     *
     * @param rs              容器对象
     * @param filter          过滤器
     * @param database        数据库
     * @param retentionPolicy 保留策略
     * @param measurement     表
     * @return 查询结果
     */
    public List<Map<String, Object>> queryByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit,
                                                   int offset) {
        // A blank database argument falls back to the database chosen in init.
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset);
        // Runs the generated SQL by name through the RecordSet rather than calling query directly.
        // The result is cast without checking.
        return (List<Map<String, Object>>) rs.call("query", sql);
    }

    private String getSqlFromFilter(Filter filter, String database, String measurement, String propertyStr, int limit,
                                    int offset) {
        // Starting with "where 1=1" lets every condition begin with "and" whether or not it is the
        // first.
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                // Only leaf FilterOp entries become conditions. Other entries in the filter are
                // skipped, so the conditions are always joined by AND.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // A condition on the time field goes through timeCondition, which limits the
                // operator and decides between bare and quoted values.
                if ("time".equals(field)) {
                    whereSql.append(timeCondition(op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // String values are escaped and quoted. Any other value is written through
                        // its toString text without quotes.
                        if (value instanceof String)
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escape(value)));
                        else
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        break;
                    case "in":
                        // The value for "in" must be a List. Each element is escaped and quoted,
                        // so ["a","b"] gives "and f in ('a','b') ".
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> String.format("'%s'", escape(p))).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        // Percent signs are stripped and the value is wrapped in %...%, so the
                        // match is always a contains search: "ab%" becomes like '%ab%'.
                        String valueStr = escape(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, valueStr));
                        break;
                    default:
                        throw new UserException(String.format("不支持的逻辑符号:%s", op));

                }
            }
        }
        // limit and offset are always emitted; a query cannot omit them here.
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = "order by time desc ";

        // propertyStr must be a non-null comma-separated column list. Only an entry exactly equal
        // to "state" is wrapped in backticks as a quoted identifier.
        String[] propertyList = propertyStr.split(",");
        for (int i = 0; i < propertyList.length; i++) {
            if ("state".equals(propertyList[i])) {
                propertyList[i] = "`state`";
            }
        }
        propertyStr = String.join(",", propertyList);
        // Adds time as an ISO 8601 string in UTC ahead of the requested columns. Results then
        // carry time as text rather than a Timestamp.
        propertyStr = "TO_ISO8601(time, 'Z') as time," + propertyStr;

        // The result has the shape SELECT time,cols FROM db.measurement where 1=1 and ... order by
        // time desc LIMIT n OFFSET m.
        return String.format("SELECT %s FROM %s.%s %s %s %s", propertyStr, database, measurement, whereSql, orderBy, limitStr);
    }

    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        // A blank database argument falls back to the database chosen in init.
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getCountSqlFromFilter(filter, countField, database, measurement);
        List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        // No rows means a count of 0.
        if (CollectionUtils.isEmpty(temps)) {
            return 0;
        }
        // Only the first row is read. After any time key is removed, the first remaining key is
        // the count column, since the count SQL selects nothing else.
        Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        // The text is parsed as a double and then truncated, so "42" and "42.0" both give 42. A
        // null count becomes 0.
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    private String getCountSqlFromFilter(Filter filter, String countField, String database, String measurement) {
        // Builds the same WHERE clause as getSqlFromFilter, including like, but with no ordering
        // or paging.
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
                if ("time".equals(field)) {
                    whereSql.append(timeCondition(op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String)
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escape(value)));
                        else
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        valueList = valueList.stream().map(bean -> "'" + escape(bean) + "'").collect(Collectors.toList());
                        String ps = String.join(",", valueList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        String valueStr = escape(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, valueStr));
                        break;
                    default:
                        throw new UserException(String.format("不支持的逻辑符号:%s", op));

                }
            }
        }

        return String.format("SELECT count(%s) FROM %s.%s %s", countField, database, measurement, whereSql);
    }

    /**
     * 分组查询
     *
     * @param rs          容器对象
     * @param filter      过滤器
     * @param groupBy     分组字段
     * @param interval    间隔
     * @param database    数据库
     * @param measurement 表名
     * @return 查询结果
     */
    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy,
                                                        String measurement, long beforeTime, String groupBy, String interval) throws SQLException {
        // A blank database argument falls back to the database chosen in init.
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getGroupSqlFromFilter(filter, database, measurement, beforeTime, groupBy, interval);
        // queryGroupBy groups rows by their custom_property_id column, which this SQL selects only
        // when groupBy names it.
        return queryGroupBy(rs, sql);
    }

    private String getGroupSqlFromFilter(Filter filter, String database, String measurement, long beforeTime, String groupBy,
                                         String interval) {
        // Qualifies the measurement with its database once, so the SQL template below uses a
        // single name.
        measurement = String.format("%s.%s", database, measurement);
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
                if ("time".equals(field)) {
                    whereSql.append(timeCondition(op, value));
                    continue;
                }
                // Unlike the plain filter query, this version has no like case, so a like
                // condition throws UserException.
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String)
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escape(value)));
                        else
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        valueList = valueList.stream().map(bean -> "'" + escape(bean) + "'").collect(Collectors.toList());
                        String ps = String.join(",", valueList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new UserException(String.format("不支持的逻辑符号:%s", op));

                }
            }
        }
        // For each groupBy partition and interval window, selects the window start as time plus
        // the first current_value and qs. FILL(PREV) repeats the previous values into windows that
        // have no rows. Only rows after beforeTime count, and results are ordered by window start.
        String sql = String.format("select _wstart as time,first(current_value) as `value`,first(qs) as `qs`,%s  \n" +
                "from %s  \n" +
                "%s and time>%s  partition by %s interval(%s) FILL(PREV) order by _wstart", groupBy, measurement, whereSql.toString(), beforeTime, groupBy, interval);
        return sql;
    }

    /**
     * Reshapes flat rows into one entry per custom_property_id, each holding tags (entity_id,
     * custom_property_id) and the list of its rows in arrival order.
     */
    private List<Map<String, Object>> queryGroupBy(RecordSet rs, String sql) throws SQLException {
        List<Map<String, Object>> queryResults = query(rs, sql);
        // A null result becomes an empty list, so callers never receive null.
        if (queryResults == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (Map<String, Object> queryResult : queryResults) {
            // Date values, Timestamp included, are reformatted to a millisecond string through
            // DateUtil. Time values that are already ISO strings from TO_ISO8601 are left as they
            // are.
            if (queryResult.containsKey("time") && queryResult.get("time") instanceof Date) {
                Date time = (Date) queryResult.get("time");
                String timeStr = DateUtil.formatDateMilliSecond(time.getTime());
                queryResult.put("time", timeStr);
            }
            String tag = MapUtils.getString(queryResult, "custom_property_id");
            // tags and result grow together, so a value's position in tags is the position of its
            // entry in result. Lookups are linear in the number of distinct ids.
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
            int index = tags.indexOf(tag);
            // The id is dropped from the row because it now lives in the group's tags.
            queryResult.remove("custom_property_id");
            if (result.size() > index) {
                List<Map<String, Object>> values = (List<Map<String, Object>>) result.get(index)
                        .get("values");
                values.add(queryResult);
            } else {
                Map<String, Object> map = new HashMap<>();
                // Splits at the first underscore: "E1_P_2" gives entity_id E1 and
                // custom_property_id P_2. Each id must contain an underscore for the substring
                // calls to succeed.
                int eIndex = tag.indexOf("_");
                // These double-brace initialisers are anonymous HashMap and ArrayList subclasses
                // that capture tag, eIndex and queryResult.
                map.put("tags", new HashMap<String, String>() {{
                    put("entity_id", tag.substring(0, eIndex));
                    put("custom_property_id", tag.substring(eIndex + 1));
                }});
                map.put("values", new ArrayList<Map<String, Object>>() {{
                    add(queryResult);
                }});
                result.add(map);
            }

        }
        return result;
    }

    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) throws IOException, URISyntaxException {
        // Removes any "fields" entry from the caller's maps before serialising, so the caller's
        // data changes too.
        for (Map<String, Object> map : valuesList) {
            map.remove("fields");
        }

        // The body is the whole list as one JSON array produced by fastjson.
        String body = JSON.toJSONString(valuesList);
        URI uri = new URI(proxyUrl);
        // Uses the static db chosen in init, not a parameter. The leading slash makes resolve keep
        // only the scheme and authority of proxyUrl and drop any path it has.
        String url = String.format("/TDengineProxy?database=%s&measurement=%s", db, measurement);
        URI requestUri = uri.resolve(url);
        // Returns whatever response text HttpUtil.post yields. Exceptions propagate to the caller.
        return HttpUtil.post(requestUri.toString(), body);
    }

    /**
     * 写入td
     *
     * @param rs          容器对象
     * @param tagsList    map key
     * @param fieldsList  map value list
     * @param database    数据库
     * @param measurement 表
     */
    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        // A blank database argument falls back to the database chosen in init.
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        // sbSql holds the statement being built; the other builders are cleared and reused for
        // each row to avoid new allocations.
        StringBuilder sbSql = new StringBuilder();
        StringBuilder sqlStr = new StringBuilder();
        StringBuilder subTName = new StringBuilder();
        StringBuilder tagStr = new StringBuilder();
        StringBuilder tagValueStr = new StringBuilder();
        StringBuilder fieldStr = new StringBuilder();
        StringBuilder fieldValueStr = new StringBuilder();
        List<String> sqls = new LinkedList<>();

        // The loop is driven by fieldsList, so tagsList must be at least as long, with entries
        // paired by index.
        int size = fieldsList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> fieldMap = fieldsList.get(i);
            Map<String, String> tagMap = tagsList.get(i);
            sqlStr.setLength(0);
            subTName.setLength(0);
            tagStr.setLength(0);
            tagValueStr.setLength(0);
            fieldStr.setLength(0);
            fieldValueStr.setLength(0);
            // Rows with current_value get the same name insert builds, for example Integer_E1_P2
            // for an Integer value with tags E1 and P2. Other rows get the sub_ name that
            // deleteByTag also computes.
            if (fieldMap.containsKey("current_value")) {
                Object value = fieldMap.get("current_value");
                subTName.append(value.getClass().getSimpleName()).append("_").append(String.join("_", tagMap.values()));
            } else {
                if (tagMap.containsKey("alarm_id") && tagMap.containsKey("entity_id")) {
                    subTName.append("sub_").append(tagMap.get("alarm_id")).append("_").append(tagMap.get("entity_id"))
                            .append("_").append(tagMap.get("is_not"));
                } else {
                    subTName.append("sub_").append(String.join("_", tagMap.values()));
                }
            }
            for (Map.Entry<String, String> tagEntry : tagMap.entrySet()) {
                String key = tagEntry.getKey();
                String value = tagEntry.getValue();
                tagStr.append(key).append(",");
                tagValueStr.append("'" + escape(value) + "'").append(",");
            }
            // Dropping the trailing comma assumes at least one tag. An empty tag map, or an empty
            // field map at 713, shrinks the builder to -1 and throws.
            tagStr.setLength(tagStr.length() - 1);
            tagValueStr.setLength(tagValueStr.length() - 1);

            for (Map.Entry<String, Object> fieldEntry : fieldMap.entrySet()) {
                fieldStr.append(fieldEntry.getKey()).append(",");
                Object value = fieldEntry.getValue();
                // Numbers and booleans are written bare. Everything else, including Date values,
                // goes in as its quoted, escaped toString text.
                if (value instanceof Number || value instanceof Boolean) {
                    fieldValueStr.append(value).append(",");
                } else {
                    fieldValueStr.append("'" + escape(value) + "'").append(",");
                }
            }
            fieldStr.setLength(fieldStr.length() - 1);
            fieldValueStr.setLength(fieldValueStr.length() - 1);

            // Each row adds a clause "db.sub USING db.measurement(tags) TAGS(...) (fields) VALUES
            // (...) ". The database creates the sub-table from the super-table on first use.
            sqlStr.append(database).append(".").append(subTName)
                    .append(" USING ").append(database).append(".").append(measurement).append("(").append(tagStr).append(")")
                    .append(" TAGS(").append(tagValueStr).append(")")
                    .append(" (").append(fieldStr).append(") VALUES")
                    .append(" (").append(fieldValueStr).append(") ");
            // 每4000条拼成一条insert语句
            if (i % 4000 == 0) {
                sbSql.append("insert into ");
            }
            sbSql.append(sqlStr);

            // With 9000 rows this gives three statements: rows 0–3999, 4000–7999 and 8000–8999.
            // The i != size - 1 check stops an exact multiple of 4000 from being added twice.
            if (i % 4000 == 3999 && i != size - 1) {
                sqls.add(sbSql.toString());
                sbSql.setLength(0);
            }

            // Adds the final, partly filled statement. An empty fieldsList adds nothing, and the
            // method returns "success" without executing anything.
            if (i == size - 1) {
                sqls.add(sbSql.toString());
            }
        }

        // All statements share one Statement and run in order. A failure stops the rest while
        // earlier statements stay written, and the exception text is returned instead of thrown.
        try (Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
            return "success";
        } catch (SQLException e) {
            logger.error("批量插入失败", e);
            return e.toString();
        }
    }

    /**
     * Minimum current_value per entity/property pair over [startTime, endTime), counting only
     * qs='good' rows and grouped by queryGroupBy. retentionPolicy is passed on but never reaches
     * the SQL.
     */
    public List<Map<String, Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    /**
     * Same as queryMin, using max.
     */
    public List<Map<String, Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    /**
     * Same as queryMin, using the database's avg function.
     */
    public List<Map<String, Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "avg", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    /**
     * Same as queryMin, using sum.
     */
    public List<Map<String, Object>> querySum(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    /**
     * Same as queryMin, using the database's spread function.
     */
    public List<Map<String, Object>> queryRange(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    /**
     * Same as queryMin, using first.
     */
    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    /**
     * Same as queryMin, using last.
     */
    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    private String getAggregationSql(String database, String retentionPolicy, String measurement, String method,
                                     String field, List<String> entityIds, List<String> customPropertyIds, Long startTime,
                                     Long endTime) {
        // Lists every entity × property pair as 'entity_property'. With entityIds [E1,E2] and
        // customPropertyIds [P1] this gives 'E1_P1','E2_P1'. Both lists must be non-empty, or
        // trimming the final comma throws.
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(escape(entityId)).append("_").append(escape(customPropertyId)).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        // The time range is half-open, start inclusive and end exclusive. time is the ISO text of
        // each group's first sample, and `value` is method applied to field.
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time,%s(%s) as `value`,custom_property_id from %s.%s where custom_property_id in (%s) and qs='good' and time >= %s  and time < %s group by custom_property_id"
                , method, field, database, measurement, sbPid, startTime, endTime);
    }

    public List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy,
                                                             String measurement, String field, String groupByStr) throws SQLException {
        // A blank database argument falls back to the database chosen in init.
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getCommonGroupSqlFromFilter(filter, database, measurement, "count", field, groupByStr);
        return queryCommonGroupBySql(rs, sql, groupByStr);
    }

    private String getCommonGroupSqlFromFilter(Filter filter, String database, String measurement, String method,
                                               String field, String groupByStr) {
        // The group-by columns are both selected and used as the partition, so each result row
        // carries its group's values.
        String whereSql = getWhereSqlByFilter(filter);
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time, %s, %s(%s) as `value`  from %s.%s  %s " +
                "partition by %s  ", groupByStr, method, field, database, measurement, whereSql, groupByStr);
    }

    private List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql, String groupByStr) throws SQLException {
        // Unlike queryGroupBy, each result row becomes its own entry, and no rows are merged.
        List<Map<String, Object>> queryResults = query(rs, sql);
        List<Map<String, Object>> result = new ArrayList<>();
        // The split does not trim, so groupByStr must be written without spaces after commas for
        // the names to match the result labels.
        String[] tags = groupByStr.split(",");
        for (Map<String, Object> queryResult : queryResults) {
            Map<String, Object> tagData = new HashMap<>();
            for (String tag : tags) {
                // Group columns move from the row into tags, leaving time and `value` in the row.
                tagData.put(tag, queryResult.get(tag));
                queryResult.remove(tag);
            }
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("tags", tagData);
            resultItem.put("values", new ArrayList<Map<String, Object>>() {{
                add(queryResult);
            }});
            result.add(resultItem);
        }
        return result;
    }

    private String getWhereSqlByFilter(Filter filter) {
        // Shared WHERE builder for the common group query. It supports comparisons and in, but not
        // like.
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
                if ("time".equals(field)) {
                    whereSql.append(timeCondition(op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String)
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escape(value)));
                        else
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> String.format("'%s'", escape(p))).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new UserException(String.format("不支持的逻辑符号:%s", op));

                }
            }
        }
        return whereSql.toString();
    }

    public List<Map<String, Object>> queryLastGroup(RecordSet rs, String database, String retentionPolicy, String
            measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String
                                                            interval, String groupBy) throws
            SQLException {
        // A blank database argument falls back to the database chosen in init.
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = getLastGroupSql(database, measurement, entityIds, customPropertyIds, startTime, endTime, interval,
                groupBy);
        return queryGroupBy(rs, sql);
    }

    private String getLastGroupSql(String database, String measurement, List<String> entityIds,
                                   List<String> customPropertyIds, long startTime, long endTime, String interval,
                                   String groupBy) {
        // Builds the same quoted 'entity_property' id list as getAggregationSql, with the same
        // need for non-empty lists.
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(escape(entityId)).append("_").append(escape(customPropertyId)).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        // Takes the last good current_value in each interval window per partition. FILL(PREV)
        // fills empty windows, and time is the ISO text of each window's first sample.
        return String.format("select  TO_ISO8601(FIRST(time), 'Z') as time, FIRST(custom_property_id) as custom_property_id, last(current_value) as `value` from %s.%s where qs='good' and custom_property_id in (%s) " +
                        "and time >= %s and time < %s partition by %s INTERVAL(%s) FILL(PREV)",
                database, measurement, sbPid, startTime, endTime, groupBy, interval);
    }

    /**
     * 设置保存策略
     *
     * @param rs              容器对象
     * @param database        数据库
     * @param policyName      策略名
     * @param duration        保存时间
     * @param isDefault       是否默认的保留策略
     */
    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName,
                                                 String duration, Boolean isDefault) throws SQLException {
        // Delegates to updateRetentionPolicyForDatabase, so the only effect is setting the
        // database's KEEP duration.
        updateRetentionPolicyForDatabase(rs, database, policyName, duration);
    }


    /**
     * 设置保存策略
     *
     * @param rs         容器对象
     * @param database   数据库
     * @param policyName 策略名
     * @param duration   保存时间
     * @return 策略是否修改成功
     */
    public boolean updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        // duration is placed after KEEP as given, so it must already be in a form the database
        // accepts.
        String sql = String.format("ALTER DATABASE %s KEEP %s", database, duration);
        // Runs the ALTER through query. The method returns true whenever no exception is thrown.
        query(rs, sql);
        return true;
    }

    /**
     * 设置保存策略
     *
     * @param rs          容器对象
     * @param policyName  策略名
     * @param duration    保存时间
     * @param replication 备份数
     * @param isDefault   是否默认的保留策略
     */
    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
        // Calls createRetentionPolicyForDatabase by name through the RecordSet, always for the
        // database chosen in init.
        rs.call("createRetentionPolicyForDatabase", db, policyName, duration, isDefault);
    }


    /**
     * 判断保留策略是否存在
     *
     * @param rs         容器对象
     * @param database   数据库
     * @param policyName 策略名
     */
    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        // A blank policyName is rejected before any SQL runs.
        if (StringUtils.isBlank(policyName)) {
            throw new IllegalArgumentException("policyName参数不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String sql = String.format("show create database %s", database);
        List<Map<String, Object>> queryResult = query(rs, sql);
        boolean result = false;
        if (!Objects.isNull(queryResult) && !queryResult.isEmpty()) {
            Map<String, Object> map = queryResult.get(0);
            if (!map.containsKey("Create Database")) {
                return result;
            }
            String policyString = (String) map.get("Create Database");
            // True whenever policyName appears anywhere in the database's CREATE statement text,
            // since the check is a plain substring match.
            return policyString.contains(policyName);
        }
        return result;
    }

    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        // Reads the CREATE DATABASE text and lets parseKeepTime extract the KEEP duration in days.
        // It returns 0 when there is no row or no "Create Database" column.
        String sql = String.format("show create database %s", database);
        List<Map<String, Object>> queryResult = query(rs, sql);
        int result = 0;
        if (!Objects.isNull(queryResult) && !queryResult.isEmpty()) {
            Map<String, Object> map = queryResult.get(0);
            if (!map.containsKey("Create Database")) {
                return result;
            }
            String policyString = (String) map.get("Create Database");
            return parseKeepTime(policyString);
        }
        return result;
    }


    public int parseKeepTime(String createStatement) {
        // 使用正则表达式匹配 KEEP 值的部分
        String pattern = "KEEP\\s(\\d+m)(,\\d+m)*";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(createStatement);

        // 查找第一个匹配并提取 KEEP 值
        if (matcher.find()) {
            String keepStr = matcher.group(0).replace("KEEP ", "");
            return calculateDaysFromKeepString(keepStr);
        } else {
            // 默认返回 0
            return 0;
        }
    }

    private int calculateDaysFromKeepString(String keepStr) {
        double days = 0;
        String[] keepValues = keepStr.split(",");

        // 只取第一个 KEEP 值，单位为分钟，换算为天数
        for (String keepValue : keepValues) {
            keepValue = keepValue.trim();
            // Splitting on "m" leaves the number: "5256000m" gives 5256000 minutes, which divided
            // by 1440 is 3650 days.
            String[] parts = keepValue.split("m");
            String value = parts[0];
            int numericValue = Integer.parseInt(value);
            days = numericValue / (24.00 * 60);
            break;
        }

        // The cast truncates toward zero, so 2000 minutes (about 1.39 days) gives 1.
        return (int) days;
    }


    /**
     * Runs the max query against the integer and double measurements and flattens every group into
     * result. HashSet order decides which measurement's rows come first.
     */
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = getAggregationSql(db, "", measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> groupReslut = queryGroupBy(rs, sql);
            installAggregationResult(groupReslut, result, startTime);
        }
        return result;
    }

    /**
     * Flattens grouped rows into single maps, taking only the first value row of each group. The
     * tags are merged in after it, and time is then set to startTime, so every row is labelled
     * with the start of the range.
     */
    private void installAggregationResult(List<Map<String, Object>> groupReslut, List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupReslut) || groupReslut.isEmpty()) {
            return;
        }
        for (Map<String, Object> groupMap : groupReslut) {
            List<Map<String, Object>> valueMap = (List<Map<String, Object>>) groupMap.get("values");
            Map tagMap = (Map) groupMap.get("tags");
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.putAll(valueMap.get(0));
            tempMap.putAll(tagMap);
            tempMap.put("time", startTime);
            result.add(tempMap);
        }
    }

    /**
     * Same as max, using min over the integer and double measurements.
     */
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = getAggregationSql(db, "", measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> groupReslut = queryGroupBy(rs, sql);
            installAggregationResult(groupReslut, result, startTime);
        }
        return result;
    }

    /**
     * Same as max, using avg over the integer and double measurements.
     */
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = getAggregationSql(db, "", measurement, "avg", "current_value", entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> groupReslut = queryGroupBy(rs, sql);
            installAggregationResult(groupReslut, result, startTime);
        }
        return result;
    }

    /**
     * Same as max, using sum over the integer and double measurements.
     */
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = getAggregationSql(db, "", measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> groupReslut = queryGroupBy(rs, sql);
            installAggregationResult(groupReslut, result, startTime);
        }
        return result;
    }

    /**
     * Same as max, using first, and it also covers the string and boolean measurements because
     * first needs no numeric values.
     */
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = getAggregationSql(db, "", measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> groupReslut = queryGroupBy(rs, sql);
            installAggregationResult(groupReslut, result, startTime);
        }
        return result;
    }

    /**
     * Same as first, using last across all four measurements.
     */
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = getAggregationSql(db, "", measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
            List<Map<String, Object>> groupReslut = queryGroupBy(rs, sql);
            installAggregationResult(groupReslut, result, startTime);
        }
        return result;
    }

    /**
     * Counts good samples per entity/property pair in [startTime, endTime) in each of the four
     * measurements. Each result map carries time = startTime.
     */
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        // Builds the same quoted 'entity_property' list as getAggregationSql, with the same need
        // for non-empty lists.
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(escape(entityId)).append("_").append(escape(customPropertyId)).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        for (String measurement : measurements) {
            String sql = String.format("select custom_property_id,count(time) as procount from %s.%s where custom_property_id in (%s) and qs='good' " +
                    "and time >= %s  and time < %s group by custom_property_id", db, measurement, sbPid, startTime, endTime);
            // Runs by name through the RecordSet; a measurement with no matching rows is skipped.
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                // Splits at the first underscore into entity and property. Each stored id must
                // contain an underscore, since parts[1] is read without a length check.
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                map.put("time", startTime);
                result.add(map);
            }

        }
        return result;
    }

    /**
     * Counts distinct values per entity/property pair. The inner SELECT DISTINCT keeps one row per
     * value, so values 1,1,2,3 give 3.
     */
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long
            startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(escape(entityId)).append("_").append(escape(customPropertyId)).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        for (String measurement : measurements) {
            String sql = String.format("select custom_property_id,count(current_value) as procount from (select distinct current_value," +
                    "custom_property_id  from %s.%s where custom_property_id in (%s) and qs='good' and time >= %s " +
                    " and time < %s) group by custom_property_id", db, measurement, sbPid, startTime, endTime);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            // The rows are reshaped as in count, with the same underscore requirement on each id.
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Splits each id's series into runs of equal value using STATE_WINDOW. For every run it
     * returns the start time, the value and how long the run lasted.
     */
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long
            startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        List<String> dbCustomerPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                // The ids are joined here without escaping; they are escaped when placed into each
                // query below.
                dbCustomerPropertyIds.add(String.format("%s_%s", entityId, customPropertyId));
            }
        }
        for (String measurement : measurements) {
            List<String> sqls = new ArrayList<>();
            for (String dbCustomerPropertyId : dbCustomerPropertyIds) {
                // current_value is cast to binary(1024) so string, boolean and numeric values can
                // all act as the state key. Unlike the other queries here, no qs='good' filter is
                // applied.
                String sql = String.format("select first(time) time,first(current_value) current_value,first(custom_property_id) custom_property_id, " +
                        "concat_value from (\n" +
                        "\tselect *,cast(current_value as binary(1024)) as concat_value \n" +
                        "\tfrom %s.%s where custom_property_id='%s' and  time>=%s and time<%s" +
                        "\n) STATE_WINDOW (concat_value)", db, measurement, escape(dbCustomerPropertyId), startTime, endTime);
                sqls.add(sql);
            }
            // All per-id window queries for one measurement are sent as a single UNION ALL, giving
            // one database round trip per measurement.
            String sql = String.join(" union all ", sqls);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            // Rows are grouped by id so durations are measured only between runs of the same
            // series.
            Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
                    .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));

            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
                String key = entry.getKey();
                List<Map<String, Object>> mapList = entry.getValue();
                // 对每个mapList按照时间戳进行升序排序
                Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                    Object time1 = m1.get("time");
                    Object time2 = m2.get("time");
                    if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                        return ((Timestamp) time1).compareTo((Timestamp) time2);
                    }
                    // 处理数据类型异常的情况
                    throw new IllegalArgumentException("数据类型异常");
                };
                Collections.sort(mapList, timestampComparator);
                for (int i = 0; i < mapList.size(); i++) {
                    Map<String, Object> currentMap = mapList.get(i);
                    // A run lasts until the next run starts, and the last run lasts until endTime.
                    // Runs starting at 1000 and 4000 with endTime 10000 last 3000 and 6000.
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
                    String[] parts = tempStr.split("_", 2);
                    // Ids without an underscore are skipped rather than failing.
                    if (parts.length != 2) {
                        continue;
                    }
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
                    Object value = currentMap.get("current_value");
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
        return result;
    }

    /**
     * Each ByTime method delegates to aggregationByTime with its SQL function name. interval is
     * placed inside interval(...) as given.
     */
    public List<Map<String, Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> minByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "min", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> sumByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> avgByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "avg", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> firstByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "first", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> lastByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "last", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> countByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "count", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    public List<Map<String, Object>> discountByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer
            interval, Long startTime, Long endTime) {
        // Counts distinct values per id in each interval window across all four measurements.
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(escape(entityId)).append("_").append(escape(customPropertyId)).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        for (String measurement : measurements) {
            // The inner query yields one row per window for each distinct value, so a window
            // holding 1,1,2 yields two rows. The outer count over id and window start then gives
            // 2.
            String sql = String.format("select first(time) as time,custom_property_id,count(current_value) as value from (\n" +
                    "select _wstart as time,custom_property_id,current_value from %s.%s where custom_property_id in(%s) and qs='good' and time >= %s  and time < %s" +
                    " partition by custom_property_id,current_value interval(%s)\n" +
                    ") group by custom_property_id,time", db, measurement, sbPid, startTime, endTime, interval);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                // Ids without an underscore are skipped; the rest are split at the first
                // underscore into entity and property.
                if (parts.length != 2) {
                    continue;
                }
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object value = temp.get("value");
                Object time = temp.get("time");
                Map<String, Object> map = new HashMap<>();
                map.put("time", time);
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", value);
                result.add(map);
            }

        }
        return result;
    }

    private List<Map<String, Object>> aggregationByTime(RecordSet rs, String method, Integer interval, List<String> entityIds, List<String> customPropertyIds, Long
            startTime, Long endTime) {
        // Applies method per id and interval window over the integer and double measurements only.
        // This means countByTime, unlike count, ignores string and boolean data.
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(escape(entityId)).append("_").append(escape(customPropertyId)).append("',");
            }
        }
        // Trimming the last comma assumes both id lists are non-empty.
        sbPid.setLength(sbPid.length() - 1);
        for (String measurement : measurements) {
            // time is first(time), the first sample inside each window rather than the window
            // start. Only qs='good' rows in [startTime, endTime) are included.
            String sql = String.format("select first(time) as time,%s(current_value) as `value`,first(custom_property_id) as custom_property_id from %s.%s \n" +
                            "where custom_property_id in(%s) and qs='good' and time >= %s  and time < %s partition by custom_property_id interval(%s)"
                    , method, db, measurement, sbPid, startTime, endTime, interval);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                // Ids without an underscore are skipped; the rest are split at the first
                // underscore into entity_id and custom_property_id.
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                if (parts.length != 2) {
                    continue;
                }
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object value = temp.get("value");
                Object time = temp.get("time");
                Map<String, Object> map = new HashMap<>();
                map.put("time", time);
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", value);
                result.add(map);
            }

        }
        return result;
    }


}
