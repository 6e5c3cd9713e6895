/*
 * Moves one InfluxDB measurement's rows for a configured time range out of the database: it counts
 * them, pages them into an Avro file, gzips that file, uploads it to MinIO object storage, deletes
 * the rows, then clears its local work directory. Three private builders split the range into time
 * windows and emit one COUNT, SELECT or DELETE statement per window; count and delete use windows
 * ten times the configured batch length, while export uses the batch length itself. Each database
 * step, schema lookup included, opens its own connection from the datasource map and closes it in
 * a finally block, and dataDelete also calls dataCount for its result. The caller carries the Avro
 * path from dataExport to dataCompress and the gzip path from there to dataUpload; all temporary
 * files share a per-table directory under the configured work dir.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.Column;
import com.lanrilor.iiot.apps.storemanagement.common.InfluxDBDataType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.iiot.apps.storemanagement.utils.AvroUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.CompressionUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.IFileTransfer;
import com.lanrilor.iiot.apps.storemanagement.utils.MinIOFileTransfer;
import com.lanrilor.iiot.apps.storemanagement.utils.SysConfigUtils;
import com.lanrilor.snest.engine.exception.AppException;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives one InfluxDB measurement in the order count, export to Avro, gzip, upload, delete,
 * destroy. The instance keeps the exported row count between calls, so each object should serve
 * one run.
 */
public class InfluxdbExpireArchiveTaskExecutor implements IWarmExpireArchiveTaskExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(InfluxdbExpireArchiveTaskExecutor.class);
    // 增加超时设置
    private static OkHttpClient.Builder CLIENT = new OkHttpClient
            .Builder()
            .connectTimeout(21600L, TimeUnit.SECONDS)
            .readTimeout(21600L, TimeUnit.SECONDS)
            .writeTimeout(21600L, TimeUnit.SECONDS);
    /**
     * Read for id, archive_start_time and archive_end_time; both times must match
     * StoreConstant.DATE_TIME_DTF, because every SQL builder parses them with it.
     */
    private final Map<String, Object> instance;
    /**
     * Read for url, username, password, database and table; table names the measurement, the work
     * subdirectory and, in dataExport, decides how current_value is typed.
     */
    private final Map<String, Object> datasource;
    /**
     * 每批次查询的时间跨度, 单位:秒
     */
    private final int batchQuerySeconds;
    /**
     * Start of the range when archive_start_time is blank; only the three SQL builders read it.
     */
    private final LocalDateTime firstTime;

    /**
     * This only grows. dataExport adds to it and never resets it, so a second export on the same
     * object counts from the previous total.
     */
    private long dataArchiveCnt = 0;

    /**
     * firstTime must be non-null whenever instance has a blank archive_start_time, because every
     * SQL builder formats it as the start of the range.
     */
    public InfluxdbExpireArchiveTaskExecutor(Map<String, Object> instance, Map<String, Object> datasource, int batchQuerySeconds, LocalDateTime firstTime) {
        // The maps are kept by reference and read again on every call, so the range and names are
        // taken fresh each time a method runs.
        this.instance = instance;
        this.datasource = datasource;
        this.batchQuerySeconds = batchQuerySeconds;
        this.firstTime = firstTime;
    }

    /**
     * Connects without credentials only when both username and password are blank. If either is
     * set, both are passed as they stand.
     */
    private InfluxDB getConnection() {
        // 连接地址去掉路径中的数据库名称
        final String dsUrl = MapUtils.getString(datasource, "url").replaceAll("^(https?://[^/]+).*$", "$1");
        final String dsUser = MapUtils.getString(datasource, "username");
        final String dsPassword = MapUtils.getString(datasource, "password");

        try {
            InfluxDB influxDB = null;
            if (StringUtils.isBlank(dsUser) && StringUtils.isBlank(dsPassword)) {
                // Both branches pass the static OkHttp builder, whose connect, read and write
                // timeouts are 21600 seconds (six hours), so long queries and deletes are not cut
                // off by the client.
                influxDB = InfluxDBFactory.connect(dsUrl, CLIENT);
            } else {
                influxDB = InfluxDBFactory.connect(dsUrl, dsUser, dsPassword, CLIENT);
            }
            return influxDB;
        } catch (Exception e) {
            // Connection failures are wrapped here, and each caller wraps them once more in its
            // own message.
            throw new AppException("获取InfluxDB数据库连接发生异常", e);
        }
    }

    /**
     * Sums count(ts) across the count windows; returns 0 when the end time is blank or the range
     * is empty or reversed, because then no window SQL is built.
     */
    @Override
    public long dataCount() {
        final String instanceId = MapUtils.getString(instance, "id");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        InfluxDB influxDB = null;
        try {

            influxDB = getConnection();

            // Running total across windows, e.g. windows returning 120, 0 and 35 give 155.
            long dataPreArchiveCnt = 0;

            // 生成统数SQL
            final List<String> batchCountSQLList = makeBatchCountSQL(batchQuerySeconds);
            for (String batchCountSQL : batchCountSQLList) {
                LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】生成统数SQL: {}",
                        instanceId, dsDatabase, dsTable, batchCountSQL);

                // 结果集数据转换
                List<Map<String, Object>> rowList = new ArrayList<>();
                // Each query runs with dsDatabase even though the SQL already names
                // database.autogen.measurement.
                QueryResult results = influxDB.query(new Query(batchCountSQL, dsDatabase));
                // Only the first result and its first series are read. An empty result adds
                // nothing for that window.
                QueryResult.Result oneResult = results.getResults().get(0);
                if (oneResult.getSeries() != null && oneResult.getSeries().size() != 0) {
                    QueryResult.Series series = oneResult.getSeries().get(0);
                    List<String> columns = series.getColumns();
                    List<List<Object>> values = series.getValues();
                    // Turns each series row into a column-to-value map; for a count query this is
                    // one row holding time and cnt.
                    for (List<Object> value : values) {
                        Map<String, Object> row = new HashMap<>();
                        for (String column : columns) {
                            int index = columns.indexOf(column);
                            Object v = value.get(index);
                            row.put(column, v);
                        }
                        rowList.add(row);
                    }
                }

                //  获取聚合后的统数列名
                String countKey = null;
                if (CollectionUtils.isNotEmpty(rowList)) {
                    final Set<String> keys = rowList.get(0).keySet();
                    // The count column is the first key other than "time". The SQL aliases it as
                    // cnt. Only the first row of the window is summed.
                    countKey = keys.stream().filter(key -> !"time".equals(key)).findFirst().orElse(null);
                    if (StringUtils.isNotBlank(countKey)) {
                        dataPreArchiveCnt += MapUtils.getLongValue(rowList.get(0), countKey, 0L);
                    }
                }
            }

            LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】统数, 数据量:【{}】",
                    instanceId, dsDatabase, dsTable, dataPreArchiveCnt);
            return dataPreArchiveCnt;
        } catch (Exception e) {
            // Any failure, including a time string that does not match the format, is wrapped with
            // the instance and table names.
            throw new StoreManagementException(String.format("温数据过期归档实例【%s】针对表【%s.%s】统数失败", instanceId, dsDatabase, dsTable), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * Writes every row of the range into one Avro file; the row counter grows by one per appended
     * record and is what dataExportCount reports afterwards.
     */
    @Override
    public File dataExport(int batchFetchSize) {
        final String instanceId = MapUtils.getString(instance, "id");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        // 定义输出文件
        final String outAvroName = String.format("%s.avro", LocalDateTime.now().format(StoreConstant.TIMESTAMP_DTF));
        // The file name is the current time formatted with TIMESTAMP_DTF plus .avro, placed in the
        // per-table work dir, which getArchiveWorkDir creates if missing.
        final File outAvroFile = new File(getArchiveWorkDir(), outAvroName);

        // 定义导出Avro Schema
        final List<Column> tdColumns = this.getSchema();
        // getSchema opens and closes its own connection; its column order (tags, time, fields)
        // fixes both the Avro field order and the SELECT column list.
        final List<Column> avroColumns = new ArrayList<>();
        for (Column tdColumn : tdColumns) {
            final Column avroColumn = new Column();
            avroColumn.setField(tdColumn.getField());
            // Only the type is translated, through InfluxDBDataType, and lower-cased; field name,
            // length and note are copied as they are.
            avroColumn.setType(InfluxDBDataType.ofInfluxdbTypeName(tdColumn.getType()).getAvroTypeName().toLowerCase());
            avroColumn.setLength(tdColumn.getLength());
            avroColumn.setNote(tdColumn.getNote());
            avroColumns.add(avroColumn);
        }
        final Schema schema = AvroUtils.makeInfluxdbAvroSchema(dsDatabase, dsTable, avroColumns);

        InfluxDB influxDB = null;
        // 生成导数SQL
        final List<String> batchSelectSQLList = makeBatchSelectSQL(tdColumns, batchQuerySeconds);
        // 创建写入对象
        final GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);
        // The outer catch wraps failures to create or close the file. It also wraps the exception
        // already thrown by the inner catch a second time.
        try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter)) {
            // 初始化Avro文件
            dataFileWriter.create(schema, outAvroFile);

            try {
                // 获取InfluxDB连接
                influxDB = this.getConnection();
                // Batch mode only affects writes through this client. The row page size is set
                // separately by the LIMIT below.
                influxDB.enableBatch(batchFetchSize, 100, TimeUnit.MILLISECONDS);

                // Export windows are batchQuerySeconds long, one tenth of the count and delete
                // windows; e.g. a 25-hour range with 3600 gives 25 SELECTs but only 3 COUNTs and 3
                // DELETEs.
                for (String batchSelectSQL : batchSelectSQLList) {
                    LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】生成导数SQL: {}",
                            instanceId, dsDatabase, dsTable, batchSelectSQL);

                    // 分页查询
                    long offset = 0;
                    // Pages through one time window with LIMIT/OFFSET. Paging stops at an empty
                    // series or a page shorter than batchFetchSize. A window whose row count is an
                    // exact multiple of the page size ends with one extra query that returns
                    // nothing.
                    while (true) {
                        // LIMIT and OFFSET follow the time filter; e.g. batchFetchSize 1000 gives
                        // OFFSET 0, 1000, 2000 and so on within the same window.
                        String query = String.format("%s LIMIT %d OFFSET %d", batchSelectSQL, batchFetchSize, offset);
                        // 结果集数据转换
                        QueryResult results = influxDB.query(new Query(query, dsDatabase));
                        // Only the first statement result is read, as each query holds a single
                        // statement.
                        QueryResult.Result oneResult = results.getResults().get(0);
                        // Ends paging for this window only; the outer loop goes on with the next
                        // window, and a missing result and an empty series are treated alike.
                        if (Objects.isNull(oneResult) || CollectionUtils.isEmpty(oneResult.getSeries())) {
                            break;
                        }

                        QueryResult.Series series = oneResult.getSeries().get(0);
                        List<String> columns = series.getColumns();
                        List<List<Object>> values = series.getValues();

                        for (List<Object> value : values) {
                            GenericRecord record = new GenericData.Record(schema);
                            // 统计循环次数
                            dataArchiveCnt += 1;

                            // Each value is matched to its column by position in the series, and
                            // the series columns follow the SELECT list built from the schema.
                            for (String column : columns) {
                                int index = columns.indexOf(column);
                                Object v = value.get(index);
                                // Numeric JSON values arrive as Number, often Double. Rounding,
                                // for example 1.700000000123E12 → 1700000000123, stores them as
                                // Avro longs.
                                if (column.equals("ts") || column.equals("cloud_ts")) {
                                    long tsInt = Math.round(((Number) v).doubleValue());
                                    record.put(column, tsInt);
                                } else if (column.equals("current_value")) {
                                    // The Avro type of current_value depends on the measurement
                                    // name. For any other table name the field is left unset in
                                    // the record.
                                    switch (dsTable) {
                                        case "device_tag_value_int":
                                            long currentValueInt = Math.round(((Number) v).doubleValue());
                                            record.put(column, currentValueInt);
                                            break;
                                        case "device_tag_value_double":
                                            // These casts expect the decoded value to already be a
                                            // Double, Boolean or String for these tables; a value
                                            // of another class fails the cast and aborts the whole
                                            // export.
                                            record.put(column, (Double) v);
                                            break;
                                        case "device_tag_value_boolean":
                                            record.put(column, (Boolean) v);
                                            break;
                                        case "device_tag_value_string":
                                            record.put(column, (String) v);
                                            break;
                                    }
                                } else {
                                    // Every other column, tags and time included, is written as a
                                    // String. The schema maps them to string types.
                                    record.put(column, (String) v);
                                }
                            }
                            // 进行追加
                            dataFileWriter.append(record);

                            // 每batchFetchSize行进行一次缓存清理
                            if (dataArchiveCnt % batchFetchSize == 0) {
                                // The counter is cumulative across windows and earlier exports, so
                                // flushes fall on every batchFetchSize-th row overall, not on page
                                // ends.
                                dataFileWriter.flush(); // 清理缓存
                            }
                        }

                        // A short page means the window is exhausted. This avoids querying an
                        // offset past its end.
                        if (values.size() < batchFetchSize) {
                            break;
                        }
                        // The offset advances by one page only after a full page was read.
                        offset += batchFetchSize;
                    }
                }

                // The logged count is the running total, which includes rows from any earlier
                // export on this object.
                LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】读数至【{}】成功, 数据量:【{}】",
                        instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath(), dataArchiveCnt);
                // Returning from inside try-with-resources closes the DataFileWriter first, so the
                // caller receives a finished file.
                return outAvroFile;
            } catch (Exception e) {
                String message = String.format("温数据过期归档实例【%s】针对表【%s.%s】读数至【%s】失败, 详情:\n", instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
                throw new StoreManagementException(message, e);
            }
        } catch (Exception e) {
            String message = String.format("温数据过期归档实例【%s】针对【%s.%s】导数至【%s】失败, 详情:\n", instanceId, dsDatabase, dsTable, outAvroFile.getAbsolutePath());
            // A failed export leaves the partly written Avro file in the work dir until destroy
            // runs.
            throw new StoreManagementException(message, e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                // The connection closes after the writer has closed, on success and failure alike.
                influxDB.close();
            }
        }
    }

    /**
     * Returns the counter dataExport grows; it is 0 before any export on this object.
     */
    @Override
    public long dataExportCount() {
        return dataArchiveCnt;
    }

    /**
     * The output is the input name plus .gz in the work dir, e.g. X.avro becomes X.avro.gz; the
     * Avro input is left in place for destroy to remove.
     */
    @Override
    public File dataCompress(File inFile) {
        final String instanceId = MapUtils.getString(instance, "id");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        // A missing input fails before any output file is named or written.
        if (!inFile.exists()) {
            throw new StoreManagementException(String.format(
                    "温数据过期归档实例【%s】针对【%s.%s】生成的Avro文件【%s】丢失", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        final File outFile = new File(getArchiveWorkDir(), inFile.getName() + ".gz");
        try {
            CompressionUtils.compress(inFile, outFile);
            LOGGER.info("温数据过期归档实例【{}】针对【{}.{}】压缩Avro文件【{}】至【{}】成功",
                    instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
            return outFile;
        } catch (Exception e) {
            String message = String.format("温数据过期归档实例【%s】针对【%s.%s】压缩Avro文件【%s】至【%s】失败, 详情:\n",
                    instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
            throw new StoreManagementException(message, e);
        }
    }

    /**
     * Uploads the given file and returns the location MinIOFileTransfer.upload reports; that
     * string is what the caller gets back as the archive's location.
     */
    @Override
    public String dataUpload(File inFile) {
        final String instanceId = MapUtils.getString(instance, "id");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        if (!inFile.exists()) {
            throw new StoreManagementException(String.format(
                    "温数据过期归档实例【%s】针对【%s.%s】压缩的Gz文件【%s】丢失", instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        String targetArchivePath = null;
        try {
            // Endpoint and keys are read from system config on every call;
            // store-management-archive is the default given to getByKeyOrDefault for the bucket.
            final String endpoint = SysConfigUtils.getByKey("minio.endpoint");
            final String accessKey = SysConfigUtils.getByKey("minio.accessKey");
            final String secretKey = SysConfigUtils.getByKey("minio.secretKey");
            final String bucketName = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.bucket",
                    "store-management-archive");
            IFileTransfer fileTransfer = new MinIOFileTransfer(endpoint, accessKey, secretKey, bucketName);
            targetArchivePath = fileTransfer.upload(inFile);
            LOGGER.info("温数据过期归档实例【{}】针对【{}.{}】上传文件【{}】至【{}】成功",
                    instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
            return targetArchivePath;
        } catch (Exception e) {
            // targetArchivePath is still null here when the upload itself failed.
            String message = String.format("温数据过期归档实例【%s】针对【%s.%s】上传文件【%s】至【%s】失败, 详情:\n",
                    instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), targetArchivePath);
            throw new StoreManagementException(message, e);
        }
    }

    /**
     * Deletes the range window by window and returns the count taken just before deleting.
     */
    @Override
    public long dataDelete() {
        final String instanceId = MapUtils.getString(instance, "id");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        InfluxDB influxDB = null;
        try {
            // 获取InfluxDB连接
            influxDB = this.getConnection();

            // InfluxDB reports no deleted count, so the rows in the range are counted before the
            // delete; the export count is 0 when a retry resumes after the export.
            long dataDeleteCnt = this.dataCount();

            // 生成清数SQL
            final List<String> batchDeleteSQLList = makeBatchDeleteSQL(batchQuerySeconds);
            // Delete windows use the same ten-times length and boundaries as count windows, so the
            // pre-delete count covers exactly the deleted ranges.
            for (String batchDeleteSQL : batchDeleteSQLList) {

                LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】生成清数SQL: {}",
                        instanceId, dsDatabase, dsTable, batchDeleteSQL);

                // A DELETE returns no rows, and the returned result is not inspected.
                influxDB.query(new Query(batchDeleteSQL, dsDatabase));
                // Pauses 200 ms between window deletes, so a range of N windows takes at least N ×
                // 0.2 s.
                Thread.sleep(200);
            }

            LOGGER.info("温数据过期归档实例【{}】针对【{}.{}】移除数据成功, 数据量:【{}】",
                    instanceId, dsDatabase, dsTable, dataDeleteCnt);

            return dataDeleteCnt;
        } catch (Exception e) {
            String message = String.format("温数据过期归档实例【%s】针对【%s.%s】移除数据失败, 详情:\n",
                    instanceId, dsDatabase, dsTable);
            // An interrupted sleep also lands here and is reported as a failed delete.
            throw new StoreManagementException(message, e);
        } finally {
            // 关闭InfluxDB连接
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * Removes the per-table work dir's direct entries and then the dir itself; the results of
     * delete are ignored.
     */
    @Override
    public void destroy() {
        // getArchiveWorkDir creates the directory when missing, so the exists check below passes
        // whenever that creation worked.
        final File workDir = new File(getArchiveWorkDir());
        if (workDir.exists()) {
            File[] files = workDir.listFiles();
            if (files != null) {
                // Only direct entries are removed; a non-empty subdirectory cannot be deleted, and
                // then the directory itself stays as well.
                for (File file : files) {
                    file.delete();
                }
            }
            // Executors for the same table name share this directory, so this also removes files
            // written by any executor for that table.
            workDir.delete();
        }
    }

    /**
     * 将查询条件按照批量时间分割
     *
     * @param batchSizeSeconds 每批次的时间空间, 单位:秒
     * @return 统数SQL列表
     */
    private List<String> makeBatchCountSQL(long batchSizeSeconds) {
        String aStartTime = MapUtils.getString(instance, "archive_start_time");
        final String aEndTime = MapUtils.getString(instance, "archive_end_time");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        // 初始化存储所有查询的列表
        List<String> batchQueries = new ArrayList<>();

        // 开始时间为空时取首条数据时间
        if (StringUtils.isBlank(aStartTime)) {
            aStartTime = firstTime.format(StoreConstant.DATE_TIME_DTF);
        }

        // After the fallback only a blank end time can reach this empty return, which makes
        // dataCount return 0 and dataDelete delete nothing.
        if (StringUtils.isBlank(aStartTime) || StringUtils.isBlank(aEndTime)) {
            return batchQueries;
        }

        // A string that does not match DATE_TIME_DTF throws here, and the calling method wraps the
        // exception.
        LocalDateTime startTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
        LocalDateTime endTime = LocalDateTime.parse(aEndTime, StoreConstant.DATE_TIME_DTF);

        // 计算时间范围的总秒数
        double totalSeconds = Duration.between(startTime, endTime).toMillis() / 1e3;

        // 增加每批次的执行时间空间
        batchSizeSeconds *= 10;

        // 计算需要生成的查询数量
        int batchCount = (int) Math.ceil(totalSeconds / batchSizeSeconds);

        // 生成每个时间段的WHERE条件
        for (int i = 0; i < batchCount; i++) {
            // Worked example: a 25-hour range (90000 s) with batchQuerySeconds 3600 gives
            // 36000-second windows and ceil(2.5) = 3 of them: [0 h, 10 h), [10 h, 20 h), [20 h, 25
            // h]. A zero or reversed range gives batchCount ≤ 0 and no queries.
            LocalDateTime batchStartTime = startTime.plusSeconds(i * batchSizeSeconds);
            LocalDateTime batchEndTime = batchStartTime.plusSeconds(batchSizeSeconds);

            // 确保不超过结束时间
            if (batchEndTime.isAfter(endTime)) {
                // Only the last window can be cut short this way, as with the 20 h to 25 h window
                // above.
                batchEndTime = endTime;
            }

            // 拼接每个批次的查询语句
            StringBuilder sb = new StringBuilder();
            // Local times are read as UTC+8 and written as epoch milliseconds with an ms suffix;
            // every window but the last is half-open, so a point on a shared boundary is counted
            // once, and the last window includes the end time.
            sb.append("SELECT count(ts) AS cnt FROM ").append(dsDatabase)
                    .append(".")
                    .append("autogen")
                    .append(".").append(dsTable)
                    .append(" ")
                    .append("WHERE 1 = 1")
                    .append(" AND time >= ").append(batchStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli()).append("ms")
                    .append(i < batchCount - 1 ? " AND time < " : " AND time <= ").append(batchEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli()).append("ms");

            // 将每个查询批次添加到 batchQueries 列表中
            batchQueries.add(sb.toString());
        }

        return batchQueries;
    }

    /**
     * 获取临时目录
     *
     * @return 临时目录的绝对路径
     */
    private String getArchiveWorkDir() {
        // 数据表名
        final String dsTable = MapUtils.getString(datasource, "table");

        // The configured path may end with the separator; it is stripped so the table subdirectory
        // is joined with a single separator.
        String dataArchiveWorkDir = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.workdir",
                "/tmp/expireArchiveWorkdir");
        // 判断并去除路径末尾的"/"
        if (dataArchiveWorkDir.endsWith(File.separator)) {
            // 去除路径末尾的"/"
            dataArchiveWorkDir = dataArchiveWorkDir.substring(0, dataArchiveWorkDir.length() - 1);
        }
        // The subdirectory name is the measurement name alone, without database or instance id.
        final File file = new File(dataArchiveWorkDir + File.separator + dsTable);

        if (!file.exists()) {
            // The mkdirs result is not checked; a failure shows up later when a file is written
            // there.
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 获取Schema
     *
     * @return 列集合
     * @throws StoreManagementException
     */
    private List<Column> getSchema() throws StoreManagementException {
        final String instanceId = MapUtils.getString(instance, "id");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        List<Column> columnList = new ArrayList<>();
        InfluxDB influxDB = null;
        try {
            // 结果集数据转换
            List<Map<String, Object>> rowList = new ArrayList<>();

            // 获取InfluxDB连接
            influxDB = this.getConnection();

            // 查询tag
            final String tagSQL = String.format("SHOW TAG KEYS FROM %s", dsTable);
            // SHOW TAG KEYS returns one row per tag with a tagKey column; each row is also given
            // tagType string.
            QueryResult tagResults = influxDB.query(new Query(tagSQL, dsDatabase));
            QueryResult.Result tagResult = tagResults.getResults().get(0);
            if (tagResult.getSeries() != null && tagResult.getSeries().size() != 0) {
                QueryResult.Series series = tagResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                        // tag的数据类型为字符串
                        row.put("tagType", "string");
                    }
                    rowList.add(row);
                }
            }

            // 添加时间
            rowList.add(new HashMap<String, Object>() {
                {
                    put("fieldKey", "time");
                    put("fieldType", "string");
                }
            });

            // 查询field
            final String fieldSQL = String.format("SHOW FIELD KEYS FROM %s", dsTable);
            // SHOW FIELD KEYS rows carry fieldKey and fieldType, and the fieldType value is what
            // InfluxDBDataType later translates.
            QueryResult fieldResults = influxDB.query(new Query(fieldSQL, dsDatabase));
            QueryResult.Result fieldResult = fieldResults.getResults().get(0);
            if (fieldResult.getSeries() != null && fieldResult.getSeries().size() != 0) {
                QueryResult.Series series = fieldResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }

            // 结果集转换为Column列表
            for (Map<String, Object> row : rowList) {
                Column column = new Column();
                // A row sets both field and note from tagKey or fieldKey. The type comes from
                // tagType or fieldType, whichever key the row has.
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    final String key = entry.getKey();
                    final Object value = entry.getValue();
                    if ("tagKey".equals(key)) {
                        column.setField(value.toString());
                        column.setNote("TAG");
                    }
                    if ("fieldKey".equals(key)) {
                        column.setField(value.toString());
                        column.setNote("FIELD");
                    }
                    if ("tagType".equals(key) || "fieldType".equals(key)) {
                        column.setType(value.toString());
                    }
                }

                // Length stays unset for every column built here.
                columnList.add(column);
            }
        } catch (Exception e) {
            throw new StoreManagementException(String.format(
                    "温数据过期归档实例【%s】针对表【%s.%s】查询表结构失败", instanceId, dsDatabase, dsTable), e);
        } finally {
            // 关闭InfluxDB连接
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }

        // A measurement with no tags and no fields still yields one column, time.
        return columnList;
    }

    /**
     * 获取所有SELECT语句
     *
     * @param inColumns        列集合
     * @param batchSizeSeconds 每批次的时间空间, 单位:秒
     * @return 导数SQL列表
     */
    private List<String> makeBatchSelectSQL(List<Column> inColumns, long batchSizeSeconds) {
        // Every schema column is selected explicitly, including "time", joined as "a, b, c".
        String columns = inColumns.stream().map(Column::getField).collect(Collectors.joining(", "));
        // Same range and fallback logic as makeBatchCountSQL, but the windows are not multiplied
        // by ten.
        String aStartTime = MapUtils.getString(instance, "archive_start_time");
        final String aEndTime = MapUtils.getString(instance, "archive_end_time");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        // 初始化存储所有查询的列表
        List<String> batchQueries = new ArrayList<>();

        // 开始时间为空时取首条数据时间
        if (StringUtils.isBlank(aStartTime)) {
            aStartTime = firstTime.format(StoreConstant.DATE_TIME_DTF);
        }

        if (StringUtils.isBlank(aStartTime) || StringUtils.isBlank(aEndTime)) {
            return batchQueries;
        }

        LocalDateTime startTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
        LocalDateTime endTime = LocalDateTime.parse(aEndTime, StoreConstant.DATE_TIME_DTF);

        // 计算时间范围的总秒数
        double totalSeconds = Duration.between(startTime, endTime).toMillis() / 1e3;

        // 计算需要生成的查询数量
        int batchCount = (int) Math.ceil(totalSeconds / batchSizeSeconds);

        // 生成每个时间段的WHERE条件
        for (int i = 0; i < batchCount; i++) {
            // Worked example: a 25-hour range with batchQuerySeconds 3600 gives ceil(90000 / 3600)
            // = 25 one-hour windows, the last one [24 h, 25 h] closed at the end.
            LocalDateTime batchStartTime = startTime.plusSeconds(i * batchSizeSeconds);
            LocalDateTime batchEndTime = batchStartTime.plusSeconds(batchSizeSeconds);

            // 确保不超过结束时间
            if (batchEndTime.isAfter(endTime)) {
                batchEndTime = endTime;
            }

            // 拼接每个批次的查询语句
            final StringBuilder sb = new StringBuilder();
            // dataExport appends LIMIT and OFFSET later, so this statement must end with the time
            // filter.
            sb.append("SELECT ").append(columns).append(" FROM ").append(dsDatabase)
                    .append(".")
                    .append("autogen")
                    .append(".").append(dsTable)
                    .append(" ")
                    .append("WHERE 1 = 1")
                    .append(" AND time >= ").append(batchStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli()).append("ms")
                    .append(i < batchCount - 1 ? " AND time < " : " AND time <= ").append(batchEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli()).append("ms");

            // 将每个查询批次添加到 batchQueries 列表中
            batchQueries.add(sb.toString());
        }

        return batchQueries;
    }

    /**
     * 将清数条件按照批量时间分割
     *
     * @param batchSizeSeconds 每批次的时间空间, 单位:秒
     * @return 清数SQL列表
     */
    private List<String> makeBatchDeleteSQL(long batchSizeSeconds) {
        String aStartTime = MapUtils.getString(instance, "archive_start_time");
        final String aEndTime = MapUtils.getString(instance, "archive_end_time");
        final String dsDatabase = MapUtils.getString(datasource, "database");
        final String dsTable = MapUtils.getString(datasource, "table");

        // 初始化存储所有查询的列表
        List<String> batchQueries = new ArrayList<>();

        // 开始时间为空时取首条数据时间
        if (StringUtils.isBlank(aStartTime)) {
            aStartTime = firstTime.format(StoreConstant.DATE_TIME_DTF);
        }

        if (StringUtils.isBlank(aStartTime) || StringUtils.isBlank(aEndTime)) {
            return batchQueries;
        }

        LocalDateTime startTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
        LocalDateTime endTime = LocalDateTime.parse(aEndTime, StoreConstant.DATE_TIME_DTF);

        // 计算时间范围的总秒数
        double totalSeconds = Duration.between(startTime, endTime).toMillis() / 1e3;

        // 增加每批次的执行时间空间
        batchSizeSeconds *= 10;

        // 计算需要生成的查询数量
        int batchCount = (int) Math.ceil(totalSeconds / batchSizeSeconds);

        // 生成每个时间段的WHERE条件
        for (int i = 0; i < batchCount; i++) {
            // Windows match makeBatchCountSQL exactly, so dataDelete's count and its deletes cover
            // the same points.
            LocalDateTime batchStartTime = startTime.plusSeconds(i * batchSizeSeconds);
            LocalDateTime batchEndTime = batchStartTime.plusSeconds(batchSizeSeconds);

            // 确保不超过结束时间
            if (batchEndTime.isAfter(endTime)) {
                batchEndTime = endTime;
            }

            // 拼接每个批次的删除语句
            StringBuilder sb = new StringBuilder();
            // The DELETE names the measurement alone, with no database.retention prefix. The
            // database comes from the Query in dataDelete.
            sb.append("DELETE FROM ").append(dsTable)
                    .append(" ")
                    .append("WHERE 1 = 1")
                    .append(" AND time >= ").append(batchStartTime.toInstant(ZoneOffset.of("+8")).toEpochMilli()).append("ms")
                    .append(i < batchCount - 1 ? " AND time < " : " AND time <= ").append(batchEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli()).append("ms");

            // 将每个查询批次添加到 batchQueries 列表中
            batchQueries.add(sb.toString());
        }

        return batchQueries;
    }
}
