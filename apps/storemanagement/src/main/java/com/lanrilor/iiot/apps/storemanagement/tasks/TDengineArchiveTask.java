/*
 * Archives one TDengine table's rows within a time range by counting them, writing them to a local
 * Avro file, gzip-compressing that file, uploading it to an object store and then deleting the
 * rows from the table. run drives these five steps in a fixed order and tracks their progress in
 * one execution record in the meta store. The record starts at status "0", takes codes "1" to "5"
 * for a failure in step one to five, and ends at "6" on success. Each step leaves its result in an
 * instance field that the next step reads.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.Column;
import com.lanrilor.iiot.apps.storemanagement.common.MinioSink;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.TDengineDataType;
import com.lanrilor.iiot.apps.storemanagement.common.TDengineSource;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.iiot.apps.storemanagement.utils.AvroUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.DatasourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.TDengineUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导出Avro + 压缩Gz + 上传Minio + 删除数据
 */
public class TDengineArchiveTask implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(TDengineArchiveTask.class);

	// 输入参数
	private final Meta meta;
	private final String pjJobId;
	private final String pjInstanceId;
	/**
	 * Supplies the connection settings, the database and table names and the optional time range
	 * that the count, select and delete SQL all share.
	 */
	private final TDengineSource dataSource;
	private final MinioSink dataSink;

	// 缓存变量
	private long dataReadRows;
	/**
	 * These counters are set once in the constructor and never reset, and the export and delete
	 * steps add to them, so one instance is good for a single run.
	 */
	private long dataArchiveRows;
	private long dataDeleteRows;

	/**
	 * Handoff fields: the export sets avroFilePath, compression reads it and sets gzFilePath, and
	 * the upload reads that and sets targetArchivePath from the store's response.
	 */
	private File avroFilePath;
	private File gzFilePath;
	private String targetArchivePath;

	/**
	 * Only stores the inputs and zeroes the counters; no connection or file is opened until run is
	 * called.
	 */
	public TDengineArchiveTask(Meta meta, String pjJobId, String pjInstanceId,
							   TDengineSource dataSource, MinioSink dataSink) {
		this.meta = meta;
		this.pjJobId = pjJobId;
		this.pjInstanceId = pjInstanceId;
		this.dataSource = dataSource;
		this.dataSink = dataSink;

		this.dataReadRows = 0L;
		this.dataArchiveRows = 0L;
		this.dataDeleteRows = 0L;
	}

	@Override
	public void run() {
		RecordSet recordRs = meta.get("iiot_warm_tag_value_expire_archive_record");
		List<Map<String, Object>> records = new ArrayList<>();

		// 生成ID
		String id = IdGenerator.nextId();

		// 执行记录
		Map<String, Object> record = new HashMap<String, Object>() {
			{
				put("id", id);
				put("pj_job_id", pjJobId);
				put("pj_instance_id", pjInstanceId);
				put("database", dataSource.getDatabase());
				put("stable", dataSource.getSTable());
				put("table", dataSource.getTable());
				put("query_start_time", dataSource.getQueryRangeByTime().getItem1());
				put("query_end_time", dataSource.getQueryRangeByTime().getItem2());
				put("execute_start_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
				put("execute_end_time", "");
				// Initial status "0" marks the run as started; each catch block below overwrites
				// it with the code of the failed step, and the success path writes "6".
				put("status", "0");
				put("target_read_cnt", 0);
				put("target_archive_cnt", 0);
				put("target_delete_cnt", 0);
				put("is_expire_archive", false);
			}
		};
		records.add(record);
		// 写入执行记录
		RecordSet recordSet = recordRs.create(records);
		// The record is flushed and committed before any step runs, so a started run stays visible
		// even if the first step fails.
		recordSet.getMeta().flush();
		recordSet.getMeta().commit();

		// Each step gets its own try block so the status code written on failure names that step;
		// once one step fails, no later step runs.
		try {
			// Step1. 统计数据
			countExpireData();
		} catch (Exception e) {
			LOGGER.error("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】统数失败, 详情:\n", pjJobId, pjInstanceId,
					dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(), e);
			recordSet.update(new HashMap<String, Object>() {
				{
					put("status", "1");
					put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
				}
			});
			recordSet.getMeta().flush();
			recordSet.getMeta().commit();

			// Rethrows the same exception after marking the record failed, so the caller sees the
			// step's error. Because e is never reassigned, Java lets a catch of Exception rethrow
			// here without a throws clause, as long as the try body throws only unchecked
			// exceptions.
			throw e;
		}

		try {
			// Step2. 导出数据至Avro
			exportExpireDataToAvro();
		} catch (Exception e) {
			LOGGER.error("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】导数失败, 详情:\n", pjJobId, pjInstanceId,
					dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(), e);
			recordSet.update(new HashMap<String, Object>() {
				{
					put("status", "2");
					put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
				}
			});
			recordSet.getMeta().flush();
			recordSet.getMeta().commit();

			throw e;
		}

		try {
			// Step3. 压缩Avro至Gz
			compressToGz();
		} catch (Exception e) {
			LOGGER.error("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】压缩文件失败, 详情:\n", pjJobId, pjInstanceId,
					dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(), e);
			recordSet.update(new HashMap<String, Object>() {
				{
					put("status", "3");
					put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
				}
			});
			recordSet.getMeta().flush();
			recordSet.getMeta().commit();

			throw e;
		}

		try {
			// Step4. 上传Gz至Minio
			uploadGzToMinio();
		} catch (Exception e) {
			LOGGER.error("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】上传文件失败, 详情:\n", pjJobId, pjInstanceId,
					dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(), e);
			recordSet.update(new HashMap<String, Object>() {
				{
					put("status", "4");
					put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
				}
			});
			recordSet.getMeta().flush();
			recordSet.getMeta().commit();

			throw e;
		}

		try {
			// Step5. 清理冷数据
			deleteExpireData();
		} catch (Exception e) {
			LOGGER.error("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】移除数据失败, 详情:\n", pjJobId, pjInstanceId,
					dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(), e);
			recordSet.update(new HashMap<String, Object>() {
				{
					put("status", "5");
					put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
				}
			});
			recordSet.getMeta().flush();
			recordSet.getMeta().commit();

			throw e;
		}

		// 归档日期
		String targetArchiveDate = "";
		// The archive date is taken as the first "/"-separated segment of the path returned by the
		// upload; for a path "X/Y.gz" it would be "X". It stays empty when the path is blank.
		if (StringUtils.isNotBlank(targetArchivePath)) {
			String[] tokens = targetArchivePath.split("/");
			if (tokens.length > 0) {
				targetArchiveDate = tokens[0];
			}
		}

		String finalTargetArchiveDate = targetArchiveDate;
		// The final counts and archive path are written only on full success; failure updates
		// leave the three counts at the 0 set when the record was created.
		recordSet.update(new HashMap<String, Object>() {
			{
				put("status", "6");
				put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
				put("target_read_cnt", dataReadRows);
				put("target_archive_cnt", dataArchiveRows);
				put("target_delete_cnt", dataDeleteRows);
				put("target_archive_date", finalTargetArchiveDate);
				put("target_archive_path", targetArchivePath);
			}
		});
		recordSet.getMeta().flush();
		recordSet.getMeta().commit();

		// Local cleanup runs only after success, so a failed run leaves its Avro and gz files in
		// the work directory. It deletes every file there, including files from other runs on the
		// same table name, and a failure is only logged, never rethrown.
		try {
			// 清理本地缓存文件
			File workDir = new File(getWorkDir());
			if (workDir.exists()) {
				// listFiles returns null if the path is not a directory or cannot be read;
				// requireNonNull turns that into an exception that the catch below logs.
				for (File file : Objects.requireNonNull(workDir.listFiles())) {
					file.delete();
				}
			}
		} catch (Exception e) {
			LOGGER.error("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】清理工作目录失败, 详情:\n", pjJobId, pjInstanceId,
					dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(), e);
		}
	}

	/**
	 * 获取工作目录
	 */
	private String getWorkDir() {
		// The work directory is keyed only by table name; it is created on first use, and the
		// result of mkdirs is not checked, so a creation failure shows up later when a file is
		// opened.
		File file = new File(StoreConstant.EXPIRE_DATA_ARCHIVE_WORK_DIR + File.separator + dataSource.getTable());
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 统计冷数据
	 */
	private void countExpireData() {
		// Opens a fresh connection, runs the count with the same time-range placeholders as the
		// select and delete, and stores the result in dataReadRows; any error is wrapped in
		// StoreManagementException.
		try (Connection conn = DatasourceUtils.getConnection(dataSource.getType(), dataSource.getUrl(),
				dataSource.getDatabase(), dataSource.getUser(), dataSource.getPassword())) {
			try (PreparedStatement stmt = conn.prepareStatement(makeCountSQL())) {
				bindQueryRange(stmt);
				try (ResultSet resultSet = stmt.executeQuery()) {
					// count(*) returns exactly one row, so the result of next is not checked.
					resultSet.next();
					dataReadRows = resultSet.getLong("cnt");
					LOGGER.info("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】统计数据成功, 数据量:【{}】",
							pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
							dataReadRows);
				}
			}
		} catch (Exception e) {
			String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】统计数据失败, 详情\n",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable());
			throw new StoreManagementException(msg, e);
		}
	}

	/**
	 * 导出冷数据至Avro文件
	 */
	private void exportExpireDataToAvro() {
		// The file name joins job id, instance id, database, super table and table with "-", so
		// concurrent runs on the same table with different job or instance ids write separate
		// files.
		String outAvroName = String.format("%s-%s-%s-%s-%s.avro", pjJobId, pjInstanceId,
				dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable());
		File outAvroFile = new File(getWorkDir(), outAvroName);

		Map<String, Object> datasource = new HashMap<>();
		datasource.put("type", dataSource.getType().getL2());
		datasource.put("url", dataSource.getUrl());
		datasource.put("username", dataSource.getUser());
		datasource.put("password", dataSource.getPassword());
		datasource.put("database", dataSource.getDatabase());
		datasource.put("table", dataSource.getTable());

		// The table's column list is read once and used for both the Avro schema and the SELECT
		// column list, so both follow the same column order.
		List<Column> tdColumns = TDengineUtils.getSchema(datasource);
		List<Column> avroColumns = new LinkedList<>();
		for (Column tdColumn : tdColumns) {
			Column avroColumn = new Column();
			avroColumn.setField(tdColumn.getField());
			// Each TDengine type name is mapped to its Avro type name in lower case; parseValue
			// must produce a Java value that matches this mapped type for the same column.
			avroColumn.setType(TDengineDataType.ofTaosTypeName(tdColumn.getType()).getAvroTypeName().toLowerCase());
			avroColumn.setLength(tdColumn.getLength());
			avroColumn.setNote(tdColumn.getNote());
			avroColumns.add(avroColumn);
		}

		Schema schema = AvroUtils.makeTDengineAvroSchema(dataSource.getDatabase(), dataSource.getTable(), avroColumns);
		GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);
		try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter)) {
			dataFileWriter.create(schema, outAvroFile);
			try (Connection conn = DatasourceUtils.getConnection(dataSource.getType(), dataSource.getUrl(),
					dataSource.getDatabase(), dataSource.getUser(), dataSource.getPassword())) {
				// The rows are streamed straight from the result set into the Avro writer, one
				// record per row, so the whole range is never held in memory.
				try (PreparedStatement stmt = conn.prepareStatement(makeSelectSQL(tdColumns))) {
					bindQueryRange(stmt);
					try (ResultSet resultSet = stmt.executeQuery()) {
						while (resultSet.next()) {
							GenericRecord record = new GenericData.Record(schema);
							// The row is counted before its values are converted, so a conversion
							// error in the middle of a row still adds that row to dataArchiveRows
							// before the export fails.
							dataArchiveRows += 1L;
							record.put("tbname", resultSet.getString("tbname"));
							for (Column tdColumn : tdColumns) {
								String field = tdColumn.getField();
								record.put(field, parseValue(tdColumn, resultSet.getString(field)));
							}

							dataFileWriter.append(record);
						}

						// avroFilePath is set only after every row has been appended, so a failed
						// read leaves it null.
						avroFilePath = outAvroFile;
						LOGGER.info("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】读数数据成功, 数据量:【{}】",
								pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
								dataArchiveRows);
					}
				}
			} catch (Exception readException) {
				String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】读数数据失败, 详情:\n",
						pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable());
				// An error while reading is wrapped here and then wrapped again by the outer
				// catch, which adds the output file path; errors from creating the file get only
				// the outer wrapper.
				throw new StoreManagementException(msg, readException);
			}
		} catch (Exception e) {
			String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】导数至【%s】失败, 详情:\n",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
					outAvroFile.getAbsolutePath());
			throw new StoreManagementException(msg, e);
		}
	}

	/**
	 * 压缩Avro文件成Gz文件
	 */
	private void compressToGz() {
		// Guards against running compression without a finished export, in which case no gz file
		// is written.
		if (Objects.isNull(avroFilePath)) {
			String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】生成的Avro文件丢失",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable());
			throw new StoreManagementException(msg);
		}
		// Only the ".avro" suffix is expected to change, so "j-i-db-st-t.avro" becomes
		// "j-i-db-st-t.gz" in the same directory. replace changes every occurrence, though,
		// including any ".avro" inside the database or table names.
		File outGzFile = new File(getWorkDir(), avroFilePath.getName().replace(".avro", ".gz"));
		try (FileOutputStream fos = new FileOutputStream(outGzFile)) {
			// The nested try blocks close the GZIP stream before the file stream, so the gzip
			// trailer is written before the file is closed.
			try (GZIPOutputStream gos = new GZIPOutputStream(fos)) {
				try (FileInputStream fis = new FileInputStream(avroFilePath)) {
					byte[] buffer = new byte[1024];
					int bytesRead;
					// Copies the file in 1 KB chunks; read returns -1 at end of file, which ends
					// the loop.
					while ((bytesRead = fis.read(buffer)) > 0) {
						gos.write(buffer, 0, bytesRead);
					}

					gzFilePath = outGzFile;
					LOGGER.info("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】压缩文件【{}】至文件【{}】成功",
							pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
							avroFilePath.getAbsolutePath(), outGzFile.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】压缩文件【%s】至文件【%s】失败, 详情:\n",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
					avroFilePath.getAbsolutePath(), outGzFile.getAbsolutePath());
			throw new StoreManagementException(msg, e);
		}
	}

	/**
	 * 上传Gz文件至Minio
	 */
	private void uploadGzToMinio() {
		if (Objects.isNull(gzFilePath)) {
			String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】生成的Gz文件丢失",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable());
			throw new StoreManagementException(msg);
		}

		// 连接Minio客户端
		OssProperties ossProperties = new OssProperties(dataSink.getEndpoint(), dataSink.getAccessKey(),
				dataSink.getSecretKey(), dataSink.getBucketName());
		// The bucket existence check and creation sit outside the try below, so their errors reach
		// run unwrapped, which still marks the run with status "4".
		MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
		// 如果Bucket不存在，则创建Bucket
		if (!minioTemplate.bucketExists(dataSink.getBucketName())) {
			minioTemplate.makeBucket(dataSink.getBucketName());
		}
		// The object is stored under the gz file's name; the path returned by putObject becomes
		// targetArchivePath, which run later splits for the archive date.
		try (FileInputStream fis = new FileInputStream(gzFilePath)) {
			targetArchivePath = minioTemplate.putObject(fis, "application/gzip",
					gzFilePath.getName(), dataSink.getBucketName());
			LOGGER.info("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】上传文件【{}】至minio【{}】成功",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
					gzFilePath.getAbsolutePath(), targetArchivePath);
		} catch (Exception e) {
			String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】上传文件【%s】至minio失败, 详情\n",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
					gzFilePath.getAbsolutePath());
			throw new StoreManagementException(msg, e);
		}
	}

	/**
	 * 删除已导出的归档数据
	 */
	private void deleteExpireData() {
		// Deletion runs only after the upload has succeeded, so rows are removed only once their
		// archive file is in the store.
		String deleteSQL = makeDeleteSQL();
		try (Connection conn = DatasourceUtils.getConnection(dataSource.getType(), dataSource.getUrl(),
				dataSource.getDatabase(), dataSource.getUser(), dataSource.getPassword())) {
			try (PreparedStatement stmt = conn.prepareStatement(deleteSQL)) {
				bindQueryRange(stmt);
				// 递增休眠，多次删除
				for (int i = 0; i < 10; i++) {
					// The same DELETE is run ten times and the affected counts are summed, so rows
					// that remain after an earlier attempt are still counted once they are
					// removed.
					dataDeleteRows += stmt.executeUpdate();
					// The pauses grow from 100 ms to 1000 ms, adding 5.5 s in total. An interrupt
					// during sleep raises InterruptedException, which clears the thread's
					// interrupt flag and is wrapped by the catch below.
					Thread.sleep(100L * (i + 1));
				}

				LOGGER.info("冷数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】移除数据成功, 数据量:【{}】",
						pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable(),
						dataDeleteRows);
			}
		} catch (Exception e) {
			String msg = String.format("冷数据归档任务【%s】实例【%s】针对【%s】.【%s】.【%s】移除数据失败, 详情\n",
					pjJobId, pjInstanceId, dataSource.getDatabase(), dataSource.getSTable(), dataSource.getTable());
			throw new StoreManagementException(msg, e);
		}
	}

	/**
	 * 生成统数SQL
	 */
	private String makeCountSQL() {
		StringBuilder sb = new StringBuilder();
		// The database and table names are backtick-quoted through quoteIdentifier; the WHERE 1 =
		// 1 lets appendQueryRange add zero, one or two AND clauses without special cases.
		sb.append("SELECT count(*) AS cnt FROM ")
				.append(quoteIdentifier(dataSource.getDatabase())).append(".")
				.append(quoteIdentifier(dataSource.getTable())).append("\n");
		sb.append("WHERE 1 = 1");
		appendQueryRange(sb);
		return sb.toString();
	}

	/**
	 * 生成时间范围条件(占位符)
	 */
	private void appendQueryRange(StringBuilder sb) {
		// With no range, or both bounds blank, no condition is added, and the count, select and
		// delete then cover the whole table. Both bounds are inclusive.
		if (!Objects.isNull(dataSource.getQueryRangeByTime())
				&& StringUtils.isNotBlank(dataSource.getQueryRangeByTime().getItem1())) {
			sb.append(" AND `time` >= ?");
		}
		if (!Objects.isNull(dataSource.getQueryRangeByTime())
				&& StringUtils.isNotBlank(dataSource.getQueryRangeByTime().getItem2())) {
			sb.append(" AND `time` <= ?");
		}
	}

	/**
	 * 绑定时间范围参数
	 */
	private void bindQueryRange(PreparedStatement stmt) throws SQLException {
		// Must use the same tests in the same order as appendQueryRange so placeholders and values
		// line up; with only an end bound, that bound binds to index 1.
		int index = 1;
		if (!Objects.isNull(dataSource.getQueryRangeByTime())
				&& StringUtils.isNotBlank(dataSource.getQueryRangeByTime().getItem1())) {
			stmt.setString(index++, dataSource.getQueryRangeByTime().getItem1());
		}
		if (!Objects.isNull(dataSource.getQueryRangeByTime())
				&& StringUtils.isNotBlank(dataSource.getQueryRangeByTime().getItem2())) {
			stmt.setString(index, dataSource.getQueryRangeByTime().getItem2());
		}
	}

	/**
	 * 反引号包裹标识符
	 */
	private String quoteIdentifier(String name) {
		// A name containing a backtick is rejected, because it would end the quoted identifier
		// early.
		if (StringUtils.contains(name, '`')) {
			throw new StoreManagementException(String.format("非法的标识符【%s】", name));
		}
		return "`" + name + "`";
	}

	/**
	 * 生成查询SQL
	 */
	private String makeSelectSQL(List<Column> tdColumns) {
		// Column names come from the table's own schema and are joined without quoting, unlike the
		// database and table names; tbname is selected as well for the record's tbname field.
		String columns = tdColumns.stream().map(Column::getField).collect(Collectors.joining(", "));
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT tbname, ").append(columns).append(" FROM ")
				.append(quoteIdentifier(dataSource.getDatabase())).append(".")
				.append(quoteIdentifier(dataSource.getTable())).append("\n");
		sb.append("WHERE 1 = 1");
		appendQueryRange(sb);
		return sb.toString();
	}

	/**
	 * 生成删除SQL
	 */
	private String makeDeleteSQL() {
		StringBuilder sb = new StringBuilder();
		// Uses the same quoting and time-range clauses as the count and select, so it targets the
		// rows that were exported.
		sb.append("DELETE FROM ").append(quoteIdentifier(dataSource.getDatabase())).append(".")
				.append(quoteIdentifier(dataSource.getTable())).append("\n");
		sb.append("WHERE 1 = 1");
		appendQueryRange(sb);
		return sb.toString();
	}

	/**
	 * TDengine字段类型转Java对象
	 */
	private Object parseValue(Column column, String value) {
		// SQL NULL, which getString reports as null, stays null in the record for every column
		// type.
		if (Objects.isNull(value)) {
			return null;
		}
		switch (TDengineDataType.ofTaosTypeName(column.getType())) {
			case TIMESTAMP:
				// The timestamp string is normalized by padZero, parsed with the shared date-time
				// formatter, and read as UTC+8 local time before conversion to epoch milliseconds.
				LocalDateTime dt = LocalDateTime.parse(padZero(value), StoreConstant.DATE_TIME_DTF);
				return dt.toInstant(ZoneOffset.of("+8")).toEpochMilli();
			case TINYINT:
			case UTINYINT:
				// The Avro type is bytes (TDengineDataType), so the value is written as one byte;
				// unsigned TINYINT values above 127 keep their bit pattern.
				return ByteBuffer.wrap(new byte[]{(byte) Integer.parseInt(value)});
			case SMALLINT:
			case USMALLINT:
			case INT:
			case UINT:
				// These unsigned and signed types are all parsed as Java int, so a UINT value
				// above 2147483647 throws NumberFormatException and fails the export.
				return Integer.parseInt(value);
			case BIGINT:
			case UBIGINT:
				// Likewise, a UBIGINT value above Long.MAX_VALUE cannot be parsed as long and
				// throws.
				return Long.parseLong(value);
			case FLOAT:
				return Float.parseFloat(value);
			case DOUBLE:
				return Double.parseDouble(value);
			case BOOL:
				// parseBoolean returns true only for "true" in any case, so a string such as "1"
				// becomes false.
				return Boolean.parseBoolean(value);
			default:
				// Any other type, such as text columns, is kept as the raw string.
				return value;
		}
	}

	/**
	 * 时间补充：2022-02-03 10:22:59 -> 2022-02-03 10:22:59.000
	 */
	private String padZero(String dtStr) {
		// Expects a date and a time separated by one space; a string without a space makes
		// tokens[1] throw ArrayIndexOutOfBoundsException.
		String[] tokens = dtStr.split(" ");
		String[] times = tokens[1].split(":");
		// A time with only an hour or with hour and minutes gets zero minutes, seconds and a
		// ".000" fraction, so "2022-02-03 10" becomes "2022-02-03 10:00:00.000".
		if (times.length == 1) {
			dtStr = tokens[0] + " " + times[0] + ":00:00.000";
		} else if (times.length == 2) {
			dtStr = tokens[0] + " " + times[0] + ":" + times[1] + ":00.000";
		}

		// A one- or two-digit fraction is right-padded to three digits ("59.5" becomes "59.500"),
		// and a fraction of three or more digits is left as is.
		if (dtStr.contains(".")) {
			String[] parts = dtStr.split("\\.");
			if (parts[1].length() == 1) {
				dtStr = parts[0] + "." + parts[1] + "00";
			} else if (parts[1].length() == 2) {
				dtStr = parts[0] + "." + parts[1] + "0";
			}
		} else {
			// A time with seconds but no fraction gets ".000".
			dtStr += ".000";
		}
		return dtStr;
	}
}
