/*
 * Copies the rows of one child table from a source time-series database to the same-named database
 * on a target, through the taos JDBC driver, over a time window from an optional start (inclusive)
 * to an end (exclusive). execute unpacks an argument map and calls run. run opens the connections
 * and reads the super table's column layout with getTagsAndFields. It then pages through the
 * source rows 5000 at a time and passes each page to insertBatch, which binds tags and values on a
 * prepared statement and sends the page as one batch. After the last page the row total is
 * recorded on the task model and the model's meta is closed. Failures during the copy are logged
 * to the job's OmsLogger and not rethrown.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.taosdata.jdbc.ws.TSWSPreparedStatement;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.log.OmsLogger;

@Model(name = "iiot_data_backup_sub_task", type = Model.ModelType.Data, displayName = "DataBackupSubTask")
public class DataBackupSubTask extends BaseModel<DataBackupSubTask> {
    private static final Logger logger = LoggerFactory.getLogger(DataBackupSubTask.class);

    /**
     * Expects the keys taskInfo, sourceDbConfig, targetDbConfig, tableConfig, backupStartTime,
     * backupEndTime and taskContext; a null or empty map returns at once, and a value of the wrong
     * type fails its cast here, before run's try.
     */
    public void execute(Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        Map<String, Object> taskInfo = (Map<String, Object>) args.get("taskInfo");
        Map<String, Object> sourceDbConfig = (Map<String, Object>) args.get("sourceDbConfig");
        Map<String, Object> targetDbConfig = (Map<String, Object>) args.get("targetDbConfig");
        Map<String, Object> tableConfig = (Map<String, Object>) args.get("tableConfig");
        Date backupStartTime = (Date) args.get("backupStartTime");
        Date backupEndTime = (Date) args.get("backupEndTime");
        TaskContext taskContext = (TaskContext) args.get("taskContext");

        run(taskInfo,sourceDbConfig,targetDbConfig,tableConfig,backupStartTime,backupEndTime,taskContext);

    }





    /**
     * Preconditions: taskContext must be non-null because its logger is read before the try;
     * backupEndTime must be non-null; backupStartTime may be null for no lower bound; tableConfig
     * needs database, table and subTable; taskInfo needs taskId.
     */
    public void run(Map<String, Object> taskInfo,
                    Map<String, Object> sourceDbConfig,
                    Map<String, Object> targetDbConfig,
                    Map<String, Object> tableConfig,
                    Date backupStartTime,
                    Date backupEndTime,
                    TaskContext taskContext) {

        OmsLogger omsLogger = taskContext.getOmsLogger();
        try {


            // Each call builds a new Properties, so the dbname and batchfetch settings added below
            // stay on their own connection.
            Properties sourceProperties = getPropertyByConfig(sourceDbConfig);

            String sourceUrl = sourceDbConfig.get("url").toString();

            Properties targetProperties = getPropertyByConfig(targetDbConfig);
            targetProperties.setProperty("batchfetch", "true");

            String targetUrl = targetDbConfig.get("url").toString();


            String database = tableConfig.get("database").toString();

            sourceProperties.setProperty("dbname", database);
            String table = tableConfig.get("table").toString();
            String subTable = tableConfig.get("subTable").toString();

            try {
                // Loads the driver class before DriverManager is used; a missing class is wrapped
                // and ends up in the outer catch.
                Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }

            omsLogger.info("{} 开始备份表:{}的子表:{}",Thread.currentThread().getId(), table,subTable);


            Connection sourceConn = null;
            Connection targetConn = null;
            Statement sourceStmt = null;

            Statement targetStmt = null;

            try {
                sourceConn = DriverManager.getConnection(sourceUrl, sourceProperties);
                targetConn = DriverManager.getConnection(targetUrl, targetProperties);

                sourceStmt = sourceConn.createStatement();
                targetStmt = targetConn.createStatement();


                // reconnect to the target bound to the backup database
                targetProperties.setProperty("dbname", database);

                targetConn.close();

                targetConn = DriverManager.getConnection(targetUrl, targetProperties);
                targetStmt = targetConn.createStatement();

                // getTagsAndFields logs instead of throwing, so on failure it returns empty tag
                // and field lists.
                Tuple<List<Map<String, Object>>, List<Map<String, Object>>> tagFieldTuple = getTagsAndFields(sourceConn, table);

                String startTimeCondition = "";
                // Times are compared as epoch milliseconds: a start of 1700000000000 adds " and
                // time >= 1700000000000", and the end bound below is exclusive.
                if(backupStartTime!= null){
                    startTimeCondition = " and time >= " + backupStartTime.getTime();
                }

                // For 12000 rows the pages return 5000, 5000 and 2000 rows at offsets 0, 5000 and
                // 10000, and the short last page stops the loop with a total of 12000; for exactly
                // 10000 rows a third, empty page stops it.
                int limit = 5000;
                int offset = 0;
                Long subTableBackupCount = 0L;

                Boolean hasNext = true;
                while(hasNext) {
                    // The super table is backtick-quoted, the child table is matched on tbname as
                    // an escaped string literal, and the optional start condition sits between
                    // them and the end bound.
                    String sql = String.format("select * from %s where tbname=%s %s and time < %s  limit %s offset %s", quoteIdentifier(table), quoteLiteral(subTable), startTimeCondition, backupEndTime.getTime(), limit, offset);
                    ResultSet rs2 = sourceStmt.executeQuery(sql);
                    int count = insertBatch(targetConn, table, subTable, tagFieldTuple, rs2);
                    subTableBackupCount += count;

                    // insertBatch returns how many rows it added and throws when binding or
                    // executeBatch fails, so a failed page stops the backup of this child table.
                    if(count< limit){
                        hasNext = false;
                    }else{
                        offset += limit;
                    }
                }


                // The statistic and the close calls sit inside the try, so they run only when
                // every page succeeded.
                addBackupRedisStat(taskInfo.get("taskId").toString(),subTableBackupCount);
                ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
                this.meta.close();


            } catch (SQLException e) {
                throw new RuntimeException(e);
            }finally {
                // Each close has its own empty catch, so a failing close does not stop the ones
                // after it.
                if (sourceConn != null) {
                    try {
                        sourceConn.close();
                    } catch (SQLException e) {
                    }
                }
                if (targetConn != null) {
                    try {
                        targetConn.close();
                    } catch (SQLException e) {
                    }
                }
                if (sourceStmt != null) {
                    try {
                        sourceStmt.close();
                    } catch (SQLException e) {
                    }
                }
                if (targetStmt != null) {
                    try {
                        targetStmt.close();
                    } catch (SQLException e) {
                    }
                }
            }
            omsLogger.info("{} 备份{}的子表:{} 完成",Thread.currentThread().getId(), table,subTable);

        } catch (Exception e) {
            omsLogger.error("备份任务发生异常",e);
        }




    }


    /**
     * Returns true at once when the target already has the super table; otherwise runs each
     * "Create Table" statement that SHOW CREATE STABLE returns from the source, and logs and
     * returns false on any error.
     */
    private boolean createTableIfNotExist(Connection sourceConn, Connection targetConn, String tableName){
        if(this.existsTable(targetConn, tableName)){
            return true;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("SHOW CREATE STABLE %s", quoteIdentifier(tableName)));

        try (
                Statement sourceStmt = sourceConn.createStatement();
                Statement targetStmt = targetConn.createStatement()
        ) {

            ResultSet rs2 = sourceStmt.executeQuery(sb.toString());

            List<Map<String, Object>> tableListBySql = processResult(rs2);
            for(Map<String, Object> item : tableListBySql) {
                String createTableSql = item.get("Create Table").toString();
                targetStmt.execute(createTableSql);
            }
            return true;
        } catch (Exception e) {
            logger.error("备份任务TD，创建备份表失败,{}",tableName, e);
        }
        return false;
    }









    /**
     * Probes with SHOW CREATE STABLE; any exception, including a connection error, counts as the
     * table being absent.
     */
    private boolean existsTable(Connection targetConn, String table) {
        try (
                Statement stmt = targetConn.createStatement()
        ) {
            String sql = String.format("SHOW CREATE STABLE %s", quoteIdentifier(table));
            stmt.executeQuery(sql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Rejects null and any name containing a backtick, so a name cannot close the quoting early;
     * meters becomes `meters`.
     */
    private static String quoteIdentifier(String name) {
        if (name == null || name.indexOf('`') >= 0) {
            throw new IllegalArgumentException("invalid table name: " + name);
        }
        return "`" + name + "`";
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
        // quote would be doubled too; it's becomes 'it\'s' and a\b becomes 'a\\b'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private Properties getPropertyByConfig(Map<String, Object> configs) {

        // String.valueOf turns a missing username or password into the text "null" rather than
        // failing.
        String user = String.valueOf(configs.get("username"));
        String password = String.valueOf(configs.get("password"));
        Properties properties = new Properties();
        properties.setProperty("enableAutoReconnect", "true");
        properties.setProperty("charset", "UTF-8");
        properties.setProperty("timezone", "UTC-8");
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        return properties;
    }


    /**
     * A null result set yields an empty list; otherwise there is one map per row, in cursor order.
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
     * Keys are column labels; when two columns share a label, the later column's value wins.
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
     * DESCRIBE returns one row per column; rows whose note is exactly "TAG" become tags and all
     * others fields, both in DESCRIBE order, which is the order insertBatch binds them in.
     */
    private Tuple<List<Map<String, Object>>, List<Map<String, Object>>> getTagsAndFields(Connection conn, String table){

        List<Map<String, Object>> tags = new ArrayList<>();
        List<Map<String, Object>> fields = new ArrayList<>();


        try (
                Statement sourceStmt = conn.createStatement()
        ) {
            String sql = String.format("DESCRIBE %s", quoteIdentifier(table));

            ResultSet rs2 = sourceStmt.executeQuery(sql);

            List<Map<String, Object>> fieldList = processResult(rs2);
            for(Map<String, Object> item : fieldList) {
                String colName = item.get("field").toString();
                String noteTag = (String)item.get("note");
                // Comparing from the constant side makes a null note count as a field.
                if ("TAG".equals(noteTag)){
                    tags.add(item);
                } else{
                    fields.add(item);
                }
            }
        } catch (Exception e) {
            logger.error("备份任务TD，获取Tags和fields失败,表：{}", table, e);
        }

        Tuple<List<Map<String, Object>> , List<Map<String, Object>> > targetTables =
                new Tuple<>(tags, fields);
        return targetTables;
    }


    /**
     * Binds every row of the result set into one prepared statement and executes them as a single
     * batch, returning the number of rows added.
     */
    private int insertBatch(Connection conn, String tableName, String subTable, Tuple<List<Map<String, Object>>, List<Map<String, Object>>> tagFieldTuple, ResultSet rs2){

        List<Map<String, Object>> tags = tagFieldTuple.getItem1();
        List<Map<String, Object>> fields = tagFieldTuple.getItem2();

        // One placeholder per column: two tags and three fields on meters give "INSERT INTO ?
        // USING `meters` TAGS(?,?) VALUES(?,?,?)".
        List<String> tagsParams = tags.stream().map(bean -> {
            return "?";
        }).collect(Collectors.toList());
        List<String> fieldParams = fields.stream().map(bean -> {
            return "?";
        }).collect(Collectors.toList());

        String sql = null;
        // When the child table's name equals the super table's, the statement has no USING or TAGS
        // clause.
        if (tableName.equals(subTable)){
            sql = String.format("INSERT INTO ? VALUES(%s)", String.join(",",fieldParams));
        }else{
            sql = String.format("INSERT INTO ? USING %s TAGS(%s) VALUES(%s)", quoteIdentifier(tableName), String.join(",", tagsParams), String.join(",",fieldParams));
        }


        int count = 0;
        try(
                TSWSPreparedStatement pstmt = conn.prepareStatement(sql).unwrap(TSWSPreparedStatement.class);
        ){
            // The target table is bound once for the statement, so every row in the batch goes to
            // subTable.
            pstmt.setTableName(subTable);

            while(rs2.next()) {

                // Values and JDBC types are keyed by column label, so each DESCRIBE name must
                // appear as a label; a missing one yields a null type, which cannot be passed as
                // an int.
                ResultSetMetaData tdMeta = rs2.getMetaData();

                Map<String, Object> rowMap = new HashMap<>();
                Map<String, Integer> sqlTypeMap = new HashMap<>();
                for (int i = 1; i <= tdMeta.getColumnCount(); i++) {
                    String colLabel = tdMeta.getColumnLabel(i);
                    Object value = rs2.getObject(i);
                    rowMap.put(colLabel, value);
                    sqlTypeMap.put(colLabel, tdMeta.getColumnType(i));
                }

                for (int i=0; i < tags.size(); i++) {

                    Map<String, Object> tagItem = tags.get(i);
                    String field = tagItem.get("field").toString();
                    Object value = rowMap.get(field);


                    setTagObject(pstmt,i,sqlTypeMap.get(field),value);
                }

                for (int i = 0; i< fields.size(); i++) {
                    Map<String, Object> fieldItem = fields.get(i);
                    String field = fieldItem.get("field").toString();
                    Object value = rowMap.get(field);
                    if(value == null){
                        // Value parameters are bound with the index that starts at 1, unlike
                        // the tag setters, which start at 0.
                        pstmt.setNull(i + 1,sqlTypeMap.get(field));
                    } else if(java.sql.Types.VARCHAR == sqlTypeMap.get(field)){
                        // VARCHAR values are sent as UTF-8 bytes, so "abc" becomes three bytes,
                        // while other types are passed with their SQL type.
                        pstmt.setObject(i + 1, rowMap.get(field).toString().getBytes(StandardCharsets.UTF_8), sqlTypeMap.get(field));
                    }else{
                        pstmt.setObject(i + 1, rowMap.get(field) , sqlTypeMap.get(field));
                    }
                }
                pstmt.addBatch();

                count++;
            }

            // An empty page sends nothing to the target, and its count of 0 ends the paging loop
            // in run.
            if (count > 0) {
                pstmt.executeBatch();
            }
            logger.debug("子表：{}备份成功{}",subTable, count);
        } catch (Exception ex) {
            logger.info("备份异常{}", count);
            logger.error("数据备份执行异常，表:{},子表:{}", tableName,subTable,ex);
            throw new RuntimeException(ex);
        }



        return count;
    }


    /**
     * For a null value, a string-like type first gets "-" and then the index is marked null by
     * type; other types get only the null mark. A non-null value is cast to the Java class
     * matching its type, so a mismatched class fails the cast and an unlisted type raises an
     * SQLException.
     */
    private void setTagObject(TSWSPreparedStatement pstmt, int i, int sqlType, Object value) throws SQLException {

        if (value == null){
            switch (sqlType) {
                case Types.NCHAR:
                    pstmt.setTagString(i,"-");
                    break;
                case Types.BINARY:
                    pstmt.setTagString(i,"-");
                    break;
                case Types.OTHER:
                    pstmt.setTagString(i,"-");
                    break;
                case Types.VARCHAR:
                    pstmt.setTagString(i,"-");
                    break;
            }
            pstmt.setTagSqlTypeNull(i, sqlType);
            return;
        }

        switch (sqlType) {
            case Types.NCHAR:
                pstmt.setTagNString(i, (String) value);
                break;
            case Types.VARCHAR:
            case Types.BINARY:
                pstmt.setTagString(i, (String) value);
                break;
            case Types.BOOLEAN:
                pstmt.setTagBoolean(i, (Boolean) value);
                break;
            case Types.TINYINT:
                pstmt.setTagByte(i, (Byte) value);
                break;
            case Types.SMALLINT:
                // Every listed type is bound through the tag setters.
                pstmt.setTagShort(i, (Short) value);
                break;
            case Types.INTEGER:
                pstmt.setTagInt(i, (Integer) value);
                break;
            case Types.BIGINT:
                pstmt.setTagLong(i, (Long) value);
                break;
            case Types.FLOAT:
                pstmt.setTagFloat(i, (Float) value);
                break;
            case Types.DOUBLE:
                pstmt.setTagDouble(i, (Double) value);
                break;
            case Types.VARBINARY:
                pstmt.setTagVarbinary(i, (byte[]) value);
                break;
            case Types.TIMESTAMP:
                pstmt.setTagTimestamp(i, (Timestamp) value);
                break;
            case Types.OTHER:
                pstmt.setTagJson(i, (String) value);
                break;
            default:
                throw new SQLException("unsupported type: " + sqlType);
        }
    }


    /**
     * Collects the tbname of each row that SHOW TABLE TAGS returns into a set, so duplicates
     * collapse; on error it logs and returns what was read so far, possibly nothing.
     */
    private Set<String> getSubTableList(Connection conn, String stable){

        Set<String> subTables = new HashSet<>();


        try (
                Statement sourceStmt = conn.createStatement()
        ) {
            String sql = String.format("show table tags from %s", quoteIdentifier(stable));

            ResultSet subTableRs = sourceStmt.executeQuery(sql);

            while (subTableRs.next()) {
                Map<String, Object> rowMap = createRowMap(subTableRs);
                subTables.add(rowMap.get("tbname").toString());
            }
        } catch (Exception e) {
            logger.error("备份任务TD，获取全部子表失败：{}", stable, e);
        }

        return subTables;
    }

    /**
     * Calls addBackupStat on the task model with the task id, the key backup_data_rows and the
     * child table's row total, once per finished child table.
     */
    private void addBackupRedisStat(String taskId, Long backupCount){

        RecordSet backupRs = meta.get("iiot_data_backup_task");
        backupRs.call("addBackupStat", new Object[]{taskId, "backup_data_rows", backupCount});
    }
}
