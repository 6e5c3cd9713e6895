/*
 * Builds and runs SQL over JDBC for tables defined at run time. It creates tables, adds or drops
 * columns, and drops tables. It also batch-inserts rows, updates or deletes rows matched by the
 * record set's ids, and searches or counts rows with a Filter. Every statement runs on a
 * connection opened by getConnection and closed by the caller's try-with-resources. getConnection
 * reads url, username and password from the settings returned by the iiot_base_db_datasource
 * model. Table and column names always pass through quoteIdentifier; insert, update and delete
 * values are bound as parameters. Search and count turn the Filter into a literal WHERE clause and
 * run it through query, and SQL failures are logged and rethrown as AppException.
 */
package com.lanrilor.iiot.apps.oceanbasestore.model;

import com.lanrilor.iiot.apps.oceanbasestore.common.KeyLogUtils;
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
 * @Description: OceanBase存储服务JDBC操作模型
 */
@Model(name = "iiot_oceanbase_jdbc_model",
        type = Model.ModelType.Data,
        displayName = "OceanBase存储JDBC操作模型")
public class OceanBaseJdbcModel extends BaseModel<OceanBaseJdbcModel> {

    private final static Logger LOGGER = LoggerFactory.getLogger(OceanBaseJdbcModel.class);


    /**
     * Builds one CREATE TABLE IF NOT EXISTS statement from the column map, so an existing table is
     * left unchanged rather than altered. A caught SQLException surfaces as AppException, not as
     * the declared SQLException.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        try (Connection conn = getConnection(rs); Statement statement = conn.createStatement();) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(quoteIdentifier(tableName));
            sb.append(" (");
            // The id column is always added first as the primary key, so the columns map should
            // not also contain id. Otherwise the statement would declare it twice.
            sb.append("id VARCHAR(255) PRIMARY KEY,");
            for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {

                String columnName = columnItem.getKey();
                Map<String, Object> columnInfo = columnItem.getValue();
                String dbType = getColumnType(columnInfo);

                sb.append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
            }
            // Drops the trailing comma left by the loop; with an empty column map this removes the
            // comma after the id definition, so a table with only id is still valid.
            sb.setLength(sb.length() - 1);
            sb.append(")");
            statement.executeUpdate(sb.toString());
            LOGGER.info("OceanBase存储服务--->createTable成功，tableName: " + tableName);
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("OceanBase存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }


    /**
     * Any exception, not only SQLException, is logged and wrapped in AppException.
     */
    public void dropTable(RecordSet rs, String tableName) {
        String dropTabSQL = "DROP TABLE IF EXISTS " + quoteIdentifier(tableName);
        try (Connection conn = getConnection(rs); PreparedStatement statement = conn.prepareStatement(dropTabSQL)) {
            statement.executeUpdate();
            LOGGER.info("OceanBase存储服务--->dropTable成功，tableName: {}", tableName);
        } catch (Exception e) {
            LOGGER.error("OceanBase存储服务--->dropTable失败，tableName: {}", tableName, e);
            throw new AppException("OceanBase存储服务--->dropTable失败，tableName: {}", tableName);
        }
    }


    /**
     * Adds only the columns missing from the table and never changes the type of an existing
     * column. Returns false for an empty map or when nothing is new, and true after the ALTER
     * runs.
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns)
            throws SQLException {
        if (MapUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = getConnection(rs); Statement statement = conn.createStatement()) {

            //获取表结构
            DatabaseMetaData metaData = conn.getMetaData();
            // Column names come from JDBC metadata for this catalog and table; the contains check
            // below compares them to the map keys as exact strings.
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(quoteIdentifier(tableName));

            boolean needUpdata = false;
            for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                Map<String, Object> columnInfo = entry.getValue();
                String dbType = getColumnType(columnInfo);

                // Each missing column becomes its own ADD COLUMN clause, joined by commas into a
                // single ALTER TABLE, e.g. ALTER TABLE `t` ADD COLUMN `a` INT, ADD COLUMN `b`
                // DOUBLE.
                if (!existingColumns.contains(columnName)) {
                    sb.append(" ADD COLUMN ").append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
                    needUpdata = true;
                }
            }

            if (!needUpdata) {
                LOGGER.info("OceanBase存储服务--->updateTable表结构未变更");
                return false;
            }

            // Removes the comma after the last clause; reached only when at least one clause was
            // appended.
            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());
            LOGGER.info("OceanBase存储服务--->updateTable成功，tableName: {}", tableName);
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("OceanBase存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Mirror of updateTable: only names the table actually has are dropped, so unknown names are
     * skipped silently. Returns false when the list is empty or none of the names exist.
     */
    public boolean dropColumns(RecordSet rs, String tableName, List<String> columns) throws SQLException {
        if (CollectionUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = getConnection(rs); Statement statement = conn.createStatement()) {

            //获取表结构
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(quoteIdentifier(tableName));

            boolean needUpdata = false;
            for (String column : columns) {
                if (existingColumns.contains(column)) {
                    sb.append(" DROP COLUMN ").append(quoteIdentifier(column)).append(",");
                    needUpdata = true;
                }
            }

            if (!needUpdata) {
                LOGGER.info("OceanBase存储服务--->dropColumns表结构未变更");
                return false;
            }

            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());
            LOGGER.info("OceanBase存储服务--->dropColumns成功，tableName: {}", tableName);
            return true;
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("OceanBase存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Inserts all maps as one JDBC batch with a single column list, then returns the record set
     * for their ids. The maps are changed in place when an id is generated.
     */
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" (");

        //获取所有字段
        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> valueItem : valueList) {
            // Rows without an id get one from IdGenerator, written back into the caller's map so
            // the returned ids match what was inserted.
            if (valueItem.get("id") == null) {
                valueItem.put("id", IdGenerator.nextId());
            }
            ids.add(valueItem.get("id").toString());

            // The column list is the union of keys over all rows in first-seen order. For {id,a}
            // and {id,b} it is id,a,b, and the statement gets three placeholders.
            for (String columnName : valueItem.keySet()) {
                if (columnList.indexOf(columnName) < 0) {
                    columnList.add(columnName);
                }
            }
        }

        //拼装sql
        for (String columnName : columnList) {
            sb.append(quoteIdentifier(columnName)).append(",");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")").append(" VALUES ");

        // One placeholder per collected column, so every batched row binds the same number of
        // parameters.
        sb.append("(?");
        for (int i = 1; i < columnList.size(); i++) {
            sb.append(",?");
        }
        sb.append(")");

        try (Connection conn = getConnection(rs); PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            for (Map<String, Object> record : valueList) {
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    // A row lacking a column binds null for it; in the example above the first row
                    // inserts b as null.
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }
                statement.addBatch();
            }
            statement.executeBatch();

            // Rows are looked up again through the record set by the collected ids instead of
            // being built from valueList.
            return rs.browse(ids);
        } catch (Exception e) {
            LOGGER.error("OceanBase存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList, e);
            throw new AppException("OceanBase存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList);
        }
    }


    /**
     * Sets the same values on every row whose id is in the record set, using one UPDATE with an IN
     * list of placeholders.
     */
    @MethodService(description = "updateData")
    public void updateData(RecordSet rs, String tableName, Map<String, Object> values) {
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数values不能为空");
        }
        String[] ids = rs.getIds();

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" SET ");
        // Placeholder order follows keySet, and the bind loop below follows values() of the same
        // unchanged map; both must iterate in matching order.
        for (String columnName : values.keySet()) {
            sb.append(quoteIdentifier(columnName)).append(" = ?, ");
        }
        // Cuts the trailing ", " (two characters) after the last assignment.
        sb.setLength(sb.length() - 2);
        // The first placeholder is always written, so with zero ids the statement is WHERE id in
        // (?).
        sb.append(" WHERE id in (?");
        for (int i = 1; i < ids.length; i++) {
            sb.append(",?");
        }
        sb.append(")");
        try (Connection conn = getConnection(rs); PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            int index = 1;
            for (Object value : values.values()) {
                statement.setObject(index++, value);
            }
            // 无id时占位参数绑定空串，不匹配任何记录
            if (ids.length == 0) {
                statement.setObject(index, "");
            }
            for (String id : ids) {
                statement.setObject(index++, id);
            }
            int result = statement.executeUpdate();
            LOGGER.info("OceanBase存储服务--->updateData成功更新【{}】条数据", result);
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values, e);
            throw new AppException("OceanBase存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values);
        }
    }


    /**
     * Builds SELECT * with the filter, optional ORDER BY and paging, then returns each row as a
     * column-name to value map; properties is accepted but not used in the SQL.
     */
    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet rs, String tableName, Filter filter,
                                                List<String> properties, Integer limit, Integer offset, String order) {

        String sql = getSqlFromFilter(tableName, filter, properties, limit, offset, order);
        return query(rs, sql);
    }

    /**
     * Runs SELECT count(*) AS count and reads the single row; an empty result gives 0.
     */
    @MethodService(description = "countData")
    public long countData(RecordSet rs, String tableName, Filter filter) {
        String sql = getCountSqlFromFilter(tableName, filter);
        List<Map<String, Object>> resultList = query(rs, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> result = resultList.get(0);
            // The key count matches the alias in getCountSqlFromFilter; the value is read as a
            // string and parsed, with "0" when the key is absent.
            return Long.parseLong(MapUtils.getString(result, "count", "0"));
        } else {
            return 0;
        }
    }

    /**
     * Deletes rows whose id is in the record set. It returns early without opening a connection
     * when there are no ids, because an empty IN list would not be valid SQL.
     */
    @MethodService(description = "deleteData")
    public void deleteData(RecordSet rs, String tableName) {
        String[] ids = rs.getIds();
        if (ids.length == 0) {
            LOGGER.info("OceanBase存储服务--->deleteData成功删除【0】条数据");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" WHERE id IN (");

        // Writes ids.length comma-separated placeholders, e.g. three ids give (?,?,?).
        for (int i = 0; i < ids.length; i++) {
            sb.append("?");
            if (i != ids.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        try (Connection conn = getConnection(rs); PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            int index = 1;
            for (String id : ids) {
                statement.setObject(index, id);
                index++;
            }
            int result = statement.executeUpdate();
            LOGGER.info("OceanBase存储服务--->deleteData成功删除【{}】条数据", result);
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName, e);
            throw new AppException("OceanBase存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName);
        }


    }



    /**
     * 获取OceanBase数据库连接
     */
    private Connection getConnection(RecordSet rs){
        //获取相关配置
        Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");

        // Settings come from a call to getIiotDatasource on the iiot_base_db_datasource model;
        // missing keys fall back to empty strings.
        String url = MapUtils.getString(dbcpProperty, "url", "");

        // The url must contain mysql in any case, for example a jdbc:mysql: url; otherwise an
        // error is logged and no connection is returned.
        if (!url.toLowerCase().contains("mysql")) {
            LOGGER.error("当前数据库非【OceanBase】数据库");
            return null;
        }

        String username = MapUtils.getString(dbcpProperty, "username", "");
        String password = MapUtils.getString(dbcpProperty, "password", "");

        //通过MySQL驱动建立OceanBase连接
        try {
            // Loads the MySQL JDBC driver class, then opens a new connection per call through
            // DriverManager, with no pooling. Failures are logged, sent to the iiot_log_loki
            // logger and wrapped in AppException.
            Class.forName("com.mysql.cj.jdbc.Driver");
            return DriverManager.getConnection(url, username, password);
        } catch (Exception ex) {
            LOGGER.error("=====================================获取OceanBase连接失败=======================================");
            LOGGER.error("OceanBase存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),"存储服务-->iiot_mysql_data_model连接异常，请检测配置【" + url +"】，异常信息：" + ex);
            throw new AppException(ex);
        }

    }

    /**
     * 获取列类型对应的数据库类型
     */
    private String getColumnType(Map<String, Object> columnInfo) {

        // The type key must be present, since toString is called on it directly. String and JSON
        // both map to VARCHAR(255); DateTime maps to TIMESTAMP(3), which keeps milliseconds.
        String type = columnInfo.get("type").toString();
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = "VARCHAR(255)";
                break;
            case "Integer":
                columnType = "INT";
                break;
            case "Long":
                columnType = "BIGINT";
                break;
            case "Double":
                columnType = "DOUBLE";
                break;
            case "Boolean":
                columnType = "TINYINT";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            // Unsupported types are logged and return null, and callers append that result into
            // the column definition as is.
            default:
                LOGGER.error("暂未支持的数据类型：{}", type);
                return null;
        }

        return columnType;
    }

    /**
     * 根据查询参数构建SQL语句
     */
    private String getSqlFromFilter(String tableName, Filter filter, List<String> properties,
                                    Integer limit, Integer offset, String order) {

        // The where part always starts with WHERE 1 = 1. With limit 10, offset 20 and no order the
        // result is SELECT * FROM `t` WHERE 1 = 1  LIMIT 10 OFFSET 20.
        String whereSql = getWhereSqlFromFilter(filter);

        if (StringUtils.isBlank(order)) {
            // The limit and offset clauses are added only for non-null values.
            return String.format("SELECT * FROM %s %s%s ", quoteIdentifier(tableName), whereSql, buildPaging(limit, offset));
        } else {
            // buildOrderBy validates and quotes each sort field before it is placed after ORDER
            // BY.
            return String.format("SELECT * FROM %s %s ORDER BY %s%s", quoteIdentifier(tableName), whereSql, buildOrderBy(order), buildPaging(limit, offset));

        }
    }

    /**
     * 构建分页子句，limit与offset均为空时返回空串
     */
    private String buildPaging(Integer limit, Integer offset) {
        if (limit == null && offset == null) {
            return "";
        }
        // MySQL syntax needs a LIMIT before OFFSET, so an offset alone uses Long.MAX_VALUE. Offset
        // 20 with no limit gives LIMIT 9223372036854775807 OFFSET 20.
        StringBuilder sb = new StringBuilder(" LIMIT ").append(limit != null ? (long) limit : Long.MAX_VALUE);
        if (offset != null) {
            sb.append(" OFFSET ").append(offset);
        }
        return sb.toString();
    }

    /**
     * 根据查询参数构建计数SQL语句
     */
    private String getCountSqlFromFilter(String tableName, Filter filter) {

        String whereSql = getWhereSqlFromFilter(filter);

        // Shares getWhereSqlFromFilter with the search, so count and search match the same rows
        // for one filter.
        return String.format("SELECT count(*) AS count FROM %s %s ", quoteIdentifier(tableName), whereSql);
    }

    /**
     * 根据查询参数构建 where sql语句
     */
    private String getWhereSqlFromFilter(Filter filter) {
        // Starting from the always-true 1 = 1 lets every condition be appended as AND ..., with no
        // check for a first clause; a null filter yields just this prefix.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");

        //兼容适配
        if(Objects.isNull(filter)){
            return whereSql.toString();
        }

        //开始拼SQL
        for (Object filterOp : filter) {
            // Entries that are not FilterOp are skipped, so only flat field-op-value conditions
            // are turned into SQL, each joined with AND.
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();

            switch (child.getOp()) {
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "=":
                case "!=":
                    // Comparison values go through toSqlLiteral, so the count 5 stays 5 while the
                    // text abc becomes 'abc'.
                    whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), child.getOp(), toSqlLiteral(value)));
                    break;
                case "in":
                    // The value must be a List; every element is quoted as a string, so [1,2]
                    // becomes IN ('1','2').
                    List<?> valueList = (List<?>) value;
                    String ps = valueList.stream()
                            .map(p -> String.format("'%s'", escapeSqlLiteral(p)))
                            .collect(Collectors.joining(","));
                    whereSql.append(String.format("AND %s IN (%s) ",  quoteIdentifier(field), ps));
                    break;
                case "like":
                    // Any % in the value is removed and the term is wrapped in % on both sides, so
                    // 50% becomes LIKE '%50%', a contains match.
                    String valueStr = value.toString().replace("%", "");
                    whereSql.append(String.format("AND %s LIKE '%%%s%%' ", quoteIdentifier(field), escapeSqlLiteral(valueStr)));
                    break;
                default:
                    throw new UserException(String.format("暂不支持的逻辑符号: %s", child.getOp()));
            }

        }

        return whereSql.toString();
    }

    /**
     * 转义SQL字符串字面量中的反斜杠和单引号
     */
    private String escapeSqlLiteral(Object value) {
        // Doubles backslashes first, then single quotes, e.g. O'Brien becomes O''Brien and a\b
        // becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 将值转换为SQL字面量，数值与布尔值原样输出，其余按字符串处理
     */
    private String toSqlLiteral(Object value) {
        // Null, numbers and booleans are written unquoted via String.valueOf (null becomes the
        // bare word null). Everything else is escaped and wrapped in single quotes.
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + escapeSqlLiteral(value) + "'";
    }

    /**
     * 以反引号包裹标识符
     */
    private String quoteIdentifier(String name) {
        // Backticks inside the name are doubled, so a`b becomes `a``b`; a null name becomes
        // `null`.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * 构建排序子句，格式：字段 [ASC|DESC], ...
     */
    private String buildOrderBy(String order) {
        List<String> items = new ArrayList<>();
        // Each comma-separated item is one field with an optional direction, e.g. "name desc, age"
        // becomes `name` DESC, `age`.
        for (String item : order.split(",")) {
            String[] parts = item.trim().split("\\s+");
            // Items with more than two words, or an empty field name as in "a,,b", are rejected
            // with UserException.
            if (parts.length == 0 || parts.length > 2 || StringUtils.isEmpty(parts[0])) {
                throw new UserException(String.format("暂不支持的排序参数: %s", order));
            }
            String clause = quoteIdentifier(parts[0]);
            // The direction is upper-cased and only ASC or DESC is accepted.
            if (parts.length == 2) {
                String direction = parts[1].toUpperCase();
                if (!"ASC".equals(direction) && !"DESC".equals(direction)) {
                    throw new UserException(String.format("暂不支持的排序参数: %s", order));
                }
                clause += " " + direction;
            }
            items.add(clause);
        }
        return String.join(", ", items);
    }

    /**
     * 执行查询SQL语句
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();

        // Runs any SELECT string as is, with no bound parameters; callers must have built it from
        // quoted names and escaped literals.
        try (Connection conn = getConnection(rs); PreparedStatement statement = conn.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            int columnCount = resultSet.getMetaData().getColumnCount();

            List<String> columnNames = new ArrayList<>();
            // JDBC column indexes start at 1, hence the loop runs from 1 to columnCount inclusive.
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }

            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    // Values are read by column name into a HashMap per row, so two columns with
                    // the same name collapse to one entry.
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            LOGGER.error("OceanBase存储服务--->query失败，SQL: {}", sql, e);
            throw new AppException("OceanBase存储服务--->query失败，SQL: {}", sql);
        }

        return resultList;
    }

}
