/*
 * Runs MySQL table-definition changes and row reads and writes over plain JDBC, taking the URL,
 * username and password from dbcp.properties on every call. Each public method opens its own
 * connection through getConnection, builds one SQL string, executes it and closes the statement
 * and connection in a finally block, so calls share no connection or state. Column definitions
 * arrive as maps whose "type" entry getColumnType turns into a MySQL column type. Row updates and
 * deletes target the ids held by the RecordSet. searchData and countData build their WHERE clause
 * from a Filter, with values written into the SQL as escaped literals, and run it through query,
 * which returns each row as a column-name-to-value map.
 */
package com.lanrilor.iiot.apps.mysqlstore.model;

import com.lanrilor.iiot.apps.mysqlstore.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares this class as a Data model under the name iiot_mysql_jdbc_model, which is also the name
 * used in its log messages.
 */
@Model(
        name = "iiot_mysql_jdbc_model",
        type = Model.ModelType.Data,
        displayName = "mysql JDBC操作模型"
)
public class MysqlJdbcModel extends BaseModel<MysqlJdbcModel> {

    private static final Logger logger = LoggerFactory.getLogger(MysqlJdbcModel.class);

    /**
     * 创建表及字段
     * @param rs
     * @param tableName
     * @param columns
     * @return
     * @throws SQLException
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // 获取数据库连接
        Connection conn = getConnection(rs);
        // getConnection runs before the try block, so a connection failure reaches the caller as
        // its own AppException and skips the SQL error logging below.
        Statement statement = null;
        StringBuilder sql = new StringBuilder();
        // IF NOT EXISTS leaves an existing table as it is, even if its columns differ, and the
        // method still returns true.
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append("`").append(tableName).append("`");
        sql.append(" (");
        // The id column is always written first, so columns must not contain an "id" entry, or the
        // column would be defined twice.
        sql.append("id VARCHAR(255) PRIMARY KEY,");
        try {
            // 执行建表
            statement = conn.createStatement();
            // Each entry adds "`name` type," in the map's iteration order, with the type taken
            // from the entry's "type" value by getColumnType.
            for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {
                String columnName = columnItem.getKey();
                Map<String, Object> columnInfo = columnItem.getValue();
                String dbType = getColumnType(columnInfo);
                sql.append("`").append(columnName).append("` ").append(dbType).append(",");
            }
            // Drops the trailing comma. Because the id definition also ends in a comma, this works
            // for an empty map: {temp: {type: Double}} gives CREATE TABLE IF NOT EXISTS `t` (id
            // VARCHAR(255) PRIMARY KEY,`temp` double), and an empty map gives (id VARCHAR(255)
            // PRIMARY KEY).
            sql.setLength(sql.length() - 1);
            sql.append(")");
            statement.executeUpdate(sql.toString());
            logger.info("mysql_store成功创建表 " + tableName);
            return true;
        } catch (SQLException e) {
            logger.error("mysql createTable失败：sql:" + sql);
            e.printStackTrace();
            throw new AppException("mysql createTable失败：sql，{}", sql);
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
     * mysql表删除
     * @param rs
     * @param tableName 表名
     */
    public void dropTable(RecordSet rs, String tableName) {
        Connection conn = null;
        PreparedStatement statement = null;
        // Unlike the other methods, a failed connection is only logged here and the method returns
        // without throwing.
        try {
            conn = getConnection(rs);
        } catch (Exception e) {
            logger.error("iiot_mysql_data_model dropTable失败", e);
            return;
        }
        try {
            // The table name goes into the statement as written, without backticks, so it must be
            // a plain MySQL identifier.
            String sql = String.format("drop table %s", tableName);
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();

            logger.debug("iiot_mysql_data_model, {}数据库的表{}被删除", tableName);
        } catch (Exception e) {
            logger.debug("iiot_mysql_data_model, dropTable失败， id:{}", rs.getIds(), e);
        } finally {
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
     * 修改表，新增字段
     * @param rs
     * @param tableName
     * @param columns
     * @return
     * @throws SQLException
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // Returns false without opening a connection when there is nothing to add.
        if (Objects.isNull(columns) || columns.isEmpty()) {
            return false;
        }
        // 获取数据库连接
        Connection conn = getConnection(rs);
        // getConnection returns null when the configured URL is not a MySQL URL.
        if (conn == null) {
            return false;
        }
        Statement statement = null;
        try {
            statement = conn.createStatement();
            // 获取数据库表结构
            DatabaseMetaData metaData = conn.getMetaData();
            // Reads the current column names of the table from JDBC metadata in the connection's
            // catalog, so the method can skip columns that already exist.
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            // 生成ALTER TABLE语句
            StringBuilder sql = new StringBuilder();
            sql.append("ALTER TABLE ");
            sql.append(tableName);
            boolean needUpdata = false;
            // Only columns missing from the table get an ADD COLUMN clause, and the clauses are
            // joined into one ALTER statement. Existing columns keep their type even if columnInfo
            // names a different one. Example: the table has {id, a} and columns holds {a,
            // b:Integer, c:Double}; the result is ALTER TABLE t ADD COLUMN `b` int, ADD COLUMN `c`
            // double.
            for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                Map<String, Object> columnInfo = entry.getValue();
                String dbType = getColumnType(columnInfo);
                if (!existingColumns.contains(columnName)) {
                    sql.append(" ADD COLUMN ");
                    sql.append("`").append(columnName).append("` ").append(dbType).append(",");
                    needUpdata = true;
                }
            }
            // When every column already exists, no statement runs and false is returned.
            if (!needUpdata) {
                logger.info("mysql表结果未变更，update表结构结束");
                return false;
            }
            sql.setLength(sql.length() - 1);
            statement.executeUpdate(sql.toString());
            logger.info("mysql成功修改表 " + tableName);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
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
     * 删除字段
     * @param rs
     * @param tableName
     * @param columns
     * @return
     * @throws SQLException
     */
    public boolean dropColumns(RecordSet rs, String tableName, List<String> columns) throws SQLException {
        if (Objects.isNull(columns) || columns.isEmpty()) {
            return false;
        }
        // 获取数据库连接
        Connection conn = getConnection(rs);
        if (conn == null) {
            return false;
        }
        Statement statement = null;
        StringBuilder sql = new StringBuilder();
        try {
            statement = conn.createStatement();
            // 获取数据库表结构
            DatabaseMetaData metaData = conn.getMetaData();
            // Loads the existing column names so that only columns present in the table are
            // dropped.
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            // 生成ALTER TABLE语句
            sql.append("ALTER TABLE ");
            sql.append(tableName);
            boolean needUpdata = false;
            // Names not found in the table are ignored. Example: the table has {id, a, b} and
            // columns is [b, x]; the result is ALTER TABLE t DROP COLUMN `b`.
            for (String column : columns) {
                if (existingColumns.contains(column)) {
                    sql.append(" DROP COLUMN ").append("`").append(column).append("`,");
                    needUpdata = true;
                }
            }
            // When none of the requested columns exist, no statement runs and false is returned.
            if (!needUpdata) {
                logger.info("mysql表结果未变更，删除表行结束");
                return false;
            }
            sql.setLength(sql.length() - 1);
            statement.executeUpdate(sql.toString());
            logger.info("mysql删除列成功 " + tableName);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new AppException("iiot_mysql_data_model 删除列sql执行失败，{}", sql);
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
     * 插入数据
     * @param rs
     * @param tableName
     * @param valueList
     * @return
     */
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        // 构建插入语句
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("`").append(tableName).append("`");
        sql.append(" (");
        // 获取列名列表
        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // A record without an id gets one from IdGenerator.nextId(), written into the caller's
        // map, so the returned ids include the generated ones.
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.get("id") == null) {
                valueItem.put("id", IdGenerator.nextId());
            }
            ids.add(valueItem.get("id").toString());

            // columnList collects the union of keys over all records, in the order they are first
            // seen.
            for (String columnName : valueItem.keySet()) {
                if (columnList.indexOf(columnName) < 0) {
                    columnList.add(columnName);
                }
            }
        }

        // Example: the records {id:1, a:5} and {id:2, b:7} give INSERT INTO `t` (`id`,`a`,`b`)
        // VALUES (?,?,?).
        for (String columnName : columnList) {
            sql.append("`").append(columnName).append("`").append(",");
        }
        sql.setLength(sql.length() - 1);
        sql.append(") VALUES ");
        sql.append("(?");
        // There is one placeholder per collected column. The first placeholder is written before
        // the loop, so the loop starts at 1.
        for (int i = 1; i < columnList.size(); i++) {
            sql.append(",?");
        }
        sql.append(")");

        // 批量插入数据
        // 获取数据库连接
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(sql.toString());

            // Parameters are bound in columnList order to match the column list in the SQL. A
            // record that lacks a column gets null from Map.get, so the example rows bind as
            // (1,5,null) and (2,null,7).
            for (Map<String, Object> record : valueList) {
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex ++;
                }
                statement.addBatch();
            }

            // All rows go out as a single batch on one statement. Any failure is logged with the
            // SQL and the data, then rethrown as AppException.
            statement.executeBatch();
        } catch (Exception e) {
            logger.error("iiot_mysql_data_model 插入数据sql执行失败，{}", sql);
            logger.error("iiot_mysql_data_model 插入数据失败，{}", valueList, e);
            throw new AppException("iiot_mysql_data_model 插入数据sql执行失败，{}", sql);
        } finally {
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

        // Returns a RecordSet for the ids of the inserted records, including any generated above.
        return rs.browse(ids);
    }

    @MethodService(description = "updateData")
    public void updateData(RecordSet rs, String tableName, Map<String, Object> values) {
        // Empty values are rejected because the SET clause would have no assignments.
        if (values == null || values.isEmpty()) {
            throw new AppException("参数values不能为空");
        }
        String[] ids = rs.getIds();

        // 获取数据库连接
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        StringBuilder sql = new StringBuilder();
        try {
            sql.append("UPDATE ");
            sql.append(tableName);
            sql.append(" SET ");
            // The SET clause follows keySet order and the bindings below follow values() order, so
            // this relies on both views of the same unchanged map iterating in the same order.
            for (String columnName : values.keySet()) {
                sql.append("`").append(columnName).append("`").append(" = ?, ");
            }
            // Removes the trailing ", " left after the last assignment.
            sql.setLength(sql.length() - 2);
            // 每个id一个占位符
            sql.append(" WHERE id in (?");
            for (int i = 1; i < ids.length; i++) {
                sql.append(",?");
            }
            sql.append(")");

            statement = conn.prepareStatement(sql.toString());
            int index = 1;
            for (Object value : values.values()) {
                statement.setObject(index ++, value);
            }
            // With no ids, the single placeholder is bound to an empty string, so only rows whose
            // id is '' can match.
            if (ids.length == 0) {
                statement.setObject(index, "");
            }
            for (String id : ids) {
                statement.setObject(index ++, id);
            }

            int result = statement.executeUpdate();
            logger.debug("mysql成功更新 " + result + " 条数据");
        } catch (SQLException e) {
            logger.error("mysql更新失败 ，sql:{}", sql);
            logger.error("mysql更新失败 ，ids:{}, 数据:{}", ids, values, e);
            throw new AppException("mysql更新失败 ，sql:{}", sql);
        } finally {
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
     * mysql查询数据列表
     *
     * @param rs
     * @param tableName
     * @param filter
     * @param limit
     * @param offset
     * @param order
     * @return
     */
    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet rs, String tableName,
                                                Filter filter, List<String> properties,
                                                Integer limit, Integer offset, String order) {
        // Builds a complete SELECT with the filter values written in as literals and runs it
        // through query with no bound parameters.
        String sql = getSqlFromFilter(tableName, filter, properties, limit, offset, order);
        return query(rs, sql);
    }

    /**
     * mysql查询数据总数
     *
     * @param rs
     * @param tableName
     * @param filter
     * @return
     */
    @MethodService(description = "countData")
    public long countData(RecordSet rs, String tableName, Filter filter) {
        // Builds a COUNT query with the same WHERE clause that searchData uses.
        String sql = getCountSqlFromFilter(tableName, filter);
        List<Map<String, Object>> resultList = query(rs, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            // Reads the value aliased as count in getCountSqlFromFilter. If the query returns no
            // rows, the method returns 0.
            return Long.parseLong(resultList.get(0).get("count").toString());
        }
        return 0;
    }

    @MethodService(description = "deleteData")
    public void deleteData(RecordSet rs, String tableName) {
        String[] ids = rs.getIds();

        // 获取数据库连接
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ");
            sql.append(tableName);
            sql.append(" WHERE id in (");
            // Writes one placeholder per id, with commas only between them, so three ids give
            // WHERE id in (?,?,?).
            for (int i = 0; i < ids.length; i++) {
                sql.append("?");
                if (i != ids.length - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");

            statement = conn.prepareStatement(sql.toString());
            int index = 1;
            for (String id : ids) {
                statement.setObject(index, id);
                index ++;
            }

            int result = statement.executeUpdate();
            logger.debug("mysql成功删除 " + result + " 条数据");
        } catch (SQLException e) {
            logger.error("mysql成功失败 ，ids:{}, 数据:{}", ids, e);
            throw new AppException("mysql删除失败 ，ids:{}", ids);
        } finally {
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
     * 获取连接
     *
     * @param rs
     * @return
     */
    private Connection getConnection(RecordSet rs) {
        // 获取数据库连接
        Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
        String url = dbcpProperty.getProperty("url", "");
        // A URL that does not contain "mysql" makes this return null instead of throwing.
        // updateTable and dropColumns check for this null and return false.
        if (!url.contains("mysql")) {
            logger.error("当前数据库不是mysql, 没法获取mysql的初始化连接");
            return null;
        }
        String username = dbcpProperty.getProperty("username", "");
        String password = dbcpProperty.getProperty("password", "");
        try {
            // 加载 MySQL JDBC 驱动
            Class.forName("com.mysql.cj.jdbc.Driver");

            return DriverManager.getConnection(url, username, password);
        } catch (Exception ex) {
            logger.error("=====================================mysql无法连接=======================================");
            logger.error("mysql存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki", new String[0]),
                    "存储服务-->iiot_mysql_data_model" + "连接异常，请检测配置【" + url + "】，异常信息：：" + ex);
            throw new AppException(ex);
        }
    }

    /**
     * 获取mysql中对应的列类型
     * @param columnInfo
     * @return
     */
    private String getColumnType(Map<String, Object> columnInfo) {
        // columnInfo must contain a "type" entry, because toString is called on it directly.
        String type = columnInfo.get("type").toString();
        String columnType = null;
        // The names map one-to-one to MySQL types, except that JSON is stored as varchar(255) like
        // String. An unknown name is logged and yields null.
        switch (type) {
            case "String":
            case "JSON":
                columnType = "varchar(255)";
                break;
            case "Integer":
                columnType = "int";
                break;
            case "Long":
                columnType = "bigint";
                break;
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
                logger.error("未支持的类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * 根据filter构建sql查询语句
     * @param tableName
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return
     */
    private String getSqlFromFilter(String tableName, Filter filter, List<String> properties,
                                    Integer limit, Integer offset, String order) {
        // A null limit becomes Integer.MAX_VALUE and a null offset becomes 0, so an unpaged call
        // returns every matching row.
        String whereSql = getWhereSqlFromFilter(filter);
        // 未分页时（limit、offset为空）查询全部
        limit = limit == null ? Integer.MAX_VALUE : limit;
        offset = offset == null ? 0 : offset;
        // Example: table t, no filter, no paging and order "ts desc" gives SELECT * FROM `t` where
        // 1=1  order by `ts` desc limit 2147483647 offset 0.
        if (StringUtils.isBlank(order)) {
            return String.format("SELECT * FROM %s %s limit %s offset %s ", quoteIdentifier(tableName), whereSql, limit, offset);
        }

        return String.format("SELECT * FROM %s %s order by %s limit %s offset %s", quoteIdentifier(tableName), whereSql, buildOrderSql(order), limit, offset);
    }

    /**
     * 根据filter构建sql总数查询语句
     * @param tableName
     * @param filter
     * @return
     */
    private String getCountSqlFromFilter(String tableName, Filter filter) {
        String whereSql = getWhereSqlFromFilter(filter);

        // Uses the same quoting and WHERE clause as the search query, but without order or paging.
        return String.format("SELECT count(*) as count FROM %s %s ", quoteIdentifier(tableName), whereSql);
    }

    /**
     * 根据filter构建where sql
     * @return
     */
    private String getWhereSqlFromFilter(Filter filter) {
        // The constant "where 1=1" lets every condition begin with "and", and it keeps the clause
        // valid when the filter is null or empty.
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                // Only FilterOp elements become conditions and every other element is skipped, so
                // all conditions are joined with AND.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp)filterOp;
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
                        // A null compared with = or != becomes "is null" or "is not null", since a
                        // comparison with NULL would never be true in SQL.
                        if (value == null && ("=".equals(op) || "!=".equals(op))) {
                            whereSql.append(String.format("and %s %s ", field, "=".equals(op) ? "is null" : "is not null"));
                        } else if (value == null || value instanceof Number || value instanceof Boolean) {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        } else {
                            // Any other value is written as an escaped, quoted string, so O'Brien
                            // becomes 'O''Brien'.
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escapeSqlValue(value)));
                        }
                        break;
                    case "in":
                        // For "in" the value must be a List. Each element is escaped and quoted,
                        // so ["a","b"] gives "and `f` in ('a','b')".
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> String.format("'%s'", escapeSqlValue(p))).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        // Any % in the value is removed before the value is wrapped in %…% for a
                        // contains match. In the format string, %% stands for a literal %, so
                        // "ab%c" gives "like '%abc%'".
                        String valueStr = escapeSqlValue(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, valueStr));
                        break;
                    default:
                        // Any operator not listed above is rejected with UserException.
                        throw new UserException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        return whereSql.toString();
    }

    /**
     * 转义sql字符串字面量中的反斜杠和单引号
     * @param value
     * @return
     */
    private String escapeSqlValue(Object value) {
        // Doubles each backslash and each single quote so the value stays inside a single-quoted
        // MySQL literal. For example, a\'b becomes a\\''b, and a null value becomes the text null
        // through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 将列名包装为mysql标识符
     * @param name
     * @return
     */
    private String quoteIdentifier(String name) {
        // Doubles any backtick inside the name before wrapping it in backticks, so my`col becomes
        // `my``col`.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * 根据order构建排序sql，格式：列名 [asc|desc], ...
     * @param order
     * @return
     */
    private String buildOrderSql(String order) {
        List<String> parts = new ArrayList<>();
        // Each comma-separated item must be a column name, optionally followed by asc or desc in
        // any case. Example: "ts desc, id" gives `ts` desc,`id`. Java's split drops trailing empty
        // strings, so "a," is accepted as `a`, while "a,,b" fails on the empty middle item.
        for (String item : order.split(",")) {
            String[] tokens = item.trim().split("\\s+");
            // More than two words, or an empty column name, is rejected with UserException.
            if (tokens.length > 2 || tokens[0].isEmpty()) {
                throw new UserException(String.format("不支持的排序:%s", order));
            }
            String direction = "";
            if (tokens.length == 2) {
                if (!"asc".equalsIgnoreCase(tokens[1]) && !"desc".equalsIgnoreCase(tokens[1])) {
                    throw new UserException(String.format("不支持的排序:%s", order));
                }
                direction = " " + tokens[1];
            }
            parts.add(quoteIdentifier(tokens[0]) + direction);
        }
        return String.join(",", parts);
    }

    /**
     * 查询
     *
     * @param sql
     * @param rs
     * @return
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        // 获取数据库连接
        Connection conn = getConnection(rs);
        PreparedStatement statement = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            // Runs the given SQL as it is, with no bound parameters, so any values must already be
            // written into the string.
            statement = conn.prepareStatement(sql);
            ResultSet resultSet = statement.executeQuery();

            // 获取列名映射
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }

            // 遍历结果集
            while (resultSet.next()) {
                // Each row is a HashMap, so the map's key order does not follow the column order.
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            logger.error("mysql执行异常，sql:{}", sql);
            e.printStackTrace();
            throw new AppException("mysql执行异常，sql:{}", sql);
        } finally {
            // Closing the statement also closes its ResultSet, as JDBC requires, which is why the
            // ResultSet is not closed separately.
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
        // The result list is empty when the query matches no rows.
        return resultList;
    }
}
