/*
 * Archives one TDengine table: it counts the rows in a configured time window, streams them into
 * an Avro file under a per-table working directory, compresses that file, hands it to a
 * target-specific uploader and then deletes the same rows from the source. The count, select and
 * delete statements are built from the same source and strategy configs with the same WHERE logic,
 * so all three address the same window while the configs and data stay unchanged. dataExport
 * returns the file that dataCompress takes, and dataCompress returns the file that dataUpload
 * takes. Every file lives under the working directory resolved at construction plus the table
 * name, and destroy empties that directory. Each database step opens its own connection from the
 * url, user, password and database configs.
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
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveFileNotFoundException;
import com.lanrilor.iiot.apps.archive.utils.AvroUtils;
import com.lanrilor.iiot.apps.archive.utils.CompressionUtils;
import com.lanrilor.iiot.apps.archive.utils.FileTransferFactory;
import com.lanrilor.iiot.apps.archive.utils.IFileTransfer;
import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;
import com.lanrilor.iiot.apps.archive.utils.TDengineUtils;

import java.io.File;
import java.math.BigDecimal;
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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one archive record. The configs are fixed at construction, and
 * dataArchiveCnt is the only mutable state, growing as dataExport reads rows.
 */
public class TDengineArchiveTaskExecutor implements IArchiveTaskExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineArchiveTaskExecutor.class);

    private static final Conversions.DecimalConversion DECIMAL_CONVERSION = new Conversions.DecimalConversion();

    private final String taskId;
    private final String instanceId;
    private final String recordId;
    private final SourceType sourceType;
    private final Map<String, Object> sourceConfigs;
    private final SourceStrategyType sourceStrategyType;
    private final Map<String, Object> sourceStrategyConfigs;
    private final TargetType targetType;
    private final Map<String, Object> targetConfigs;
    private final TargetStrategyType targetStrategyType;
    private final Map<String, Object> targetStrategyConfigs;
    /**
     * Name of the timestamp column that the time-window filters in the count, select and delete
     * statements compare against epoch milliseconds.
     */
    private final String stablePKField;

    /**
     * Base working directory without a trailing separator; each method appends the separator and
     * the table name to it.
     */
    private final String dataArchiveWorkDir;
    /**
     * Rows written by dataExport, summed over every call on this instance and never reset.
     * dataExportCount returns it, and the export loop also uses it to decide when to flush.
     */
    private long dataArchiveCnt = 0;

    /**
     * Stores the configs as given and resolves the working directory once, so a later change to
     * the dataArchive.workDir setting does not move this executor's files.
     */
    public TDengineArchiveTaskExecutor(
            String taskId, String instanceId, String recordId,
            SourceType sourceType, Map<String, Object> sourceConfigs,
            SourceStrategyType sourceStrategyType, Map<String, Object> sourceStrategyConfigs,
            TargetType targetType, Map<String, Object> targetConfigs,
            TargetStrategyType targetStrategyType, Map<String, Object> targetStrategyConfigs,
            String stablePKField) {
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
        this.stablePKField = stablePKField;
        this.dataArchiveWorkDir = getArchiveWorkDir();
    }

    /**
     * Reads the table's columns with DESCRIBE, in the order the server returns them; that order
     * drives both the select list and how the Avro record is filled in dataExport. Any failure,
     * including a missing note value, is wrapped in DataArchiveException naming the table.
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
                // Only a note equal to TAG, ignoring case, marks a tag column; every other note,
                // including an empty one, becomes FIELD.
                String note = resultSet.getString("note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD";
                int precision = 0;
                int scala = 0;

                // Decimal types carry precision and scale inside the type text, and groups 1 and 2
                // of the pattern supply them; when the pattern does not match, both stay 0. Either
                // way the type is reduced to DECIMAL, so parseValue looks up the bare name.
                if (type.toUpperCase().contains("DECIMAL")) {
                    Matcher matcher = ArchiveConstants.PATTERN_DECIMAL_TYPE.matcher(type);
                    if (matcher.matches()) {
                        precision = Integer.parseInt(matcher.group(1));
                        scala = Integer.parseInt(matcher.group(2));
                    }
                    type = "DECIMAL";
                }

                columns.add(new Column(field, type, length, note, precision, scala));
            }
        } catch (Exception e) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】查询表结构失败",
                    taskId, instanceId,
                    dsDatabase, dsTable),
                    e);
        }
        return columns;
    }

    /**
     * Runs the statement from makeCountSQL and returns its cnt value. It covers the same window
     * that dataExport and dataDelete use, so the result can be compared with dataExportCount and
     * with the delete total.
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
            // count(*) yields exactly one row, so the cursor is advanced once without a check.
            rs.next();
            long dataPreArchiveCnt = rs.getLong("cnt");
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数, 数据量:【{}】",
                    taskId, instanceId, dsDatabase, dsTable, dataPreArchiveCnt);

            return dataPreArchiveCnt;
        } catch (Exception e) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】统数失败",
                    taskId, instanceId,
                    dsDatabase, dsTable),
                    e);
        }
    }

    /**
     * Writes every selected row to a new Avro file named from recordId and the current time, such
     * as recordId-timestamp.avro under workDir/table, and returns it. The schema comes from
     * getSchema before any try block, so a schema failure propagates as its own
     * DataArchiveException. Errors after that are wrapped, and an error inside the query block is
     * wrapped twice, once by each catch.
     */
    @Override
    public File dataExport(int batchFetchSize) {
        String dsUrl = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // Created if absent; the result of mkdirs is not checked, so a directory that cannot be
        // made only shows up later as a failure in create.
        File workDir = new File(dataArchiveWorkDir + File.separator + dsTable);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        String outAvroName = String.format("%s-%s.avro", recordId, LocalDateTime.now().format(ArchiveConstants.TIMESTAMP_DTF));
        File outAvroFile = new File(workDir, outAvroName);

        List<Column> tdColumns = getSchema();
        Schema schema = AvroUtils.makeAvroSchema(dsDatabase, dsTable, tdColumns);
        GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);
        // The writer is closed by try-with-resources after the return value is chosen, which
        // writes any buffered block to the file.
        try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter)) {

            // create writes the schema into the file header, and every record appended later must
            // match this schema.
            dataFileWriter.create(schema, outAvroFile);
            try (Connection conn = TDengineUtils.getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
                 Statement stmt = conn.createStatement()) {
                // The fetch size tells the driver how many rows to pull per round trip, and the
                // same number sets the flush interval below.
                stmt.setFetchSize(batchFetchSize);
                try (ResultSet resultSet = stmt.executeQuery(makeSelectSQL(tdColumns))) {
                    while (resultSet.next()) {
                        GenericRecord record = new GenericData.Record(schema);

                        // Counted before the record is filled, so a row whose conversion then
                        // fails is already included in the count.
                        dataArchiveCnt += 1;
                        // tbname holds the subtable name returned by the select. The schema from
                        // makeAvroSchema must contain a field of that name, because
                        // GenericData.Record.put rejects unknown names.
                        record.put("tbname", resultSet.getString("tbname"));
                        for (Column tdColumn : tdColumns) {
                            String field = tdColumn.getField();
                            // Each column is stored under the encoded form of iiot_ plus the
                            // column name, which must match the names makeAvroSchema gave the
                            // schema. The raw value is read as text and converted by parseValue.
                            String avroField = "iiot_" + field;
                            String encAvroField = AvroUtils.encode(avroField);
                            Object value = parseValue(tdColumn, resultSet.getString(field));

                            record.put(encAvroField, value);
                        }
                        dataFileWriter.append(record);

                        // Flushes whenever the running total is a multiple of batchFetchSize; with
                        // 500, that is at rows 500, 1000 and 1500. Because the total spans earlier
                        // calls, a second export on the same instance flushes on the combined
                        // count. batchFetchSize must be positive, since 0 makes this modulo throw
                        // ArithmeticException.
                        if (dataArchiveCnt % batchFetchSize == 0) {
                            dataFileWriter.flush();
                        }
                    }
                    // Final flush after the last row. The log then reports the cumulative count,
                    // which includes rows from earlier calls as well as this one.
                    dataFileWriter.flush();
                    LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】读数至【{}】成功, 数据量:【{}】",
                            taskId, instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath(), dataArchiveCnt);
                    return outAvroFile;
                }
            } catch (Exception ex) {
                String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】读数至【%s】失败, 详情:\n",
                        taskId, instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
                throw new DataArchiveException(msg, ex);
            }
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】导数至【%s】失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    /**
     * Returns the rows exported so far by this instance; it is 0 until dataExport has read a row.
     */
    @Override
    public long dataExportCount() {
        return dataArchiveCnt;
    }

    /**
     * Compresses the given file with CompressionUtils into the table's working directory,
     * appending .gz to its name, so a.avro becomes a.avro.gz, and returns the new file. A missing
     * input raises DataArchiveFileNotFoundException before the try, so it is not wrapped and
     * callers can tell it apart from a compression failure.
     */
    @Override
    public File dataCompress(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveFileNotFoundException(
                    String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】生成的Avro文件【%s】丢失",
                            taskId, instanceId,
                            dsDatabase, dsTable,
                            inFile.getAbsolutePath()));
        }

        // Same per-table directory as dataExport, created if absent, so compression still works if
        // the directory was removed after the export.
        File workDir = new File(dataArchiveWorkDir + File.separator + dsTable);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        File outFile = new File(workDir, inFile.getName() + ".gz");
        try {
            CompressionUtils.compress(inFile, outFile);

            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】压缩Avro文件【{}】至【{}】成功",
                    taskId, instanceId,
                    dsDatabase, dsTable,
                    inFile.getAbsolutePath(),
                    outFile.getAbsolutePath());
            return outFile;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】压缩Avro文件【%s】至【%s】失败, 详情:\n",
                    taskId, instanceId,
                    dsDatabase, dsTable,
                    inFile.getAbsolutePath(),
                    outFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    /**
     * Sends the file through the IFileTransfer that FileTransferFactory picks for targetType and
     * targetConfigs, and returns the path that the transfer reports. As in dataCompress, a missing
     * file is reported with DataArchiveFileNotFoundException before any transfer is attempted.
     */
    @Override
    public String dataUpload(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveFileNotFoundException(
                    String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】压缩的Gz文件【%s】丢失",
                            taskId, instanceId,
                            dsDatabase, dsTable,
                            inFile.getAbsolutePath()));
        }

        // Declared outside the try so the failure message can include it; it is still null there
        // when the factory or the upload itself throws.
        String targetArchivePath = null;
        try {
            IFileTransfer fileTransfer = FileTransferFactory.create(targetType, targetConfigs);
            targetArchivePath = fileTransfer.upload(inFile);

            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】上传文件【{}】至【{}】成功",
                    taskId, instanceId,
                    dsDatabase, dsTable,
                    inFile.getAbsolutePath(),
                    targetArchivePath);
            return targetArchivePath;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】上传文件【%s】至【%s】失败, 详情:\n",
                    taskId, instanceId,
                    dsDatabase, dsTable,
                    inFile.getAbsolutePath(),
                    targetArchivePath);
            throw new DataArchiveException(msg, e);
        }
    }

    /**
     * Deletes the rows in the window built by makeDeleteSQL over a single connection and returns
     * the sum of the affected-row counts reported by the driver.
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
            String deleteSQL = makeDeleteSQL();
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】执行删除SQL: {}",
                    taskId, instanceId,
                    dsDatabase, dsTable,
                    deleteSQL);
            // Run the delete several times with growing pauses, summing the affected rows
            for (int i = 0; i < 10; i++) {
                // Ten runs in all, with pauses of 100, 200 and so on up to 1000 ms, about 5.5 s in
                // total, including one pause after the last run. An interrupt during a pause ends
                // the method through the catch as a DataArchiveException.
                dataDeleteCnt += stmt.executeUpdate(deleteSQL);
                Thread.sleep(100 * (i + 1));
            }
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】移除数据成功, 数据量:【{}】",
                    taskId, instanceId,
                    dsDatabase, dsTable,
                    dataDeleteCnt);
            return dataDeleteCnt;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】移除数据失败, 详情:\n",
                    taskId, instanceId,
                    dsDatabase, dsTable);
            throw new DataArchiveException(msg, e);
        }
    }

    /**
     * Removes the files directly inside the table's working directory and then the directory
     * itself. Results are ignored, so a subdirectory or an undeletable file leaves the directory
     * in place without an error.
     */
    @Override
    public void destroy() {
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        File workDir = new File(dataArchiveWorkDir + File.separator + dsTable);
        if (workDir.exists()) {
            File[] files = workDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            //noinspection ResultOfMethodCallIgnored
            workDir.delete();
        }
    }

    /**
     * Builds SELECT count(*) AS cnt over the table with up to three conditions joined by AND: a
     * start time, an end time and, for the iiot_alarm_history super table, is_not = '1'. The first
     * condition added writes WHERE, and later ones detect it with indexOf. For example, with only
     * an end time set, the statement ends in WHERE then the quoted key column, <= and the end time
     * in epoch milliseconds.
     */
    private String makeCountSQL() {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsStable = MapUtils.getString(sourceConfigs, "stable");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(sourceStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) AS cnt FROM `")
                .append(dsDatabase)
                .append("`.`")
                .append(dsTable)
                .append("` ");
        // A blank or missing start time leaves the lower bound open. An unparseable one throws
        // DateTimeParseException, which dataCount wraps because the SQL is built while its
        // resources are opened.
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, ArchiveConstants.DATE_TIME_DTF);
            // The bound is read as a local time in UTC+8, the same offset parseValue uses for
            // exported timestamps.
            sb.append("WHERE `").append(stablePKField).append("` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF);
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`").append(stablePKField).append("` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        // The stable config names the super table, and only this one name adds the is_not filter.
        if (dsStable.equals("iiot_alarm_history")) {
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`is_not` = '1'");
        }
        return sb.toString();
    }

    /**
     * Reads dataArchive.workDir through SysConfigUtils, falling back to /tmp/dataArchive/, and
     * strips one trailing separator, so /tmp/dataArchive/ becomes /tmp/dataArchive where the
     * separator is /. It is static and reads no instance state.
     */
    public static String getArchiveWorkDir() {
        String dataArchiveWorkDir = SysConfigUtils.getByKeyOrDefaultAsync("dataArchive.workDir", "/tmp/dataArchive/");
        if (dataArchiveWorkDir.endsWith(File.separator)) {
            dataArchiveWorkDir = dataArchiveWorkDir.substring(0, dataArchiveWorkDir.length() - 1);
        }
        return dataArchiveWorkDir;
    }

    /**
     * Turns the text of one cell into the Java value put in the Avro record, choosing the branch
     * from the column's type name; SQL NULL becomes null. Parse errors propagate as runtime
     * exceptions, which the export catch wraps.
     */
    private Object parseValue(Column column, String value) {
        if (Objects.isNull(value)) {
            return null;
        }

        switch (TDengineDataType.ofTaosTypeName(column.getType())) {
            case TIMESTAMP: {
                // padZero normalises the text, which is then parsed as a local time and fixed to
                // UTC+8 before conversion to epoch milliseconds, the same offset the query bounds
                // use.
                LocalDateTime dt = LocalDateTime.parse(padZero(value), ArchiveConstants.DATE_TIME_DTF);
                return dt.toInstant(ZoneOffset.of("+8")).toEpochMilli();
            }
            // Every type in this group fits a signed 32-bit int, including the unsigned 8- and
            // 16-bit ones.
            case TINYINT:
            case UTINYINT:
            case SMALLINT:
            case USMALLINT:
            case INT:
                return Integer.parseInt(value);
            case UINT:
                // Unsigned INT values are parsed into a wider type and narrowed to the same bit
                // pattern, so values above Integer.MAX_VALUE are kept.
                return (int) Long.parseLong(value);
            case BIGINT:
                return Long.parseLong(value);
            case UBIGINT:
                // Unsigned BIGINT values above Long.MAX_VALUE are narrowed in the same way.
                return new BigInteger(value).longValue();
            case FLOAT:
                return Float.parseFloat(value);
            case DOUBLE:
                return Double.parseDouble(value);
            case DECIMAL:
                // Parsed from its text, so every digit is kept, and written to Avro as a plain
                // decimal string rather than as bytes.
                return new BigDecimal(value).toPlainString();
            case BOOL:
                // Boolean.parseBoolean gives true only for the text true, ignoring case; any other
                // text gives false.
                return Boolean.parseBoolean(value);
            default:
                // Any other type is stored as the text that was read.
                return value;
        }
    }

    // Completes missing minutes, seconds and milliseconds so the time part reads HH:mm:ss.SSS
    private String padZero(String dtStr) {
        // Expects a date, one space and a time; text without a space makes tokens[1] throw. For
        // example, a time of 12 becomes 12:00:00.000 here, 12:30 becomes 12:30:00.000, and
        // 12:30:05 is left unchanged here and gets .000 below.
        String[] tokens = dtStr.split(" ");
        String[] times = tokens[1].split(":");
        if (times.length == 1) {
            dtStr = tokens[0] + " " + times[0] + ":00:00.000";
        } else if (times.length == 2) {
            dtStr = tokens[0] + " " + times[0] + ":" + times[1] + ":00.000";
        }
        // Pads a one- or two-digit fraction to three digits, e.g. "12:30:05.5" becomes
        // "12:30:05.500". A fraction longer than three digits is cut to three.
        if (dtStr.contains(".")) {
            String[] parts = dtStr.split("\\.");
            if (parts[1].length() == 1) {
                dtStr = parts[0] + "." + parts[1] + "00";
            } else if (parts[1].length() == 2) {
                dtStr = parts[0] + "." + parts[1] + "0";
            } else if (parts[1].length() > 3) {
                dtStr = parts[0] + "." + parts[1].substring(0, 3);
            }
        } else {
            dtStr = dtStr + ".000";
        }
        return dtStr;
    }

    /**
     * Builds SELECT tbname followed by every described column in backquotes, such as SELECT
     * tbname, `ts`, `v` FROM `db`.`t`, and then the same conditions as makeCountSQL, so the export
     * covers the counted rows. The column order follows getSchema.
     */
    private String makeSelectSQL(List<Column> tdColumns) {
        String columns = tdColumns
                .stream()
                .map(c -> "`" + c.getField() + "`")
                .collect(Collectors.joining(", "));
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsStable = MapUtils.getString(sourceConfigs, "stable");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(sourceStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT tbname, ")
                .append(columns)
                .append(" FROM `")
                .append(dsDatabase)
                .append("`.`")
                .append(dsTable)
                .append("` ");
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append("WHERE `").append(stablePKField).append("` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF);
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`").append(stablePKField).append("` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (dsStable.equals("iiot_alarm_history")) {
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`is_not` = '1'");
        }
        return sb.toString();
    }

    /**
     * Builds DELETE FROM the table with the same three conditions as the count and select
     * builders. With no start time, no end time and no alarm filter, there is no WHERE and every
     * row of the table is removed.
     */
    private String makeDeleteSQL() {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsStable = MapUtils.getString(sourceConfigs, "stable");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(sourceStrategyConfigs, "query_end_time");

        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM `")
                .append(dsDatabase)
                .append("`.`")
                .append(dsTable)
                .append("` ");
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append("WHERE `").append(stablePKField).append("` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF);
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`").append(stablePKField).append("` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        // This filter must stay identical to the one in makeSelectSQL; otherwise, rows that were
        // never exported would be deleted.
        if (dsStable.equals("iiot_alarm_history")) {
            if (sb.indexOf("WHERE") < 0) {
                sb.append("WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("`is_not` = '1'");
        }
        return sb.toString();
    }
}
