/*
 * Restores archived TDengine rows for one table: a compressed Avro file is fetched from the
 * archive target, unpacked, counted and written back into TDengine, and the listed temporary files
 * can then be deleted. The file names chain the steps: dataDownload writes a timestamped .avro.gz
 * into a per-table work directory, and dataDecompress writes the same name without .gz beside it,
 * which dataCount and dataImport then read. dataImport groups records by child-table name and tag
 * values, binds each group to one prepared INSERT ... USING statement built from the Avro schema,
 * and executes it in batches. The Avro field doc strings TBNAME, TAG and FIELD decide each
 * column's role in both the SQL and the binding, so makeInsertSQL and batch walk the schema in the
 * same order.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TDengineDataType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveRestoreException;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveRestoreFileNotFoundException;
import com.lanrilor.iiot.apps.archive.utils.CompressionUtils;
import com.lanrilor.iiot.apps.archive.utils.FileTransferFactory;
import com.lanrilor.iiot.apps.archive.utils.IFileTransfer;
import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;
import com.lanrilor.iiot.apps.archive.utils.TDengineUtils;
import com.taosdata.jdbc.ws.TSWSPreparedStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TDengine数据库对应的数据归档还原任务执行逻辑
 */
public class TDengineArchiveRestoreTaskExecutor implements IArchiveRestoreTaskExecutor {
    /**
     * 日志对象
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineArchiveRestoreTaskExecutor.class);
    /**
     * 归档任务ID
     */
    private final String taskId;
    /**
     * 归档任务实例ID
     */
    private final String instanceId;
    /**
     * 数据源类型
     */
    private final SourceType sourceType;
    /**
     * 数据源配置
     */
    private final Map<String, Object> sourceConfigs;
    /**
     * 数据源策略
     */
    private final SourceStrategyType sourceStrategyType;
    /**
     * 数据源策略详细配置
     */
    private final Map<String, Object> sourceStrategyConfigs;

    /**
     * 数据目标类型
     */
    private final TargetType targetType;
    /**
     * 数据目标配置
     */
    private final Map<String, Object> targetConfigs;
    /**
     * 数据目标策略
     */
    private final TargetStrategyType targetStrategyType;
    /**
     * 数据目标策略详细配置
     */
    private final Map<String, Object> targetStrategyConfigs;

    /**
     * Keeps each configuration map as passed in; the methods below read url, user, password,
     * database, table and stable from sourceConfigs, and hand targetType and targetConfigs to
     * FileTransferFactory to reach the archive store.
     */
    public TDengineArchiveRestoreTaskExecutor(
            String taskId, String instanceId,
            SourceType sourceType, Map<String, Object> sourceConfigs,
            SourceStrategyType sourceStrategyType, Map<String, Object> sourceStrategyConfigs,
            TargetType targetType, Map<String, Object> targetConfigs,
            TargetStrategyType targetStrategyType, Map<String, Object> targetStrategyConfigs) {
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

    @Override
    public File dataDownload(String targetArchivePath) {
        // Database and table names only label messages here; the download itself depends on
        // targetArchivePath and the target configuration.
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // A null, empty or whitespace-only path is reported as a missing archive file before any
        // transfer is attempted.
        if (StringUtils.isBlank(targetArchivePath)) {
            throw new DataArchiveRestoreFileNotFoundException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Gz文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, targetArchivePath));
        }

        // The name is the current time formatted with TIMESTAMP_DTF plus .avro.gz, so
        // dataDecompress can later drop .gz and leave a .avro name.
        String outGzName = String.format("%s.avro.gz", LocalDateTime.now().format(ArchiveConstants.TIMESTAMP_DTF));
        // getRestoreWorkDir also creates the per-table directory if it is absent, so the transfer
        // has a place to write.
        File outGzFile = new File(getRestoreWorkDir(), outGzName);

        try {
            // A transfer implementation is picked from the target type and its settings on each
            // call; any failure in creating it or downloading lands in the catch below.
            IFileTransfer fileTransfer = FileTransferFactory.create(targetType, targetConfigs);
            fileTransfer.download(targetArchivePath, outGzFile);

            LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】下载文件【{}】至【{}】成功",
                    taskId,
                    instanceId,
                    dsDatabase,
                    dsTable,
                    targetArchivePath,
                    outGzFile.getAbsolutePath());

            return outGzFile;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】下载文件【%s】至【%s】失败, 详情:\n",
                    taskId,
                    instanceId,
                    dsDatabase,
                    dsTable,
                    targetArchivePath,
                    outGzFile.getAbsolutePath()
            );
            // The original exception is kept as the cause; the message carries the task, instance,
            // table and both paths.
            throw new DataArchiveRestoreException(msg, e);
        }
    }

    @Override
    public File dataDecompress(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // Checked before deriving the output name, so a missing input fails with the not-found
        // exception rather than inside decompression.
        if (!inFile.exists()) {
            throw new DataArchiveRestoreFileNotFoundException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Gz文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        // Every .gz in the name is removed, so X.avro.gz becomes X.avro; the output goes into the
        // work directory rather than next to the input.
        File outFile = new File(getRestoreWorkDir(), inFile.getName().replace(".gz", ""));

        try {
            CompressionUtils.decompress(inFile, outFile);

            LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】解压Gz文件【{}】至【{}】成功",
                    taskId,
                    instanceId,
                    dsDatabase,
                    dsTable,
                    inFile.getAbsolutePath(),
                    outFile.getAbsolutePath());

            return outFile;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】解压Gz文件【%s】至【%s】失败, 详情:\n",
                    taskId,
                    instanceId,
                    dsDatabase,
                    dsTable,
                    inFile.getAbsolutePath(),
                    outFile.getAbsolutePath()
            );
            throw new DataArchiveRestoreException(msg, e);
        }
    }

    @Override
    public long dataCount(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveRestoreFileNotFoundException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Avro文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        // Counts by reading every record through the Avro container reader, so an empty container
        // gives 0 and an unreadable block raises during iteration.
        long dataPreRestoreCnt = 0;

        try (
                DataFileReader<GenericRecord> dataFileReader = new DataFileReader<>(inFile, new GenericDatumReader<>())
        ) {
            while (dataFileReader.hasNext()) {
                // The record is discarded; next() is called only to advance the reader.
                dataFileReader.next();
                dataPreRestoreCnt += 1;
            }

            return dataPreRestoreCnt;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】统数失败, 详情:\n",
                    taskId,
                    instanceId,
                    dsDatabase,
                    dsTable,
                    inFile.getAbsolutePath()
            );
            throw new DataArchiveRestoreException(msg, e);
        }
    }

    @Override
    public long dataImport(File inFile) {
        // Connection settings and the target database come from the source configuration, so
        // restored rows go back to the source side of the task.
        String dsUrl = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveRestoreFileNotFoundException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Avro文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        // Both resources are closed when the block exits, reader first and then the connection,
        // whether the import succeeds or fails.
        try (
                Connection conn = TDengineUtils.getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
                DataFileReader<GenericRecord> dataFileReader = new DataFileReader<>(inFile, new GenericDatumReader<>());
        ) {
            // The schema embedded in the Avro file defines the columns, their order and their
            // roles for both the SQL text and the binding.
            Schema schema = dataFileReader.getSchema();

            // Counts records read from the file; this is the number returned as restored.
            long dataRestoreCnt = 0;

            // Built once from the schema; every batch reuses the same statement, switching only
            // the child table name and tag values.
            String insertSQL = makeInsertSQL(schema);

            try (
                    TSWSPreparedStatement pstmt = conn.prepareStatement(insertSQL).unwrap(TSWSPreparedStatement.class);
            ) {
                // Pending records keyed by child-table name plus tag values; a key's list is
                // removed whenever it is flushed, so the map only holds rows not yet executed.
                Map<String, List<GenericRecord>> data = new HashMap<>();

                while (dataFileReader.hasNext()) {
                    GenericRecord record = dataFileReader.next();
                    dataRestoreCnt ++;
                    String tableName = null;
                    List<String> tags = new ArrayList<>();
                    // Only TBNAME and TAG fields matter for grouping; FIELD columns are skipped
                    // here and bound later in batch.
                    for (Schema.Field field : schema.getFields()) {
                        Object value = record.get(field.name());

                        //存储表名
                        if (field.doc().equalsIgnoreCase("TBNAME")) {
                            tableName = value.toString();
                            continue;
                        }

                        //存储tag
                        if (field.doc().equalsIgnoreCase("TAG")) {
                            // A null tag is written as NULL in the key so every tag keeps its
                            // position in the joined string.
                            tags.add(Objects.isNull(value) ? "NULL" : value.toString());
                            continue;
                        }
                    }

                    // Example: table d1 with tags a and null gives d1@#@a#@#NULL; batch later
                    // splits on @#@ and takes the part before it as the table name.
                    String key = tableName + "@#@" + String.join("#@#", tags);

                    //按照表名和tag将数据分组，分组后进行批次的插入
                    if (StringUtils.isNotBlank(key) && data.containsKey(key)) {
                        List<GenericRecord> records = data.get(key);
                        records.add(record);

                        data.put(key, records);
                    } else {
                        List<GenericRecord> records = new ArrayList<>();
                        records.add(record);
                        data.put(key, records);
                    }

                    //分组后的数据进行批次的插入
                    Iterator<Map.Entry<String, List<GenericRecord>>> iter = data.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, List<GenericRecord>> entry = iter.next();
                        String batchKey = entry.getKey();
                        List<GenericRecord> batchRecords = entry.getValue();

                        if (batchRecords.size() % ArchiveConstants.DEFAULT_ARCHIVE_BATCH_INSERT_SIZE == 0) {
                            batch(pstmt, batchKey, batchRecords, schema);
                            // Each group runs as its own batch because batch sets one table name
                            // and one tag set on the statement per call.
                            pstmt.executeBatch();
                            // Removing through the iterator lets the map shrink while it is being
                            // walked without a ConcurrentModificationException.
                            iter.remove();
                        }
                    }
                }

                // Flushes every group left below the batch size once the file is exhausted, so
                // each record read is bound before returning.
                Iterator<Map.Entry<String, List<GenericRecord>>> iter = data.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, List<GenericRecord>> entry = iter.next();
                    String noBatchKey = entry.getKey();
                    List<GenericRecord> noBatchRecords = entry.getValue();
                    // Lists are created holding one record and removed when flushed, so every
                    // remaining entry passes this check.
                    if (noBatchRecords.size() > 0) {
                        batch(pstmt, noBatchKey, noBatchRecords, schema);
                        pstmt.executeBatch();
                        iter.remove();
                    }
                }

                LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】从【{}】写数成功, 数据量:【{}】",
                        taskId,
                        instanceId,
                        dsDatabase,
                        dsTable,
                        inFile.getAbsolutePath(),
                        dataRestoreCnt
                );

                return dataRestoreCnt;
            } catch (Exception e) {
                String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】写数失败, 详情:\n",
                        taskId,
                        instanceId,
                        dsDatabase,
                        dsTable,
                        inFile.getAbsolutePath()
                );
                // Wraps failures in binding or executing; the outer catch then wraps this
                // exception again with an import-failure message.
                throw new DataArchiveRestoreException(msg, e);
            }
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】导数失败, 详情:\n",
                    taskId,
                    instanceId,
                    dsDatabase,
                    dsTable,
                    inFile.getAbsolutePath()
            );
            // Also catches connection, reader-open, schema and SQL-building errors raised before
            // the inner block is entered.
            throw new DataArchiveRestoreException(msg, e);
        }
    }

    @Override
    public void destroy(List<File> files) {
        // A null or empty list returns without doing anything.
        if (CollectionUtils.isEmpty(files)) {
            return;
        }
        for (File file : files) {
            // Each file is attempted independently; the result of delete is not inspected.
            file.delete();
        }
    }

    /**
     * Resolves the per-table scratch directory: the configured dataRestore.workDir (default
     * /tmp/dataArchiveRestore/) with one trailing separator trimmed, then the table name appended.
     * Example on a system using /: /tmp/dataArchiveRestore/ and table t1 give
     * /tmp/dataArchiveRestore/t1. The directory is created if missing and its absolute path
     * returned.
     */
    private String getRestoreWorkDir() {
        String table = MapUtils.getString(sourceConfigs, "table");

        String dataRestoreWorkDir = SysConfigUtils.getByKeyOrDefaultAsync("dataRestore.workDir", "/tmp/dataArchiveRestore/");
        if (dataRestoreWorkDir.endsWith(File.separator)) {
            dataRestoreWorkDir = dataRestoreWorkDir.substring(0, dataRestoreWorkDir.length() - 1);
        }

        File file = new File(dataRestoreWorkDir + File.separator + table);
        if (!file.exists()) {
            // Missing parent directories are created as well.
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * Binds one group as a batch on the shared statement: the child table name from the key, tags
     * once from the first record, then one value row per record. Tags are numbered from 0 and
     * values from 1, in schema order, matching the placeholders makeInsertSQL produced. The caller
     * executes the batch after this returns.
     */
    private void batch(TSWSPreparedStatement pstmt, String batchKey, List<GenericRecord> batchRecords, Schema schema) throws SQLException {
        // The part of the key before @#@ is the table name; backticks quote it as an identifier.
        String tokenTableName = batchKey.split("@#@")[0];
        pstmt.setTableName("`" + tokenTableName + "`");
        //准备tag
        int tagIndex = 0;
        //取第一条数据作为表的tag
        GenericRecord firstRecord = batchRecords.get(0);
        // All records in a group share the same tag values, because the tags are part of the group
        // key, so binding them from one record covers the whole batch.
        for (Schema.Field field : schema.getFields()) {
            if (field.doc().equalsIgnoreCase("TAG")) {
                // The field schema is read as a union and its first branch's Avro type picks the
                // setter, e.g. a union of string and null binds as a string.
                Schema.Type tagType = field.schema().getTypes().get(0).getType();
                // The optional data_type property refines INT fields to the exact TDengine width;
                // when it is absent an INT binds as a plain integer.
                String dataType = field.getProp("data_type");
                Object tagValue = firstRecord.get(field.name());

                if (Objects.isNull(tagValue)) {
                    switch (tagType) {
                        case STRING: {
                            pstmt.setTagNull(tagIndex, Types.VARCHAR);
                            break;
                        }
                        case INT: {
                            if (StringUtils.isBlank(dataType)) {
                                pstmt.setTagNull(tagIndex, Types.INTEGER);
                                break;
                            }
                            // Unsigned types reuse the signed setter of the same width; other
                            // TDengine type names reach no case and set nothing.
                            TDengineDataType tdDataType = TDengineDataType.ofTaosTypeName(dataType);
                            switch (tdDataType) {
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
                            }
                            break;
                        }
                        case LONG: {
                            pstmt.setTagNull(tagIndex, Types.BIGINT);
                            break;
                        }
                        case FLOAT: {
                            pstmt.setTagNull(tagIndex, Types.FLOAT);
                            break;
                        }
                        case DOUBLE: {
                            pstmt.setTagNull(tagIndex, Types.DOUBLE);
                            break;
                        }
                        case BOOLEAN: {
                            pstmt.setTagNull(tagIndex, Types.BOOLEAN);
                            break;
                        }
                    }
                } else {
                    switch (tagType) {
                        case STRING: {
                            pstmt.setTagString(tagIndex, String.valueOf(tagValue));
                            break;
                        }
                        case INT: {
                            if (StringUtils.isBlank(dataType)) {
                                pstmt.setTagInt(tagIndex, Integer.parseInt(String.valueOf(tagValue)));
                                break;
                            }
                            TDengineDataType tdDataType = TDengineDataType.ofTaosTypeName(dataType);
                            switch (tdDataType) {
                                case TINYINT:
                                case UTINYINT:
                                    // The parsed int is narrowed by cast, so only its low 8 bits
                                    // are sent; for example 200 becomes -56.
                                    pstmt.setTagByte(tagIndex, (byte) Integer.parseInt(String.valueOf(tagValue)));
                                    break;
                                case SMALLINT:
                                case USMALLINT:
                                    // Narrowed to 16 bits the same way.
                                    pstmt.setTagShort(tagIndex, (short) Integer.parseInt(String.valueOf(tagValue)));
                                    break;
                                case INT:
                                case UINT:
                                    pstmt.setTagInt(tagIndex, Integer.parseInt(String.valueOf(tagValue)));
                                    break;
                            }
                            break;
                        }
                        case LONG: {
                            pstmt.setTagLong(tagIndex, Long.parseLong(String.valueOf(tagValue)));
                            break;
                        }
                        case FLOAT: {
                            pstmt.setTagFloat(tagIndex, Float.parseFloat(String.valueOf(tagValue)));
                            break;
                        }
                        case DOUBLE: {
                            pstmt.setTagDouble(tagIndex, Double.parseDouble(String.valueOf(tagValue)));
                            break;
                        }
                        case BOOLEAN: {
                            // Boolean.parseBoolean yields true only for the text true, in any
                            // letter case; every other value binds false.
                            pstmt.setTagBoolean(tagIndex, Boolean.parseBoolean(String.valueOf(tagValue)));
                            break;
                        }
                    }
                }
                // Advances only for TAG fields, so the index counts tags rather than schema
                // positions.
                tagIndex ++;
            }
        }

        //准备批次
        for (GenericRecord batchRecord : batchRecords) {
            // Value placeholders restart at 1 for every record in the batch.
            int fieldIndex = 1;

            for (Schema.Field field : schema.getFields()) {
                if (field.doc().equalsIgnoreCase("FIELD")) {
                    Schema.Type fieldType = field.schema().getTypes().get(0).getType();
                    String dataType = field.getProp("data_type");
                    Object fieldValue = batchRecord.get(field.name());
                    if (Objects.isNull(fieldValue)) {
                        switch (fieldType) {
                            case STRING: {
                                pstmt.setNull(fieldIndex, Types.VARCHAR);
                                break;
                            }
                            case INT: {
                                if (StringUtils.isBlank(dataType)) {
                                    // Without a data_type property, a field named iiot_qs binds as
                                    // TINYINT and every other INT field as INTEGER.
                                    if ("iiot_qs".equals(field.name())) {
                                        pstmt.setNull(fieldIndex, Types.TINYINT);
                                    } else {
                                        pstmt.setNull(fieldIndex, Types.INTEGER);
                                    }
                                    break;
                                }
                                TDengineDataType tdDataType = TDengineDataType.ofTaosTypeName(dataType);
                                switch (tdDataType) {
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
                                }
                                break;
                            }
                            case LONG: {
                                pstmt.setNull(fieldIndex, Types.BIGINT);
                                break;
                            }
                            case FLOAT: {
                                pstmt.setNull(fieldIndex, Types.FLOAT);
                                break;
                            }
                            case DOUBLE: {
                                pstmt.setNull(fieldIndex, Types.DOUBLE);
                                break;
                            }
                            case BOOLEAN: {
                                pstmt.setNull(fieldIndex, Types.BOOLEAN);
                                break;
                            }
                        }
                    } else {
                        switch (fieldType) {
                            case STRING: {
                                pstmt.setString(fieldIndex, String.valueOf(fieldValue));
                                break;
                            }
                            case INT: {
                                if (StringUtils.isBlank(dataType)) {
                                    if ("iiot_qs".equals(field.name())) {
                                        // Byte.parseByte throws for values outside -128 to 127,
                                        // unlike the narrowing cast used when data_type is set.
                                        pstmt.setByte(fieldIndex, Byte.parseByte(String.valueOf(fieldValue)));
                                    } else {
                                        pstmt.setInt(fieldIndex, Integer.parseInt(String.valueOf(fieldValue)));
                                    }
                                    break;
                                }
                                TDengineDataType tdDataType = TDengineDataType.ofTaosTypeName(dataType);
                                switch (tdDataType) {
                                    case TINYINT:
                                    case UTINYINT:
                                        pstmt.setByte(fieldIndex, (byte) Integer.parseInt(String.valueOf(fieldValue)));
                                        break;
                                    case SMALLINT:
                                    case USMALLINT:
                                        pstmt.setShort(fieldIndex, (short) Integer.parseInt(String.valueOf(fieldValue)));
                                        break;
                                    case INT:
                                    case UINT:
                                        pstmt.setInt(fieldIndex, Integer.parseInt(String.valueOf(fieldValue)));
                                        break;
                                }
                                break;
                            }
                            case LONG: {
                                pstmt.setLong(fieldIndex, Long.parseLong(String.valueOf(fieldValue)));
                                break;
                            }
                            case FLOAT: {
                                pstmt.setFloat(fieldIndex, Float.parseFloat(String.valueOf(fieldValue)));
                                break;
                            }
                            case DOUBLE: {
                                pstmt.setDouble(fieldIndex, Double.parseDouble(String.valueOf(fieldValue)));
                                break;
                            }
                            case BOOLEAN: {
                                pstmt.setBoolean(fieldIndex, Boolean.parseBoolean(String.valueOf(fieldValue)));
                                break;
                            }
                        }
                    }
                    // Advances only for FIELD columns, keeping positions aligned with the VALUES
                    // placeholders.
                    fieldIndex++;
                }
            }

            // Queues this record's bound values; the statement's table name and tags stay as set
            // above for the whole batch.
            pstmt.addBatch();
        }
    }

    /**
     * Builds the parameterised insert from the schema: the child table name is a placeholder, the
     * super table comes from the stable setting, and one ? is emitted per TAG field and per FIELD
     * field in schema order. Example with two tags and three fields: INSERT INTO ? USING `db`.`st`
     * TAGS (?,?) VALUES (?,?,?).
     */
    private String makeInsertSQL(Schema schema) {
        //准备导数的SQL
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsSTable = MapUtils.getString(sourceConfigs, "stable");

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ? USING `").append(dsDatabase).append("`.`").append(dsSTable).append("`");
        sb.append(" TAGS (");
        //增加TAG字段
        for (Schema.Field field : schema.getFields()) {
            if (field.doc().equalsIgnoreCase("TAG")) {
                sb.append("?,");
            }
        }
        // Drops the trailing comma left by the tag loop.
        sb.setLength(sb.length()-1);
        sb.append(")");
        sb.append(" VALUES (");
        //增加FIELD字段
        for (Schema.Field field : schema.getFields()) {
            if (field.doc().equalsIgnoreCase("FIELD")) {
                sb.append("?,");
            }
        }
        // Same trimming for the value list.
        sb.setLength(sb.length()-1);
        sb.append(")");
        return sb.toString();
    }

}
