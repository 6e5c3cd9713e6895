/*
 * Stores and queries rows in an Oracle database over plain JDBC, on behalf of a RecordSet. The DDL
 * methods turn a column-spec map into CREATE or ALTER TABLE statements, with getColumnType
 * choosing each SQL type. The data methods insert, update and delete rows keyed by a quoted "id"
 * column, taking ids from the RecordSet. searchData and countData turn a Filter written in prefix
 * notation into a WHERE clause through getWhereSqlFromFilterByPolish and parsePolishToSQL, wrap it
 * in ROWNUM paging, and run it through query. Each call opens and closes its own connection from
 * CommonUtils.getConnection(rs), so no state is shared between calls beyond the logger.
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
 * @Title: oracle数据库JDBC操作Model
 */
@Model(
        name = "iiot_oracle_jdbc_model",
        type = Model.ModelType.Data,
        displayName = "ORACLE JDBC操作模型"
)
public class OracleJdbcModel extends BaseModel<OracleJdbcModel> {

    private final static Logger LOGGER = LoggerFactory.getLogger(OracleJdbcModel.class);

    /**
     * Builds one CREATE TABLE statement from the column map and runs it on a fresh connection. A
     * quoted "id" VARCHAR2(255) primary key always comes first, so an empty map still yields a
     * table with that single column. Every name is written in double quotes, which keeps its exact
     * case; later statements must quote it the same way to match. Returns true on success, while
     * any SQLException is logged and rethrown as AppException.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (Statement statement = conn.createStatement()) {
                    // 构建 CREATE TABLE 语句
                    StringBuilder sb = new StringBuilder();
                    sb.append("CREATE TABLE ").append(" ");
                    sb.append("\"").append(tableName).append("\"");
                    sb.append(" (");
                    // The id column ends in a comma like every other column, so the trim below
                    // always removes a comma, even when no other columns follow.
                    sb.append("\"id\" VARCHAR2(255)").append(' ').append("PRIMARY KEY,");
                    for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {
                        String columnName = columnItem.getKey();
                        Map<String, Object> columnInfo = columnItem.getValue();
                        // The SQL type comes from the map's "type" entry through getColumnType.
                        String dbType = getColumnType(columnInfo);
                        sb.append("\"").append(columnName).append("\"").append(' ').append(dbType).append(",");
                    }
                    sb.setLength(sb.length() - 1); // 移除最后一个逗号
                    sb.append(")");
                    statement.executeUpdate(sb.toString());
                    LOGGER.info("ORACLE存储服务--->createTable成功，tableName: " + tableName);
                    return true;
                }
            }
        } catch (SQLException sqlException) {
            LOGGER.error("ORACLE存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns, sqlException);
            throw new AppException("ORACLE存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Drops the table by its exact quoted name. Unlike the other DDL methods, it catches every
     * Exception, so a failed connection and a failed DROP both reach the caller as AppException
     * after being logged.
     */
    public void dropTable(RecordSet rs, String tableName) {
        final String dropTabSQL = String.format("DROP TABLE \"%s\"", tableName);
        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (PreparedStatement statement = conn.prepareStatement(dropTabSQL)) {
                    statement.executeUpdate();
                    LOGGER.info("ORACLE存储服务--->dropTable成功，tableName: {}", tableName);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("ORACLE存储服务--->dropTable失败，tableName: {}", tableName, exception);
            throw new AppException("ORACLE存储服务--->dropTable失败，tableName: {}", tableName);
        }
    }

    /**
     * Adds the columns that are in the map but not yet in the table, all in one ALTER TABLE ...
     * ADD (...) statement. Columns that already exist are left alone even if their declared type
     * differs. Returns false without connecting when the map is null or empty, and returns false
     * after reading metadata when nothing is missing. Example: the table has id and a, and the map
     * holds a, b and c, so the statement becomes ALTER TABLE "t" ADD ("b" type,"c" type).
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        if (MapUtils.isEmpty(columns)) {
            return false;
        }

        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (Statement statement = conn.createStatement()) {
                    // 获取表的所有列信息
                    DatabaseMetaData metaData = conn.getMetaData();
                    // Column names are collected as the driver reports them, and the contains
                    // check below is case-sensitive. Because the table was created with quoted
                    // names, a column only counts as present when its case matches exactly.
                    ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);

                    // 存储表中已存在的列名
                    Set<String> existingColumns = new HashSet<>();
                    while (resultSet.next()) {
                        String columnName = resultSet.getString("COLUMN_NAME");
                        existingColumns.add(columnName);
                    }

                    // 构建 ALTER TABLE 语句以添加缺失的列
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ");
                    sb.append("\"").append(tableName).append("\"");
                    // needUpdata stays false until the first missing column is found, so " ADD ("
                    // is written exactly once, in front of that column, and later columns simply
                    // append.
                    boolean needUpdata = false;
                    for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                        String columnName = entry.getKey();
                        Map<String, Object> columnInfo = entry.getValue();
                        String dbType = getColumnType(columnInfo);
                        if (!existingColumns.contains(columnName)) {
                            sb.append(needUpdata ? "" : " ADD (");
                            sb.append("\"").append(columnName).append("\"").append(' ').append(dbType).append(",");
                            needUpdata = true;
                        }
                    }
                    if (!needUpdata) {
                        LOGGER.info("ORACLE存储服务--->updateTable表结构未变更");
                        return false;
                    }
                    // Reaching this point means at least one column was appended, so the last
                    // character is that column's comma.
                    sb.setLength(sb.length() - 1); // 移除最后一个逗号
                    sb.append(")");
                    statement.executeUpdate(sb.toString());
                    LOGGER.info("ORACLE存储服务--->updateTable成功，tableName: {}", tableName);
                    return true;
                }
            }
        } catch (SQLException sqlException) {
            LOGGER.error("ORACLE存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns, sqlException);
            throw new AppException("ORACLE存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Drops only those listed columns that exist in the table, all in one ALTER TABLE ... DROP
     * (...) statement; names that are not present are skipped silently. Returns false for a null
     * or empty list and when none of the names exist. Example: the table has id, a and b, and the
     * list is [b, x], so the statement becomes ALTER TABLE "t" DROP ("b").
     */
    public boolean dropColumns(RecordSet rs, String tableName, List<String> columns) throws SQLException {
        if (CollectionUtils.isEmpty(columns)) {
            return false;
        }

        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (Statement statement = conn.createStatement()) {
                    // 获取表的所有列信息
                    DatabaseMetaData metaData = conn.getMetaData();
                    ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);

                    // 存储表中已存在的列名
                    Set<String> existingColumns = new HashSet<>();
                    while (resultSet.next()) {
                        String columnName = resultSet.getString("COLUMN_NAME");
                        existingColumns.add(columnName);
                    }

                    // 构建 ALTER TABLE 语句以删除列
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ");
                    sb.append("\"").append(tableName).append("\"");
                    boolean needUpdata = false;
                    for (String column : columns) {
                        if (existingColumns.contains(column)) {
                            // Uses the same once-only prefix as updateTable: " DROP (" goes in
                            // front of the first matching column only.
                            sb.append(needUpdata ? "" : " DROP (").append("\"").append(column).append("\"").append(",");
                            needUpdata = true;
                        }
                    }
                    if (!needUpdata) {
                        LOGGER.info("ORACLE存储服务--->dropColumns表结构未变更");
                        return false;
                    }
                    sb.setLength(sb.length() - 1); // 移除最后一个逗号
                    sb.append(")");
                    statement.executeUpdate(sb.toString());
                    LOGGER.info("ORACLE存储服务--->dropColumns成功，tableName: {}", tableName);
                    return true;
                }
            }
        } catch (SQLException sqlException) {
            LOGGER.error("ORACLE存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns, sqlException);
            throw new AppException("ORACLE存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * Inserts every map with one batched, parameterized INSERT and returns rs.browse over their
     * ids. Each record gets an "id": when it is missing or null, IdGenerator.nextId() fills it,
     * and the value is written back into the caller's map. The column list is the union of keys
     * across all maps, kept in first-seen order. A record without a given key binds null for that
     * column. Example: [{id:1, a:x}, {b:y}] gives the second map a new id and the columns id, a
     * and b; row one binds null for b, and row two binds null for a.
     */
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("\"").append(tableName).append("\"");
        sb.append(" (");

        // 第一步，统一存入数据的字段
        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.get("id") == null) {
                valueItem.put("id", IdGenerator.nextId());
            }
            ids.add(valueItem.get("id").toString());
            for (String columnName : valueItem.keySet()) {
                // indexOf is used instead of a set so that the list keeps first-seen order, which
                // the column names and the bound parameters below both follow.
                if (columnList.indexOf(columnName) < 0) {
                    columnList.add(columnName);
                }
            }
        }
        for (String columnName : columnList) {
            sb.append("\"").append(columnName).append("\"").append(",");
        }
        sb.setLength(sb.length() - 1); // 移除最后一个逗号
        sb.append(") VALUES ");
        // Writes one placeholder per column: the first here and the rest in the loop. Three
        // columns give (?,?,?).
        sb.append("(?");
        for (int i = 1; i < columnList.size(); i++) {
            sb.append(",?");
        }
        sb.append(")");
        // 执行批量插入SQL语句
        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (PreparedStatement statement = conn.prepareStatement(sb.toString())) {
                    for (Map<String, Object> record : valueList) {
                        int parameterIndex = 1;
                        for (String columnName : columnList) {
                            Object value = record.get(columnName);
                            // record.get returns null for a key this record lacks, so that
                            // position is bound as null for this row.
                            statement.setObject(parameterIndex++, value);
                        }
                        statement.addBatch();
                    }

                    statement.executeBatch();
                    // ids follows the order of valueList, generated ids included, so the returned
                    // RecordSet covers exactly the rows in this batch.
                    return rs.browse(ids);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("ORACLE存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList, exception);
            throw new AppException("ORACLE存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList);
        }
    }

    /**
     * Sets the same values on every row whose "id" is among rs.getIds(), using one UPDATE, and
     * throws when values is null or empty. The SET placeholders are filled from values.values() in
     * the order that values.keySet() was walked while building the SQL, so the map must not change
     * between the two loops. Example: values {name:x, age:3} with ids [a, b] gives SET "name" = ?,
     * "age" = ? WHERE "id" in (?,?), bound as x, 3, a, b.
     */
    @MethodService(description = "updateData")
    public void updateData(
            RecordSet rs,
            String tableName,
            Map<String, Object> values
    ) {
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数values不能为空");
        }
        String[] ids = rs.getIds();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append("\"").append(tableName).append("\"");
        sb.append(" SET ");
        for (String columnName : values.keySet()) {
            sb.append("\"").append(columnName).append("\"").append(" = ?, ");
        }
        sb.setLength(sb.length() - 2); // 移除最后的", "
        // 每个id一个占位符，至少保留一个
        sb.append(" WHERE \"id\" in ").append("(?");
        for (int i = 1; i < ids.length; i++) {
            sb.append(",?");
        }
        sb.append(")");
        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (PreparedStatement statement = conn.prepareStatement(sb.toString())) {
                    int index = 1;
                    for (Object value : values.values()) {
                        statement.setObject(index++, value);
                    }
                    // With no ids, that single placeholder still needs a value, so an empty string
                    // is bound to it and the id loop below binds nothing.
                    if (ids.length == 0) {
                        statement.setObject(index, "");
                    }
                    for (String id : ids) {
                        statement.setObject(index++, id);
                    }

                    int result = statement.executeUpdate();
                    LOGGER.info("ORACLE存储服务--->updateData成功更新【{}】条数据", result);
                }
            }
        } catch (SQLException sqlException) {
            LOGGER.error("ORACLE存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values, sqlException);
            throw new AppException("ORACLE存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values);
        }
    }

    /**
     * Builds a paged SELECT through getSqlFromFilterNew, runs it with query and returns one map
     * per row. A null limit or offset means no paging on that side, and a blank order leaves the
     * rows unsorted.
     */
    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(
            RecordSet rs,
            String tableName,
            Filter filter,
            List<String> properties,
            Integer limit,
            Integer offset,
            String order
    ) {
        String sql = getSqlFromFilterNew(tableName, filter, properties, limit, offset, order);
        List<Map<String, Object>> resultList = query(rs, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            for (Map<String, Object> result : resultList) {
                // The paging alias iiotoraclernum is unquoted in the SQL, so Oracle reports it in
                // upper case. Removing that key leaves only the table's own columns in each row.
                result.remove("IIOTORACLERNUM");
            }
        }
        return resultList;
    }

    /**
     * Counts matching rows using the same filter translation as searchData. The unquoted COUNT
     * alias comes back upper case, is read as a string (defaulting to "0" when absent) and is
     * parsed as a long. Returns 0 when the query yields no row.
     */
    @MethodService(description = "countData")
    public long countData(
            RecordSet rs,
            String tableName,
            Filter filter
    ) {
        String sql = getCountSqlFromFilterNew(tableName, filter);
        List<Map<String, Object>> resultList = query(rs, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> result = resultList.get(0);
            return Long.parseLong(MapUtils.getString(result, "COUNT", "0"));
        }
        return 0;
    }

    /**
     * Deletes the rows whose id is in rs.getIds() with one parameterized DELETE. It returns before
     * connecting when there are no ids, so the IN list is never empty.
     */
    @MethodService(description = "deleteData")
    public void deleteData(
            RecordSet rs,
            String tableName
    ) {
        String[] ids = rs.getIds();
        if (ids.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append("\"").append(tableName).append("\"");
        sb.append(" WHERE \"id\" IN ").append("(");

        // Puts a comma between placeholders but not after the last one, so three ids give (?,?,?).
        for (int i = 0; i < ids.length; i++) {
            sb.append("?");
            if (i != ids.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (PreparedStatement statement = conn.prepareStatement(sb.toString())) {
                    int index = 1;
                    for (String id : ids) {
                        statement.setObject(index, id);
                        index++;
                    }
                    int result = statement.executeUpdate();
                    LOGGER.info("ORACLE存储服务--->deleteData成功删除【{}】条数据", result);
                }
            }
        } catch (SQLException sqlException) {
            LOGGER.error("ORACLE存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName, sqlException);
            throw new AppException("ORACLE存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName);
        }
    }

    /**
     * 获取列类型
     * @param columnInfo 列信息
     * @return 列类型
     */
    private String getColumnType(Map<String, Object> columnInfo) {
        // columnInfo must hold a "type" entry, or toString on null throws. Integer, Long and
        // Double all map to NUMBER(38,9), which allows 29 digits before the decimal point and 9
        // after, so whole and fractional numbers share one column type. Boolean is stored as
        // NUMBER(1). An unrecognized type is logged and returns null instead of throwing.
        String type = columnInfo.get("type").toString();
        String columnType = null;
        switch (type) {
            case "String":
                columnType = "VARCHAR2(255)";
                break;
            case "JSON":
                columnType = "VARCHAR2(2550)";
                break;
            case "Integer":
            case "Long":
            case "Double":
                // 支持浮点数类型
                columnType = "NUMBER(38,9)";
                break;
            case "Boolean":
                columnType = "NUMBER(1)";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            case "Text":
                columnType = "CLOB";
                break;
            default:
                LOGGER.error("暂未支持的数据类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * 根据过滤条件生成SQL语句
     * @param tableName 表名
     * @param filter 过滤条件
     * @param properties 属性列表
     * @param limit 限制
     * @param offset 偏移量
     * @param order 排序
     * @return SQL语句
     */
    private String getSqlFromFilter(String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Older paging builder with three nested selects. The inner one applies the WHERE clause
        // and any order, the middle one numbers the rows and keeps the first limit + offset of
        // them, and the outer one keeps rows numbered at least offset. limit and offset are
        // unboxed for the sum, so both must be non-null. A two-word order gets its column quoted;
        // any other form is inserted unchanged.
        String whereSql = getWhereSqlFromFilter(filter);
        if (StringUtils.isBlank(order)) {
            String sqlFormat = "SELECT *\n" +
                    "FROM (\n" +
                    "    SELECT a.*, ROWNUM iiotoraclernum\n" +
                    "    FROM (\n" +
                    "        SELECT *\n" +
                    "        FROM \"%s\" %s\n" +
                    "    ) a\n" +
                    "    WHERE ROWNUM <= %s \n" +
                    ")\n" +
                    "WHERE iiotoraclernum >= %s";
            return String.format(sqlFormat, tableName, whereSql, limit + offset, offset);
        } else {
            String sqlFormat = "SELECT *\n" +
                    "FROM (\n" +
                    "    SELECT a.*, ROWNUM iiotoraclernum\n" +
                    "    FROM (\n" +
                    "        SELECT *\n" +
                    "        FROM \"%s\" %s ORDER BY %s\n" +
                    "    ) a\n" +
                    "    WHERE ROWNUM <= %s \n" +
                    ")\n" +
                    "WHERE iiotoraclernum >= %s";
            String[] orderArr = order.split(" ");
            String finalOrder = order;
            if (orderArr.length == 2) {
                finalOrder = "\"" + orderArr[0] + "\" " + orderArr[1];
            }
            return String.format(sqlFormat, tableName, whereSql, finalOrder, limit + offset, offset);
        }
    }

    /**
     * Sorting sits in the innermost select because ROWNUM is assigned before an ORDER BY at the
     * same level. Only rows that are already sorted can be numbered and cut. Example: limit 10 and
     * offset 20 give ROWNUM <= 30 and iiotoraclernum > 20, which returns rows 21 through 30.
     */
    private String getSqlFromFilterNew(String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String whereSql = getWhereSqlFromFilterByPolish(filter);
        // 未分页时（limit、offset为空）查询全部
        offset = offset == null ? 0 : offset;
        // With no limit, limit becomes Integer.MAX_VALUE minus offset, so limit + offset is
        // exactly Integer.MAX_VALUE and cannot overflow. Example: offset 5 gives ROWNUM <=
        // 2147483647 and iiotoraclernum > 5.
        limit = limit == null ? Integer.MAX_VALUE - offset : limit;
        if (StringUtils.isBlank(order)) {
            String sqlFormat = "SELECT *\n" +
                    "FROM (\n" +
                    "    SELECT a.*, ROWNUM iiotoraclernum\n" +
                    "    FROM (\n" +
                    "        SELECT *\n" +
                    "        FROM \"%s\" %s\n" +
                    "    ) a\n" +
                    "    WHERE ROWNUM <= %s \n" +
                    ")\n" +
                    "WHERE iiotoraclernum > %s";
            return String.format(sqlFormat, tableName, whereSql, limit + offset, offset);
        } else {
            String sqlFormat = "SELECT *\n" +
                    "FROM (\n" +
                    "    SELECT a.*, ROWNUM iiotoraclernum\n" +
                    "    FROM (\n" +
                    "        SELECT *\n" +
                    "        FROM \"%s\" %s ORDER BY %s\n" +
                    "    ) a\n" +
                    "    WHERE ROWNUM <= %s \n" +
                    ")\n" +
                    "WHERE iiotoraclernum > %s";
            // A "column direction" order must use ASC or DESC in any case, and the column is
            // quoted with any inner double quotes doubled, so createTime desc becomes "createTime"
            // desc. Any other shape, such as one word or three or more words, must contain only
            // word characters, whitespace, commas, $ and #, and is then inserted unquoted. (?U)
            // lets \w match Unicode letters and digits.
            String[] orderArr = order.split(" ");
            String finalOrder = order;
            if (orderArr.length == 2) {
                if (!"ASC".equalsIgnoreCase(orderArr[1]) && !"DESC".equalsIgnoreCase(orderArr[1])) {
                    throw new UserException(String.format("暂不支持的排序方式: %s", orderArr[1]));
                }
                finalOrder = "\"" + orderArr[0].replace("\"", "\"\"") + "\" " + orderArr[1];
            } else if (!order.matches("(?U)[\\w\\s,$#]+")) {
                throw new UserException(String.format("暂不支持的排序方式: %s", order));
            }
            return String.format(sqlFormat, tableName, whereSql, finalOrder, limit + offset, offset);
        }
    }

    /**
     * 根据过滤条件生成查询数量的SQL语句
     * @param filter 过滤条件
     * @return SQL语句
     */
    private String getCountSqlFromFilter(String tableName, Filter filter) {
        // Uses the older WHERE builder; a null filter counts every row.
        String whereSql = getWhereSqlFromFilter(filter);
        return String.format("SELECT count(*) AS COUNT FROM \"%s\" %s ", tableName, whereSql);
    }

    /**
     * Shares getWhereSqlFromFilterByPolish with getSqlFromFilterNew, so a count and a search with
     * the same filter cover the same rows.
     */
    private String getCountSqlFromFilterNew(String tableName, Filter filter) {
        String whereSql = getWhereSqlFromFilterByPolish(filter);
        return String.format("SELECT count(*) AS COUNT FROM \"%s\" %s ", tableName, whereSql);
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSqlLiteral(Object value) {
        // Doubles every single quote so the value stays inside a quoted literal: O'Neil becomes
        // O''Neil. String.valueOf turns null into the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 根据过滤条件生成 WHERE 子句的 SQL 语句
     * @param filter 过滤条件
     * @return WHERE 子句的 SQL 语句
     */
    private String getWhereSqlFromFilter(Filter filter) {
        // Older WHERE builder. It starts with WHERE 1 = 1 so that every condition can be appended
        // with a leading AND. Entries that are not FilterOp are skipped, so all conditions are
        // simply ANDed together. Field names are double-quoted, and string values are quoted and
        // escaped, while other values are inserted through their toString.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");
        if (!Objects.isNull(filter)) {
            // 遍历过滤条件项
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    // 判断过滤条件项是否为操作符节点
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    // 获取字段名和值
                    String field = child.getField().toString();
                    Object value = child.getValue();
                    String op = child.getOp();

                    // 根据不同的操作符进行处理
                    switch (op) {
                        // 处理一般比较操作符（例如：等于、不等于、大于、小于等）
                        case "=":
                        case "!=":
                        case ">":
                        case "<":
                        case ">=":
                        case "<=":
                            // 如果值是字符串类型，则用单引号括起来
                            if (value instanceof String) {
                                whereSql.append(String.format("AND \"%s\" %s '%s' ", field, op, escapeSqlLiteral(value)));
                            } else {
                                whereSql.append(String.format("AND \"%s\" %s %s ", field, op, value));
                            }
                            break;
                        // 处理包含操作符（IN操作符）
                        case "in":
                            // 获取值列表
                            List<String> valueList = (List<String>) value;
                            // 将值列表转换为字符串表达式，例如：'value1','value2','value3'
                            String ps = valueList.stream().map(p -> String.format("'%s'", escapeSqlLiteral(p))).collect(Collectors.joining(","));
                            whereSql.append(String.format("AND \"%s\" IN (%s) ", field, ps));
                            break;
                        // 处理模糊查询操作符
                        case "like":
                            // 将值中的百分号去除
                            String valueStr = escapeSqlLiteral(value.toString().replace("%", ""));
                            // 构造模糊查询的 SQL 表达式，例如：AND "field" LIKE '%value%'
                            whereSql.append(String.format("AND \"%s\" LIKE '%%%s%%' ", field, valueStr));
                            break;
                        case "is not":
                            // 处理 IS NOT 操作符
                            whereSql.append(String.format("and `%s` %s %s ", field, op, value));
                            break;
                        case "is":
                            // 处理 NULL 或其他值的 IS 操作符
                            if (value instanceof String) {
                                whereSql.append(String.format("and `%s` %s '%s' ", field, op, escapeSqlLiteral(value)));
                            } else {
                                whereSql.append(String.format("and `%s` %s %s ", field, op, value));
                            }
                            break;
                        default:
                            // 其他不支持的操作符，抛出异常
                            throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                    }
                }
            }
        }
        // 返回拼接好的 WHERE 子句的 SQL 语句
        return whereSql.toString();
    }

    /**
     * Walks the filter by index. Entries that are not FilterOp, such as the "&" and "|" operators,
     * are kept through toString. Each FilterOp becomes one condition string, and the whole token
     * list is folded by parsePolishToSQL and appended after AND. The tokens must form a valid
     * prefix expression. An unknown op throws UserException before any SQL runs.
     */
    private String getWhereSqlFromFilterByPolish(Filter filter) {
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");

        if (!Objects.isNull(filter)) {
            List<String> whereListTmp = new ArrayList<>();
            for (int i = 0; i < filter.size(); i++) {
                Object filterOp = filter.get(i);

                if (!(filterOp instanceof Filter.FilterOp)) {
                    whereListTmp.add(filterOp.toString());
                    continue;
                }

                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                String whereItem = "";

                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereItem = String.format("\"%s\" %s '%s' ", field, op, escapeSqlLiteral(value));
                        } else {
                            whereItem = String.format("\"%s\" %s %s ", field, op, value);
                        }
                        break;
                    case "in":
                        // value must be a List. Elements of any type pass through String.valueOf
                        // and are quoted, so numbers are compared as string literals.
                        List<?> valueList = (List<?>) value;
                        String ps = valueList.stream()
                                .map(p -> String.format("'%s'", escapeSqlLiteral(p)))
                                .collect(Collectors.joining(","));
                        whereItem = String.format("\"%s\" IN (%s) ", field, ps);
                        break;
                    case "not in":
                        List<?> notInValueList = (List<?>) value;
                        String notInValues = notInValueList.stream()
                                .map(p -> String.format("'%s'", escapeSqlLiteral(p)))
                                .collect(Collectors.joining(","));
                        whereItem = String.format("\"%s\" NOT IN (%s) ", field, notInValues);
                        break;
                    case "like":
                        String valueStr = escapeSqlLiteral(value.toString().replace("%", ""));
                        whereItem = String.format("\"%s\" LIKE '%%%s%%' ", field, valueStr);
                        break;
                    case "is not":
                        // The value is inserted raw, so a null value gives "field" is not null.
                        whereItem = String.format("\"%s\" %s %s ", field, op, value);
                        break;
                    case "is":
                        // A string equal to null in any case is inserted bare so that it forms IS
                        // NULL; any other string becomes a quoted, escaped literal.
                        if (value instanceof String && !"null".equalsIgnoreCase((String) value)) {
                            whereItem = String.format("\"%s\" %s '%s' ", field, op, escapeSqlLiteral(value));
                        } else {
                            whereItem = String.format("\"%s\" %s %s ", field, op, value);
                        }
                        break;
                    default:
                        throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                }

                whereListTmp.add(whereItem);
            }

            if (!whereListTmp.isEmpty()) {
                whereSql.append("AND ").append(parsePolishToSQL(whereListTmp));
            }
        }

        return whereSql.toString();
    }

    /**
     * Turns a prefix-notation token list into parenthesized SQL. It scans from right to left with
     * a list used as a stack, pushing each condition. On "|" or "&" it pops two entries, the top
     * one first, joins them with OR or AND, and pushes the result. Example: [&, A, |, B, C] gives
     * (B OR C) and then (A AND (B OR C)). An operator with fewer than two entries below it makes
     * remove throw IndexOutOfBoundsException. A null or empty list returns "".
     */
    public static String parsePolishToSQL(List<String> expression) {
        if (expression == null || expression.isEmpty()) {
            return "";
        }
        List<String> stack = new ArrayList<>();
        for (int i = expression.size() - 1; i >= 0; i--) {
            String token = expression.get(i);
            if (token.equals("|") || token.equals("&")) {
                String operand1 = stack.remove(stack.size() - 1);
                String operand2 = stack.remove(stack.size() - 1);
                String newCondition;
                if (token.equals("|")) {
                    newCondition = "(" + operand1 + " OR " + operand2 + ")";
                } else {
                    newCondition = "(" + operand1 + " AND " + operand2 + ")";
                }
                stack.add(newCondition);
            } else {
                stack.add(token);
            }
        }

        return stack.get(0);
    }

    /**
     * Runs unparameterized SQL and returns each row as a HashMap keyed by the column names from
     * the result-set metadata, exactly as the driver reports them, for example upper case for
     * unquoted aliases. Column order is not kept. The connection and statement are closed on every
     * path, and an SQLException is logged and rethrown as AppException.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        // 创建结果列表
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            try (Connection conn = CommonUtils.getConnection(rs)) {

                try (PreparedStatement statement = conn.prepareStatement(sql)) {
                    ResultSet resultSet = statement.executeQuery();

                    // 获取结果集的列数和列名
                    int columnCount = resultSet.getMetaData().getColumnCount();
                    List<String> columnNames = new ArrayList<>();
                    for (int i = 1; i <= columnCount; i++) {
                        // Names are read once, before the row loop, so each row only does lookups
                        // by name.
                        columnNames.add(resultSet.getMetaData().getColumnName(i));
                    }

                    // 遍历结果集并将每一行数据转换为 Map
                    while (resultSet.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (String columnName : columnNames) {
                            // Values are fetched by column name, so two result columns with the
                            // same name map to a single key in the row.
                            Object value = resultSet.getObject(columnName);
                            row.put(columnName, value);
                        }
                        resultList.add(row);
                    }
                }
                return resultList;
            }
        } catch (SQLException sqlException) {
            LOGGER.error("ORACLE存储服务--->query失败，SQL: {}", sql, sqlException);
            throw new AppException("ORACLE存储服务--->query失败，SQL: {}", sql);
        }
    }

}
