/*
 * Copies one child table's rows, selected by tbname, from a source database to a target database
 * over the taosdata JDBC driver, for a time window, then records how many rows were copied against
 * a backup task. execute unpacks an argument map and hands it to run. run opens both connections,
 * creates the database and super table on the target when they are absent, and reads the super
 * table's tag and field layout. It then pages through the source rows 5000 at a time. insertBatch
 * writes each page as one prepared batch, binding tags through setTagObject and fields by JDBC
 * index.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.taosdata.jdbc.ws.TSWSPreparedStatement;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_data_restore_sub_task", type = Model.ModelType.Data, displayName = "DataRestoreSubTask")
public class DataRestoreSubTask extends BaseModel<DataRestoreSubTask> {
    private static final Logger logger = LoggerFactory.getLogger(DataBackupSubTask.class);

    /**
     * Returns silently on a null or empty map. The casts are unchecked, so a value of the wrong
     * type throws ClassCastException here, outside run's catch. A missing key only becomes null
     * and fails later inside run, where it is logged.
     */
    public void execute(Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        Map<String, Object> taskInfo = ((Map<String, Object>) args.get("taskInfo"));
        Map<String, Object> sourceDbConfig = ((Map<String, Object>) args.get("sourceDbConfig"));
        Map<String, Object> targetDbConfig = ((Map<String, Object>) args.get("targetDbConfig"));
        Map<String, Object> tableConfig = ((Map<String, Object>) args.get("tableConfig"));
        Date restoreStartTime = (Date) args.get("restoreStartTime");
        Date restoreEndTime = (Date) args.get("restoreEndTime");
        run(taskInfo, sourceDbConfig, targetDbConfig, tableConfig, restoreStartTime, restoreEndTime);
    }

    /**
     * No failure escapes this method: every step sits inside the outer try, whose catch only logs.
     * A caller cannot tell a failed restore from a finished one. The only visible difference is
     * that the restore count is recorded just when all pages complete.
     */
    public void run(Map<String, Object> taskInfo, Map<String, Object> sourceDbConfig, Map<String, Object> targetDbConfig, Map<String, Object> tableConfig,
                    Date restoreStartTime, Date restoreEndTime) {
        try {
            Properties sourceProperties = getPropertyByConfig(sourceDbConfig);
            String sourceUrl = sourceDbConfig.get("url").toString();
            Properties targetProperties = getPropertyByConfig(targetDbConfig);
            // This is set before the first target connection opens, so both target connections
            // made below carry it.
            targetProperties.setProperty("batchfetch", "true");
            String targetUrl = targetDbConfig.get("url").toString();
            String database = tableConfig.get("database").toString();
            // The source connection opens inside the backed-up database, so the unqualified table
            // names in later queries resolve there.
            sourceProperties.setProperty("dbname", database);
            String table = tableConfig.get("table").toString();
            String subTable = tableConfig.get("subTable").toString();
            try {
                // DriverManager picks a driver by URL. insertBatch unwraps prepared statements to
                // TSWSPreparedStatement, so the target URL must select a driver whose statements
                // support that unwrap.
                Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            logger.debug("开始恢复表:{}的子表:{}", table, subTable);
            Connection sourceConn = null;
            Connection targetConn = null;
            Statement sourceStmt = null;
            Statement targetStmt = null;
            try {
                sourceConn = DriverManager.getConnection(sourceUrl, sourceProperties);
                targetConn = DriverManager.getConnection(targetUrl, targetProperties);
                sourceStmt = sourceConn.createStatement();
                targetStmt = targetConn.createStatement();
                // The database name is formatted into the SQL unquoted, so it must already be a
                // valid identifier.
                String createDbSql = String.format("create database if not exists %s", database);
                targetStmt.execute(createDbSql);
                //根据数据库重新生成目标库连接
                targetProperties.setProperty("dbname", database);
                // The first target connection had no dbname because the database might not exist
                // yet. Reopening with dbname set makes the table creation and the inserts run
                // inside it.
                targetStmt.close();
                targetConn.close();
                targetConn = DriverManager.getConnection(targetUrl, targetProperties);
                targetStmt = targetConn.createStatement();
                // The boolean result is ignored. If the create fails, the loop still runs, and
                // each page insert then fails and counts as 0.
                createTableIfNotExist(sourceConn, targetConn, table);
                //获取涛思库的全部标签和数据字段
                Tuple<List<Map<String, Object>>, List<Map<String, Object>>> tagFieldTuple = getTagsAndFields(sourceConn, table);
                Long restoreCount = 0L;
                // Both bounds compare epoch milliseconds with the time column. The start is
                // inclusive and the end exclusive. With no start time, the query reads from the
                // earliest row, but restoreEndTime is always required.
                String startTimeCondition = "";
                if (restoreStartTime != null) {
                    startTimeCondition = " and time >= " + restoreStartTime.getTime();
                }


                // Example: 12000 matching rows are read at offsets 0, 5000 and 10000. The third
                // page returns 2000, which is below 5000, and ends the loop. With exactly 5000
                // rows, a second query returns 0 and stops. A page that fails also counts 0 and so
                // ends the loop early.
                int limit = 5000;
                int offset = 0;
                Boolean hasNext = true;
                while (hasNext) {
                    long startTime = System.currentTimeMillis();
                    // The super table name is backtick-quoted in the text, while the child table
                    // name is bound as the tbname parameter.
                    String sql = String.format("select * from `%s` where tbname=? %s and time < %s limit %s offset %s",
                            table, startTimeCondition,
                            restoreEndTime.getTime(), limit, offset);
                    long searchTime;
                    int count;
                    try (PreparedStatement queryStmt = sourceConn.prepareStatement(sql)) {
                        queryStmt.setString(1, subTable);
                        ResultSet resultSet = queryStmt.executeQuery();
                        searchTime = System.currentTimeMillis();
                        // insertBatch logs its own failures and returns 0 for a page that failed,
                        // so restoreCount counts only rows that were written.
                        count = insertBatch(targetConn, table, subTable, tagFieldTuple, resultSet);
                    }
                    long insertTime = System.currentTimeMillis();
                    logger.debug("查询{}耗时：{}ms", subTable, (searchTime - startTime));
                    logger.debug("插入{}耗时：{}ms", subTable, (insertTime - searchTime));
                    restoreCount += count;
                    // A short page, including an empty or failed one, is treated as the last.
                    if (count < limit) {
                        hasNext = false;
                    } else {
                        offset += limit;
                    }
                }
                //统计备份结果
                addRestoreRedisStat(taskInfo.get("taskId").toString(), restoreCount);
            } catch (Exception e) {
                // Checked exceptions are wrapped so that the outer catch below logs them after the
                // finally block has closed every resource.
                throw new RuntimeException(e);
            } finally {
                // Close errors are swallowed so that one failed close does not stop the others.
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
            logger.info("恢复表:{} 完成", table);
        } catch (Exception e) {
            logger.error("恢复任务发生异常", e);
        }
    }

    /**
     * 目标库不存在该超级表时，按源库的建表语句在目标库创建。
     *
     * @param sourceConn
     * @param targetConn
     * @param tableName
     */
    private boolean createTableIfNotExist(Connection sourceConn, Connection targetConn, String tableName) {
        // Existence is tested by asking the target for the super table's create statement. Any
        // error there counts as absent.
        if (existsTable(targetConn, tableName)) {
            return true;
        }
        // The source's own CREATE statement, read from the "Create Table" column, is replayed on
        // the target, so both sides get the same columns and tags.
        String sql = String.format("SHOW CREATE STABLE %s", tableName);
        try (Statement sourceStmt = sourceConn.createStatement(); Statement targetStmt = targetConn.createStatement();) {
            ResultSet createTableRs = sourceStmt.executeQuery(sql);
            List<Map<String, Object>> tableListBySql = processResult(createTableRs);
            for (Map<String, Object> createTableItem : tableListBySql) {
                String createTableSql = createTableItem.get("Create Table").toString();
                targetStmt.execute(createTableSql);
            }
            return true;
        } catch (Exception e) {
            logger.error("恢复任务TD，创建恢复表失败,{}", tableName, e);
            // A failure is logged and reported as false instead of thrown.
            return false;
        }
    }

    /**
     * Any exception means "does not exist", including a broken connection or bad syntax. The
     * result set is not read, because a successful query is enough.
     */
    private boolean existsTable(Connection conn, String tableName) {
        String sql = String.format("SHOW CREATE STABLE %s", tableName);
        try (Statement stmt = conn.createStatement();) {
            stmt.executeQuery(sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * td查询数据库列表
     *
     * @param configs
     * @return
     */
    private List<Map<String, Object>> getTableList(Map<String, Object> configs, String database) {
        // Lists the server's databases as maps with equal id and name entries, skipping
        // information_schema and performance_schema. On SQLException it logs and returns an empty
        // list.
        Properties properties = getPropertyByConfig(configs);
        String url = String.valueOf(configs.get("url"));
        if (StringUtils.isBlank(database)) {
            database = String.valueOf(configs.get("database"));
        }

        try (Connection conn = DriverManager.getConnection(url, properties);) {
            Statement stmt = conn.createStatement();
            String sql = "show databases;";
            ResultSet resultSet = stmt.executeQuery(sql);
            List<Map<String, Object>> databaseList = processResult(resultSet);
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> databaseItem : databaseList) {
                String databaseName = databaseItem.get("name").toString();
                //跳过系统库
                if ("information_schema".equals(databaseName) || "performance_schema".equals(databaseName)) {
                    continue;
                }
                Map<String, Object> resultDatabase = new HashMap<>();
                resultDatabase.put("id", databaseName);
                resultDatabase.put("name", databaseName);
                result.add(resultDatabase);
            }
            return result;
        } catch (SQLException e) {
            logger.error("td查询异常", e);
        }
        return new ArrayList<>();
    }

    /**
     * 拼装连接配置
     *
     * @param configs
     * @return
     */
    private Properties getPropertyByConfig(Map<String, Object> configs) {
        // String.valueOf turns a missing username or password into the text "null" instead of
        // throwing. A null configs map still throws NullPointerException.
        String user = String.valueOf(configs.get("username"));
        String password = String.valueOf(configs.get("password"));
        Properties properties = new Properties();
        // Source and target connections both get these settings. run then adds dbname, and
        // batchfetch for the target.
        properties.setProperty("enableAutoReconnect", "true");
        properties.setProperty("charset", "UTF-8");
        properties.setProperty("timezone", "UTC-8");
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        return properties;
    }

    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        // A null result set yields an empty list. Otherwise there is one map per row, in row
        // order.
        if (Objects.isNull(resultSet))
            return new LinkedList();
        List<Map<String, Object>> resultList = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> rowMap = createRowMap(resultSet);
            resultList.add(rowMap);
        }
        return resultList;
    }

    /**
     * 将当前行转换为列标签到值的映射
     *
     * @throws SQLException
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();

        // Maps are keyed by column label, so query aliases become keys. When two columns share a
        // label, the later one overwrites the earlier.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }


    /**
     * 查询列的基本信息
     *
     * @param conn
     * @param tableName
     * @return
     */
    private Tuple<List<Map<String, Object>>, List<Map<String, Object>>> getTagsAndFields(Connection conn, String tableName) {
        // DESCRIBE rows whose note is "TAG" become tags. Every other row, including the timestamp
        // column, becomes a field. Both lists keep DESCRIBE order, which is the order insertBatch
        // binds. On error, it logs and returns whatever was gathered.
        String sql = String.format("DESCRIBE %s", tableName);
        List<Map<String, Object>> tags = new ArrayList<>();
        List<Map<String, Object>> fields = new ArrayList<>();
        try (Statement sourceStmt = conn.createStatement();) {
            ResultSet createTableRs = sourceStmt.executeQuery(sql);
            List<Map<String, Object>> fieldList = processResult(createTableRs);
            for (Map<String, Object> fieldItem : fieldList) {
                String field = fieldItem.get("field").toString();
                String noteTag = (String) fieldItem.get("note");
                if ("TAG".equals(noteTag)) {
                    tags.add(fieldItem);
                    continue;
                }
                fields.add(fieldItem);
            }
        } catch (Exception e) {
            logger.error("恢复任务TD，获取Tags和fields失败,表：{}", tableName, e);
        }
        return new Tuple<>(tags, fields);
    }

    /**
     * Builds one INSERT with a placeholder per tag and per field and binds the child table name
     * through setTableName. Example: 2 tags and 3 fields give "INSERT INTO ? USING `st` TAGS(?,?)
     * VALUES(?,?,?)". It returns the rows batched, or 0 when anything fails.
     */
    private int insertBatch(Connection conn, String stable, String subTable, Tuple<List<Map<String, Object>>, List<Map<String, Object>>> tagFieldTuple, ResultSet resultSet) {
        List<Map<String, Object>> tags = tagFieldTuple.getItem1();
        List<Map<String, Object>> fields = tagFieldTuple.getItem2();
        List<String> tagsParams = tags.stream().map(bean ->
                "?").collect(Collectors.toList());
        List<String> fieldParams = fields.stream().map(bean ->
                "?").collect(Collectors.toList());
        String sql = null;
        // When the child table name equals the super table name, the USING clause is left out and
        // the insert targets that name directly.
        if (stable.equals(subTable)) {
            sql = String.format("INSERT INTO ? TAGS(%s) VALUES(%s)",
                    String.join(",", tagsParams), String.join(",", fieldParams));
        } else {
            sql = String.format("INSERT INTO ? USING `%s` TAGS(%s) VALUES(%s)", stable,
                    String.join(",", tagsParams), String.join(",", fieldParams));
        }

        int count = 0;
        TSWSPreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql).unwrap(TSWSPreparedStatement.class);
            pstmt.setTableName(subTable);
            while (resultSet.next()) {
                // Values and JDBC types are keyed by column label. The field names from DESCRIBE
                // must therefore match the labels that select * returns.
                ResultSetMetaData tdMeta = resultSet.getMetaData();
                Map<String, Object> rowMap = new HashMap<>();
                Map<String, Integer> sqlTypeMap = new HashMap<>();
                for (int i = 1; i <= tdMeta.getColumnCount(); i++) {
                    String colLabel = tdMeta.getColumnLabel(i);
                    Object value = resultSet.getObject(i);
                    rowMap.put(colLabel, value);
                    sqlTypeMap.put(colLabel, tdMeta.getColumnType(i));
                }

                // Tag indexes start at 0, which follows the TSWSPreparedStatement binding API.
                // Field indexes start at 1, as in standard JDBC.
                for (int i = 0; i < tags.size(); i++) {
                    Map<String, Object> tagItem = tags.get(i);
                    String field = tagItem.get("field").toString();
                    // A tag absent from the row looks up a null type, which cannot unbox to int.
                    // The resulting exception is caught below and the page counts 0.
                    Object value = rowMap.get(field);
                    setTagObject(pstmt, i, sqlTypeMap.get(field), value);
                }
                for (int i = 0; i < fields.size(); i++) {
                    Map<String, Object> fieldItem = fields.get(i);
                    String field = fieldItem.get("field").toString();
                    Object value = rowMap.get(field);
                    // A null field is bound as null, using the source column's JDBC type.
                    if (value == null) {
                        pstmt.setNull(i + 1, sqlTypeMap.get(field));
                    } else if (12 == sqlTypeMap.get(field)) {
                        pstmt.setObject(i + 1, rowMap.get(field).toString().getBytes(StandardCharsets.UTF_8), sqlTypeMap.get(field));
                    } else {
                        pstmt.setObject(i + 1, rowMap.get(field), sqlTypeMap.get(field));
                    }
                }
                // Rows are only collected here. Nothing is written until executeBatch, and any
                // exception before or during it resets count to 0.
                pstmt.addBatch();
                count++;
            }
            // An empty page skips executeBatch entirely.
            if (count > 0) {
                pstmt.executeBatch();
            }
            logger.info("子表：{}恢复成功{}", subTable, count);
        } catch (Exception ex) {
            logger.error("数据恢复执行异常，数量：{}, 表:{},子表:{}", count, stable, subTable, ex);
            count = 0;
        } finally {
            // A close error is swallowed so that the count computed above is still returned.
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                }
            }
        }
        return count;
    }

    /**
     * Binds tag slot i according to its JDBC type. Each non-null value is cast to the boxed type
     * matching that JDBC type, so a value of another class throws ClassCastException into
     * insertBatch's catch.
     */
    private void setTagObject(TSWSPreparedStatement pstmt, int i, int sqlType, Object value) throws SQLException {
        if (value == null) {
            // 字符类标签先填占位值"-"，再标记为空
            switch (sqlType) {
                case Types.BINARY:
                case Types.NVARCHAR:
                case Types.VARCHAR:
                case Types.OTHER:
                    // Only the string-like types get the "-" filler before being marked null.
                    // Numeric, boolean and timestamp tags go straight to the null mark.
                    pstmt.setTagString(i, "-");
                    break;
                default:
                    break;
            }
            // Every null tag, whatever its type, is finally marked null with its source JDBC type.
            pstmt.setTagSqlTypeNull(i, sqlType);
        } else {
            switch (sqlType) {
                case Types.TINYINT:
                    pstmt.setTagByte(i, (byte) value);
                    break;
                case Types.SMALLINT:
                    pstmt.setTagShort(i, (short) value);
                    break;
                case Types.INTEGER:
                    pstmt.setTagInt(i, (int) value);
                    break;
                case Types.BIGINT:
                    pstmt.setTagLong(i, (long) value);
                    break;
                case Types.FLOAT:
                    pstmt.setTagFloat(i, (float) value);
                    break;
                case Types.DOUBLE:
                    pstmt.setTagDouble(i, (double) value);
                    break;
                case Types.BINARY:
                    pstmt.setTagString(i, (String) value);
                    break;
                case Types.NVARCHAR:
                    pstmt.setTagNString(i, (String) value);
                    break;
                case Types.VARCHAR:
                    pstmt.setTagString(i, (String) value);
                    break;
                case Types.BOOLEAN:
                    pstmt.setTagBoolean(i, (boolean) value);
                    break;
                case Types.TIMESTAMP:
                    pstmt.setTagTimestamp(i, (Timestamp) value);
                    break;
                case Types.OTHER:
                    pstmt.setTagJson(i, (String) value);
                    break;
                case -3 /*VARBINARY*/:
                    pstmt.setTagVarbinary(i, (byte[]) (byte[]) value);
                    break;
                default:
                    // Any JDBC type not listed here fails the whole page, because insertBatch
                    // catches this exception and returns 0.
                    throw new SQLException("unsupported type: " + sqlType);
            }
        }
    }


    /**
     * Collects the distinct tbname values from the super table's tag listing. A set drops
     * duplicates. On error, it logs and returns the names gathered so far.
     */
    private Set<String> getSubTableList(Connection conn, String stable) {
        String sql = String.format("show table tags from %s", stable);
        Set<String> subTables = new HashSet<>();
        try (Statement sourceStmt = conn.createStatement();) {
            ResultSet subTableRs = sourceStmt.executeQuery(sql);
            while (subTableRs.next()) {
                Map<String, Object> rowMap = createRowMap(subTableRs);
                subTables.add(rowMap.get("tbname").toString());
            }
        } catch (Exception e) {
            logger.error("恢复任务TD，获取全部子表失败：{}", stable, e);
        }
        return subTables;
    }

    /**
     * 每一张子表添加统计数量.
     *
     * @param taskId
     * @param restoreCount
     */
    private void addRestoreRedisStat(String taskId, Long restoreCount) {
        //统计备份结果
        RecordSet backupRs = meta.get("iiot_data_backup_task");

        //每一张子表添加统计数量.
        backupRs.call("addBackupStat", taskId, "restore_data_rows", restoreCount);
    }

}
