/*
 * Archives the rows of one TDengine table that fall in a configured time window. The rows are
 * counted, streamed into an Avro file in a per-table work directory, gzipped, uploaded through a
 * transfer chosen by target type, and then deleted from the source. Each file step takes the File
 * returned by the step before it: the Avro file from dataExport goes to dataCompress, and the .gz
 * file it returns goes to dataUpload. Every database step opens its own connection, and the count,
 * select and delete statements all apply the same optional time bounds. The only mutable state is
 * the exported-row counter, and destroy empties the work directory.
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
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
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
 * One instance is bound to a single source table and one set of source and target configs, all
 * fixed at construction.
 */
public class TDengineArchiveTaskExecutor implements IArchiveTaskExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineArchiveTaskExecutor.class);

    private final String taskId;

    private final String instanceId;

    private final SourceType sourceType;

    /**
     * Keys read are url, user, password, database and table; database and table are quoted with
     * backticks in every generated statement.
     */
    private final Map<String, Object> sourceConfigs;

    private final SourceStrategyType sourceStrategyType;

    /**
     * Only query_start_time and query_end_time are read here, and both are optional.
     */
    private final Map<String, Object> sourceStrategyConfigs;

    private final TargetType targetType;

    /**
     * Passed together with targetType to FileTransferFactory on each upload, so the factory
     * decides where the gz file goes.
     */
    private final Map<String, Object> targetConfigs;

    private final TargetStrategyType targetStrategyType;

    private final Map<String, Object> targetStrategyConfigs;

    /**
     * Incremented once per row written by dataExport and never reset, so dataExportCount reports
     * the total of every export run on this instance.
     */
    private long dataArchiveCnt = 0L;


    public TDengineArchiveTaskExecutor(String taskId,
                                       String instanceId,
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
        this.sourceType = sourceType;
        this.sourceConfigs = sourceConfigs;
        this.sourceStrategyType = sourceStrategyType;
        this.sourceStrategyConfigs = sourceStrategyConfigs;
        this.targetType = targetType;
        this.targetConfigs = targetConfigs;
        this.targetStrategyType = targetStrategyType;
        this.targetStrategyConfigs = targetStrategyConfigs;
    }

    /**
     * Opens a new connection on every call; callers close it through try-with-resources.
     * Properties.setProperty rejects a null value, so a missing user, password or database key
     * fails here and is wrapped like any other connection error.
     */
    private Connection getConnection() throws DataArchiveException {
        String dsUrl = MapUtils.getString(this.sourceConfigs, "url");
        String dsUser = MapUtils.getString(this.sourceConfigs, "user");
        String dsPassword = MapUtils.getString(this.sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");

        try {

            Properties properties = new Properties();
            properties.setProperty("enableAutoReconnect", "true");
            // 设置 ResultSet 以 UTF-8 编码返回
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            properties.setProperty("dbname", dsDatabase);

            // Loading the class registers the TDengine REST JDBC driver with DriverManager before
            // the url is resolved.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");

            return DriverManager.getConnection(dsUrl, properties);

        }catch (Exception e) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】获取连接失败", this.taskId, this.instanceId, dsDatabase, dsTable), e);

        }
    }

    /**
     * Reads the column list from DESCRIBE on the source table in result order. That order fixes
     * the column order of the Avro schema, the SELECT list and the per-row field loop in
     * dataExport.
     */
    private List<Column> getSchema() throws DataArchiveException {
        List<Column> columns = new ArrayList<>();

        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");
        String descSQL = String.format("DESCRIBE `%s`.`%s`", dsDatabase, dsTable);
        try {
            try (Connection conn = this.getConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet resultSet = stmt.executeQuery(descSQL);) {
                while (resultSet.next()) {
                    String field = resultSet.getString("field");
                    String type = resultSet.getString("type");
                    int length = resultSet.getInt("length");
                    // The note column is normalised to two values: TAG when it equals TAG in any
                    // case, and FIELD otherwise.
                    String note = resultSet.getString("note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD";
                    columns.add(new Column(field, type, length, note));
                }
            }

        }catch (Exception e) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】查询表结构失败", this.taskId, this.instanceId, dsDatabase, dsTable), e);
        }
        return columns;
    }

    @Override
    public long dataCount() {
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");

        // The count uses the same time bounds as the export and the delete, so all three address
        // the same window of rows.
        try (Connection conn = this.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(this.makeCountSQL());) {
            // An aggregate count returns a single row, so the one call to next is enough before
            // reading cnt.
            rs.next();
            long dataPreArchiveCnt = rs.getLong("cnt");
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数, 数据量:【{}】", this.taskId, this.instanceId, dsDatabase, dsTable, dataPreArchiveCnt);
            return dataPreArchiveCnt;

        } catch (Exception e) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】统数失败", this.taskId, this.instanceId, dsDatabase, dsTable), e);

        }
    }

    @Override
    public File dataExport() {
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");
        String outAvroName = String.format("%s.avro", LocalDateTime.now().format(ArchiveConstants.TIMESTAMP_DTF));
        File outAvroFile = new File(this.getArchiveWorkDir(), outAvroName);

        List<Column> tdColumns = this.getSchema();
        List<Column> avroColumns = new ArrayList<>();
        for (Column tdColumn : tdColumns) {
            Column avroColumn = new Column();
            avroColumn.setField(tdColumn.getField());
            // Each TDengine type name is mapped to a lower-cased Avro type name, while field,
            // length and note are copied unchanged.
            avroColumn.setType(TDengineDataType.ofTaosTypeName(tdColumn.getType()).getAvroTypeName().toLowerCase());
            avroColumn.setLength(tdColumn.getLength());
            avroColumn.setNote(tdColumn.getNote());

            avroColumns.add(avroColumn);
        }

        Schema schema = AvroUtils.makeAvroSchema(dsDatabase, dsTable, avroColumns);
        GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);
        try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter);) {
            // The file is created before the query runs, so a query failure leaves a started Avro
            // file in the work directory for destroy to remove.
            dataFileWriter.create(schema, outAvroFile);

            try (Connection conn = this.getConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet resultSet = stmt.executeQuery(this.makeSelectSQL(tdColumns))) {
                while (resultSet.next()) {
                    GenericRecord record = new GenericData.Record(schema);
                    dataArchiveCnt++;

                    // Record.put by name rejects fields that are not in the schema, so the schema
                    // built above must contain a field called tbname.
                    record.put("tbname", resultSet.getString("tbname"));
                    for (Column tdColumn : tdColumns) {
                        String field = tdColumn.getField();
                        // Every value is fetched as a string and converted by parseValue into the
                        // Java type its Avro field expects.
                        record.put(field, this.parseValue(tdColumn, resultSet.getString(field)));
                    }
                    dataFileWriter.append(record);
                }
                LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】读数至【{}】成功, 数据量:【{}】", this.taskId, this.instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath(), dataArchiveCnt);
                return outAvroFile;

            }catch (Exception e) {
                String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】读数至【%s】失败, 详情:\n", this.taskId, this.instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
                // Read failures are wrapped here and then wrapped again by the outer catch, which
                // gives two DataArchiveException layers.
                throw new DataArchiveException(msg, e);

            }
        }catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】导数至【%s】失败, 详情:\n", this.taskId, this.instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public long dataExportCount() {
        return this.dataArchiveCnt;
    }

    @Override
    public File dataCompress(File inFile) {
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】生成的Avro文件【%s】丢失", this.taskId, this.instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        File outFile = new File(this.getArchiveWorkDir(), inFile.getName() + ".gz");
        try {
            CompressionUtils.compress(inFile, outFile);
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】压缩Avro文件【{}】至【{}】成功", this.taskId, this.instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
            return outFile;

        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】压缩Avro文件【%s】至【%s】失败, 详情:\n", this.taskId, this.instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);

        }
    }

    @Override
    public String dataUpload(File inFile) {
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveException(String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】压缩的Gz文件【%s】丢失", this.taskId, this.instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        // Declared before the try so the failure message can include it; it stays null when the
        // upload itself throws.
        String targetArchivePath = null;
        try {
            IFileTransfer fileTransfer = FileTransferFactory.create(targetType, targetConfigs);
            targetArchivePath = fileTransfer.upload(inFile);
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】上传文件【{}】至【{}】成功", this.taskId, this.instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
            return targetArchivePath;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】上传文件【%s】至【%s】失败, 详情:\n", this.taskId, this.instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
            throw new DataArchiveException(msg, e);

        }
    }

    @Override
    public long dataDelete() {
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");

        try (Connection conn = this.getConnection();
             Statement stmt = conn.createStatement();) {
            long dataDeleteCnt = 0L;
            for (int i = 0; i < 10; i++) {
                dataDeleteCnt += stmt.executeUpdate(this.makeDeleteSQL());
                Thread.sleep(100 * (i + 1));
            }
            LOGGER.info("数据归档任务【{}】归档实例【{}】针对【{}.{}】移除数据成功, 数据量:【{}】", this.taskId, this.instanceId, dsDatabase, dsTable, dataDeleteCnt);
            return dataDeleteCnt;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】归档实例【%s】针对【%s.%s】移除数据失败, 详情:\n", this.taskId, this.instanceId, dsDatabase, dsTable);
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public void destroy() {
        // getArchiveWorkDir creates the directory when it is missing, so the exists check below
        // passes in the normal case.
        File workDir = new File(this.getArchiveWorkDir());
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

    private String makeCountSQL() {
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(this.sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(this.sourceStrategyConfigs, "query_end_time");
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) AS cnt FROM `").append(dsDatabase).append("`.`").append(dsTable).append("` ");
        // 1 = 1 lets each optional bound be appended with a leading AND whether or not the other
        // bound is present.
        sb.append("WHERE 1 = 1");
        if (StringUtils.isNotBlank(strQueryStartTime)) {
            LocalDateTime queryStartTime = LocalDateTime.parse(strQueryStartTime, ArchiveConstants.DATE_TIME_DTF);
            // The bound is read as UTC+8 local time and compared as epoch milliseconds, and it is
            // inclusive. A blank or missing config adds no bound, and with neither bound the whole
            // table is counted.
            sb.append(" AND `time` >= ").append(queryStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (StringUtils.isNotBlank(strQueryEndTime)) {
            LocalDateTime queryEndTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF);
            sb.append(" AND `time` <= ").append(queryEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        return sb.toString();
    }

    /**
     * Executors that archive the same table name share this directory, because only the table name
     * is appended to the configured root.
     */
    private String getArchiveWorkDir() {
        String table = MapUtils.getString(this.sourceConfigs, "table");
        String dataArchiveWorkDir = ConfigUtils.getOrDefault("dataArchive.workDir", "/tmp/dataArchive/");
        // The trailing separator is dropped so the join below never doubles it: the default
        // /tmp/dataArchive/ becomes /tmp/dataArchive/ followed by the table name.
        if (dataArchiveWorkDir.endsWith(File.separator)) {
            dataArchiveWorkDir = dataArchiveWorkDir.substring(0, dataArchiveWorkDir.length() - 1);
        }

        File file = new File(dataArchiveWorkDir + File.separator + table);
        if (!file.exists()) {
            // The result of mkdirs is ignored; if creation fails, the later file writes in this
            // directory are what fail.
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Null values pass through as null so nullable Avro fields stay empty. Any other value is
     * converted according to the TDengine column type.
     */
    private Object parseValue(Column column, String value) {
        if (Objects.isNull(value)) {
            return null;
        }

        switch (TDengineDataType.ofTaosTypeName(column.getType())) {
            case TIMESTAMP:
                // The padded string is parsed with the same formatter used for query_start_time
                // and query_end_time, and read in UTC+8 like the query bounds.
                LocalDateTime t = LocalDateTime.parse(this.padZero(value), ArchiveConstants.DATE_TIME_DTF);
                return t.toInstant(ZoneOffset.of("+8")).toEpochMilli();
            case TINYINT:
                return Byte.parseByte(value);
            // For example, 200 parses to the short 200 and narrows to the byte -56.
            case UTINYINT:
                // Unsigned values are parsed into a wider type and narrowed to the same bit pattern.
                return (byte) Short.parseShort(value);
            case SMALLINT:
            case USMALLINT:
            case INT:
                return Integer.parseInt(value);
            // For example, 3000000000 parses as a long and casts to the int -1294967296.
            case UINT:
                return (int) Long.parseLong(value);
            case BIGINT:
                return Long.parseLong(value);
            // longValue keeps the low 64 bits, so 18446744073709551615 becomes -1.
            case UBIGINT:
                return new BigInteger(value).longValue();
            case FLOAT:
                return Float.parseFloat(value);
            case DOUBLE:
                return Double.parseDouble(value);
            // parseBoolean gives true only for the text true in any case; every other string, such
            // as 1, gives false.
            case BOOL:
                return Boolean.parseBoolean(value);
            // Types not listed above are kept as the string returned by the driver.
            default:
                return value;
        }
    }

    /**
     * Normalises a date and time string to hours, minutes, seconds and three fraction digits. The
     * part after the first space must exist, or the tmp[1] access throws.
     */
    private String padZero(String dtStr) {
        String[] tmp = dtStr.split(" ");
        String[] tmp1 = tmp[1].split(":");

        // With only an hour, for example "<date> 10", the value becomes "<date> 10:00:00.000";
        // with hour and minute, seconds and a zero fraction are added.
        if (tmp1.length == 1) {
            dtStr = tmp[0] + " " + tmp1[0] + ":00:00.000";
        }
        else if (tmp1.length == 2) {
            dtStr = tmp[0] + " " + tmp1[0] + ":" + tmp1[1] + ":00.000";
        }

        // Fraction digits are padded to three; a fraction longer than three digits is cut to three.
        if (dtStr.contains(".")) {
            String[] tmp2 = dtStr.split("\\.");
            // For example, a fraction of .5 becomes .500, .25 becomes .250, .123456 becomes .123,
            // and exactly three digits are kept as they are.
            if (tmp2[1].length() == 1) {
                dtStr = tmp2[0] + "." + tmp2[1] + "00";
            } else if (tmp2[1].length() == 2) {
                dtStr = tmp2[0] + "." + tmp2[1] + "0";
            } else if (tmp2[1].length() > 3) {
                dtStr = tmp2[0] + "." + tmp2[1].substring(0, 3);
            }
        } else {
            // A value with seconds but no fraction gets .000 appended.
            dtStr = dtStr + ".000";
        }

        return dtStr;
    }

    /**
     * The SELECT lists tbname first and then the described columns, joined by commas without
     * quoting. The WHERE clause uses the same time bounds as makeCountSQL.
     */
    private String makeSelectSQL(List<Column> tdColumns) {
        String columns = tdColumns.stream().map(Column::getField).collect(Collectors.joining(", "));
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(this.sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(this.sourceStrategyConfigs, "query_end_time");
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
        return sb.toString();
    }

    /**
     * The delete uses the same optional inclusive UTC+8 epoch-millisecond bounds as the count and
     * the select. When both bounds are blank, no time condition is added and the statement targets
     * every row of the table.
     */
    private String makeDeleteSQL() {
        String dsDatabase = MapUtils.getString(this.sourceConfigs, "database");
        String dsTable = MapUtils.getString(this.sourceConfigs, "table");
        String strQueryStartTime = MapUtils.getString(this.sourceStrategyConfigs, "query_start_time");
        String strQueryEndTime = MapUtils.getString(this.sourceStrategyConfigs, "query_end_time");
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
        return sb.toString();
    }


}
