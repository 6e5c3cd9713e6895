/*
 * Copies the rows of a source TDengine table, optionally limited to a time range, into a
 * supertable on a target server, and can count those rows first. Settings come from one nested map
 * that every call reads again to find servers, database, table and supertable names and time
 * bounds. dataBackup streams the source query row by row and groups rows by child-table name plus
 * tag values. It flushes each group through one reusable parameter-bound insert once the group
 * reaches the batch size, then flushes the leftover groups at the end. The insert's placeholders
 * and the binding in batch both follow the target schema's column order, split into TAG and FIELD
 * columns.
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
 * Implements the two executor calls, counting and copying; both build their query from the same
 * table name and time filter, so over unchanged source data dataCount and dataBackup report the
 * same number.
 */
public class TDengineBackupTaskExecutor implements IBackupTaskExecutor {

    private final static Logger LOGGER = LoggerFactory.getLogger(TDengineBackupTaskExecutor.class);

    /**
     * 备份配置信息
     */
    private final Map<String, Object> bRecord;

    /**
     * Keeps the given map itself, not a copy, and each method reads its keys afresh, so entries
     * changed between calls take effect on the next call. Keys read here are task_id, instance_id,
     * source_configuration, target_configuration and source_strategy_configuration.
     */
    public TDengineBackupTaskExecutor(Map<String, Object> bRecord) {
        this.bRecord = bRecord;
    }

    /**
     * Returns how many source rows the copy would read, using the query from makeCountSQL; the
     * task and instance ids only label the log and error text. Any failure, such as a bad time
     * string or a missing cnt column, is rethrown as DataBackupException with the cause kept.
     */
    @Override
    public long dataCount() {

        final String taskId = MapUtils.getString(bRecord, "task_id");
        final String bInstanceId = MapUtils.getString(bRecord, "instance_id");

        // MapUtils returns null for a missing key and getString on a null map returns null, so
        // absent settings surface later as a connection or SQL failure inside the try.
        final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        final String srcUrl = MapUtils.getString(srcConfigs, "url");
        final String srcUser = MapUtils.getString(srcConfigs, "username");
        final String srcPassword = MapUtils.getString(srcConfigs, "password");
        final String srcDatabase = MapUtils.getString(srcConfigs, "database");
        final String srcTable = MapUtils.getString(srcConfigs, "table");

        try (Connection conn = TDengineUtils.getConnection(srcUrl, srcUser, srcPassword, srcDatabase, true);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(makeCountSQL())) {
            // The result of next() is not checked; reading cnt assumes the count query produced a
            // row.
            rs.next();
            long dataPreBackupCnt = rs.getLong("cnt");
            LOGGER.info("数据备份任务【{}】备份实例【{}】针对表【{}.{}】统数成功, 数据量:【{}】",
                    taskId, bInstanceId, srcDatabase, srcTable, dataPreBackupCnt);
            return dataPreBackupCnt;
        } catch (Exception e) {
            throw new DataBackupException(String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】统数失败", taskId, bInstanceId, srcDatabase, srcTable), e);
        }
    }

    /**
     * Copies the source rows to the target and returns the number of rows read from the source.
     * Both schemas are looked up with the source database and stable names, so the target must
     * hold a supertable with the same database and name.
     */
    @Override
    public long dataBackup(int batchFetchSize) {

        final String taskId = MapUtils.getString(bRecord, "task_id");
        final String bInstanceId = MapUtils.getString(bRecord, "instance_id");

        final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        final String srcUrl = MapUtils.getString(srcConfigs, "url");
        final String srcUser = MapUtils.getString(srcConfigs, "username");
        final String srcPassword = MapUtils.getString(srcConfigs, "password");
        final String srcDatabase = MapUtils.getString(srcConfigs, "database");
        // stable names the supertable whose schema drives the copy, while table names what is
        // counted and selected.
        final String srcStable = MapUtils.getString(srcConfigs, "stable");
        final String srcTable = MapUtils.getString(srcConfigs, "table");

        final Map<String, Object> tgtConfigs = MapUtils.getMap(bRecord, "target_configuration");
        final String tgtUrl = MapUtils.getString(tgtConfigs, "url");
        final String tgtUser = MapUtils.getString(tgtConfigs, "username");
        final String tgtPassword = MapUtils.getString(tgtConfigs, "password");

        // Source columns decide what is selected; target columns decide what is read from each row
        // and how it is bound, so a target column the source lacks is read as null.
        List<Column> srcColumns = TDengineUtils.getStableSchema(srcUrl, srcUser, srcPassword, srcDatabase, srcStable);
        List<Column> dstColumns = TDengineUtils.getStableSchema(tgtUrl, tgtUser, tgtPassword, srcDatabase, srcStable);

        // INSERT SQL
        String insertSQL = makeInsertSQL(dstColumns);

        // SELECT SQL
        String selectSQL = makeSelectSQL(srcColumns);

        // Counts every row read from the source, whether or not its group has been flushed yet;
        // this is the returned value.
        long dataBackupCnt = 0;

        // The target statement is opened first and outlives the source query because one statement
        // serves every group flush, each flush setting its own table name and tags before adding
        // rows.
        try (Connection tgtConn = TDengineUtils.getConnection(tgtUrl, tgtUser, tgtPassword, srcDatabase, true);
             TSWSPreparedStatement tgtStmt = tgtConn.prepareStatement(insertSQL).unwrap(TSWSPreparedStatement.class)) {

            try (Connection srcConn = TDengineUtils.getConnection(srcUrl, srcUser, srcPassword, srcDatabase, true);
                 Statement srcStmt = srcConn.createStatement();
                 ResultSet rSet = srcStmt.executeQuery(selectSQL)) {

                Map<String, Object> record;
                // Pending rows keyed by child-table name plus tag values; each list holds only
                // rows not yet sent, and all rows in one list share the same table and tags.
                Map<String, List<Map<String, Object>>> data = new HashMap<>();

                while (rSet.next()) {

                    dataBackupCnt++;

                    // A new map per row is required because the map is stored in a group list;
                    // reusing one map would make every stored row the same object.
                    record = new HashMap<>();

                    // 获取表名
                    String tbName = rSet.getString("TBNAME".toLowerCase());

                    // 获取标签
                    List<String> tags = new ArrayList<>();
                    String value;
                    // Tags are read in target schema order, the same order in which makeInsertSQL
                    // lays out TAGS placeholders and batch binds them.
                    for (Column column : dstColumns) {
                        if (column.getNote().equalsIgnoreCase("TAG")) {
                            value = null;
                            // When the source query lacks this column, getString throws; the
                            // exception is dropped and the value stays null, so batch later binds
                            // a typed null.
                            try {
                                value = rSet.getString(column.getField());
                            } catch (Exception ignored) {
                            }
                            tags.add(value);
                            record.put(column.getField(), value);
                        }
                    }

                    // 将每一行的标签和子表名组合成一个唯一的键值
                    String key = tbName + "." + String.join("#@#", tags);

                    // The key always contains a dot, so isNotBlank holds for every key and only
                    // containsKey picks the branch: the first appends to an existing group, the
                    // second starts a new one.
                    if (StringUtils.isNotBlank(key) && data.containsKey(key)) {
                        List<Map<String, Object>> records = data.get(key);
                        for (Column column : dstColumns) {
                            if (column.getNote().equalsIgnoreCase("FIELD")) {
                                value = null;
                                try {
                                    // Field values are read as text whatever their type and are
                                    // parsed back by batch according to the target column type.
                                    value = rSet.getString(column.getField());
                                } catch (Exception ignored) {
                                }
                                record.put(column.getField(), value);
                            }
                        }
                        records.add(record);
                        data.put(key, records);
                    } else {
                        List<Map<String, Object>> records = new ArrayList<>();
                        for (Column column : dstColumns) {
                            if (column.getNote().equalsIgnoreCase("FIELD")) {
                                value = null;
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

                    // After every row all groups are scanned, so the cost of each row grows with
                    // the number of open groups. Each row adds one record and a flushed group is
                    // removed, so a group is sent exactly when its size reaches
                    // DEFAULT_BACKUP_BATCH_INSERT_SIZE; with a size of 500, rows 1 to 499 of a
                    // child table wait and row 500 sends all 500 in one executeBatch.
                    Iterator<Map.Entry<String, List<Map<String, Object>>>> iter = data.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, List<Map<String, Object>>> entry = iter.next();
                        String batchKey = entry.getKey();
                        List<Map<String, Object>> batchValue = entry.getValue();
                        if (0 == batchValue.size() % BackupConstants.DEFAULT_BACKUP_BATCH_INSERT_SIZE) {
                            // batch binds the table name, tags and rows, executeBatch sends them,
                            // and removal through the iterator drops the group so the next row
                            // with this key starts afresh; removing through the map while
                            // iterating would throw ConcurrentModificationException.
                            batch(tgtStmt, batchKey, batchValue, dstColumns);
                            tgtStmt.executeBatch();
                            iter.remove();
                        }
                    }

                }

                // Once the source is exhausted, each remaining group holds fewer rows than the
                // batch size and is sent here with one executeBatch per group.
                Iterator<Map.Entry<String, List<Map<String, Object>>>> iter = data.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, List<Map<String, Object>>> entry = iter.next();
                    String batchKey = entry.getKey();
                    List<Map<String, Object>> batchValue = entry.getValue();
                    if (batchValue.size() > 0) {
                        batch(tgtStmt, batchKey, batchValue, dstColumns);
                        tgtStmt.executeBatch();
                        iter.remove();
                    }
                }

                LOGGER.info("数据备份任务【{}】备份实例【{}】针对表【{}.{}】同步数据成功, 数据量:【{}】",
                        taskId, bInstanceId, srcDatabase, srcTable, dataBackupCnt);

                return dataBackupCnt;
            } catch (Exception e) {
                throw new DataBackupException(String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】导入数据失败", taskId, bInstanceId, srcDatabase, srcTable), e);
            }
        } catch (Exception e) {
            throw new DataBackupException(String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】读取数据失败", taskId, bInstanceId, srcDatabase, srcTable), e);
        }
    }

    /**
     * Builds SELECT count(*) AS cnt FROM `db`.`table` with the same optional time filter as
     * makeSelectSQL. Blank start and end times leave the query without a WHERE; a time string that
     * does not match DATE_TIME_DTF throws DateTimeParseException.
     */
    private String makeCountSQL() {

        final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        final String srcDatabase = MapUtils.getString(srcConfigs, "database");
        final String srcTable = MapUtils.getString(srcConfigs, "table");

        final Map<String, Object> srcStrategyConfigs = MapUtils.getMap(bRecord, "source_strategy_configuration");
        final String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
        final String strQueryEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        // The trailing space separates the table name from an optional WHERE; with no bounds the
        // query simply ends in that space.
        sb.append("SELECT count(*) AS cnt FROM ").append("`").append(srcDatabase).append("`").append(".").append("`").append(srcTable).append("`").append(" ");

        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, BackupConstants.DATE_TIME_DTF);
            // The parsed time is taken as wall-clock time at UTC+8 and compared as epoch
            // milliseconds against the column named time; for example a parsed 10:00 gives the
            // same millisecond as 02:00 UTC.
            sb.append("WHERE `").append("time").append("`").append(" >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }

        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, BackupConstants.DATE_TIME_DTF);
            // Searching the text for WHERE tells whether the start bound was added, choosing
            // between opening the clause and joining with AND.
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`").append("time").append("`").append(" <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }

        return sb.toString();
    }

    /**
     * Selects tbname followed by every source column in backticks, e.g. columns ts, v and site
     * give SELECT tbname, `ts`, `v`, `site` FROM `db`.`t` plus the time filter. tbname is needed
     * because rows are grouped per child table.
     */
    private String makeSelectSQL(List<Column> tdColumns) {
        String columns = tdColumns.stream().map(c -> "`" + c.getField() + "`").collect(Collectors.joining(", "));

        final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        final String srcDatabase = MapUtils.getString(srcConfigs, "database");
        final String srcTable = MapUtils.getString(srcConfigs, "table");

        final Map<String, Object> srcStrategyConfigs = MapUtils.getMap(bRecord, "source_strategy_configuration");
        final String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
        final String strQueryEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT tbname, ").append(columns).append(" FROM ").append("`").append(srcDatabase).append("`").append(".").append("`").append(srcTable).append("`").append(" ");

        // Same filter as makeCountSQL; the two must stay alike for the count to match the rows
        // copied.
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, BackupConstants.DATE_TIME_DTF);
            sb.append("WHERE `").append("time").append("`").append(" >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }

        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, BackupConstants.DATE_TIME_DTF);
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`").append("time").append("`").append(" <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }

        return sb.toString();
    }

    /**
     * Builds the insert reused for every batch; its first ? is the child-table name that batch
     * sets through setTableName. Example with tags site, no and fields ts, v: INSERT INTO ? USING
     * `db`.`st` TAGS (?,?) VALUES (?,?). Columns noted as neither TAG nor FIELD get no
     * placeholder, and batch skips them too.
     */
    private String makeInsertSQL(List<Column> columns) {

        final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        final String srcDatabase = MapUtils.getString(srcConfigs, "database");
        final String srcStable = MapUtils.getString(srcConfigs, "stable");

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ? USING ").append("`").append(srcDatabase).append("`").append(".").append("`").append(srcStable).append("`");
        sb.append(" TAGS (");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append("?,");
            }
        }
        // Cuts the comma after the last tag placeholder, turning TAGS (?,?, into TAGS (?,?; this
        // relies on at least one TAG column, and the same cut after VALUES relies on at least one
        // FIELD column.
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
     * Binds one group: its child-table name, its tags taken once from the first record, then each
     * record as one batch row through addBatch. It does not execute; the caller runs executeBatch.
     * The first record's tags serve the whole group because the group key contains them, and
     * callers pass only groups holding at least one row, since get(0) needs one.
     */
    private void batch(TSWSPreparedStatement pstmt, String batchKey, List<Map<String, Object>> batchRecords, List<Column> columns) throws SQLException {

        // The table name is the key up to its first dot, e.g. d1 from d1.north#@#3.
        final String tokenTableName = batchKey.split("\\.")[0];

        pstmt.setTableName(tokenTableName);

        // 设置标签
        int tagIndex = 0;
        Map<String, Object> firstRecord = batchRecords.get(0);
        // Tag positions count from 0 and rise only on TAG columns, in schema order, matching the
        // TAGS placeholders one for one.
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                final TDengineDataType tagType = TDengineDataType.of(column.getType().toUpperCase());
                final Object tagValue = firstRecord.get(column.getField());
                if (Objects.isNull(tagValue)) {
                    // A null still carries its SQL type so the driver can encode a typed null;
                    // unsigned types share their signed counterparts' constants.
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
                            // parseBoolean is true only for the text true in any letter case; any
                            // other text, such as 1, binds false.
                            pstmt.setTagBoolean(tagIndex, Boolean.parseBoolean(String.valueOf(tagValue)));
                            break;
                        case TINYINT:
                        case UTINYINT:
                            // Unsigned types are bound with their signed Java types, so values
                            // are parsed into a wider type and narrowed to the same bit pattern,
                            // for example 200 for UTINYINT.
                            pstmt.setTagByte(tagIndex, (byte) Short.parseShort(String.valueOf(tagValue)));
                            break;
                        case SMALLINT:
                        case USMALLINT:
                            // Same narrowing as for bytes: 40000 for USMALLINT parses as an int
                            // and casts to -25536.
                            pstmt.setTagShort(tagIndex, (short) Integer.parseInt(String.valueOf(tagValue)));
                            break;
                        case INT:
                        case UINT:
                            // For example 3000000000 for UINT parses as a long and casts to
                            // -1294967296.
                            pstmt.setTagInt(tagIndex, (int) Long.parseLong(String.valueOf(tagValue)));
                            break;
                        case BIGINT:
                        case UBIGINT:
                            // BigInteger accepts values above Long.MAX_VALUE and longValue keeps
                            // the low 64 bits, so 18446744073709551615 for UBIGINT becomes -1.
                            pstmt.setTagLong(tagIndex, new BigInteger(String.valueOf(tagValue)).longValue());
                            break;
                        case FLOAT:
                            pstmt.setTagFloat(tagIndex, Float.parseFloat(String.valueOf(tagValue)));
                            break;
                        case DOUBLE:
                            pstmt.setTagDouble(tagIndex, Double.parseDouble(String.valueOf(tagValue)));
                            break;
                        case DECIMAL:
                            // DECIMAL tags are bound as text, while DECIMAL fields go through
                            // BigDecimal.
                            pstmt.setTagString(tagIndex, String.valueOf(tagValue));
                            break;
                        case BINARY:
                        case VARCHAR:
                        case JSON:
                        case BLOB:
                            pstmt.setTagString(tagIndex, String.valueOf(tagValue));
                            break;
                        case TIMESTAMP:
                            // Timestamp.valueOf accepts only text in yyyy-[m]m-[d]d
                            // hh:mm:ss[.f...] form and throws IllegalArgumentException otherwise,
                            // so the source driver's string for the value must match it.
                            pstmt.setTagTimestamp(tagIndex, Timestamp.valueOf(String.valueOf(tagValue)));
                            break;
                        case NCHAR:
                            pstmt.setTagNString(tagIndex, String.valueOf(tagValue));
                            break;
                        case VARBINARY:
                            // getBytes uses the platform default charset, so the bound bytes are
                            // the value's text form encoded in that charset.
                            pstmt.setTagVarbinary(tagIndex, String.valueOf(tagValue).getBytes());
                            break;
                    }
                }
                tagIndex++;
            }
        }

        // 设置字段(批量插入批量字段)
        for (Map<String, Object> record : batchRecords) {
            // Field positions restart at 1 for each record and rise only on FIELD columns, so each
            // row fills the VALUES placeholders in schema order.
            int fieldIndex = 1;
            for (Column column : columns) {
                if (column.getNote().equalsIgnoreCase("FIELD")) {
                    final Object fieldValue = record.get(column.getField());
                    final TDengineDataType fieldType = TDengineDataType.of(column.getType().toUpperCase());
                    // Null fields map to the same SQL type constants as null tags do.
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
                                // As with tags, 200 for UTINYINT parses to 200 and narrows to -56.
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
                                pstmt.setLong(fieldIndex, new BigInteger(String.valueOf(fieldValue)).longValue());
                                break;
                            case FLOAT:
                                pstmt.setFloat(fieldIndex, Float.parseFloat(String.valueOf(fieldValue)));
                                break;
                            case DOUBLE:
                                pstmt.setDouble(fieldIndex, Double.parseDouble(String.valueOf(fieldValue)));
                                break;
                            case DECIMAL:
                                // DECIMAL values are parsed from their string form, so all
                                // digits are kept.
                                pstmt.setBigDecimal(fieldIndex, new BigDecimal(String.valueOf(fieldValue)));
                                break;
                            case BINARY:
                            case VARCHAR:
                            case JSON:
                            case BLOB:
                                pstmt.setString(fieldIndex, String.valueOf(fieldValue));
                                break;
                            case TIMESTAMP:
                                pstmt.setTimestamp(fieldIndex, Timestamp.valueOf(String.valueOf(fieldValue)));
                                break;
                            case NCHAR:
                                pstmt.setNString(fieldIndex, String.valueOf(fieldValue));
                                break;
                            case VARBINARY:
                                pstmt.setVarbinary(fieldIndex, String.valueOf(fieldValue).getBytes());
                                break;
                        }
                    }
                    fieldIndex++;
                }
            }
            // Adds the bound row to the pending batch; the table name and tags set at the top of
            // this call apply to every row added here.
            pstmt.addBatch();
        }
    }
}
