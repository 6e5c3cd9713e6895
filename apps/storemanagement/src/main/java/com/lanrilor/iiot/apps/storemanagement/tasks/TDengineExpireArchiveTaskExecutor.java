/*
 * Archives one window of an IoT time-series table (read over a REST JDBC connection) by exporting
 * its rows to an Avro file, gzip-compressing that file and uploading it to MinIO object storage,
 * then deleting the same rows from the source table. The archive window comes from the instance
 * map, or from firstTime when no start is set. Count, select and delete statements are all built
 * by splitting that window into fixed-second slices. Each public step is synchronized on the
 * executor. The File returned by dataExport is what dataCompress takes, and dataCompress's File is
 * what dataUpload takes. Every step wraps failures in StoreManagementException with the instance
 * id and table.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.Column;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.TDengineDataType;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.iiot.apps.storemanagement.utils.AvroUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.CompressionUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.IFileTransfer;
import com.lanrilor.iiot.apps.storemanagement.utils.MinIOFileTransfer;
import com.lanrilor.iiot.apps.storemanagement.utils.SysConfigUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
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

public class TDengineExpireArchiveTaskExecutor implements IWarmExpireArchiveTaskExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineExpireArchiveTaskExecutor.class);

    /**
     * 过期归档实例信息
     */
    private final Map<String, Object> instance;

    /**
     * 过期归档数据源信息
     */
    private final Map<String, Object> datasource;

    /**
     * 生成过期归档数据分时批量查询批次大小（秒）
     */
    private final int batchQuerySeconds;

    /**
     * 第一条数据的时间
     */
    private final LocalDateTime firstTime;

    /**
     * 数据归档数量 <br/>
     * 用以统计被归档数
     */
    private long dataArchiveCnt = 0;

    public TDengineExpireArchiveTaskExecutor(Map<String, Object> instance, Map<String, Object> datasource, int batchQuerySeconds, LocalDateTime firstTime) {
        this.instance = instance;
        this.datasource = datasource;
        this.batchQuerySeconds = batchQuerySeconds;
        this.firstTime = firstTime;
    }

    /**
     * Opens a new connection on each call; every caller closes it through try-with-resources, so
     * no connection is shared between steps.
     */
    private Connection getConnection() throws StoreManagementException {
        String instanceId = MapUtils.getString(this.instance, "id");
        String dsUrl = MapUtils.getString(this.datasource, "url");
        String dsUser = MapUtils.getString(this.datasource, "username");
        String dsPassword = MapUtils.getString(this.datasource, "password");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        try {
            Properties properties = new Properties();
            properties.setProperty("enableAutoReconnect", "true");
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            properties.setProperty("dbname", dsDatabase);
            // Loads the TDengine REST driver by name so DriverManager can match the url; a missing
            // driver jar surfaces here as the wrapped connection error.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            return DriverManager.getConnection(dsUrl, properties);
        } catch (Exception e) {
            throw new StoreManagementException(String.format("温数据过期归档实例【%s】针对表【%s.%s】获取连接失败", instanceId, dsDatabase, dsTable), e);
        }
    }

    /**
     * 获取需要过期归档的表结构
     *
     * @return TDengine表结构
     * @throws StoreManagementException StoreManagementException
     */
    private List<Column> getSchema() throws StoreManagementException {
        String instanceId = MapUtils.getString(this.instance, "id");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        List<Column> columns = new ArrayList<>();
        // DESCRIBE yields one row per column, tags included, in table order; that order drives the
        // Avro schema and the select column list.
        String descSQL = String.format("DESCRIBE `%s`.`%s`", dsDatabase, dsTable);
        try (Connection conn = this.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(descSQL)) {
            while (resultSet.next()) {
                String field = resultSet.getString("field");
                String type = resultSet.getString("type");
                int length = resultSet.getInt("length");
                // Any note other than TAG, ignoring case, is stored as FIELD, so later code only
                // sees these two values.
                String note = resultSet.getString("note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD";
                columns.add(new Column(field, type, length, note));
            }
            return columns;
        } catch (Exception e) {
            throw new StoreManagementException(String.format("温数据过期归档实例【%s】针对表【%s.%s】查询表结构失败", instanceId, dsDatabase, dsTable), e);
        }
    }

    @Override
    public synchronized long dataCount() {
        String instanceId = MapUtils.getString(this.instance, "id");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        // Count slices are ten times wider than export slices, so fewer round trips are made; an
        // empty list means a total of zero.
        List<String> batchBountSQLList = makeBatchCountSQL(this.batchQuerySeconds);
        try (Connection conn = this.getConnection();
             Statement stmt = conn.createStatement()
        ) {
            long dataPreArchiveCnt = 0;
            for (String batchCountSQL : batchBountSQLList) {
                LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】生成统数SQL: {}", instanceId, dsDatabase, dsTable, batchCountSQL);
                try (ResultSet rs = stmt.executeQuery(batchCountSQL)) {
                    // A count(*) query returns exactly one row, so the single next() is enough
                    // before reading cnt.
                    rs.next();
                    dataPreArchiveCnt += rs.getLong("cnt");
                }
            }
            LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】统数, 数据量:【{}】", instanceId, dsDatabase, dsTable, dataPreArchiveCnt);
            return dataPreArchiveCnt;
        } catch (Exception e) {
            throw new StoreManagementException(String.format("温数据过期归档实例【%s】针对表【%s.%s】统数失败", instanceId, dsDatabase, dsTable), e);
        }
    }

    /**
     * 数据导出
     *
     * @param batchFetchSize 批量获取数据大小
     * @return 归档数据文件(.avro)
     * @throws StoreManagementException StoreManagementException
     */
    @Override
    public synchronized File dataExport(int batchFetchSize) {
        String instanceId = MapUtils.getString(this.instance, "id");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        // The file name is the current time formatted with StoreConstant.TIMESTAMP_DTF, placed in
        // the per-table work directory.
        String outAvroName = String.format("%s.avro", LocalDateTime.now().format(StoreConstant.TIMESTAMP_DTF));
        File outAvroFile = new File(this.getArchiveWorkDir(), outAvroName);
        // TDengine表结构
        List<Column> tdColumns = this.getSchema();
        // 将TDengine列类型转换为Avro列类型
        List<Column> avroColumns = new ArrayList<>();
        for (Column tdColumn : tdColumns) {
            Column avroColumn = new Column();
            avroColumn.setField(tdColumn.getField());
            // Each column's database type is mapped through TDengineDataType to its Avro type
            // name, lowercased for the schema builder; length and note are copied unchanged.
            avroColumn.setType(TDengineDataType.ofTaosTypeName(tdColumn.getType()).getAvroTypeName().toLowerCase());
            avroColumn.setLength(tdColumn.getLength());
            avroColumn.setNote(tdColumn.getNote());
            avroColumns.add(avroColumn);
        }
        Schema schema = AvroUtils.makeTDengineAvroSchema(dsDatabase, dsTable, avroColumns);
        List<String> batchSelectSQLList = makeBatchSelectSQL(tdColumns, this.batchQuerySeconds);
        GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<GenericRecord>(schema);
        try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter)
        ) {
            // Creating the file writes the Avro header, so even a window with no rows yields a
            // valid, empty data file.
            dataFileWriter.create(schema, outAvroFile);
            try (Connection conn = this.getConnection();
                 Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
            ) {
                // The fetch size matches the LIMIT below, so one page arrives in about one fetch.
                stmt.setFetchSize(batchFetchSize);
                for (String batchSelectSQL : batchSelectSQLList) {
                    LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】生成导数SQL: {}", instanceId, dsDatabase, dsTable, batchSelectSQL);
                    long offset = 0;
                    while (true) {
                        // 分页查询
                        String query = String.format("%s ORDER BY tbname, `time` LIMIT %d OFFSET %d", batchSelectSQL, batchFetchSize, offset);
                        try (ResultSet resultSet = stmt.executeQuery(query)) {
                            // 结果集为空时该批次分页结束
                            if (!resultSet.next()) {
                                break;
                            }
                            do {
                                GenericRecord record = new GenericData.Record(schema);
                                this.dataArchiveCnt++;
                                // The query selects tbname first, so each record keeps its
                                // sub-table; this put needs the schema from AvroUtils to contain a
                                // tbname field.
                                record.put("tbname", resultSet.getString("tbname"));
                                for (Column tdColumn : tdColumns) {
                                    String field = tdColumn.getField();
                                    record.put(field, this.parseValue(tdColumn, resultSet.getString(field)));
                                }
                                dataFileWriter.append(record);
                                // The test uses the running total, not the page count. With
                                // batchFetchSize 1000, the buffer is flushed after the 1000th,
                                // 2000th and so on record ever exported.
                                if (dataArchiveCnt % batchFetchSize == 0) {
                                    dataFileWriter.flush();
                                }
                            } while (resultSet.next());
                        }
                        // The offset advances by a full page even when the page was short; the
                        // next query is then empty and stops the loop.
                        offset += batchFetchSize;
                    }
                }
                LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】读数至【{}】成功, 数据量:【{}】", instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath(), this.dataArchiveCnt);
                return outAvroFile;
            } catch (Exception e) {
                String message = String.format("温数据过期归档实例【%s】针对表【%s.%s】读数至【%s】失败, 详情:\n", instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
                throw new StoreManagementException(message, e);
            }
        } catch (Exception e) {
            String message = String.format("温数据过期归档实例【%s】针对【%s.%s】导数至【%s】失败, 详情:\n", instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
            throw new StoreManagementException(message, e);
        }
    }

    @Override
    public synchronized long dataExportCount() {
        // Holds the cumulative count from dataExport; it stays 0 if export has not run.
        return this.dataArchiveCnt;
    }

    @Override
    public synchronized File dataCompress(File inFile) {
        String instanceId = MapUtils.getString(this.instance, "id");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        if (inFile.exists()) {
            // The gz file sits next to its source, with .gz appended to the full name, such as
            // x.avro to x.avro.gz.
            File outFile = new File(this.getArchiveWorkDir(), inFile.getName() + ".gz");
            try {
                CompressionUtils.compress(inFile, outFile);
                LOGGER.info("温数据过期归档实例【{}】针对【{}.{}】压缩Avro文件【{}】至【{}】成功", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
                return outFile;
            } catch (Exception e) {
                String message = String.format("温数据过期归档实例【%s】针对【%s.%s】压缩Avro文件【%s】至【%s】失败, 详情:\n", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
                throw new StoreManagementException(message, e);
            }
        } else {
            throw new StoreManagementException(String.format("温数据过期归档实例【%s】针对【%s.%s】生成的Avro文件【%s】丢失", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }
    }

    @Override
    public synchronized String dataUpload(File inFile) {
        String instanceId = MapUtils.getString(this.instance, "id");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        if (inFile.exists()) {
            String targetArchivePath = null;
            try {
                // MinIO settings are read on every upload; only the bucket has a default.
                String endpoint = SysConfigUtils.getByKey("minio.endpoint");
                String accessKey = SysConfigUtils.getByKey("minio.accessKey");
                String secretKey = SysConfigUtils.getByKey("minio.secretKey");
                String bucketName = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.bucket", "store-management-archive");
                IFileTransfer fileTransfer = new MinIOFileTransfer(endpoint, accessKey,  secretKey, bucketName);
                targetArchivePath = fileTransfer.upload(inFile);
                LOGGER.info("温数据过期归档实例【{}】针对【{}.{}】上传文件【{}】至【{}】成功", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
                return targetArchivePath;
            } catch (Exception e) {
                // If upload throws, targetArchivePath is still null, so the message shows null as
                // the target.
                String message = String.format("温数据过期归档实例【%s】针对【%s.%s】上传文件【%s】至【%s】失败, 详情:\n", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
                throw new StoreManagementException(message, e);
            }
        } else {
            throw new StoreManagementException(String.format("温数据过期归档实例【%s】针对【%s.%s】压缩的Gz文件【%s】丢失", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }
    }

    @Override
    public synchronized long dataDelete() {
        String instanceId = MapUtils.getString(this.instance, "id");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        // Delete slices use the same tenfold width and bounds as the count slices, so they cover
        // the rows counted by dataCount.
        List<String> batchDeleteSQLList = makeBatchDeleteSQL(this.batchQuerySeconds);
        try (Connection conn = this.getConnection();
             Statement stmt = conn.createStatement()) {
            long dataDeleteCnt = 0;
            for (String batchDeleteSQL : batchDeleteSQLList) {
                LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】生成清数SQL: {}", instanceId, dsDatabase, dsTable, batchDeleteSQL);
                // The affected row counts are summed over all slices to give the returned total.
                dataDeleteCnt += stmt.executeUpdate(batchDeleteSQL);
                // 每批删除后稍作等待
                Thread.sleep(200);
            }
            LOGGER.info("温数据过期归档实例【{}】针对【{}.{}】移除数据成功, 数据量:【{}】", instanceId, dsDatabase, dsTable, dataDeleteCnt);
            return dataDeleteCnt;
        } catch (Exception e) {
            String message = String.format("温数据过期归档实例【%s】针对【%s.%s】移除数据失败, 详情:\n", instanceId, dsDatabase, dsTable);
            throw new StoreManagementException(message, e);
        }
    }

    @Override
    public synchronized void destroy() {
        // 删除临时文件
        File workDir = new File(this.getArchiveWorkDir());
        // getArchiveWorkDir creates the directory if it is missing, so this check passes once that
        // call returns.
        if (workDir.exists()) {
            File[] files = workDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only direct children are removed, and the delete results are not checked;
                    // the directory itself is removed last.
                    file.delete();
                }
            }
            workDir.delete();
        }
    }

    /**
     * 生成分批次统数语句
     *
     * @param batchSizeSeconds 分批批次区间
     * @return 返回统数语句
     */
    private List<String> makeBatchCountSQL(long batchSizeSeconds) {
        String aStartTime = MapUtils.getString(this.instance, "archive_start_time");
        String aEndTime = MapUtils.getString(this.instance, "archive_end_time");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        List<String> batchQueries = new ArrayList<>();
        // 空开始时间则取第一条数据时间
        if (StringUtils.isBlank(aStartTime)) {
            // The blank test below then only decides on the end time, since a formatted firstTime
            // is not blank.
            aStartTime = this.firstTime.format(StoreConstant.DATE_TIME_DTF);
        }
        // 空开始时间或结束时间, 均不统数
        if (StringUtils.isBlank(aStartTime) || StringUtils.isBlank(aEndTime)) {
            return batchQueries;
        }
        LocalDateTime startTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
        LocalDateTime endTime = LocalDateTime.parse(aEndTime, StoreConstant.DATE_TIME_DTF);
        // The span is taken in milliseconds and turned into seconds, fractions kept. For example,
        // 00:00 to 01:59:59.999 gives 7199.999 seconds.
        double totalSeconds = Duration.between(startTime, endTime).toMillis() / 1e3;
        // 统数时以10倍批量
        batchSizeSeconds *= 10;
        // The span is cut into ceil(total / width) slices. For example, 00:00 to 02:00 with
        // batchQuerySeconds 3600 is 7200 / 36000, so one slice. If end is not after start, the
        // count is zero or negative and no query is built, including when start equals end.
        int batchCount = (int) Math.ceil(totalSeconds / batchSizeSeconds);
        for (int i = 0; i < batchCount; i++) {
            // Each slice starts a whole multiple of the width after the window start; only the
            // last one is clamped to the window end.
            LocalDateTime batchStartTime = startTime.plusSeconds(i * batchSizeSeconds);
            LocalDateTime batchEndTime = batchStartTime.plusSeconds(batchSizeSeconds);
            if (batchEndTime.isAfter(endTime)) {
                batchEndTime = endTime;
            }
            // Each bound except the last is half-open, so a row on a slice boundary is counted
            // once. The last slice includes the window end. Times become epoch milliseconds at a
            // fixed +08:00 offset.
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT count(*) AS cnt FROM `")
                    .append(dsDatabase)
                    .append("`.`")
                    .append(dsTable)
                    .append("` ")
                    .append("WHERE 1 = 1")
                    .append(" AND `time` >= ")
                    .append(batchStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli())
                    .append(i < batchCount - 1 ? " AND `time` < " : " AND `time` <= ")
                    .append(batchEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
            batchQueries.add(sb.toString());
        }
        return batchQueries;
    }

    private String getArchiveWorkDir() {
        String dsTable = MapUtils.getString(this.datasource, "table");
        // One trailing separator is trimmed before the table name is appended, so the default
        // gives /tmp/expireArchiveWorkdir/<table>.
        String dataArchiveWorkDir = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.workdir", "/tmp/expireArchiveWorkdir");
        if (dataArchiveWorkDir.endsWith(File.separator)) {
            dataArchiveWorkDir = dataArchiveWorkDir.substring(0, dataArchiveWorkDir.length() - 1);
        }
        File file = new File(dataArchiveWorkDir + File.separator + dsTable);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 将字符串列值按列类型转换, 保证写入Avro时的类型与Schema一致
     *
     * @param column 列
     * @param value 列值
     * @return 返回处理后的数据
     */
    private Object parseValue(Column column, String value) {
        // SQL NULL stays null whatever the column type, so Avro gets no parsed value for it.
        if (Objects.isNull(value)) {
            return null;
        }
        switch (TDengineDataType.ofTaosTypeName(column.getType())) {
            case TIMESTAMP: {
                // 转换为毫秒时间戳
                LocalDateTime dt = LocalDateTime.parse(padZero(value), StoreConstant.DATE_TIME_DTF);
                return dt.toInstant(ZoneOffset.of("+8")).toEpochMilli();
            }
            // The Avro type of TINYINT and UTINYINT is bytes (TDengineDataType), so the value is
            // written as one byte; a UTINYINT above 127 keeps its bit pattern.
            case TINYINT:
            case UTINYINT: {
                return ByteBuffer.wrap(new byte[]{(byte) Integer.parseInt(value)});
            }
            // UINT and UBIGINT are parsed into signed Java types of the same width, so a value
            // above the signed maximum throws.
            case SMALLINT:
            case USMALLINT:
            case INT:
            case UINT: {
                return Integer.parseInt(value);
            }
            case BIGINT:
            case UBIGINT: {
                return Long.parseLong(value);
            }
            case FLOAT: {
                return Float.parseFloat(value);
            }
            case DOUBLE: {
                return Double.parseDouble(value);
            }
            case BOOL: {
                // Only the text true, in any case, gives true; any other text gives false.
                return Boolean.parseBoolean(value);
            }
            // Types not listed are written as the raw string from the result set.
            default: {
                return value;
            }
        }
    }

    /**
     * 时间字符串可能省略分、秒或毫秒, 因此补齐为标准格式化字符串
     *
     * @param dtStr 时间字符串
     * @return 将03:12补齐为03:12:00.000
     */
    private String padZero(String dtStr) {
        // The part after the first space is treated as the time. A time of 03 becomes 03:00:00.000
        // and 03:12 becomes 03:12:00.000. A full time keeps its text and gets only fraction
        // padding, so .5 becomes .500 and .55 becomes .550.
        String[] tokens = dtStr.split(" ");
        String[] times = tokens[1].split(":");
        if (times.length  == 1) {
            dtStr = tokens[0] + " " + times[0] + ":00:00.000";
        } else if (times.length == 2) {
            dtStr = tokens[0] + " " + times[0] + ":" + times[1] + ":00.000";
        }
        // After the hour-only or minute cases the string already ends in .000, so this branch
        // leaves it unchanged. A fraction of three or more digits is left as it is.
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
     * 生成分批次查询语句
     *
     * @param tdColumns 数据库表字段
     * @param batchSizeSeconds 分批批次区间
     * @return 返回查询语句
     */
    private List<String> makeBatchSelectSQL(List<Column> tdColumns, long batchSizeSeconds) {
        // Each column name is backquoted and joined in DESCRIBE order; tbname is added in front of
        // the list below.
        String columns = tdColumns.stream().map(c -> "`" + c.getField() + "`").collect(Collectors.joining(", "));
        String aStartTime = MapUtils.getString(this.instance, "archive_start_time");
        String aEndTime = MapUtils.getString(this.instance, "archive_end_time");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        List<String> batchQueries = new ArrayList<>();
        // 空开始时间则取第一条数据时间
        if (StringUtils.isBlank(aStartTime)) {
            aStartTime = this.firstTime.format(StoreConstant.DATE_TIME_DTF);
        }
        // 空开始时间或结束时间, 均不导数
        if (StringUtils.isBlank(aStartTime) || StringUtils.isBlank(aEndTime)) {
            return batchQueries;
        }
        LocalDateTime startTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
        LocalDateTime endTime = LocalDateTime.parse(aEndTime, StoreConstant.DATE_TIME_DTF);
        double totalSeconds = Duration.between(startTime, endTime).toMillis() / 1e3;
        // This uses the width as given, unlike count and delete. For example, 00:00 to 02:00 with
        // 3600 seconds gives [00:00, 01:00) and then [01:00, 02:00], inclusive.
        int batchCount = (int) Math.ceil(totalSeconds / batchSizeSeconds);
        for (int i = 0; i < batchCount; i++) {
            LocalDateTime batchStartTime = startTime.plusSeconds(i * batchSizeSeconds);
            LocalDateTime batchEndTime = batchStartTime.plusSeconds(batchSizeSeconds);
            if (batchEndTime.isAfter(endTime)) {
                batchEndTime = endTime;
            }
            // The bounds follow the same half-open then inclusive-last rule and the same +08:00
            // epoch milliseconds as the count builder.
            StringBuilder sb = new StringBuilder();
            // 查询 tbname 以保留子表标识
            sb.append("SELECT tbname, ")
                    .append(columns)
                    .append(" FROM `")
                    .append(dsDatabase)
                    .append("`.`")
                    .append(dsTable)
                    .append("` ")
                    .append("WHERE 1 = 1")
                    .append(" AND `time` >= ")
                    .append(batchStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli())
                    .append(i < batchCount - 1 ? " AND `time` < " : " AND `time` <= ")
                    .append(batchEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
            batchQueries.add(sb.toString());
        }
        return batchQueries;
    }

    /**
     * Builds DELETE statements over the same tenfold slices as makeBatchCountSQL, with the same
     * blank-time fallback and empty-list cases.
     */
    private List<String> makeBatchDeleteSQL(long batchSizeSeconds) {
        String aStartTime = MapUtils.getString(this.instance, "archive_start_time");
        String aEndTime = MapUtils.getString(this.instance, "archive_end_time");
        String dsDatabase = MapUtils.getString(this.datasource, "database");
        String dsTable = MapUtils.getString(this.datasource, "table");
        List<String> batchQueries = new ArrayList<>();
        // 空开始时间则取第一条数据时间
        if (StringUtils.isBlank(aStartTime)) {
            aStartTime = this.firstTime.format(StoreConstant.DATE_TIME_DTF);
        }
        // 空开始时间或结束时间, 均不清数
        if (StringUtils.isBlank(aStartTime) || StringUtils.isBlank(aEndTime)) {
            return batchQueries;
        }
        LocalDateTime startTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
        LocalDateTime endTime = LocalDateTime.parse(aEndTime, StoreConstant.DATE_TIME_DTF);
        double totalSeconds = Duration.between(startTime, endTime).toMillis() / 1e3;
        // 清数时以10倍批量
        batchSizeSeconds *= 10;
        // For example, 00:00 to 02:00 with 3600 seconds becomes one DELETE covering the whole
        // window, with its end inclusive.
        int batchCount = (int) Math.ceil(totalSeconds / batchSizeSeconds);
        for (int i = 0; i < batchCount; i++) {
            LocalDateTime batchStartTime = startTime.plusSeconds(i * batchSizeSeconds);
            LocalDateTime batchEndTime = batchStartTime.plusSeconds(batchSizeSeconds);
            if (batchEndTime.isAfter(endTime)) {
                batchEndTime = endTime;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM `")
                    .append(dsDatabase)
                    .append("`.`")
                    .append(dsTable)
                    .append("` ")
                    .append("WHERE 1 = 1")
                    .append(" AND `time` >= ")
                    .append(batchStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli())
                    .append(i < batchCount - 1 ? " AND `time` < " : " AND `time` <= ")
                    .append(batchEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
            batchQueries.add(sb.toString());
        }
        return batchQueries;
    }

}
