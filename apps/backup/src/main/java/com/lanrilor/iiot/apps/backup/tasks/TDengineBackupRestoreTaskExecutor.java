/*
 * Restores one TDengine sub-table range by reading rows through the target configuration's
 * connection and writing them back through the source configuration's connection with a
 * parameter-bound insert. dataCount and dataRestore each read their settings from the two maps
 * given at construction, and build their SQL with the private make*SQL helpers, which share one
 * time window taken from the strategy configuration. dataRestore streams the query result, groups
 * rows by sub-table name plus tag values, and hands each group to batch. batch binds the table
 * name, the tags once per group and the fields once per row before the caller runs executeBatch.
 * Every failure is rethrown as DataBackupException carrying the task and instance ids.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.Column;
import com.lanrilor.iiot.apps.backup.common.TDengineDataType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.TDengineUtils;
import com.taosdata.jdbc.ws.TSWSPreparedStatement;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the two maps, so each call rebuilds its SQL and opens and closes its own
 * connections.
 */
public class TDengineBackupRestoreTaskExecutor implements IBackupRestoreTaskExecutor {

    private final static Logger LOGGER = LoggerFactory.getLogger(TDengineBackupRestoreTaskExecutor.class);

    /**
     * Backup record: supplies source_configuration, target_configuration and
     * source_strategy_configuration, each read as a nested map.
     */
    private final Map<String, Object> bRecord;
    /**
     * Restore record: only its task_id and instance_id are read, and only for log and error
     * messages.
     */
    private final Map<String, Object> rRecord;

    public TDengineBackupRestoreTaskExecutor(Map<String, Object> bRecord, Map<String, Object> rRecord) {
        this.bRecord = bRecord;
        this.rRecord = rRecord;
    }

    @Override
    public long dataCount() {
        // The ids are used only to label the log line and the exception text.
        String taskId = MapUtils.getString(rRecord, "task_id");
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");

        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");
        String srcTable = MapUtils.getString(srcConfigs, "table");

        Map<String, Object> tgtConfigs = MapUtils.getMap(bRecord, "target_configuration");
        String tgtUrl = MapUtils.getString(tgtConfigs, "url");
        String tgtUser = MapUtils.getString(tgtConfigs, "username");
        String tgtPassword = MapUtils.getString(tgtConfigs, "password");

        // Counts on the target connection with the source database name, which is the same
        // instance that dataRestore later reads from.
        try (
                Connection conn = TDengineUtils.getConnection(tgtUrl, tgtUser, tgtPassword, srcDatabase, true);
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(makeCountSQL())
        ) {
            // A count(*) query yields exactly one row, so the cursor is moved once without
            // checking the result of next.
            rs.next();
            long dataPreRestoreCnt = rs.getLong("cnt");
            LOGGER.info("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】统数成功, 数据量:【{}】", taskId, rInstanceId, srcDatabase, srcTable, dataPreRestoreCnt);
            return dataPreRestoreCnt;
        } catch (Exception ex) {
            throw new DataBackupException(String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】统数失败", taskId, rInstanceId, srcDatabase, srcTable), ex);
        }
    }

    @Override
    public long dataRestore() {
        String taskId = MapUtils.getString(rRecord, "task_id");
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");

        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");
        String srcStable = MapUtils.getString(srcConfigs, "stable");
        String srcTable = MapUtils.getString(srcConfigs, "table");

        Map<String, Object> tgtConfigs = MapUtils.getMap(bRecord, "target_configuration");
        String tgtUrl = MapUtils.getString(tgtConfigs, "url");
        String tgtUser = MapUtils.getString(tgtConfigs, "username");
        String tgtPassword = MapUtils.getString(tgtConfigs, "password");

        //目标实例与源实例命名可能不同, 需要按各自实例获取表结构
        List<Column> srcColumns = TDengineUtils.getStableSchema(tgtUrl, tgtUser, tgtPassword, srcDatabase, srcStable);
        // The two schemas come from opposite connections: srcColumns shapes the SELECT run on the
        // target connection, while dstColumns shapes the INSERT and drives every value lookup and
        // binding.
        List<Column> dstColumns = TDengineUtils.getStableSchema(srcUrl, srcUser, srcPassword, srcDatabase, srcStable);

        // The insert uses a placeholder for the table name and is bound per group by batch through
        // setTableName.
        String insertSQL = makeInsertSQL(dstColumns);
        String selectSQL = makeSelectSQL(srcColumns);
        long dataBackupCnt = 0;

        // The insert statement lives on the source connection and stays open for the whole read
        // loop, so batches from every sub-table share it.
        try (
                Connection srcConn = TDengineUtils.getConnection(srcUrl, srcUser, srcPassword, srcDatabase, true);
                TSWSPreparedStatement srcStmt = srcConn.prepareStatement(insertSQL).unwrap(TSWSPreparedStatement.class)
        ) {
            // A failure in this inner block is wrapped by the inner catch and then wrapped again
            // by the outer catch, so the caller sees the "读取数据失败" message with the "导入数据失败" one as
            // its cause.
            try (
                    //与源实例命名可能不同
                    Connection tgtConn = TDengineUtils.getConnection(tgtUrl, tgtUser, tgtPassword, srcDatabase, true);
                    Statement tgtStmt = tgtConn.createStatement();
                    //查询备份数据
                    ResultSet rSet = tgtStmt.executeQuery(selectSQL)
            ) {
                //子表分组, 维护每个子表对应的TAGS
                Map<String, List<Map<String, Object>>> data = new HashMap<>();
                // The count grows per row read, so the returned figure is rows fetched, not rows
                // confirmed by the server.
                while (rSet.next()) {
                    dataBackupCnt += 1;
                    //遍历每条子表数据, 截获TAGS信息
                    Map<String, Object> record = new HashMap<>();
                    // tbname is read by its lowercase label because the SELECT names it in
                    // lowercase.
                    String tbName = rSet.getString("TBNAME".toLowerCase());
                    List<String> tags = new ArrayList<>();
                    // Tags are collected in dstColumns order, which is also the order batch binds
                    // them and makeInsertSQL lays out their placeholders.
                    for (Column column : dstColumns) {
                        if (column.getNote().equalsIgnoreCase("TAG")) {
                            String value = null;
                            // A column the result set lacks makes getString throw; the exception
                            // is swallowed and the tag is stored as null, which batch then binds
                            // as a typed null.
                            try {
                                value = rSet.getString(column.getField());
                            } catch (Exception ignored) {
                            }
                            tags.add(value);
                            record.put(column.getField(), value);
                        }
                    }
                    // Two rows share a group only if they have the same sub-table name and
                    // identical tag text, for example "d1.a#@#b". A null tag joins as the text
                    // "null".
                    String key = tbName + "." + String.join("#@#", tags);
                    //此处的批处理逻辑使用key的目的是, 在每次插入数据时都会给TAGS进行参数赋值(耗时操作), 但对于相同子表的插入, 实际上只需要第一次插入时赋值TAGS操作, 后续插入只需要插入FIELD即可
                    if (StringUtils.isNotBlank(key) && data.containsKey(key)) {
                        List<Map<String, Object>> records = data.get(key);
                        for (Column column : dstColumns) {
                            if (column.getNote().equalsIgnoreCase("FIELD")) {
                                String value = null;
                                try {
                                    value = rSet.getString(column.getField());
                                } catch (Exception ignored) {
                                }
                                record.put(column.getField(), value);
                            }
                        }
                        // Each record still holds its tag values, but batch reads tags only from
                        // the first record of a group.
                        records.add(record);
                        data.put(key, records);
                    } else {
                        List<Map<String, Object>> records = new ArrayList<>();
                        for (Column column : dstColumns) {
                            if (column.getNote().equalsIgnoreCase("FIELD")) {
                                String value = null;
                                try {
                                    value = rSet.getString(column.getField());
                                } catch (Exception ignored) {
                                }
                                record.put(column.getField(), value);
                            }
                        }
                        records.add(record);
                        data.put(key, records);
                    }
                    //每个子表每2000条插入一次数据
                    Iterator<Map.Entry<String, List<Map<String, Object>>>> iter = data.entrySet().iterator();
                    // All groups are scanned after every row, yet only the group just added to can
                    // have changed size, so at most that one is flushed.
                    while (iter.hasNext()) {
                        Map.Entry<String, List<Map<String, Object>>> entry = iter.next();
                        //batchValue也在使用batchKey, 但代表不同维度的含义, 记住batchKey是用来保证TAGS值与子表的正确可绑定引用值(步骤一), 此处针对的是相同子表FIELD的批量插入(步骤二)
                        String batchKey = entry.getKey();
                        List<Map<String, Object>> batchValue = entry.getValue();
                        // A group flushes when its size reaches the batch size; with a batch size
                        // of 3, the third row for a sub-table binds and executes three rows and
                        // drops the group, so the fourth row starts a new group and its tags are
                        // bound again.
                        if (0 == batchValue.size() % BackupConstants.DEFAULT_BACKUP_BATCH_INSERT_SIZE) {
                            //步骤一: 赋值子表、TAGS及FIELD
                            batch(srcStmt, batchKey, batchValue, dstColumns);
                            //步骤二: 执行批量插入
                            srcStmt.executeBatch();
                            //如果batchValue已完成赋值, 清空维护数据, 避免重复赋值
                            iter.remove();
                        }
                    }
                }
                //处理最后一批次数据
                Iterator<Map.Entry<String, List<Map<String, Object>>>> iter = data.entrySet().iterator();
                // Flushes every group left below the batch size after the cursor ends; groups are
                // never empty here, as each is created with one record and removed once flushed.
                while (iter.hasNext()) {
                    Map.Entry<String, List<Map<String, Object>>> entry = iter.next();
                    String batchKey = entry.getKey();
                    List<Map<String, Object>> batchValue = entry.getValue();
                    if (batchValue.size() > 0) {
                        //步骤一
                        batch(srcStmt, batchKey, batchValue, dstColumns);
                        //步骤二
                        srcStmt.executeBatch();
                        //如果batchValue已完成赋值, 清空维护数据, 避免重复赋值
                        iter.remove();
                    }
                }
                // Reached only after every group has executed, so a partly written restore always
                // ends in an exception, not in this log.
                LOGGER.info("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】同步数据成功, 数据量:【{}】", taskId, rInstanceId, srcDatabase, srcTable, dataBackupCnt);
                return dataBackupCnt;
            } catch (Exception ex) {
                // Wraps failures from the query, the row reading, binding and executeBatch.
                throw new DataBackupException(String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】导入数据失败", taskId, rInstanceId, srcDatabase, srcTable), ex);
            }
        } catch (Exception ex) {
            // Also catches the DataBackupException from the inner catch, along with failures in
            // opening the source connection or preparing the insert.
            throw new DataBackupException(String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】读取数据失败", taskId, rInstanceId, srcDatabase, srcTable), ex);
        }
    }

    /**
     * Builds a count over the same table and time window that makeSelectSQL reads, so dataCount
     * matches the rows dataRestore would fetch.
     */
    private String makeCountSQL() {
        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");
        String srcTable = MapUtils.getString(srcConfigs, "table");

        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(bRecord, "source_strategy_configuration");
        String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        // The trailing space lets a WHERE clause be appended directly.
        sb.append("SELECT count(*) AS cnt FROM `").append(srcDatabase).append("`.`").append(srcTable).append("` ");

        // Times are parsed with BackupConstants.DATE_TIME_DTF and read as UTC+8 wall-clock times,
        // so a value at 08:00 becomes the epoch milliseconds of 00:00 UTC that day.
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, BackupConstants.DATE_TIME_DTF);
            // The bound is inclusive and compared against the column named time as epoch
            // milliseconds.
            sb.append("WHERE `time` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, BackupConstants.DATE_TIME_DTF);
            // With only an end time the clause starts with WHERE; with both it becomes "WHERE
            // `time` >= start AND `time` <= end". With neither, all rows are counted.
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`time` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }

        return sb.toString();
    }

    /**
     * Selects tbname first, then every given column in backquotes, under the same time window as
     * makeCountSQL.
     */
    private String makeSelectSQL(List<Column> tdColumns) {
        String columns = tdColumns.stream().map(c -> "`" + c.getField() + "`").collect(Collectors.joining(", "));

        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");
        String srcTable = MapUtils.getString(srcConfigs, "table");

        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(bRecord, "source_strategy_configuration");
        String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        // tbname is read as a pseudo-column so each row reports the sub-table it came from.
        sb.append("SELECT tbname, ").append(columns).append(" FROM `").append(srcDatabase).append("`.`").append(srcTable).append("` ");

        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, BackupConstants.DATE_TIME_DTF);
            sb.append("WHERE `time` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, BackupConstants.DATE_TIME_DTF);
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`time` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }

        return sb.toString();
    }

    /**
     * Produces "INSERT INTO ? USING `db`.`stable` TAGS (?,...) VALUES (?,...)" with one
     * placeholder per TAG and per FIELD column, in list order.
     */
    private String makeInsertSQL(List<Column> columns) {
        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");
        String srcStable = MapUtils.getString(srcConfigs, "stable");

        StringBuilder sb = new StringBuilder();

        // The table placeholder is filled by setTableName, so one prepared statement can write to
        // any sub-table and create it under the super table.
        sb.append("INSERT INTO ? USING `").append(srcDatabase).append("`.`").append(srcStable).append("`");
        sb.append(" TAGS (");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append("?,");
            }
        }
        // Drops the trailing comma of the last placeholder, for example "?,?," becomes "?,?".
        sb.setLength(sb.length() - 1);
        sb.append(")");

        sb.append(" VALUES (");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("FIELD")) {
                sb.append("?,");
            }
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");

        return sb.toString();
    }

    /**
     * Binds one group: table name, then tags from the first record, then a field row per record
     * added to the batch; the caller runs executeBatch afterwards.
     */
    private void batch(
            TSWSPreparedStatement pstmt,
            String batchKey,
            List<Map<String, Object>> batchRecords,
            List<Column> columns
    ) throws SQLException {
        // Takes the text before the first dot of the group key, which dataRestore formed as table
        // name plus "." plus tags.
        String tokenTableName = batchKey.split("\\.")[0];
        pstmt.setTableName(tokenTableName);

        // Tags are numbered from 0 here while field parameters start at 1.
        int tagIndex = 0;
        // All records in a group share the tag values, so the first one stands for the whole
        // group.
        Map<String, Object> firstRecord = batchRecords.get(0);
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                // Type names are upper-cased before lookup, so a schema that reports lowercase
                // names maps to the same constants.
                TDengineDataType tagType = TDengineDataType.of(column.getType().toUpperCase());
                Object tagValue = firstRecord.get(column.getField());
                // A null tag is bound as a typed null so the driver knows the column type even
                // without a value.
                if (Objects.isNull(tagValue)) {
                    switch (tagType) {
                        case BOOL:
                            pstmt.setTagNull(tagIndex, Types.BOOLEAN);
                            break;
                        case TINYINT:
                        case UTINYINT:
                            pstmt.setTagNull(tagIndex, Types.TINYINT);
                            break;
                        case SMALLINT:
                        case USMALLINT:
                            pstmt.setTagNull(tagIndex, Types.SMALLINT);
                            break;
                        case INT:
                        case UINT:
                            pstmt.setTagNull(tagIndex, Types.INTEGER);
                            break;
                        case BIGINT:
                        case UBIGINT:
                            pstmt.setTagNull(tagIndex, Types.BIGINT);
                            break;
                        case FLOAT:
                            pstmt.setTagNull(tagIndex, Types.FLOAT);
                            break;
                        case DOUBLE:
                            pstmt.setTagNull(tagIndex, Types.DOUBLE);
                            break;
                        case DECIMAL:
                            pstmt.setTagNull(tagIndex, Types.DECIMAL);
                            break;
                        case BINARY:
                            pstmt.setTagNull(tagIndex, Types.BINARY);
                            break;
                        case VARCHAR:
                        case JSON:
                            pstmt.setTagNull(tagIndex, Types.VARCHAR);
                            break;
                        case BLOB:
                            pstmt.setTagNull(tagIndex, Types.BLOB);
                            break;
                        case TIMESTAMP:
                            pstmt.setTagNull(tagIndex, Types.TIMESTAMP);
                            break;
                        case NCHAR:
                            pstmt.setTagNull(tagIndex, Types.NCHAR);
                            break;
                        case VARBINARY:
                            pstmt.setTagNull(tagIndex, Types.VARBINARY);
                            break;
                    }
                } else {
                    switch (tagType) {
                        case BOOL:
                            // parseBoolean yields true only for "true" in any case; any other
                            // text, such as "1", binds false.
                            pstmt.setTagBoolean(tagIndex, Boolean.parseBoolean(String.valueOf(tagValue)));
                            break;
                        case TINYINT:
                        case UTINYINT:
                            // Values are parsed with a wider parser and narrowed to the column
                            // width, keeping the bit pattern. A value above the signed maximum,
                            // for example 200 for UTINYINT, therefore binds without error.
                            pstmt.setTagByte(tagIndex, (byte) Short.parseShort(String.valueOf(tagValue)));
                            break;
                        case SMALLINT:
                        case USMALLINT:
                            // Same widening and narrowing as the byte case: USMALLINT 65535 is
                            // cast to short -1, keeping its bits.
                            pstmt.setTagShort(tagIndex, (short) Integer.parseInt(String.valueOf(tagValue)));
                            break;
                        case INT:
                        case UINT:
                            pstmt.setTagInt(tagIndex, (int) Long.parseLong(String.valueOf(tagValue)));
                            break;
                        case BIGINT:
                        case UBIGINT:
                            // longValue keeps the low 64 bits, so UBIGINT 18446744073709551615
                            // binds as -1 without an error.
                            pstmt.setTagLong(tagIndex, new BigInteger(String.valueOf(tagValue)).longValue());
                            break;
                        case FLOAT:
                            pstmt.setTagFloat(tagIndex, Float.parseFloat(String.valueOf(tagValue)));
                            break;
                        case DOUBLE:
                            pstmt.setTagDouble(tagIndex, Double.parseDouble(String.valueOf(tagValue)));
                            break;
                        case DECIMAL:
                            pstmt.setTagString(tagIndex, String.valueOf(tagValue));
                            break;
                        case BINARY:
                        case VARCHAR:
                        case JSON:
                        case BLOB:
                            pstmt.setTagString(tagIndex, String.valueOf(tagValue));
                            break;
                        case TIMESTAMP:
                            // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss[.fffffffff]" text
                            // form and throws IllegalArgumentException otherwise, which fails the
                            // whole restore.
                            pstmt.setTagTimestamp(tagIndex, Timestamp.valueOf(String.valueOf(tagValue)));
                            break;
                        case NCHAR:
                            pstmt.setTagNString(tagIndex, String.valueOf(tagValue));
                            break;
                        case VARBINARY:
                            // getBytes uses the platform default charset to turn the text back
                            // into bytes.
                            pstmt.setTagVarbinary(tagIndex, String.valueOf(tagValue).getBytes());
                            break;
                    }
                }
                tagIndex++;
            }
        }

        // Every record adds one batch row under the table name and tags bound above.
        for (Map<String, Object> batchRecord : batchRecords) {
            // Field parameters start at 1 because the tag and table placeholders are bound through
            // the separate setTag methods and setTableName.
            int fieldIndex = 1;
            for (Column column : columns) {
                if (column.getNote().equalsIgnoreCase("FIELD")) {
                    Object fieldValue = batchRecord.get(column.getField());
                    // FIELD columns are bound in dstColumns order, the same order makeInsertSQL
                    // used for the VALUES placeholders.
                    TDengineDataType fieldType = TDengineDataType.of(column.getType().toUpperCase());
                    if (Objects.isNull(fieldValue)) {
                        switch (fieldType) {
                            case BOOL:
                                pstmt.setNull(fieldIndex, Types.BOOLEAN);
                                break;
                            case TINYINT:
                            case UTINYINT:
                                pstmt.setNull(fieldIndex, Types.TINYINT);
                                break;
                            case SMALLINT:
                            case USMALLINT:
                                pstmt.setNull(fieldIndex, Types.SMALLINT);
                                break;
                            case INT:
                            case UINT:
                                pstmt.setNull(fieldIndex, Types.INTEGER);
                                break;
                            case BIGINT:
                            case UBIGINT:
                                pstmt.setNull(fieldIndex, Types.BIGINT);
                                break;
                            case FLOAT:
                                pstmt.setNull(fieldIndex, Types.FLOAT);
                                break;
                            case DOUBLE:
                                pstmt.setNull(fieldIndex, Types.DOUBLE);
                                break;
                            case DECIMAL:
                                pstmt.setNull(fieldIndex, Types.DECIMAL);
                                break;
                            case BINARY:
                                pstmt.setNull(fieldIndex, Types.BINARY);
                                break;
                            case VARCHAR:
                            case JSON:
                                pstmt.setNull(fieldIndex, Types.VARCHAR);
                                break;
                            case BLOB:
                                pstmt.setNull(fieldIndex, Types.BLOB);
                                break;
                            case TIMESTAMP:
                                pstmt.setNull(fieldIndex, Types.TIMESTAMP);
                                break;
                            case NCHAR:
                                pstmt.setNull(fieldIndex, Types.NCHAR);
                                break;
                            case VARBINARY:
                                pstmt.setNull(fieldIndex, Types.VARBINARY);
                                break;
                        }
                    } else {
                        switch (fieldType) {
                            case BOOL:
                                pstmt.setBoolean(fieldIndex, Boolean.parseBoolean(String.valueOf(fieldValue)));
                                break;
                            case TINYINT:
                            case UTINYINT:
                                // Same narrowing as for tags: UTINYINT 255 is parsed as a short
                                // and bound as byte -1.
                                pstmt.setByte(fieldIndex, (byte) Short.parseShort(String.valueOf(fieldValue)));
                                break;
                            case SMALLINT:
                            case USMALLINT:
                                pstmt.setShort(fieldIndex, (short) Integer.parseInt(String.valueOf(fieldValue)));
                                break;
                            case INT:
                            case UINT:
                                pstmt.setInt(fieldIndex, (int) Long.parseLong(String.valueOf(fieldValue)));
                                break;
                            case BIGINT:
                            case UBIGINT:
                                // Values above the signed 64-bit range keep only their low 64
                                // bits, as in the tag case.
                                pstmt.setLong(fieldIndex, new BigInteger(String.valueOf(fieldValue)).longValue());
                                break;
                            case FLOAT:
                                pstmt.setFloat(fieldIndex, Float.parseFloat(String.valueOf(fieldValue)));
                                break;
                            case DOUBLE:
                                pstmt.setDouble(fieldIndex, Double.parseDouble(String.valueOf(fieldValue)));
                                break;
                            case DECIMAL:
                                // Decimal values are parsed directly from their text, so every
                                // digit is kept when binding.
                                pstmt.setBigDecimal(fieldIndex, new BigDecimal(String.valueOf(fieldValue)));
                                break;
                            case BINARY:
                            case VARCHAR:
                            case JSON:
                            case BLOB:
                                pstmt.setString(fieldIndex, String.valueOf(fieldValue));
                                break;
                            case TIMESTAMP:
                                // Expects the timestamp text in the form Timestamp.valueOf
                                // accepts; any other form throws and ends the restore.
                                pstmt.setTimestamp(fieldIndex, Timestamp.valueOf(String.valueOf(fieldValue)));
                                break;
                            case NCHAR:
                                pstmt.setNString(fieldIndex, String.valueOf(fieldValue));
                                break;
                            case VARBINARY:
                                // The value is rebuilt from its text form using the platform
                                // default charset.
                                pstmt.setVarbinary(fieldIndex, String.valueOf(fieldValue).getBytes());
                                break;
                        }
                    }
                    fieldIndex++;
                }
            }
            // Values bound since the last addBatch form one row; the caller's executeBatch then
            // sends all rows of this group.
            pstmt.addBatch();
        }
    }

}
