/*
 * Translates record-set operations into MySQL statements over plain JDBC: creating tables, adding
 * and dropping columns, batch inserts, updates and deletes by id, and filtered search and count.
 * Every public method reaches getConnection, which reads the datasource settings from the
 * iiot_base_db_datasource model in the RecordSet's meta and opens a new connection that
 * try-with-resources closes. Table and column names from arguments go through quoteIdentifier.
 * Written row values are bound as prepared-statement parameters, while filter values for reads are
 * inlined as escaped literals by getWhereSqlFromFilter and its helpers. SQL failures are logged
 * and rethrown as AppException.
 */
package com.lanrilor.iiot.apps.mysqlstore.model;

import com.lanrilor.iiot.apps.mysqlstore.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: MysqlJdbcModel </p>
 * <p>Description: mysql数据库操作模型，提供建表、创建数据、搜索数据、更新数据、删除数据等功能</p>
 */
@Model(name = "iiot_mysql_jdbc_model", type = Model.ModelType.Data, displayName = "mysql JDBC操作模型")
public class MysqlJdbcModel extends BaseModel<MysqlJdbcModel> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MysqlJdbcModel.class);

    /**
     * @param rs        上下文
     * @param tableName 表名
     * @param columns   字段列表
     * @return boolean
     * @Description 为数据实例创建mysql表
     **/
    public boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // The connection and statement are closed automatically on both success and failure, so
        // each call holds a connection only for its own duration.
        try (
                Connection conn = this.getConnection(rs);
                Statement statement = conn.createStatement();
        ) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            //需要Mysql关键字
            sb.append(quoteIdentifier(tableName));
            sb.append(" (");
            // An id column of VARCHAR(255) is always placed first as the primary key, and the
            // caller's columns follow it. The ids that createData generates or receives are stored
            // in this column, and updateData and deleteData match on it.
            sb.append("id VARCHAR(255) PRIMARY KEY,");
            for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {
                String columnName = columnItem.getKey();
                Map<String, Object> columnInfo = columnItem.getValue();
                // getColumnType maps the logical type in columnInfo, for example "Long" to BIGINT,
                // so every column entry needs a "type" value.
                String dbType = this.getColumnType(columnInfo);
                //需要Mysql关键字
                sb.append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
            }
            //删除尾部多余的逗号符
            sb.setLength(sb.length() - 1);
            // With an empty columns map, removing the last character drops the comma after the id
            // definition, giving "CREATE TABLE IF NOT EXISTS `t` (id VARCHAR(255) PRIMARY KEY)".
            sb.append(")");
            // Because of IF NOT EXISTS, an existing table is left unchanged and the method still
            // returns true. Columns missing from an existing table are added only through
            // updateTable.
            statement.executeUpdate(sb.toString());
            LOGGER.info("MySQL存储服务--->createTable成功，tableName: " + tableName);
            return true;
        } catch (SQLException e) {
            LOGGER.error("MySQL存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("MySQL存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * @param rs        上下文
     * @param tableName 实例名
     * @Description 删除mysql表
     **/
    public void dropTable(RecordSet rs, String tableName) {
        // The table name cannot be a bind parameter, so it is quoted as an identifier and
        // formatted into the statement text.
        String dropTabSQL = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(tableName));

        try (
                Connection conn = this.getConnection(rs);
                PreparedStatement statement = conn.prepareStatement(dropTabSQL);
        ) {
            statement.executeUpdate();
            LOGGER.info("MySQL存储服务--->dropTable成功，tableName: {}", tableName);
        } catch (Exception e) {
            LOGGER.error("MySQL存储服务--->dropTable失败，tableName: {}", tableName, e);
            throw new AppException("MySQL存储服务--->dropTable失败，tableName: {}", tableName);
        }
    }

    /**
     * @param rs
     * @param tableName
     * @param columns
     * @return boolean
     * @throws SQLException
     * @Description 为数据实例更新mysql表
     **/
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // An empty or null map returns false without opening a connection.
        if (MapUtils.isEmpty(columns)) {
            return false;
        }
        try (
                Connection conn = this.getConnection(rs);
                Statement statement = conn.createStatement();
        ) {
            DatabaseMetaData metaData = conn.getMetaData();
            // The current catalog and the table name select the column metadata. The names
            // collected here are matched case-sensitively against the keys of columns.
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            //需要Mysql关键字
            sb.append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                Map<String, Object> columnInfo = entry.getValue();
                String dbType = this.getColumnType(columnInfo);
                // Only missing columns are added. A column that already exists keeps its type even
                // if columnInfo now asks for a different one, and no column is ever removed here.
                // For example, with existing {id, a} and a request for {a: String, b: Integer},
                // the statement becomes "ALTER TABLE `t` ADD COLUMN `b` INT".
                if (!existingColumns.contains(columnName)) {
                    sb.append(" ADD COLUMN ");
                    //需要Mysql关键字
                    sb.append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
                    needUpdata = true;
                }
            }
            // When every requested column already exists, no ALTER is sent and the result is
            // false, so true means the schema really changed.
            if (!needUpdata) {
                LOGGER.info("MySQL存储服务--->updateTable表结构未变更");
                return false;
            }
            //删除尾部多余的逗号符
            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());
            LOGGER.info("MySQL存储服务--->updateTable成功，tableName: {}", tableName);
            return true;
        } catch (SQLException e) {
            LOGGER.error("MySQL存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("MySQL存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * @param rs
     * @param tableName
     * @param columns
     * @return boolean
     * @throws SQLException
     * @Description 为数据实例删除mysql表列
     **/
    public boolean dropColumns(RecordSet rs, String tableName, List<String> columns) throws SQLException {
        // A null or empty list returns false without opening a connection.
        if (CollectionUtils.isEmpty(columns)) {
            return false;
        }
        try (
                Connection conn = this.getConnection(rs);
                Statement statement = conn.createStatement();
        ) {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            //需要Mysql关键字
            sb.append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            for (String column : columns) {
                // Names not present in the table's current columns are skipped silently rather
                // than failing. For example, asking to drop [a, zz] on a table with column a
                // produces "ALTER TABLE `t` DROP COLUMN `a`".
                if (existingColumns.contains(column)) {
                    sb.append(" DROP COLUMN ").append(quoteIdentifier(column)).append(",");
                    needUpdata = true;
                }
            }
            // If none of the requested columns exist, nothing is executed and the result is false.
            if (!needUpdata) {
                LOGGER.info("MySQL存储服务--->dropColumns表结构未变更");
                return false;
            }
            //删除尾部多余的逗号符
            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());
            LOGGER.info("MySQL存储服务--->dropColumns成功，tableName: {}", tableName);
            return true;
        } catch (SQLException e) {
            LOGGER.error("MySQL存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("MySQL存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * @param rs
     * @param tableName
     * @param valueList
     * @return com.lanrilor.snest.engine.data.RecordSet
     * @Description 创建实例数据
     **/
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        //需要Mysql关键字
        sb.append(quoteIdentifier(tableName));
        sb.append(" (");
        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // A row without an id receives one from IdGenerator, and that id is written into the
        // caller's map as well. Each id is recorded so the inserted rows can be browsed
        // afterwards.
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.get("id") == null) {
                valueItem.put("id", IdGenerator.nextId());
            }
            ids.add(valueItem.get("id").toString());
            for (String columnName : valueItem.keySet()) {
                // The column list is the union of keys across all rows, in the order they are
                // first seen, so one statement shape fits the whole batch.
                if (columnList.indexOf(columnName) < 0) {
                    columnList.add(columnName);
                }
            }
        }
        for (String columnName : columnList) {
            //需要Mysql关键字
            sb.append(quoteIdentifier(columnName)).append(",");
        }
        //删除尾部多余的逗号符
        sb.setLength(sb.length() - 1);
        sb.append(") VALUES ");
        sb.append("(?");
        // One placeholder is written per collected column. For example, three columns give "VALUES
        // (?,?,?)".
        for (int i = 1; i < columnList.size(); i++) {
            sb.append(",?");
        }
        sb.append(")");

        try (
                Connection conn = this.getConnection(rs);
                PreparedStatement statement = conn.prepareStatement(sb.toString());
        ) {
            for (Map<String, Object> record : valueList) {
                //预处理语句的索引是从1开始的，而不是从0开始的。配置参数时需要特别注意。
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    // A row that lacks one of the collected columns binds null for it. For
                    // example, rows {id, a} and {id, b} both bind three values, and the first
                    // row's b is null.
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }
                statement.addBatch();
            }
            // All rows go to the server as a single batch through one prepared statement.
            statement.executeBatch();
            // The returned RecordSet is built from rs.browse over the ids of the inserted rows, in
            // input order.
            return rs.browse(ids);
        } catch (Exception e) {
            LOGGER.error("MySQL存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList, e);
            throw new AppException("MySQL存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList);
        }
    }

    /**
     * @param rs
     * @param tableName
     * @param values
     * @return void
     * @Description 更新实例数据，根据id
     **/
    @MethodService(description = "updateData")
    public void updateData(RecordSet rs, String tableName, Map<String, Object> values) {
        // An empty or null values map would leave the SET clause empty, so it is rejected before
        // any SQL is built.
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数values不能为空");
        }
        // The target rows are the ids held by rs itself. The same values are written to every one
        // of them.
        String[] ids = rs.getIds();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        //需要Mysql关键字
        sb.append(quoteIdentifier(tableName));
        sb.append(" SET ");
        for (String columnName : values.keySet()) {
            //需要Mysql关键字
            sb.append(quoteIdentifier(columnName)).append(" = ?, ");
        }
        //删除尾部多余的字符", "
        sb.setLength(sb.length() - 2);
        sb.append(" WHERE id in (");
        //没有id时不匹配任何数据
        if (ids.length == 0) {
            sb.append("NULL");
        }
        for (int i = 0; i < ids.length; i++) {
            sb.append("?");
            if (i != ids.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        try (
                Connection conn = this.getConnection(rs);
                PreparedStatement statement = conn.prepareStatement(sb.toString());
        ) {
            //预处理语句的索引是从1开始的，而不是从0开始的。配置参数时需要特别注意。
            int index = 1;
            // The values are bound in the order of values.values(), which must match the keySet
            // order used to build the SET list. For example, {a: 1, b: 2} with ids [x, y] gives
            // "SET `a` = ?, `b` = ? WHERE id in (?,?)" bound as 1, 2, x, y.
            for (Object value : values.values()) {
                statement.setObject(index++, value);
            }
            // The id parameters continue numbering after the SET parameters.
            for (String id : ids) {
                statement.setObject(index++, id);
            }
            // The row count is only logged and is not returned, so a caller cannot tell whether
            // any rows matched.
            int result = statement.executeUpdate();
            LOGGER.info("MySQL存储服务--->updateData成功更新【{}】条数据", result);
        } catch (SQLException e) {
            LOGGER.error("MySQL存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values, e);
            throw new AppException("MySQL存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values);
        }
    }

    /**
     * @param rs         上下文
     * @param tableName  表名
     * @param filter     查询条件
     * @param properties 查询字段
     * @param limit      limit
     * @param offset     offset
     * @param order      排序字段
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     * @Description 自定义查询数据
     **/
    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet rs, String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The filter, paging and ordering are rendered into one SELECT string, and the rows come
        // back as column-name maps through query.
        String sql = getSqlFromFilter(tableName, filter, properties, limit, offset, order);
        return query(rs, sql);
    }

    /**
     * @param rs        上下文
     * @param tableName 表名
     * @param filter    查询条件
     * @return long
     * @Description 自定义获取数据条数
     **/
    @MethodService(description = "countData")
    public long countData(RecordSet rs, String tableName, Filter filter) {
        // The count SQL aliases count(*) as "count", and that alias is the key read back below.
        String sql = getCountSqlFromFilter(tableName, filter);
        List<Map<String, Object>> resultList = query(rs, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> result = resultList.get(0);
            // The count is read as a string and parsed, and "0" is the fallback when the key is
            // absent. If no row is returned at all, the result is also 0.
            return Long.parseLong(MapUtils.getString(result, "count", "0"));
        }
        return 0;
    }

    /**
     * @param rs        上下文
     * @param tableName 实例名
     * @Description 删除实例数据，根据id
     **/
    @MethodService(description = "deleteData")
    public void deleteData(RecordSet rs, String tableName) {
        // As in updateData, only the ids held by rs select the rows to delete.
        String[] ids = rs.getIds();
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" WHERE id IN (");
        //没有id时不匹配任何数据
        if (ids.length == 0) {
            sb.append("NULL");
        }
        for (int i = 0; i < ids.length; i++) {
            sb.append("?");
            if (i != ids.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        try (
                Connection conn = this.getConnection(rs);
                PreparedStatement statement = conn.prepareStatement(sb.toString());
        ) {
            //预处理语句的索引是从1开始的，而不是从0开始的。配置参数时需要特别注意。
            int index = 1;
            // Each id is bound as a separate positional parameter, starting at index 1.
            for (String id : ids) {
                statement.setObject(index, id);
                index++;
            }
            int result = statement.executeUpdate();
            LOGGER.info("MySQL存储服务--->deleteData成功删除【{}】条数据", result);
        } catch (SQLException e) {
            LOGGER.error("MySQL存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName, e);
            throw new AppException("MySQL存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName);
        }
    }

    /**
     * @param rs 上下文
     * @return 按数据源配置创建的MySQL连接，数据源非MySQL时为null
     */
    private Connection getConnection(RecordSet rs) {
        // The datasource settings come from calling getIiotDatasource on the
        // iiot_base_db_datasource model. The keys url, username and password are read from the
        // returned map.
        Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");
        String url = MapUtils.getString(dbcpProperty, "url", "");
        // The url is checked case-insensitively for "mysql". Any other datasource is logged and
        // yields null instead of a connection.
        if (!url.toLowerCase().contains("mysql")) {
            LOGGER.error("当前数据库非【MySQL】数据库");
            return null;
        }
        String username = MapUtils.getString(dbcpProperty, "username", "");
        String password = MapUtils.getString(dbcpProperty, "password", "");
        try {
            // The MySQL Connector/J driver class is loaded explicitly before DriverManager is
            // asked for a connection.
            Class.forName("com.mysql.cj.jdbc.Driver");
            return DriverManager.getConnection(url, username, password);
        } catch (Exception ex) {
            LOGGER.error("====================================="
                    + "获取MySQL连接失败"
                    + "=======================================");
            LOGGER.error("MySQL存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            // Besides the local log, connection failures are reported through KeyLogUtils to the
            // iiot_log_loki model, with the url and the exception text.
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_mysql_data_model连接异常，请检测配置【" + url + "】，异常信息：" + ex);
            // The cause is wrapped in an unchecked AppException, so callers' SQLException handlers
            // do not see connection failures.
            throw new AppException(ex);
        }
    }

    /**
     * @param columnInfo
     * @return 数据库字段类型，不支持的类型为null
     * @Description 获取Mysql数据库数据类型
     **/
    private String getColumnType(Map<String, Object> columnInfo) {
        // The "type" entry must be present, since toString is called on it directly.
        String type = columnInfo.get("type").toString();
        String columnType = null;
        switch (type) {
            case "String":
                columnType = "VARCHAR(255)";
                break;
            case "Integer":
                //32-bit有符号整形
                columnType = "INT";
                break;
            case "Long":
                //64-bit有符号整形
                columnType = "BIGINT";
                break;
            case "Double":
                //64-bit浮点型
                columnType = "DOUBLE";
                break;
            case "Boolean":
                //TINYINT：1字节(8位)（-128 到 127）
                columnType = "TINYINT";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            // JSON values use the same VARCHAR(255) column as strings.
            case "JSON":
                columnType = "VARCHAR(255)";
                break;
            default:
                // Unrecognised type names are logged and give null instead of throwing.
                LOGGER.error("暂未支持的数据类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * @param tableName
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return java.lang.String
     * @Description 获取数据的sql
     **/
    private String getSqlFromFilter(String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String whereSql = getWhereSqlFromFilter(filter);
        // 未分页时（limit、offset为空）查询全部
        limit = limit == null ? Integer.MAX_VALUE : limit;
        offset = offset == null ? 0 : offset;
        if (StringUtils.isBlank(order)) {
            return String.format("SELECT * FROM %s %s LIMIT %s OFFSET %s ", quoteIdentifier(tableName), whereSql, limit, offset);
        } else {
            // A non-blank order string is parsed and quoted by buildOrderBy, and is not inserted
            // into the query text as given.
            return String.format("SELECT * FROM %s %s ORDER BY %s LIMIT %s OFFSET %s", quoteIdentifier(tableName), whereSql, buildOrderBy(order), limit, offset);
        }
    }

    /**
     * @param tableName
     * @param filter
     * @return java.lang.String
     * @Description 获取数据条数的sql
     **/
    private String getCountSqlFromFilter(String tableName, Filter filter) {
        String whereSql = getWhereSqlFromFilter(filter);
        // This uses the same WHERE clause as getSqlFromFilter, so a count matches the rows a
        // search would return without paging.
        return String.format("SELECT count(*) AS count FROM %s %s ", quoteIdentifier(tableName), whereSql);
    }

    private String getWhereSqlFromFilter(Filter filter) {
        // Starting with an always-true condition lets every filter term append its own "AND ..."
        // uniformly, and it keeps the clause valid when filter is null or empty.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");
        if (!Objects.isNull(filter)) {
            for (Object filterOp : filter) {
                // Only FilterOp elements become conditions. Any other item in the filter is
                // skipped, and every condition added is ANDed with the others.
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
                        //MYSQL的Where条件，换成单引号
                        whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), op, formatSqlValue(value)));
                        break;
                    case "is":
                    case "is not":
                        // For is and is not, the SQL keywords NULL, TRUE, FALSE and UNKNOWN pass
                        // through unquoted. For example, value "null" yields "and `f` is NULL ".
                        whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, formatIsValue(value)));
                        break;
                    case "in":
                        // The value for in must be a list. Each element is escaped and
                        // single-quoted, so ["a", "b"] becomes "AND `f` IN ('a','b') ".
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream()
                                .map(p -> String.format("'%s'", escapeSqlValue(p)))
                                .collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", quoteIdentifier(field), ps));
                        break;
                    case "like":
                        //'与'%'之间不能有空格
                        String valueStr = escapeSqlValue(value.toString().replace("%", ""));
                        whereSql.append(String.format("AND %s LIKE '%%%s%%' ", quoteIdentifier(field), valueStr));
                        break;
                    default:
                        // Any operator outside the listed ones fails the whole query with a
                        // UserException.
                        throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * 转义单引号字符串中的反斜杠和单引号
     */
    private String escapeSqlValue(Object value) {
        // Backslashes are doubled first and then each single quote is doubled, because MySQL
        // string literals treat the backslash as an escape by default. For example, O'Brien
        // becomes O''Brien and a\b becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 以反引号包裹标识符（表名、字段名）
     */
    private String quoteIdentifier(String name) {
        // Backticks inside the name are doubled, so the name cannot close the quoting early. For
        // example, na`me becomes `na``me`. The name must not be null.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * 数值与布尔值原样输出，其余值按单引号字符串输出
     */
    private String formatSqlValue(Object value) {
        // A null comparison value becomes the bare keyword NULL.
        if (value == null) {
            return "NULL";
        }
        // Numbers and booleans are written unquoted, so they compare as numbers. Everything else
        // is escaped and quoted as a string.
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + escapeSqlValue(value) + "'";
    }

    /**
     * is / is not 条件的取值，支持NULL、TRUE、FALSE、UNKNOWN关键字
     */
    private String formatIsValue(Object value) {
        if (value instanceof String) {
            // The keyword check trims the value and ignores case, so " Unknown " is accepted as
            // UNKNOWN.
            String upper = ((String) value).trim().toUpperCase();
            if ("NULL".equals(upper) || "TRUE".equals(upper) || "FALSE".equals(upper) || "UNKNOWN".equals(upper)) {
                return upper;
            }
        }
        // Other values, including non-strings, fall back to ordinary literal formatting. For
        // example, "abc" becomes 'abc'.
        return formatSqlValue(value);
    }

    /**
     * 解析排序字段，格式：字段 [ASC|DESC][, 字段 [ASC|DESC]...]
     */
    private String buildOrderBy(String order) {
        List<String> items = new ArrayList<>();
        // Each comma-separated item must be a column name optionally followed by one direction
        // word. An empty item, such as in "a,,b", or an item with three words is rejected.
        for (String item : order.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || parts.length > 2 || parts[0].isEmpty()) {
                throw new UserException(String.format("暂不支持的排序字段: %s", order));
            }
            String column = parts[0];
            // One pair of surrounding backticks is stripped, so that quoteIdentifier can quote the
            // name again without doubling them.
            if (column.length() > 1 && column.startsWith("`") && column.endsWith("`")) {
                column = column.substring(1, column.length() - 1);
            }
            // The direction is compared without regard to case, so "name desc, `age`" becomes
            // "`name` DESC, `age`".
            String direction = parts.length == 2 ? parts[1].toUpperCase() : "";
            if (!direction.isEmpty() && !"ASC".equals(direction) && !"DESC".equals(direction)) {
                throw new UserException(String.format("暂不支持的排序字段: %s", order));
            }
            items.add(direction.isEmpty() ? quoteIdentifier(column) : quoteIdentifier(column) + " " + direction);
        }
        return String.join(", ", items);
    }

    /**
     * @param rs
     * @param sql
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     * @Description 查询数据
     **/
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        try (
                Connection conn = this.getConnection(rs);
                PreparedStatement statement = conn.prepareStatement(sql);
        ) {
            // The ResultSet is not in the resource list, but it is closed when its statement is
            // closed at the end of the try block.
            ResultSet resultSet = statement.executeQuery();
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                // Column names are read once from the metadata, using 1-based JDBC indexes.
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            while (resultSet.next()) {
                // Each row becomes a HashMap keyed by column name, so the order of columns in the
                // result is not kept.
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            LOGGER.error("MySQL存储服务--->query失败，SQL: {}", sql, e);
            // Only the SQL text goes into the thrown exception, and the underlying SQLException is
            // logged just above.
            throw new AppException("MySQL存储服务--->query失败，SQL: {}", sql);
        }
        return resultList;
    }


}
