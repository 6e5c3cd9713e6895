/*
 * Archives one TDengine table in stages: it reads the column layout with DESCRIBE, exports the
 * matching rows to an Avro file, compresses that file, uploads it through a transfer chosen by
 * target type, and then deletes the same rows from the source. dataExport returns the Avro file
 * that dataCompress takes, and dataCompress returns the file that dataUpload takes. destroy clears
 * the per-table work directory that holds both files. The count, select and delete statements are
 * built with the same WHERE logic from sourceStrategyConfigs, so deleted rows match exported rows
 * only while the three builders stay aligned. Each database step opens its own connection from the
 * sourceConfigs keys.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.Column;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TDengineDataType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.utils.AvroUtils;
import com.lanrilor.iiot.apps.archive.utils.CompressionUtils;
import com.lanrilor.iiot.apps.archive.utils.FileTransferFactory;
import com.lanrilor.iiot.apps.archive.utils.IFileTransfer;
import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;
import com.lanrilor.iiot.apps.archive.utils.TDengineUtils;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TDengine 归档任务执行器实现
 *
 * @menthod 1. 解析meta表结构，生成avro的Schema
 *          2. 查询表总数
 *          3. 读取DB并写入Avro文件
 *          4. 压缩Avro文件
 *          5. 归档Avro压缩文件
 *          6. 移除DB数据
 */
public class TDengineArchiveTaskExecutor implements IArchiveTaskExecutor {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineArchiveTaskExecutor.class);

    /**
     * 任务ID
     */
    private final String taskId;

    /**
     * 任务执行实例ID
     */
    private final String instanceId;

    /**
     * 任务执行记录ID
     */
    private final String recordId;

    /**
     * 数据源类型
     */
    private final SourceType sourceType;

    /**
     * 数据源配置信息
     */
    private final Map<String, Object> sourceConfigs;

    /**
     * 数据源读取策略类型
     */
    private final SourceStrategyType sourceStrategyType;

    /**
     * 数据源读取策略配置信息
     */
    private final Map<String, Object> sourceStrategyConfigs;

    /**
     * 目标归档数据源类型
     */
    private final TargetType targetType;

    /**
     * 目标归档数据源配置信息
     */
    private final Map<String, Object> targetConfigs;

    /**
     * 目标归档策略类型
     */
    private final TargetStrategyType targetStrategyType;

    /**
     * 目标归档策略配置信息
     */
    private final Map<String, Object> targetStrategyConfigs;

    /**
     * TDengine 数据归档工作目录
     */
    private final String dataArchiveWorkDir;

    /**
     * 数据归档统计数
     */
    private long dataArchiveCnt = 0;

    /**
     * Stores the task identity and the config maps as given, without validation or copying. The
     * work directory is resolved once here from system config, so later changes to that setting do
     * not affect this instance.
     */
    public TDengineArchiveTaskExecutor(
            String taskId,
            String instanceId,
            String recordId,
            SourceType sourceType,
            Map<String, Object> sourceConfigs,
            SourceStrategyType sourceStrategyType,
            Map<String, Object> sourceStrategyConfigs,
            TargetType targetType,
            Map<String, Object> targetConfigs,
            TargetStrategyType targetStrategyType,
            Map<String, Object> targetStrategyConfigs) {
        this.taskId = taskId;
        this.instanceId = instanceId;
        this.recordId = recordId;
        this.sourceType = sourceType;
        this.sourceConfigs = sourceConfigs;
        this.sourceStrategyType = sourceStrategyType;
        this.sourceStrategyConfigs = sourceStrategyConfigs;
        this.targetType = targetType;
        this.targetConfigs = targetConfigs;
        this.targetStrategyType = targetStrategyType;
        this.targetStrategyConfigs = targetStrategyConfigs;
        this.dataArchiveWorkDir = getArchiveWorkDir();
    }

    /**
     * Runs DESCRIBE on database.table and turns each result row into a Column holding name,
     * TDengine type name, length and role. Result order is the DESCRIBE order, which later fixes
     * both the SELECT column list and the order in which values are converted. Any SQL or read
     * error is wrapped in a DataArchiveException that names the task, instance and table.
     */
    private List<Column> getSchema() throws DataArchiveException {
        List<Column> columns = new ArrayList<>();

        String dsUrl = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        String descSQL = String.format("DESCRIBE `%s`.`%s`", dsDatabase, dsTable);

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(descSQL)) {
            while (resultSet.next()) {
                String field = resultSet.getString("field");
                String type = resultSet.getString("type");
                int length = resultSet.getInt("length");
                // The role is TAG when the note reads tag in any letter case; every other note,
                // including an empty one, is classed as FIELD.
                String note = resultSet.getString("note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD";
                columns.add(new Column(field, type, length, note));
            }
        } catch (Exception ex) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】查询表结构失败", taskId, instanceId, dsDatabase, dsTable), ex);
        }

        return columns;
    }

    /**
     * Runs the makeCountSQL query, which uses the same time window and alarm filter as export and
     * delete, and returns its single cnt value. It logs the figure, wraps any failure in
     * DataArchiveException and leaves dataArchiveCnt untouched.
     */
    @Override
    public long dataCount() {
        String dsUrl = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(makeCountSQL())) {
            rs.next();
            long dataPreArchiveCnt = rs.getLong("cnt");
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数, 数据量:【{}】", taskId, instanceId, dsDatabase, dsTable, dataPreArchiveCnt);
            return dataPreArchiveCnt;
        } catch (Exception ex) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】统数失败", taskId, instanceId, dsDatabase, dsTable), ex);
        }
    }

    /**
     * Streams the filtered rows with a fetch size of batchFetchSize and appends one Avro record
     * per row to a new file named recordId-timestamp.avro under workDir/table. Each record gets
     * tbname plus every described column converted by parseValue. When it returns, dataArchiveCnt
     * holds the running row total.
     */
    @Override
    public File dataExport(int batchFetchSize) {

        String dsUrl = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // Each table gets its own subdirectory, the same one that dataCompress writes into and
        // destroy removes. The mkdirs result is ignored, so a failure here only shows up when the
        // writer cannot create the file.
        File workDir = new File(dataArchiveWorkDir + File.separator + dsTable);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        String outAvroName = String.format("%s-%s.avro", recordId, LocalDateTime.now().format(ArchiveConstants.TIMESTAMP_DTF));
        File outAvroFile = new File(workDir, outAvroName);

        // 构造Avro Schema
        List<Column> tdColumns = getSchema();
        // Column types are mapped to lowercase Avro type names through TDengineDataType, while
        // name, length and role are copied unchanged. tdColumns keeps the original TDengine types
        // because parseValue switches on them. getSchema runs outside the try blocks below, so its
        // failure reaches the caller as its own exception rather than as the export message.
        List<Column> avroColumns = new ArrayList<>();
        for (Column tdColumn : tdColumns) {
            Column avroColumn = new Column();
            avroColumn.setField(tdColumn.getField());
            avroColumn.setType(TDengineDataType.ofTaosTypeName(tdColumn.getType()).getAvroTypeName().toLowerCase());
            avroColumn.setLength(tdColumn.getLength());
            avroColumn.setNote(tdColumn.getNote());
            avroColumns.add(avroColumn);
        }
        Schema schema = AvroUtils.makeAvroSchema(dsDatabase, dsTable, avroColumns);
        GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);

        // The inner catch wraps database errors, and the outer catch wraps everything again, so a
        // database error reaches the caller wrapped twice. Failures creating the file are wrapped
        // once. Closing the writer at the end of this try also flushes any buffered data.
        try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter)) {
            dataFileWriter.create(schema, outAvroFile);
            try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
                 Statement stmt = conn.createStatement()) {
                // The driver is asked to pull rows in batches of this size instead of loading the
                // whole result at once. The same number also sets the flush interval below.
                stmt.setFetchSize(batchFetchSize);
                try (ResultSet resultSet = stmt.executeQuery(makeSelectSQL(tdColumns))) {
                    while (resultSet.next()) {
                        // GenericData.Record.put by field name throws if the schema lacks that
                        // field. The schema from AvroUtils therefore has to declare tbname as well
                        // as every described column.
                        GenericRecord record = new GenericData.Record(schema);
                        // The counter is bumped before the row is converted and appended, so a
                        // conversion failure leaves it one higher than the number of records
                        // actually written.
                        dataArchiveCnt++;
                        // 固定存入tbname
                        record.put("tbname", resultSet.getString("tbname"));
                        // 动态读取每个字段
                        for (Column tdColumn : tdColumns) {
                            String field = tdColumn.getField();
                            // Each value is read as a string and converted according to its
                            // TDengine type. A SQL NULL arrives as null and is stored as null.
                            record.put(field, parseValue(tdColumn, resultSet.getString(field)));
                        }
                        dataFileWriter.append(record);

                        //每隔batchFetchSize条手动刷新一次
                        if (dataArchiveCnt % batchFetchSize == 0) {
                            // With batchFetchSize 1000, flushes happen after rows 1000, 2000 and
                            // so on, plus a final flush after the loop. batchFetchSize must be
                            // positive, because zero makes the modulo throw. The counter is not
                            // reset between calls, so the flush rhythm continues from any total
                            // left by an earlier export on this instance.
                            dataFileWriter.flush();
                        }
                    }
                    // 查询结束后最后手动刷新一次
                    dataFileWriter.flush();
                    LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】读数至【{}】成功, 数据量:【{}】",
                            taskId, instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath(), dataArchiveCnt);
                }
            } catch (Exception ex) {
                String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】读数至【%s】成功, 详情:\n",
                        taskId, instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
                throw new DataArchiveException(msg, ex);
            }
        } catch (Exception ex) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】导数至【%s】失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
            throw new DataArchiveException(msg, ex);
        }

        return outAvroFile;
    }

    /**
     * Returns the rows counted by dataExport on this instance, or 0 before any export. The field
     * is only ever incremented, so repeated exports add up.
     */
    @Override
    public long dataExportCount() {
        return dataArchiveCnt;
    }

    /**
     * Fails at once when the Avro file is missing, then compresses it with CompressionUtils into
     * the table work directory under the input name plus .gz; for example, x.avro becomes
     * x.avro.gz. The input file is left in place, and destroy removes both files from that
     * directory.
     */
    @Override
    public File dataCompress(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】生成的Avro文件【%s】丢失", taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        File workDir = new File(dataArchiveWorkDir + File.separator + dsTable);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        File outFile = new File(workDir, inFile.getName() + ".gz");

        try {
            CompressionUtils.compress(inFile, outFile);
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】压缩Avro文件【{}】至【{}】成功", taskId, instanceId, dsDatabase, dsTable,
                    inFile.getAbsolutePath(), outFile.getAbsolutePath());
            return outFile;
        } catch (Exception ex) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】压缩Avro文件【%s】至【%s】失败, 详情:\n", taskId, instanceId, dsDatabase, dsTable,
                    inFile.getAbsolutePath(), outFile.getAbsolutePath());
            throw new DataArchiveException(msg, ex);
        }
    }

    /**
     * Checks that the compressed file exists, builds a transfer for targetType and targetConfigs
     * through FileTransferFactory, uploads the file and returns the location the transfer reports.
     * A new transfer is created on every call.
     */
    @Override
    public String dataUpload(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】压缩的Gz文件【%s】丢失",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        // Declared outside the try so that the failure message can include it. It is still null
        // there when upload itself throws, because it is assigned only after upload returns.
        String targetArchivePath = null;

        try {
            IFileTransfer fileTransfer = FileTransferFactory.create(targetType, targetConfigs);
            targetArchivePath = fileTransfer.upload(inFile);
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】上传文件【{}】至【{}】成功",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
            return targetArchivePath;
        } catch (Exception ex) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】上传文件【%s】至【%s】失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
            throw new DataArchiveException(msg, ex);
        }
    }

    /**
     * Runs the makeDeleteSQL statement ten times on one statement, summing the affected-row
     * counts. After each run it pauses for 100, 200 and so on up to 1000 ms, which is 5.5 s in
     * all. The returned total is never compared with dataCount or dataExportCount.
     */
    @Override
    public long dataDelete() {
        String dsUrl = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement()) {
            long dataDeleteCnt = 0;
            for (int i = 0; i < 10; i++) {
                // makeDeleteSQL re-reads the same configs on every pass, so all ten runs use
                // identical bounds.
                dataDeleteCnt += stmt.executeUpdate(makeDeleteSQL());
                // 休眠一点时间
                Thread.sleep(100 * (i + 1));
            }
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】移除数据成功, 数据量:【{}】", taskId, instanceId, dsDatabase, dsTable, dataDeleteCnt);
            return dataDeleteCnt;
        } catch (Exception ex) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】移除数据失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable);
            throw new DataArchiveException(msg, ex);
        }
    }

    /**
     * Removes the direct children of workDir/table and then the directory itself, and does nothing
     * when the directory does not exist. Delete results are ignored, so a nested subdirectory or a
     * file that cannot be removed leaves the directory in place without any error.
     */
    @Override
    public void destroy() {
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        File workDir = new File(dataArchiveWorkDir + File.separator + dsTable);
        if (workDir.exists()) {
            File[] files = workDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            workDir.delete();
        }
    }

    /**
     * WHERE 1 = 1 lets each optional condition start with AND. Each bound that is not blank is
     * parsed with DATE_TIME_DTF, read as UTC+8 local time and compared inclusively as epoch
     * milliseconds against the time column; for example, 08:00:00 local becomes the millisecond of
     * 00:00:00 UTC on the same day. These clauses must stay identical in makeSelectSQL and
     * makeDeleteSQL, or count, export and delete will cover different rows.
     */
    private String makeCountSQL() {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsStable = MapUtils.getString(sourceConfigs, "stable");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(sourceStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) AS cnt FROM `").append(dsDatabase).append("`.`").append(dsTable).append("` ");
        sb.append("WHERE 1 = 1");
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append(" AND `time` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append(" AND `time` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        // The stable key must be present in sourceConfigs, because equals is called on its value.
        // Only the iiot_alarm_history stable adds the is_not = '1' filter.
        if (dsStable.equals("iiot_alarm_history")) {
            sb.append(" AND `is_not` = '1'");
        }

        return sb.toString();
    }

    /**
     * 获取TDengine数据归档工作目录
     * @return TDengine数据归档工作目录
     */
    public static String getArchiveWorkDir() {
        // Reads dataArchive.workDir from system config, defaulting to /tmp/dataArchive/, and drops
        // one trailing separator so that callers can append File.separator and the table name.
        // With the default, the base becomes /tmp/dataArchive and each table directory sits
        // directly beneath it.
        String dataArchiveWorkDir = SysConfigUtils.getByKeyOrDefault("dataArchive.workDir", "/tmp/dataArchive/");
        if (dataArchiveWorkDir.endsWith(File.separator)) {
            dataArchiveWorkDir = dataArchiveWorkDir.substring(0, dataArchiveWorkDir.length() - 1);
        }
        return dataArchiveWorkDir;
    }

    /**
     * Converts one column's JDBC string into the Java value written to Avro, chosen by the
     * column's TDengine type. Timestamps become epoch milliseconds, the integer types up to UINT
     * become Integer, BIGINT and UBIGINT become Long, FLOAT, DOUBLE and BOOL become their boxed
     * types, and any other type keeps the string. A null input gives a null output.
     */
    private Object parseValue(Column column, String value) {
        if (Objects.isNull(value)) {
            return null;
        }

        // Every case parses the JDBC string form of the value. UINT and UBIGINT are parsed into a
        // wider type and narrowed to the same bit pattern, so values above the signed maximum are kept.
        switch (TDengineDataType.ofTaosTypeName(column.getType())) {
            case TIMESTAMP:
                // 时间戳转换为 Long 型毫秒值
                LocalDateTime dt = LocalDateTime.parse(padZero(value), ArchiveConstants.DATE_TIME_DTF);
                return dt.toInstant(ZoneOffset.of("+8")).toEpochMilli();
            // The unsigned 8-bit and 16-bit types reach at most 255 and 65535, which fit in int
            // without any narrowing.
            case TINYINT:
            case UTINYINT:
            case SMALLINT:
            case USMALLINT:
            case INT:
                return Integer.parseInt(value);
            // For example, 4294967295 parses to that long and narrows to int -1, which reads back
            // as 4294967295 when treated as unsigned.
            case UINT:
                return (int) Long.parseLong(value);
            case BIGINT:
                return Long.parseLong(value);
            // For example, 18446744073709551615 becomes long -1 and keeps the same 64 bits.
            case UBIGINT:
                return new BigInteger(value).longValue();
            case FLOAT:
                return Float.parseFloat(value);
            case DOUBLE:
                return Double.parseDouble(value);
            case BOOL:
                // parseBoolean yields true only for the text true in any letter case; any other
                // text, such as 1, becomes false.
                return Boolean.parseBoolean(value);
            default:
                return value;
        }
    }

    /**
     * Brings a date-time string to a full hour, minute and second with a three-digit fraction. It
     * splits on the space and needs a time part after it, or the tokens[1] lookup throws. For
     * example, 08 becomes 08:00:00.000, 08:30 becomes 08:30:00.000, 08:30:15 becomes 08:30:15.000,
     * and 08:30:15.5 becomes 08:30:15.500. Fractions of three or more digits pass through
     * unchanged.
     */
    private String padZero(String dtStr) {

        String[] tokens = dtStr.split(" ");
        String[] times = tokens[1].split(":");
        if (times.length == 1) {
            dtStr = tokens[0] + " " + times[0] + ":00:00.000";
        } else if (times.length == 2) {
            dtStr = tokens[0] + " " + times[0] + ":" + times[1] + ":00.000";
        }
        // Strings rebuilt above already end in .000 and pass through this step unchanged. Values
        // that arrived with seconds get their fraction padded here, or .000 appended if they had
        // none.
        if (dtStr.contains(".")) {
            String[] parts = dtStr.split("\\.");
            if (parts[1].length() == 1) {
                dtStr = parts[0] + "." + parts[1] + "00";
            } else if (parts[1].length() == 2) {
                dtStr = parts[0] + "." + parts[1] + "0";
            }
        } else {
            dtStr += ".000";
        }
        return dtStr;
    }

    /**
     * Selects tbname followed by every described column, each backquoted, in DESCRIBE order, with
     * the same WHERE clause as makeCountSQL. dataExport reads tbname and each column back by name,
     * so these names must match the Column fields.
     */
    private String makeSelectSQL(List<Column> tdColumns) {
        String columns = tdColumns.stream().map(c -> "`" + c.getField() + "`").collect(Collectors.joining(", "));

        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsStable = MapUtils.getString(sourceConfigs, "stable");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(sourceStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT tbname, ").append(columns).append(" FROM `").append(dsDatabase).append("`.`").append(dsTable).append("` ");
        sb.append("WHERE 1 = 1");
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append(" AND `time` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append(" AND `time` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (dsStable.equals("iiot_alarm_history")) {
            sb.append(" AND `is_not` = '1'");
        }

        return sb.toString();
    }

    /**
     * Deletes over the same table, time window and alarm filter as the count and select queries.
     * With both bounds blank and a stable other than iiot_alarm_history, only WHERE 1 = 1 remains,
     * so every row of the table matches.
     */
    private String makeDeleteSQL() {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsStable = MapUtils.getString(sourceConfigs, "stable");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(sourceStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM `").append(dsDatabase).append("`.`").append(dsTable).append("` ");
        sb.append("WHERE 1 = 1");
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append(" AND `time` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append(" AND `time` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (dsStable.equals("iiot_alarm_history")) {
            sb.append(" AND `is_not` = '1'");
        }

        return sb.toString();
    }
}
