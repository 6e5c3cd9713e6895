/*
 * Creates, alters and drops MySQL tables and reads and writes their rows over JDBC, through a
 * connection that CommonUtils.getConnection opens from the RecordSet for each call and that
 * try-with-resources closes. Table and column names are wrapped by quoteIdentifier before being
 * spliced into SQL text; insert, update and delete values are bound as PreparedStatement
 * parameters. Search and count queries take a Filter and turn it into literal SQL:
 * getWhereSqlFromFilterByPolish builds one condition string per FilterOp, and parsePolishToSQL
 * folds the operator tokens into nested AND/OR expressions. query runs the final SELECT and
 * returns each row as a column-name map. Update and delete act on the ids held in the RecordSet,
 * while createData returns a RecordSet browsed from the ids it inserted.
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
import java.util.Collections;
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
 * MYSQLJDBC操作模型
 */
@Model(name = "iiot_mysql_jdbc_model", type = Model.ModelType.Data, displayName = "MYSQL JDBC操作模型")
public class MysqlJdbcModel extends BaseModel<MysqlJdbcModel> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MysqlJdbcModel.class);

    /**
     * @param rs
     * @param tableName
     * @param columns    {column1:{}, column2:{}}
     * @return
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // The connection and statement are both closed when the block exits, whether it returns or
        // throws; an SQLException is logged with its cause and rethrown as an AppException.
        try(Connection conn = CommonUtils.getConnection(rs);
            Statement statement = conn.createStatement();
        ) {
            // 构建创建表的 SQL 语句
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            // The table name is wrapped in backticks by quoteIdentifier, so names holding spaces
            // or reserved words still work.
            sb.append(quoteIdentifier(tableName));
            sb.append(" (");
            // 默认带id字段
            sb.append("id VARCHAR(255) PRIMARY KEY,");
            for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {
                String columnName = columnItem.getKey();
                Map<String, Object> columnInfo = columnItem.getValue();
                String dbType = getColumnType(columnInfo);
                sb.append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
            }
            // Every column clause, the fixed id clause included, ends with a comma, so cutting one
            // character removes the last comma; with an empty columns map the table gets only the
            // id column.
            sb.setLength(sb.length()-1);
            sb.append(")");
            // 执行创建表的 SQL 语句
            statement.executeUpdate(sb.toString());
            LOGGER.info("MySQL存储服务--->createTable成功，tableName: " + tableName);
            return true;
        } catch (SQLException exception){
            LOGGER.error("MySQL存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns, exception);
            throw new AppException("MySQL存储服务--->createTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }


    /**
     * 根据表名判断表是否存在
     *
     * @param rs
     * @param tableName
     * @return
     */
    public Boolean existsTable(RecordSet rs, String tableName) {
        // Selecting at most one row is used as a probe: the query fails when the table does not
        // exist.
        String sql = String.format("select * from %s limit 1", quoteIdentifier(tableName));
        try (Connection conn = CommonUtils.getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sql)){
            statement.execute();
            return true;
        } catch (Exception ex) {
            // Any exception gives false, so a connection failure also reports the table as
            // missing.
            return false;
        }
    }

    /**
    * @Description: 删除表
    * @Param: [rs, tableName]
    * @return: void
    */
    public void dropTable(RecordSet rs, String tableName) {
        // IF EXISTS makes dropping a table that is not there succeed without an error.
        String dropTabSQL = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(tableName));
        try (Connection conn = CommonUtils.getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(dropTabSQL)) {
            statement.executeUpdate();
            LOGGER.info("MySQL存储服务--->dropTable成功，tableName: {}", tableName);
        } catch (Exception ex) {
            LOGGER.error("MySQL存储服务--->dropTable失败，tableName: {}", tableName, ex);
            throw new AppException("MySQL存储服务--->dropTable失败，tableName: {}", tableName);
        }
    }

    /**
     * @param rs
     * @param tableName
     * @param columns    {column1:{}, column2:{}}
     * @return
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // A null or empty map returns false before any connection is opened.
        if(MapUtils.isEmpty(columns)){
            return false;
        }
        try(Connection conn = CommonUtils.getConnection(rs);
            Statement statement = conn.createStatement();
        ) {
            DatabaseMetaData metaData = conn.getMetaData();
            // Column metadata is read for the table in the connection's current catalog, with no
            // schema or column filter, to find the columns that already exist.
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                // 添加所有列
                existingColumns.add(columnName);
            }
            // 构建修改表结构的 SQL 语句
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            // Only columns missing from existingColumns become ADD COLUMN clauses, all joined by
            // commas into one ALTER TABLE statement; a column that already exists keeps its
            // current type even if columnInfo gives a different one.
            for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                Map<String, Object> columnInfo = entry.getValue();
                String dbType = getColumnType(columnInfo);
                // 获取新增列
                if(!existingColumns.contains(columnName)){
                    sb.append(" ADD COLUMN ");
                    // Each clause ends with a comma, which the setLength call below removes from
                    // the last one.
                    sb.append(quoteIdentifier(columnName)).append(" ").append(dbType).append(",");
                    needUpdata = true;
                }
            }
            // When every requested column already exists, no statement runs and false is returned,
            // so callers can tell a schema change from no change.
            if(!needUpdata){
                LOGGER.info("MySQL存储服务--->updateTable表结构未变更");
                return false;
            }
            sb.setLength(sb.length()-1);
            // 执行alter语句更新表结构
            statement.executeUpdate(sb.toString());
            LOGGER.info("MySQL存储服务--->updateTable成功，tableName: {}", tableName);
            return true;
        } catch (SQLException exception){
            LOGGER.error("MySQL存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns, exception);
            throw new AppException("MySQL存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * 修改字符串的长度
     * @param rs
     * @param tableName
     * @param columnName
     * @param stringLength
     * @return
     * @throws SQLException
     */
    public boolean modifyColumnLength(RecordSet rs, String tableName, String columnName, Integer stringLength) throws SQLException {
        // Follows the same metadata lookup as updateTable, but this method changes one column
        // instead of adding several.
        try(Connection conn = CommonUtils.getConnection(rs);
            Statement statement = conn.createStatement();
        ) {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String tmpColumnName = resultSet.getString("COLUMN_NAME");
                // 添加所有列
                existingColumns.add(tmpColumnName);
            }
            // 构建修改表结构的 SQL 语句
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(quoteIdentifier(tableName));
            boolean needUpdata = false;

            // 列存在时才修改长度
            if(existingColumns.contains(columnName)){
                sb.append(" MODIFY ");
                // The column is always redefined as VARCHAR of the given length, whatever its
                // current type; for example stringLength 512 gives MODIFY `col` VARCHAR(512).
                sb.append(quoteIdentifier(columnName)).append(" ").append(String.format("VARCHAR(%s)", stringLength)).append(",");
                needUpdata = true;
            }
            if(!needUpdata){
                LOGGER.info("MySQL存储服务--->modifyColumnLength表结构未变更");
                return false;
            }
            // Only one clause can be present here, so this simply removes its trailing comma.
            sb.setLength(sb.length()-1);
            // 执行alter语句更新表结构
            statement.executeUpdate(sb.toString());
            LOGGER.info("MySQL存储服务--->modifyColumnLength成功，tableName: {}", tableName);
            return true;
        } catch (SQLException exception){
            LOGGER.error("MySQL存储服务--->modifyColumnLength失败，tableName: {}, columnName: {}, length: {}", tableName, columnName, stringLength, exception);
            throw new AppException("MySQL存储服务--->modifyColumnLength失败，tableName: {}, column: {}", tableName, columnName);
        }
    }

    /**
     * 删除表特定的字段
     * @param rs
     * @param tableName
     * @param columns
     * @return
     * @throws SQLException
     */
    public boolean dropColumns(RecordSet rs, String tableName, List<String> columns) throws SQLException {
        // A null or empty list returns false without touching the database.
        if(CollectionUtils.isEmpty(columns)){
            return false;
        }
        try(Connection conn = CommonUtils.getConnection(rs);
            Statement statement = conn.createStatement();
        ) {
            DatabaseMetaData metaData = conn.getMetaData();
            // Existing columns are collected first so that names not in the table are skipped
            // rather than making the ALTER fail.
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                // 添加所有列
                existingColumns.add(columnName);
            }
            // 构建修改表结构的 SQL 语句
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            // Each existing requested column adds a DROP COLUMN clause, all in one ALTER TABLE
            // statement; a duplicate name in the list adds the same clause twice.
            for (String column : columns) {
                // 只删除已存在的列
                if(existingColumns.contains(column)){
                    sb.append(" DROP COLUMN ");
                    sb.append(quoteIdentifier(column)).append(",");
                    needUpdata = true;
                }
            }
            if(!needUpdata){
                LOGGER.info("MySQL存储服务--->dropColumns表结构未变更");
                return false;
            }
            // Removes the comma after the last DROP COLUMN clause before the statement runs.
            sb.setLength(sb.length()-1);
            // 执行alter语句更新表结构
            statement.executeUpdate(sb.toString());
            LOGGER.info("MySQL存储服务--->dropColumns成功，tableName: {}", tableName);
            return true;
        } catch (SQLException exception){
            LOGGER.error("MySQL存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns, exception);
            throw new AppException("MySQL存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * 批量新增数据
     *
     * @param rs
     * @param tableName
     * @param valueList 字段【key】和值【value】的Map列表
     * @return
     */
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        // 构建 SQL 语句
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" (");

        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Pass one gives every row an id and collects the union of column names across all rows,
        // in first-seen order.
        for (Map<String, Object> valueItem : valueList) {
            // A row without an id gets one from IdGenerator written into the caller's map, so the
            // same map later supplies the parameter value and the returned ids.
            if(valueItem.get("id") == null){
                valueItem.put("id", IdGenerator.nextId());
            }
            ids.add(valueItem.get("id").toString());
            for (String columnName : valueItem.keySet()) {
                // indexOf keeps the list free of duplicates while keeping insertion order, which
                // fixes both the column list and the parameter order.
                if(columnList.indexOf(columnName) < 0){
                    columnList.add(columnName);
                }
            }
        }
        for (String columnName : columnList) {
            sb.append(quoteIdentifier(columnName)).append(",");
        }
        sb.setLength(sb.length() - 1);
        sb.append(") VALUES ");

        // One placeholder per column: three columns give (?,?,?).
        sb.append("(?");
        for(int i = 1 ; i < columnList.size() ; i++){
            sb.append(",?");
        }
        sb.append(")");

        // 执行插入操作
        try(Connection conn = CommonUtils.getConnection(rs);
            PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            // Pass two binds each row against the shared column list, so a row lacking a column
            // that another row has gets null for it.
            for(Map<String, Object> record : valueList){
                // 设置参数值
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }
                // Rows are queued on the one prepared statement and sent together by executeBatch.
                statement.addBatch();
            }
            statement.executeBatch();
            // The RecordSet is browsed by the ids collected in pass one, so generated ids are
            // included in the result.
            return rs.browse(ids);
        } catch (Exception ex) {
            LOGGER.error("MySQL存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList, ex);
            throw new AppException("MySQL存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList);
        }
    }


    /**
     * 批量修改数据
     *
     * @param rs
     * @param tableName
     * @param values    字段【key】和值【value】的Map
     */
    @MethodService(description = "updateData")
    public void updateData(RecordSet rs, String tableName, Map<String, Object> values) {
        // An empty SET clause would be invalid SQL, so an empty map is rejected before any SQL is
        // built.
        if(MapUtils.isEmpty(values)){
            throw new AppException("参数values不能为空");
        }
        // The rows to update are taken from the ids already held by the RecordSet, not from
        // values.
        String[] ids = rs.getIds();
        // 构建 SQL 语句
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" SET ");

        // Placeholders follow keySet order, and the binding loop below follows values() order; the
        // two must match for each value to land on its column.
        for(String columnName : values.keySet()){
            sb.append(quoteIdentifier(columnName)).append( " = ?, ");
        }
        // 去掉最后一个逗号和空格
        sb.setLength(sb.length() - 2);
        // 添加 WHERE 子句，每个 id 一个占位符
        sb.append(" WHERE id in (");
        // Two ids give IN (?,?); no ids give IN (NULL), which matches no row because a comparison
        // with NULL is never true.
        sb.append(ids.length == 0 ? "NULL" : String.join(",", Collections.nCopies(ids.length, "?")));
        sb.append(")");
        // 执行修改操作
        try (Connection conn = CommonUtils.getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sb.toString())){
            // 设置参数值
            int index = 1;
            // Value parameters come first, numbered from 1, and the id parameters continue the
            // same counter after them.
            for(Object value : values.values()){
                statement.setObject(index++, value);
            }
            // id的参数
            for (String id : ids) {
                // For example two values and ids a and b bind parameters 1 and 2 to the values and
                // 3 and 4 to a and b.
                statement.setObject(index++, id);
            }
            //result：成功更新的数据个数
            int result = statement.executeUpdate();
            LOGGER.info("MySQL存储服务--->updateData成功更新【{}】条数据", result);
        } catch (SQLException sqlException) {
            LOGGER.error("MySQL存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values, sqlException);
            throw new AppException("MySQL存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values);
        }
    }

    /**
     * 查询数据
     *
     * @param rs
     * @param tableName
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return
     */
    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet rs, String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String sql = getSqlFromFilterNew(tableName, filter, properties, limit, offset, order);
        return query(rs, sql);
    }

    /**
     * 查询满足条件的数据数量
     *
     * @param rs
     * @param tableName
     * @param filter
     * @return
     */
    @MethodService(description = "countData")
    public long countData(RecordSet rs, String tableName, Filter filter) {
        String sql = getCountSqlFromFilterNew(tableName, filter);
        List<Map<String, Object>> resultList = query(rs, sql);
        if(CollectionUtils.isNotEmpty(resultList)){
            Map<String, Object> result = resultList.get(0);
            return Long.parseLong(MapUtils.getString(result, "count", "0"));
        }
        return 0;
    }

    /**
     * 删除数据
     *
     * @param rs
     * @param tableName
     */
    @MethodService(description = "deleteData")
    public void deleteData(RecordSet rs, String tableName) {
        // Deletes only the rows whose ids the RecordSet holds.
        String[] ids = rs.getIds();
        // 构建 SQL 语句
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" WHERE id IN (");
        //没有id时不匹配任何数据
        if (ids.length == 0) {
            // With no ids the clause becomes IN (NULL), which deletes nothing.
            sb.append("NULL");
        }
        // Writes one placeholder per id with commas between them, so three ids give ?,?,?.
        for (int i = 0; i < ids.length; i++) {
            sb.append("?");
            if (i != ids.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        // 执行删除操作
        try (Connection conn = CommonUtils.getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sb.toString())){
            int index = 1;
            for(String id : ids){
                statement.setObject(index, id);
                index++;
            }
            //result：成功删除的数据个数
            int result = statement.executeUpdate();
            LOGGER.info("MySQL存储服务--->deleteData成功删除【{}】条数据", result);
        } catch (SQLException sqlException) {
            LOGGER.error("MySQL存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName, sqlException);
            throw new AppException("MySQL存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName);
        }
    }

    //=================已封装的私有函数=============================


    /**
     * 根据不同数据类型，获取数据库表字段类型
     *
     * @param columnInfo
     * @return
     */
    private String getColumnType(Map<String, Object> columnInfo) {
        // Reads the type with toString, so a columnInfo without "type" fails here with a
        // NullPointerException.
        String type = columnInfo.get("type").toString();
        // The length defaults to 255 and is used only by the VARCHAR types.
        Integer length = MapUtils.getInteger(columnInfo, "length", 255);
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = String.format("VARCHAR(%s)", length);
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
            case "Decimal":
                // Decimals get 38 digits in total, 18 of them after the point.
                columnType = "Decimal(38,18)";
                break;
            case "Boolean":
                columnType = "TINYINT";
                break;
            case "DateTime":
                // Timestamps keep millisecond precision.
                columnType = "TIMESTAMP(3)";
                break;
            case "Text":
                columnType = "MEDIUMTEXT";
                break;
            // An unsupported type is logged and null is returned, and callers append that return
            // value into their SQL.
            default:
                LOGGER.error("暂未支持的数据类型：{}", type);
                return null;
        }
        return columnType;
    }

    private static String quoteIdentifier(String name) {
        // A backtick inside the name is doubled, so a`b becomes `a``b`, which MySQL reads as the
        // single identifier a`b.
        return "`" + name.replace("`", "``") + "`";
    }

    private static String quoteValue(Object value) {
        // Backslashes are doubled for MySQL's backslash escaping, then single quotes are doubled,
        // so O'Neil becomes 'O''Neil'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Numbers and Booleans are written unquoted as their toString(); Java null becomes SQL NULL.
     */
    private static String toSqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        // For example 5 becomes 5, true becomes true, and anything else, such as a date, is quoted
        // as text.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return quoteValue(value);
    }

    private static String toIsOperand(Object value) {
        String text = String.valueOf(value);
        // Null, true, false and unknown in any letter case are written bare, as IS accepts them;
        // any other text is quoted, and a Java null reaches here as the text null.
        return text.matches("(?i)null|true|false|unknown") ? text : quoteValue(text);
    }

    private static String checkOrder(String order) {
        for (String item : order.split(",")) {
            // Each comma-separated item must be one name made of word characters and dots,
            // optionally in backticks and followed by asc or desc; for example "name desc, t.age"
            // passes and anything with other characters throws UserException.
            if (!item.trim().matches("(?iU)`?[\\w.]+`?(\\s+(asc|desc))?")) {
                throw new UserException(String.format("暂不支持的排序: %s", order));
            }
        }
        return order;
    }

    private String getSqlFromFilter(String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Builds the WHERE clause with getWhereSqlFromFilter, which joins every condition with
        // AND.
        String whereSql = getWhereSqlFromFilter(filter);
        // 构建 SQL 语句
        if (StringUtils.isBlank(order)) {
            // limit and offset are formatted as they are given.
            return String.format("SELECT * FROM %s %s LIMIT %s OFFSET %s ", quoteIdentifier(tableName), whereSql, limit, offset);
        } else {
            return String.format("SELECT * FROM %s %s ORDER BY %s LIMIT %s OFFSET %s", quoteIdentifier(tableName), whereSql, checkOrder(order), limit, offset);
        }
    }

    private String getSqlFromFilterNew(String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Uses the reverse Polish parser, so conditions can be combined with OR as well as AND.
        String whereSql = getWhereSqlFromFilterByPolish(filter);
        // 未分页时（limit、offset为空）查询全部
        limit = limit == null ? Integer.MAX_VALUE : limit;
        offset = offset == null ? 0 : offset;
        // 构建 SQL 语句
        if (StringUtils.isBlank(order)) {
            // MySQL needs a LIMIT to accept an OFFSET, so a missing limit becomes
            // Integer.MAX_VALUE and a missing offset becomes 0 to return every row.
            return String.format("SELECT * FROM %s %s LIMIT %s OFFSET %s ", quoteIdentifier(tableName), whereSql, limit, offset);
        } else {
            return String.format("SELECT * FROM %s %s ORDER BY %s LIMIT %s OFFSET %s", quoteIdentifier(tableName), whereSql, checkOrder(order), limit, offset);
        }
    }


    private String getCountSqlFromFilter(String tableName, Filter filter) {
        String whereSql = getWhereSqlFromFilter(filter);
        // The count is aliased as count, the key countData reads from the first result row.
        return String.format("SELECT count(*) AS count FROM %s %s ", quoteIdentifier(tableName), whereSql);
    }

    private String getCountSqlFromFilterNew(String tableName, Filter filter) {
        String whereSql = getWhereSqlFromFilterByPolish(filter);
        // Uses the same reverse Polish WHERE clause as getSqlFromFilterNew, so a count matches the
        // rows a search with the same filter can return.
        return String.format("SELECT count(*) AS count FROM %s %s ", quoteIdentifier(tableName), whereSql);
    }

    /**
     * 解析Filter
     * @param filter
     * @return
     */
    private String getWhereSqlFromFilter(Filter filter) {
        // The clause starts with 1 = 1 so each condition can be appended with a leading AND, and a
        // null filter matches all rows.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");
        // 将过滤条件转换为 SQL WHERE 子句
        if(!Objects.isNull(filter)){
            for (Object filterOp : filter) {
                // Items that are not conditions are skipped, so any logic operators in the filter
                // are ignored and all conditions are joined with AND.
                if(!(filterOp instanceof Filter.FilterOp)){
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
                        // String values are always quoted; other values go through toSqlLiteral,
                        // so numbers and booleans stay bare and null becomes NULL.
                        if(value instanceof String){
                            whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), op, quoteValue(value)));
                        } else {
                            whereSql.append(String.format("AND %s %s %s ", quoteIdentifier(field), op, toSqlLiteral(value)));
                        }
                        break;
                    case "like":
                        // Percent signs in the value are removed and the value is wrapped in them,
                        // so "%p%" and "p" both become LIKE '%p%', a contains match.
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("AND %s LIKE %s ", quoteIdentifier(field), quoteValue("%" + valueStr + "%")));
                        break;
                    case "in":
                        // Every list item is quoted as text, so a list [1, 2] gives IN ('1','2').
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(item -> quoteValue(item)).collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", quoteIdentifier(field), ps));
                        break;
                    case "is not":
                        // The operator is copied into the SQL as it is, so the case labels decide
                        // what can appear there.
                        whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, toIsOperand(value)));
                        break;
                    case "is":
                        if(value instanceof String){
                            whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, quoteValue(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, toIsOperand(value)));
                        }
                        break;
                    default:
                        // Any operator not listed here throws a UserException.
                        throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * 基于逆波兰表达式来解析Filter
     * ['|',
     *      ["name", 'like', '%p%'],
     *      ['&',
     *          ['min_length', '<',2],
     *           ['type','=',1]
     *       ]
     * ]
     * @param filter
     * @return
     */
    private String getWhereSqlFromFilterByPolish(Filter filter) {
        // A null filter or one with no items leaves only WHERE 1 = 1, which matches every row.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");
        // 将过滤条件转换为 SQL WHERE 子句
        if(!Objects.isNull(filter)){
            List<String> whereListTmp = new ArrayList<>();
            // 定义WhereList
            for(int i = 0 ; i < filter.size() ; i ++){
                Object filterOp = filter.get(i);
                // Logic operator tokens such as "|" and "&" are kept as their text and passed on
                // in their original position for parsePolishToSQL.
                if(!(filterOp instanceof Filter.FilterOp)){
                    // 非条件项（如逻辑运算符）直接加入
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
                        // A null value with = or != becomes IS NULL or IS NOT NULL, because
                        // comparing with NULL never matches a row.
                        if (value == null && ("=".equals(op) || "!=".equals(op))) {
                            whereItem = String.format("%s %s ", quoteIdentifier(field), "=".equals(op) ? "IS NULL" : "IS NOT NULL");
                        } else if(value instanceof String){
                            whereItem = String.format("%s %s %s ", quoteIdentifier(field), op, quoteValue(value));
                        } else {
                            whereItem = String.format("%s %s %s ", quoteIdentifier(field), op, toSqlLiteral(value));
                        }
                        break;
                    case "like":
                        // Same contains match as the plain parser: percent signs are stripped and
                        // the value is wrapped in them.
                        String valueStr = value.toString().replace("%", "");
                        whereItem = String.format("%s LIKE %s ", quoteIdentifier(field), quoteValue("%" + valueStr + "%"));
                        break;
                    case "in":
                        List<?> valueList = (List<?>) value;
                        String ps = valueList.stream().map(item -> quoteValue(item)).collect(Collectors.joining(","));
                        whereItem = String.format("%s IN (%s) ", quoteIdentifier(field), ps);
                        break;
                    // Like in, every list item is quoted as text.
                    case "not in":
                        List<?> notInValueList = (List<?>) value;
                        String notInValues = notInValueList.stream().map(item -> quoteValue(item)).collect(Collectors.joining(","));
                        whereItem = String.format("%s NOT IN (%s) ", quoteIdentifier(field), notInValues);
                        break;
                    case "is not":
                        whereItem = String.format("%s %s %s ", quoteIdentifier(field), op, toIsOperand(value));
                        break;
                    case "is":
                        // A String operand goes through toIsOperand, as with "is not", so the text
                        // "null" is left bare and matches SQL NULL.
                        if(value instanceof String){
                            whereItem = String.format("%s %s %s ", quoteIdentifier(field), op, toIsOperand(value));
                        } else {
                            whereItem = String.format("%s %s %s ", quoteIdentifier(field), op, toIsOperand(value));
                        }
                        break;
                    default:
                        throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                }
                // Each condition is added as one operand token, in the same position its FilterOp
                // held.
                whereListTmp.add(whereItem);
            }
            // 继续解析
            if(!whereListTmp.isEmpty()){
                // The combined expression is joined to the 1 = 1 prefix with AND.
                whereSql.append("AND ").append(parsePolishToSQL(whereListTmp));
            }
        }
        return whereSql.toString();
    }

    /**
     * Turns a prefix token list into SQL by reading it right to left with a stack; a null or empty
     * list gives an empty string.
     */
    public static String parsePolishToSQL(List<String> expression) {
        if (expression == null || expression.isEmpty()) {
            return "";
        }

        // 创建一个栈用于解析逆波兰式
        List<String> stack = new ArrayList<>();

        // 遍历逆波兰式
        for (int i = expression.size() - 1; i >= 0; i--) {
            // For example [|, A, &, B, C] read from the end pushes C and B, & pops them into (B
            // AND C), A is pushed, and | gives (A OR (B AND C)).
            String token = expression.get(i);

            // 如果是 OR（|）或 AND（&）操作，则从栈中取出两个操作数，拼接成 OR 或 AND 表达式
            if (token.equals("|") || token.equals("&")) {
                // The top of the stack is the operand written first after the operator, which
                // keeps the operands in their written order; an operator with fewer than two
                // operands under it makes remove throw IndexOutOfBoundsException.
                String operand1 = stack.remove(stack.size() - 1);
                String operand2 = stack.remove(stack.size() - 1);

                // 构建新的 OR 或 AND 表达式，然后将其放回栈中
                String newCondition;
                if (token.equals("|")) {
                    // Each combined pair is wrapped in parentheses, so nesting in the token list
                    // is kept in the SQL.
                    newCondition = "(" + operand1 + " OR " + operand2 + ")";
                } else {
                    newCondition = "(" + operand1 + " AND " + operand2 + ")";
                }
                stack.add(newCondition);
            } else {
                // 如果是操作数，直接入栈
                stack.add(token);
            }
        }

        // 最终栈中剩下的就是完整的 SQL WHERE 条件
        return stack.get(0);
    }

    /**
     * 【封装】通用MySQL查询函数
     *
     * @param rs
     * @param sql
     * @return
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // 执行查询
        try (Connection conn = CommonUtils.getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sql)){
            // The SQL is run as it is given, with no parameters bound.
            ResultSet resultSet = statement.executeQuery();
            // 获取列名
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                // Column names are read once from the metadata, before the rows, and reused as the
                // keys for every row.
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            // 处理结果集
            while (resultSet.next()) {
                // 每一行都是一个字典
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    // Each value is read by column name and kept as the Object the driver returns,
                    // with no type conversion.
                    Object value = resultSet.getObject(columnName);
                    // 将结果集中的每个字段添加到字典中
                    row.put(columnName, value);
                }
                // 处理每行数据
                resultList.add(row);
            }
        } catch (SQLException sqlException) {
            LOGGER.error("MySQL存储服务--->query失败，SQL: {}", sql, sqlException);
            throw new AppException("MySQL存储服务--->query失败，SQL: " + sql);
        }
        // A query that returns no rows gives an empty list, never null.
        return resultList;
    }

}
