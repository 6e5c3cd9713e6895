/*
 * Provides a PostgreSQL storage service that builds and runs SQL for creating, altering and
 * dropping tables and for inserting, updating, searching, counting and deleting rows. Each public
 * operation opens its own connection through CommonUtils.getConnection with the given record set
 * and closes it with try-with-resources, so no connection state is shared between calls. Table and
 * column names always pass through quoteIdentifier, and row values are bound as statement
 * parameters, except in the filter-driven searches. There, getWhereSqlFromFilter and orderClause
 * render the filter and sort text into the SQL string that query executes. SQL failures are logged
 * with their cause and rethrown as AppException.
 */
package com.lanrilor.iiot.apps.systemstore.model;

import com.lanrilor.iiot.apps.systemstore.utils.CommonUtils;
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
 * Registered as a data model whose methods take the caller's RecordSet only as the source of a
 * connection and, for update and delete, of the target ids.
 */
@Model(name = "iiot_postgresql_jdbc_model", type = Model.ModelType.Data, displayName = "POSTGRESQL JDBC操作模型")
public class PostgresqlJdbcModel extends BaseModel<PostgresqlJdbcModel> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresqlJdbcModel.class);

    /**
     * Every created table gets an unquoted id VARCHAR(255) primary key ahead of the caller's
     * columns; because of IF NOT EXISTS, an existing table is left as it is even if its columns
     * differ, which updateTable handles instead.
     */
    public boolean createTable(RecordSet recordSet, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        try (Connection conn = CommonUtils.getConnection(recordSet);
             Statement statement = conn.createStatement()) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(quoteIdentifier(tableName));
            sb.append(" (").append("id VARCHAR(255) PRIMARY KEY,");
            for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {
                String columnName = columnItem.getKey();
                Map<String, Object> columnInfo = columnItem.getValue();
                String dbType = getColumnType(columnInfo);
                sb.append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
            }
            // Removes the trailing comma; with an empty columns map it removes the one after
            // PRIMARY KEY, giving CREATE TABLE IF NOT EXISTS "t" (id VARCHAR(255) PRIMARY KEY).
            sb.setLength(sb.length() - 1);
            sb.append(")");

            statement.executeUpdate(sb.toString());
            LOGGER.info("postgresql存储服务--->createTable成功，tableName: " + tableName);
            return true;
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->createTable失败：tableName: {}, columns: {}", tableName, columns, ex);
            throw new AppException("postgresql存储服务--->createTable失败：tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Catches any Exception, not only SQLException, so connection failures are also reported as
     * AppException.
     */
    public void dropTable(RecordSet recordSet, String tableName) {
        String dropTabSQL = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(tableName));
        try (Connection conn = CommonUtils.getConnection(recordSet);
             PreparedStatement statement = conn.prepareStatement(dropTabSQL)) {
            statement.executeUpdate();
            LOGGER.info("postgresql存储服务--->dropTable成功，tableName: {}", tableName);
        } catch (Exception ex) {
            LOGGER.error("postgresql存储服务--->dropTable失败，tableName: {}", tableName, ex);
            throw new AppException("postgresql存储服务--->dropTable失败，tableName: {}", tableName);
        }
    }

    /**
     * Returns false without touching the database when columns is empty or every requested column
     * already exists; existing columns are never retyped or removed.
     */
    public boolean updateTable(RecordSet recordSet, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        if (MapUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = CommonUtils.getConnection(recordSet);
             Statement statement = conn.createStatement()) {
            // The table name is passed unquoted as the metadata name pattern, so the lookup
            // matches the table's stored name exactly as the caller wrote it.
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            // Example: existing columns {id, a} and requested {a, b} produce ALTER TABLE "t" ADD
            // COLUMN "b" <type>, one statement with comma-separated ADD COLUMN clauses.
            for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                Map<String, Object> columnInfo = entry.getValue();
                String dbType = getColumnType(columnInfo);
                if (!existingColumns.contains(columnName)) {
                    sb.append(" ADD COLUMN ").append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
                    needUpdata = true;
                }
            }
            if (!needUpdata) {
                LOGGER.info("postgresql存储服务--->updateTable表结构未变更");
                return false;
            }
            // Drops the final comma so the multi-clause ALTER TABLE is valid.
            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());

            LOGGER.info("postgresql存储服务--->updateTable成功，tableName: {}", tableName);
            return true;
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns, ex);
            throw new AppException("postgresql存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Mirrors updateTable: only names that currently exist are dropped, unknown names are ignored,
     * and false means nothing was run.
     */
    public boolean dropColumns(RecordSet recordSet, String tableName, List<String> columns) throws SQLException {
        if (CollectionUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = CommonUtils.getConnection(recordSet);
             Statement statement = conn.createStatement()) {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            // Example: existing {id, a, b} and columns [b, x] give ALTER TABLE "t" DROP COLUMN
            // "b".
            for (String column : columns) {
                if (existingColumns.contains(column)) {
                    sb.append(" DROP COLUMN ").append(quoteIdentifier(column)).append(",");
                    needUpdata = true;
                }
            }
            if (!needUpdata) {
                LOGGER.info("postgresql存储服务--->dropColumns表结构未变更");
                return false;
            }
            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());
            LOGGER.info("postgresql存储服务--->dropColumns成功，tableName: {}", tableName);
            return true;
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns, ex);
            throw new AppException("postgresql存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Inserts all records in one batch with a single statement shape, then returns
     * recordSet.browse over the ids of the inserted rows.
     */
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet recordSet, String tableName, List<Map<String, Object>> valueList) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(quoteIdentifier(tableName));
        sb.append(" (");
        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // The caller's maps are changed in place: a record without an id gets one from
        // IdGenerator, so every record contributes an id and the column list is never empty for a
        // non-empty valueList.
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.get("id") == null) {
                valueItem.put("id", IdGenerator.nextId());
            }
            ids.add(valueItem.get("id").toString());

            // 拼接列
            for (String columnName : valueItem.keySet()) {
                // Columns are the union of keys over all records in first-seen order; e.g. {id:x,
                // a:1} and {b:2} yield id, a, b, and a record missing a key binds null for it.
                if (columnList.indexOf(columnName) < 0) {
                    columnList.add(columnName);
                }
            }
        }
        for (String columnName : columnList) {
            sb.append(quoteIdentifier(columnName)).append(",");
        }
        // Strips the last comma from the column list before the VALUES part.
        sb.setLength(sb.length() - 1);
        sb.append(") VALUES ");

        // One placeholder per collected column, so each batch row binds exactly columnList.size()
        // parameters.
        sb.append("(?");
        for (int i = 1; i < columnList.size(); i++) {
            sb.append(",?");
        }
        sb.append(")");

        try (Connection conn = CommonUtils.getConnection(recordSet);
             PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            for (Map<String, Object> record : valueList) {
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    Object value = record.get(columnName);
                    // List values are stored as one comma-joined string, e.g. [x, y] becomes
                    // "x,y"; their elements are cast to String.
                    if (value instanceof List) {
                        String valueStr = String.join(",", (List<String>) value);
                        statement.setObject(parameterIndex, valueStr);
                    } else {
                        statement.setObject(parameterIndex, value);
                    }
                    parameterIndex++;
                }
                statement.addBatch();
            }
            statement.executeBatch();
            return recordSet.browse(ids);
        } catch (Exception ex) {
            LOGGER.error("postgresql存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList, ex);
            throw new AppException("postgresql存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList);
        }
    }

    /**
     * Applies the same values to every row whose id is in the record set; an empty values map is
     * rejected before any SQL is built.
     */
    @MethodService(description = "updateData")
    public void updateData(RecordSet recordSet, String tableName, Map<String, Object> values) {
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数values不能为空");
        }
        String[] ids = recordSet.getIds();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(quoteIdentifier(tableName));
        sb.append(" SET ");
        // The SET list and the bind loop below both iterate the same unmodified map, so
        // placeholders and values line up in the same order.
        for (String columnName : values.keySet()) {
            sb.append(quoteIdentifier(columnName)).append(" = ?, ");
        }
        // Removes the trailing ", " left after the last assignment.
        sb.setLength(sb.length() - 2);
        // ids are bound as one array parameter
        sb.append(" WHERE id = ANY(?)");

        try (Connection conn = CommonUtils.getConnection(recordSet);
             PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            int index = 1;
            // Example: {a:1, b:[x,y]} binds 1 and "x,y"; index then stands at 3, the slot of the
            // id array.
            for (Object value : values.values()) {
                if (value instanceof List) {
                    statement.setObject(index++, String.join(",", (List<String>) value));
                } else {
                    statement.setObject(index++, value);
                }
            }
            // The ids are sent as a varchar array, so an empty record set matches no rows.
            statement.setArray(index, conn.createArrayOf("varchar", ids));
            int result = statement.executeUpdate();
            LOGGER.info("postgresql存储服务--->updateData成功更新【{}】条数据", result);
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values, ex);
            throw new AppException("postgresql存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values);
        }
    }

    /**
     * The properties argument is accepted but every column is selected; the SQL is built by
     * getSqlFromFilter and run through query.
     */
    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet recordSet, String tableName, Filter filter,
                                                List<String> properties, Integer limit, Integer offset, String order) {
        String sql = getSqlFromFilter(tableName, filter, properties, limit, offset, order);
        return query(recordSet, sql);
    }

    /**
     * Counting reuses the same WHERE rendering as searchData, so both see the same rows for a
     * filter.
     */
    @MethodService(description = "countData")
    public long countData(RecordSet recordSet, String tableName, Filter filter) {
        String sql = getCountSqlFromFilter(tableName, filter);
        List<Map<String, Object>> resultList = query(recordSet, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> result = resultList.get(0);
            // Reads the aliased count column as text and parses it, defaulting to 0 when the
            // column is absent.
            return Long.parseLong(MapUtils.getString(result, "count", "0"));
        }
        return 0;
    }

    /**
     * Deletes the rows whose ids are held by the record set, binding each id as its own parameter.
     */
    @MethodService(description = "deleteData")
    public void deleteData(RecordSet recordSet, String tableName) {
        String[] ids = recordSet.getIds();
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(quoteIdentifier(tableName)).append(" WHERE id IN (");
        //没有id时不匹配任何数据
        if (ids.length == 0) {
            sb.append("NULL");
        }
        // Example: three ids produce IN (?,?,?), bound in array order starting at index 1.
        for (int i = 0; i < ids.length; i++) {
            sb.append("?");
            if (i != ids.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        try (Connection conn = CommonUtils.getConnection(recordSet);
             PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            int index = 1;
            for (String id : ids) {
                statement.setObject(index, id);
                index++;
            }
            int result = statement.executeUpdate();
            LOGGER.info("postgresql存储服务--->deleteData成功删除【{}】条数据", result);
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName, ex);
            throw new AppException("postgresql存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName);
        }
    }

    /**
     * Maps a column description's "type" entry to a PostgreSQL type; the entry must be present,
     * since it is converted with toString.
     */
    private String getColumnType(Map<String, Object> columnInfo) {
        String type = columnInfo.get("type").toString();
        String columnType = null;
        switch (type) {
            case "String":
            // JSON shares the String mapping and is stored as VARCHAR(255).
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
                columnType = "DOUBLE PRECISION";
                break;
            case "Boolean":
                columnType = "BOOLEAN";
                break;
            case "DateTime":
                // TIMESTAMP(3) keeps fractional seconds to milliseconds.
                columnType = "TIMESTAMP(3)";
                break;
            case "Text":
                columnType = "TEXT";
                break;
            // Unsupported types are logged and yield null instead of throwing.
            default:
                LOGGER.error("暂未支持的数据类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * Limit and offset are formatted in with %s rather than bound, and the ORDER BY clause appears
     * only when order is not blank.
     */
    private String getSqlFromFilter(String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String whereSql = getWhereSqlFromFilter(filter);
        if (StringUtils.isBlank(order)) {
            return String.format("SELECT * FROM %s %s LIMIT %s OFFSET %s ", quoteIdentifier(tableName), whereSql, limit, offset);
        } else {
            return String.format("SELECT * FROM %s %s ORDER BY %s LIMIT %s OFFSET %s", quoteIdentifier(tableName), whereSql, orderClause(order), limit, offset);
        }
    }

    /**
     * The count is aliased as count so countData can read it by name.
     */
    private String getCountSqlFromFilter(String tableName, Filter filter) {
        String whereSql = getWhereSqlFromFilter(filter);
        return String.format("SELECT count(*) AS count FROM %s %s ", quoteIdentifier(tableName), whereSql);
    }

    /**
     * Wraps a name in double quotes and doubles inner ones, e.g. a"b becomes "a""b"; quoted names
     * are case-sensitive in PostgreSQL.
     */
    private String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Turns a sort string such as "name desc, age" into "name" DESC, "age": the first token of
     * each term is quoted as a column, the rest must be sort keywords.
     */
    private String orderClause(String order) {
        List<String> parts = new ArrayList<>();
        // String.split drops trailing empty pieces, so "a," acts like "a", while an empty middle
        // term as in "a,,b" reaches the check below and is rejected.
        for (String term : order.split(",")) {
            String[] tokens = term.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                throw new UserException(String.format("暂不支持的排序: %s", order));
            }
            StringBuilder part = new StringBuilder(quoteIdentifier(tokens[0]));
            // Each further token is uppercased and must be ASC, DESC, NULLS, FIRST or LAST; any
            // other word rejects the whole order string.
            for (int i = 1; i < tokens.length; i++) {
                String keyword = tokens[i].toUpperCase();
                switch (keyword) {
                    case "ASC":
                    case "DESC":
                    case "NULLS":
                    case "FIRST":
                    case "LAST":
                        part.append(" ").append(keyword);
                        break;
                    default:
                        throw new UserException(String.format("暂不支持的排序: %s", order));
                }
            }
            parts.add(part.toString());
        }
        return String.join(", ", parts);
    }

    /**
     * Accepts only the IS keywords NULL, TRUE, FALSE and UNKNOWN, case-insensitively and after
     * trimming, and returns them uppercased; a null value becomes "null" and so yields NULL.
     */
    private String isOperand(Object value) {
        String text = String.valueOf(value).trim();
        if ("null".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text)
                || "false".equalsIgnoreCase(text) || "unknown".equalsIgnoreCase(text)) {
            return text.toUpperCase();
        }
        throw new UserException(String.format("暂不支持的逻辑值: %s", value));
    }

    /**
     * Renders the filter's FilterOp entries as AND conditions; values are written into the SQL
     * text rather than bound.
     */
    private String getWhereSqlFromFilter(Filter filter) {
        // The constant true condition lets every condition start with AND and keeps the clause
        // valid when the filter is null or empty.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");
        if (!Objects.isNull(filter)) {
            for (Object filterOp : filter) {
                // Entries that are not FilterOp are skipped, so only those leaves contribute
                // conditions.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = quoteIdentifier(child.getField().toString());
                Object value = child.getValue();
                String op = child.getOp();

                // string literals get their single quotes doubled
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // A null value with = or != becomes IS NULL or IS NOT NULL, since a plain
                        // comparison with NULL never matches.
                        if (value == null && ("=".equals(op) || "!=".equals(op))) {
                            whereSql.append(String.format("AND %s %s ", field, "=".equals(op) ? "IS NULL" : "IS NOT NULL"));
                        } else if (value instanceof String) {
                            whereSql.append(String.format("AND %s %s '%s' ", field, op, ((String) value).replace("'", "''")));
                        } else {
                            whereSql.append(String.format("AND %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        // The value must be a List; each item is quoted as text, e.g. [1, "o'k"]
                        // gives IN ('1','o''k').
                        List<?> valueList = (List<?>) value;
                        String ps = valueList.stream().map((item) -> String.format("'%s'", String.valueOf(item).replace("'", "''"))).collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", field, ps));
                        break;
                    case "like":
                        // Percent signs are removed from the value and it is wrapped in %…% for a
                        // contains match; e.g. "ab%c" becomes LIKE '%abc%'.
                        String valueStr = value.toString().replace("%", "").replace("'", "''");
                        whereSql.append(String.format("AND %s LIKE '%%%s%%' ", field, valueStr));
                        break;
                    case "is not":
                        // The operator text is written verbatim, followed by the checked keyword.
                        whereSql.append(String.format("and %s %s %s ", field, op, isOperand(value)));
                        break;
                    // A String value, like any other value, must be one of the IS keywords.
                    case "is":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s %s ", field, op, isOperand(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, isOperand(value)));
                        }
                        break;
                    default:
                        // Any other operator is rejected with UserException rather than passed
                        // through.
                        throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * Runs arbitrary SQL and returns each row as a map from result column name to JDBC value; no
     * rows gives an empty list.
     */
    public List<Map<String, Object>> query(RecordSet recordSet, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        try (Connection conn = CommonUtils.getConnection(recordSet);
             PreparedStatement statement = conn.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                // Names are read once from the result metadata and reused for every row.
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    // Values are looked up by name, so if two columns share a name both keys
                    // resolve to the first such column.
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
            return resultList;
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->query失败，SQL: {}", sql, ex);
            throw new AppException("postgresql存储服务--->query失败，SQL: {}", sql);
        }
    }
}
