/*
 * Inserts rows into a TDengine super table through one prepared statement, sending them in slices
 * whose size adapts per table. adaptiveBatchInsert builds the INSERT text with
 * makePreparedStatementSQL. It binds each row's sub-table name from makeSubTableName and then its
 * column values by schema type, and executes slice by slice. A slice that finishes in under a
 * second grows the next one, while an error whose message matches isRpcMsgExceedError shrinks the
 * size and retries the same rows. The size reached is kept in a static map shared by every
 * instance, keyed by table name alone.
 */
package com.lanrilor.iiot.apps.tdstore.utils;

import com.lanrilor.iiot.apps.tdstore.common.Column;
import com.lanrilor.iiot.apps.tdstore.common.MeasurementType;
import com.lanrilor.iiot.apps.tdstore.common.TDengineDataType;
import com.lanrilor.snest.engine.data.RecordSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TDengine自适应批量插入器
 */
public class TdAdaptiveBatchInserter implements IAdaptiveBatchInserter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TdAdaptiveBatchInserter.class);

    /**
     * Last batch size reached per table name, read as the starting size by the next call for that
     * name; being static, it is shared by all instances and threads, and the database name is not
     * part of the key.
     */
    private static final Map<String, Integer> TABLE_2_OPT_BATCH_SIZE_MAP = new ConcurrentHashMap<>();

    /**
     * The statement is opened and closed per call, but this connection is never closed here.
     */
    private final Connection conn;

    private final int initBatchSize;

    /**
     * Upper bound applied by the growth step; growing never takes the size above it.
     */
    private final int maxBatchSize;

    /**
     * Floor for shrinking; a size-limit error already at this size is not retried.
     */
    private final int minBatchSize;

    private final double batchSizeIncreaseFactor; // 10%增长

    private final double batchSizeDecreaseFactor; // 50%减小

    /**
     * Defaults: start at 200 rows, grow toward 5000, shrink no lower than 1, multiply by 1.1 after
     * a fast slice and by 0.5 after a size-limit error.
     */
    public TdAdaptiveBatchInserter(Connection conn) {
        this(conn, 200, 5000, 1, 1.1, 0.5);
    }

    /**
     * No argument checks are made; the insert loop needs minBatchSize of at least 1 and factors
     * that keep sizes positive so each slice makes progress.
     */
    public TdAdaptiveBatchInserter(Connection conn, int initBatchSize, int maxBatchSize, int minBatchSize, double batchSizeIncreaseFactor, double batchSizeDecreaseFactor) {
        this.conn = conn;
        this.initBatchSize = initBatchSize;
        this.maxBatchSize = maxBatchSize;
        this.minBatchSize = minBatchSize;
        this.batchSizeIncreaseFactor = batchSizeIncreaseFactor;
        this.batchSizeDecreaseFactor = batchSizeDecreaseFactor;
    }

    @Override
    public void adaptiveBatchInsert(String dbName, String tableName, List<Column> tableSchema, List<Map<String, Object>> insertData) throws SQLException {
        // Placeholder 1 is tbname and column j of tableSchema is placeholder j + 2, so the schema
        // order used here must match the binding loop below.
        String pInsertSQL = makePreparedStatementSQL(dbName, tableName, tableSchema);
        try (PreparedStatement pStmt = conn.prepareStatement(pInsertSQL)) {

            // A table seen before resumes at its stored size, otherwise at initBatchSize.
            int tableOptBatchSize = TABLE_2_OPT_BATCH_SIZE_MAP.getOrDefault(tableName, initBatchSize);
            int inserted = 0;
            int totalRows = insertData.size();

            // inserted only advances after a successful executeBatch, so a shrunk retry re-binds
            // the same rows from the same offset; an empty list skips the loop and just stores the
            // current size.
            while (inserted < totalRows) {
                int remaining = totalRows - inserted;
                // E.g. 450 rows at size 200 give slices of 200, then 220 if the first was fast,
                // then the last 30.
                int actualBatchSize = Math.min(tableOptBatchSize, remaining);

                // 准备值
                for (int i = inserted; i < inserted + actualBatchSize; i++) {
                    Map<String, Object> values = insertData.get(i);
                    // Each row carries column values under "fields" and tag values under "tags";
                    // each column reads from one map or the other according to its note.
                    Map<String, Object> fieldValues = MapUtils.getMap(values, "fields");
                    Map<String, Object> tagValues = MapUtils.getMap(values, "tags");
                    // The sub-table name is rebuilt from this row's tag values, so rows with
                    // different tags land in different sub-tables through the same statement.
                    pStmt.setString(1, makeSubTableName(tableName, tableSchema, tagValues));
                    for (int j = 0; j < tableSchema.size(); j++) {
                        // Type names are upper-cased before lookup so schema types match
                        // regardless of case.
                        switch (TDengineDataType.of(tableSchema.get(j).getType().toUpperCase())) {
                            case NULL -> pStmt.setNull(j + 2, Types.NULL);
                            case BOOL ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    pStmt.setBoolean(j  + 2, MapUtils.getBoolean(tagValues, tableSchema.get(j).getField()));
                                }
                                else {
                                    pStmt.setBoolean(j  + 2, MapUtils.getBoolean(fieldValues, tableSchema.get(j).getField()));
                                }
                            }
                            case TINYINT, UTINYINT ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    pStmt.setByte(j  + 2, MapUtils.getByte(tagValues, tableSchema.get(j).getField()));
                                }
                                else {
                                    pStmt.setByte(j  + 2, MapUtils.getByte(fieldValues, tableSchema.get(j).getField()));
                                }
                            }
                            case SMALLINT, USMALLINT, INT, UINT ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    // These types go through setIntOrNull, so a missing or null
                                    // value binds SQL NULL.
                                    setIntOrNull(pStmt, j  + 2, MapUtils.getInteger(tagValues, tableSchema.get(j).getField()));
                                }
                                else {
                                    setIntOrNull(pStmt, j  + 2, MapUtils.getInteger(fieldValues, tableSchema.get(j).getField()));
                                }
                            }
                            case BIGINT, UBIGINT ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    pStmt.setLong(j  + 2, MapUtils.getLong(tagValues, tableSchema.get(j).getField()));
                                }
                                else {
                                    pStmt.setLong(j  + 2, MapUtils.getLong(fieldValues, tableSchema.get(j).getField()));
                                }
                            }
                            case FLOAT -> {
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    pStmt.setFloat(j  + 2,MapUtils.getFloat(tagValues, tableSchema.get(j).getField()));
                                }
                                else {
                                    pStmt.setFloat(j  + 2,MapUtils.getFloat(fieldValues, tableSchema.get(j).getField()));
                                }
                            }
                            case DOUBLE ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    pStmt.setDouble(j  + 2, MapUtils.getDouble(tagValues, tableSchema.get(j).getField()));
                                }
                                else {
                                    pStmt.setDouble(j  + 2, MapUtils.getDouble(fieldValues, tableSchema.get(j).getField()));
                                }
                            }
                            case BINARY, VARBINARY ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    // The string is encoded with the platform default charset.
                                    pStmt.setBytes(j   + 2, MapUtils.getString(tagValues, tableSchema.get(j).getField()).getBytes());
                                }
                                else {
                                    pStmt.setBytes(j  + 2, MapUtils.getString(fieldValues, tableSchema.get(j).getField()).getBytes());
                                }
                            }
                            case VARCHAR, NCHAR, JSON, GEOMETRY ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    pStmt.setString(j  + 2, MapUtils.getString(tagValues, tableSchema.get(j).getField()));
                                }
                                else {
                                    pStmt.setString(j  + 2, MapUtils.getString(fieldValues, tableSchema.get(j).getField()));
                                }
                            }
                            case TIMESTAMP ->{
                                if(tableSchema.get(j).getNote().equalsIgnoreCase("TAG")) {
                                    // The stored value is read as epoch milliseconds.
                                    pStmt.setTimestamp(j  + 2, new Timestamp(MapUtils.getLong(tagValues, tableSchema.get(j).getField())));
                                }
                                else {
                                    pStmt.setTimestamp(j  + 2, new Timestamp(MapUtils.getLong(fieldValues, tableSchema.get(j).getField())));
                                }
                            }
                        }
                    }
                    // Queues the bound row; nothing is sent until executeBatch.
                    pStmt.addBatch();
                }

                // 执行批量插入
                try {
                    // Wall-clock time of the round trip decides growth; a slice taking 1000 ms or
                    // more keeps the current size rather than shrinking it.
                    long startTime = System.currentTimeMillis();
                    pStmt.executeBatch();
                    long duration = System.currentTimeMillis() - startTime;

                    // 如果执行成功，更新插入进度
                    inserted += actualBatchSize;

                    // 根据执行时间调整批量大小
                    if (duration < 1000) { // 如果执行时间小于1秒，增加批量大小
                        // Growth truncates and is capped at maxBatchSize, e.g. 200 -> 220 -> 242;
                        // with the default 1.1 a size below 10 truncates back to itself, e.g. 9 *
                        // 1.1 = 9.9 -> 9.
                        tableOptBatchSize = Math.min(
                                (int) (tableOptBatchSize * batchSizeIncreaseFactor),
                                maxBatchSize
                        );
                    }
                    LOGGER.info("TD存储服务-->自适应批量插入，表【{}.{}】批次大小【{}】", dbName, tableName, tableOptBatchSize);
                } catch (SQLException e) {
                    // Only size-limit errors above the floor are retried; any other SQLException
                    // propagates, the statement closes and the stored size for the table is left
                    // unchanged.
                    if (isRpcMsgExceedError(e) && tableOptBatchSize > minBatchSize) {
                        // RPC消息超限错误，减小批量大小并重试
                        pStmt.clearBatch();
                        // Halving truncates and is floored at minBatchSize, e.g. 200 -> 100 and 1
                        // -> 1; a size-limit error already at the floor is rethrown.
                        int newBatchSize = Math.max(
                                (int) (tableOptBatchSize * batchSizeDecreaseFactor),
                                minBatchSize
                        );
                        LOGGER.info("TD存储服务-->自适应批量插入，表【{}.{}】批量插入发生RPC超限，批次大小从【{}】减少到【{}】", dbName, tableName, tableOptBatchSize,newBatchSize);
                        tableOptBatchSize = newBatchSize;
                        // 继续循环，使用新的批量大小
                        continue;
                    } else {
                        throw e;
                    }
                }
                // Empties the batch so the next slice starts with no leftover rows.
                pStmt.clearBatch();
            }
            // Reached only once every row has executed, so the size learned in this call becomes
            // the starting size for the next call on this table name.
            TABLE_2_OPT_BATCH_SIZE_MAP.put(tableName, tableOptBatchSize);
        }
    }

    /**
     * Binds an INTEGER-typed NULL for a null value, since setInt takes a primitive.
     */
    private static void setIntOrNull(PreparedStatement pStmt, int index, Integer value) throws SQLException {
        if (value == null) {
            pStmt.setNull(index, Types.INTEGER);
        } else {
            pStmt.setInt(index, value);
        }
    }

    /**
     * Classifies an error as a request-size limit by case-sensitive substring match on its
     * message; a null message counts as no match, so the caller rethrows.
     */
    private boolean isRpcMsgExceedError(SQLException e) {
        String message = e.getMessage();
        return message != null && (
                message.contains("RPC msg exceed limit") ||
                        message.contains("RPC message too large") ||
                        message.contains("exceeds maximum") ||
                        message.contains("too long") ||
                        message.contains("SQL statement too long"));
    }

    /**
     * 获取表结构信息
     */
    private List<Column> getTableSchema(RecordSet rs, String dbName, String tableName) throws Exception {
        List<Column> columns = new ArrayList<>();
        // Reads the column list by running DESCRIBE on the database and table through the "query"
        // call of the "iiot_tdengine" record set found in the given record set's meta.
        RecordSet tdStoreRs = rs.getMeta().get("iiot_tdengine");
        String descSQL = String.format("DESCRIBE `%s`.`%s`", dbName, tableName);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) tdStoreRs.call("query", descSQL);
        for (Map<String, Object> row : rows) {
            Column column = new Column();
            column.setField(MapUtils.getString(row, "field"));
            column.setType(MapUtils.getString(row, "type"));
            column.setLength(MapUtils.getInteger(row, "length", 0));
            // Any note other than TAG, ignoring case, is stored as FIELD, matching the TAG checks
            // used when binding; length defaults to 0 when absent.
            column.setNote(MapUtils.getString(row, "note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD");
            columns.add(column);
        }
        return columns;
    }

    /**
     * 构建预插入语句
     * @param dbName 库名
     * @param tableName 表名
     * @param tableSchema 表结构
     * @return 预插入语句
     */
    private String makePreparedStatementSQL(String dbName, String tableName, List<Column> tableSchema) {
        StringBuilder sb = new StringBuilder();
        // E.g. database d, table t and columns ts and v give INSERT INTO `d`.`t` (tbname,`ts`,`v`)
        // VALUES (?,?,?).
        sb.append("INSERT INTO `").append(dbName).append("`.`").append(tableName).append("`");
        sb.append(" (tbname,");
        for (Column column : tableSchema) {
            sb.append("`").append(column.getField()).append("`,");
        }
        // Drops the trailing comma; with an empty schema this leaves (tbname) and later VALUES
        // (?).
        sb.setLength(sb.length() - 1);
        sb.append(")");
        sb.append(" VALUES (");
        sb.append("?,");
        for (Column column : tableSchema) {
            sb.append("?,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }


    /**
     * 构建子表名
     * @param tableName 表名
     * @param tableSchema 表结构
     * @param data 数据
     * @return 子表名
     */
    private String makeSubTableName(String tableName,List<Column> tableSchema, Map<String, Object> data) {
        StringBuilder sb = new StringBuilder();
        // E.g. prefix P with tag columns a = x and b = y yields P_x_y, tags taken in schema order;
        // a null tag value is appended as the text null.
        sb.append(MeasurementType.ofL(tableName).getV()).append("_");
        for (Column column : tableSchema) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append(MapUtils.getString(data, column.getField())).append("_");
            }
        }
        // Removes the final underscore, which with no tag columns is the one after the prefix.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
