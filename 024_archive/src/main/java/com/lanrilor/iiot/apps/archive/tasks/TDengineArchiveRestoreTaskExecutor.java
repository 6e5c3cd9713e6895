/*
 * Restores one archived TDengine table: it fetches a gzip-compressed Avro file from the archive
 * target, unpacks it into a per-table work directory, counts its records and writes them back into
 * sub-tables of the configured super table. Each step takes the File returned by the step before,
 * so the calls are meant to run as download, decompress, then count and import, with destroy
 * removing the work directory afterwards. Source configs supply the connection settings, database,
 * table and super table, while the target type and configs choose how the file is transferred.
 * Every failure is rethrown as DataArchiveException carrying the task id, instance id and table.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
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
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the task identity and the four type/config pairs, set once in the constructor; each step
 * rereads the values it needs from these maps instead of caching them.
 */
public class TDengineArchiveRestoreTaskExecutor implements IArchiveRestoreTaskExecutor {
    private final static Logger LOGGER = LoggerFactory.getLogger(TDengineArchiveRestoreTaskExecutor.class);
    private final String taskId;
    private final String instanceId;
    private final SourceType sourceType;
    /**
     * Keys read from this map are url, user, password, database, table and stable; table also
     * names the work subdirectory.
     */
    private final Map<String, Object> sourceConfigs;
    private final SourceStrategyType sourceStrategyType;
    private final Map<String, Object> sourceStrategyConfigs;
    private final TargetType targetType;
    private final Map<String, Object> targetConfigs;
    private final TargetStrategyType targetStrategyType;
    private final Map<String, Object> targetStrategyConfigs;

    public TDengineArchiveRestoreTaskExecutor(String taskId, String instanceId,
                                              SourceType sourceType, Map<String, Object> sourceConfigs, SourceStrategyType sourceStrategyType, Map<String, Object> sourceStrategyConfigs,
                                              TargetType targetType, Map<String, Object> targetConfigs, TargetStrategyType targetStrategyType, Map<String, Object> targetStrategyConfigs) {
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
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (StringUtils.isBlank(targetArchivePath)) {
            throw new DataArchiveException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Gz文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, targetArchivePath));
        }

        String outGzName = String.format("%s.avro.gz", LocalDateTime.now().format(ArchiveConstants.TIMESTAMP_DTF));
        File outGzFile = new File(getRestoreWorkDir(), outGzName);
        try {
            // The transfer implementation is picked from targetType and targetConfigs; errors
            // while creating it or downloading are both wrapped in the same failure message.
            IFileTransfer fileTransfer = FileTransferFactory.create(targetType, targetConfigs);
            fileTransfer.download(targetArchivePath, outGzFile);
            LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】下载文件【{}】至【{}】成功",
                    taskId, instanceId, dsDatabase, dsTable, targetArchivePath, outGzFile.getAbsolutePath());
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】下载文件【%s】至【%s】失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, targetArchivePath, outGzFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
        return outGzFile;
    }

    @Override
    public File dataDecompress(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        if (!inFile.exists()) {
            throw new DataArchiveException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Gz文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        // replace removes every ".gz" in the name, so "<timestamp>.avro.gz" becomes
        // "<timestamp>.avro".
        File outFile = new File(getRestoreWorkDir(), inFile.getName().replace(".gz", ""));
        try {
            CompressionUtils.decompress(inFile, outFile);
            LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】解压Gz文件【{}】至【{}】成功",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】解压Gz文件【%s】至【%s】失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
        return outFile;
    }

    @Override
    public long dataCount(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        long dataPreRestoreCnt = 0L;
        try (DataFileReader<GenericRecord> dataFileReader = new DataFileReader<>(inFile, new GenericDatumReader<>())) {
            while (dataFileReader.hasNext()) {
                dataFileReader.next();
                dataPreRestoreCnt++;
            }
            return dataPreRestoreCnt;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】统数失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public long dataImport(File inFile) {
        String dsURL = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        try (Connection conn = TDengineUtils.getConnection(dsURL, dsUser, dsPassword, dsDatabase, true)) {
            try (DataFileReader<GenericRecord> dataFileReader = new DataFileReader<>(inFile, new GenericDatumReader<>())) {
                Schema schema = dataFileReader.getSchema();

                long dataRestoreCnt = 0L;
                // The SQL is built from the Avro schema, where each field's doc marks its role:
                // TBNAME for the sub-table name, TAG for a tag, FIELD for a value column; fields
                // with other docs are skipped.
                String insertSQL = makeInsertSQL(schema);
                try (TSWSPreparedStatement pstmt = conn.prepareStatement(insertSQL).unwrap(TSWSPreparedStatement.class)) {
                    // records grouped by "tableName.tag1#@#tag2..." so each batch targets one sub-table
                    Map<String, List<GenericRecord>> data = new HashMap<>();
                    while (dataFileReader.hasNext()) {
                        GenericRecord record = dataFileReader.next();
                        dataRestoreCnt++;
                        String tableName = null;
                        List<String> tags = new ArrayList<>();
                        List<Schema.Field> fields = schema.getFields();
                        for (Schema.Field field : fields) {
                            Object value = record.get(field.name());
                            // Every field needs a doc, because doc() is dereferenced for every
                            // field of every record.
                            if (field.doc().equalsIgnoreCase("TBNAME")) {
                                // The TBNAME value must be present, since toString is called on it
                                // directly.
                                tableName = value.toString();
                            } else if (field.doc().equalsIgnoreCase("TAG")) {
                                // A missing tag is stored as the text "NULL"; batch later writes
                                // it as "-", and a real tag value spelled "null" in any case is
                                // treated the same way.
                                tags.add(Objects.isNull(value) ? "NULL" : value.toString());
                            }
                        }
                        // Example: table "d1" with tags "a" and missing gives key "d1.a#@#NULL";
                        // batch splits at the first ".", so the table name must contain no dot and
                        // tag values must not contain "#@#".
                        String key = tableName + "." + String.join("#@#", tags);
                        // Adds the record to its group, or starts a new group holding just this
                        // record.
                        if (StringUtils.isNotBlank(key) && data.containsKey(key)) {
                            List<GenericRecord> records = data.get(key);
                            records.add(record);
                            data.put(key, records);
                        } else {
                            List<GenericRecord> records = new ArrayList<>();
                            records.add(record);
                            data.put(key, records);
                        }

                        // After each record every group is checked; a group is flushed and removed
                        // once its size hits a multiple of 2000, so no group ever passes 2000.
                        // Example: 4500 rows for one sub-table are written as 2000, 2000, then 500
                        // in the tail loop.
                        Iterator<Map.Entry<String, List<GenericRecord>>> iter = data.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, List<GenericRecord>> entry = iter.next();
                            String batchKey = entry.getKey();
                            List<GenericRecord> batchRecords = entry.getValue();
                            if (batchRecords.size() % 2000 == 0) {
                                batch(pstmt, batchKey, batchRecords, schema);
                                // The table name and tags were set by batch for this group alone,
                                // so each group is executed before the next one is bound.
                                pstmt.executeBatch();

                                iter.remove();
                            }
                        }
                    }

                    // Flushes whatever is left after the file ends; every remaining group holds at
                    // least one record because groups start with one and are removed when flushed.
                    Iterator<Map.Entry<String, List<GenericRecord>>> iter = data.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, List<GenericRecord>> entry = iter.next();
                        String noBatchKey = entry.getKey();
                        List<GenericRecord> noBatchRecords = entry.getValue();
                        if (noBatchRecords.size() > 0) {
                            batch(pstmt, noBatchKey, noBatchRecords, schema);
                            pstmt.executeBatch();

                            iter.remove();
                        }
                    }

                    LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】从【{}】写数成功, 数据量:【{}】",
                            taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), dataRestoreCnt);
                    return dataRestoreCnt;
                } catch (Exception writeException) {
                    String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】写数失败, 详情:\n",
                            taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath());
                    throw new DataArchiveException(msg, writeException);
                }
            }
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】导数失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public void destroy() {
        File workDir = new File(getRestoreWorkDir());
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
     * Example: the default "/tmp/dataArchiveRestore/" loses its trailing separator and table "t1"
     * is appended, giving "/tmp/dataArchiveRestore/t1"; the directory is created on every call if
     * it is missing, and the mkdirs result is ignored.
     */
    private String getRestoreWorkDir() {
        String table = MapUtils.getString(sourceConfigs, "table");
        String dataRestoreWorkDir = SysConfigUtils.getByKeyOrDefault("dataRestore.workDir", "/tmp/dataArchiveRestore/");
        if (dataRestoreWorkDir.endsWith(File.separator)) {
            dataRestoreWorkDir = dataRestoreWorkDir.substring(0, dataRestoreWorkDir.length() - 1);
        }

        File file = new File(dataRestoreWorkDir + File.separator + table);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * Sets the sub-table name and tags once for the group, then binds the FIELD columns of each
     * record in schema order and adds one batch row per record.
     */
    private void batch(TSWSPreparedStatement pstmt, String batchKey, List<GenericRecord> batchRecords, Schema schema) throws SQLException {
        String tokenTableName = batchKey.split("\\.", 2)[0];
        pstmt.setTableName(tokenTableName);

        // The limit of 2 keeps any later dots inside the tag part; tag positions are numbered from
        // 0, in schema order.
        String[] tokenTags = batchKey.split("\\.", 2)[1].split("#@#");
        for (int i = 0; i < tokenTags.length; i++) {
            if (tokenTags[i].equalsIgnoreCase("NULL")) {
                // Missing tags are written as "-", not as SQL NULL.
                pstmt.setTagString(i, "-");
            } else {
                pstmt.setTagString(i, tokenTags[i]);
            }
        }

        for (GenericRecord batchRecord : batchRecords) {
            int index = 1;

            List<Schema.Field> fields = schema.getFields();
            for (Schema.Field field : fields) {
                if (field.doc().equalsIgnoreCase("FIELD")) {
                    // Uses the first branch of the field's union schema, so FIELD fields must be
                    // unions whose first branch is the value type, such as long followed by null.
                    Schema.Type type = field.schema().getTypes().get(0).getType();

                    Object value = batchRecord.get(field.name());
                    if (Objects.isNull(value)) {
                        // Types other than these six leave the parameter unbound for this row.
                        switch (type) {
                            case STRING:
                                pstmt.setNull(index, Types.VARCHAR);
                                break;
                            case INT:
                                pstmt.setNull(index, Types.INTEGER);
                                break;
                            case LONG:
                                pstmt.setNull(index, Types.BIGINT);
                                break;
                            case FLOAT:
                                pstmt.setNull(index, Types.FLOAT);
                                break;
                            case DOUBLE:
                                pstmt.setNull(index, Types.DOUBLE);
                                break;
                            case BOOLEAN:
                                pstmt.setNull(index, Types.BOOLEAN);
                                break;
                        }
                    } else {
                        switch (type) {
                            case STRING:
                                // toString also covers Avro's Utf8 string values.
                                pstmt.setString(index, value.toString());
                                break;
                            case INT:
                                // The casts assume the Avro reader returns the boxed type matching
                                // the schema branch, such as Integer for INT.
                                pstmt.setInt(index, (int) value);
                                break;
                            case LONG:
                                pstmt.setLong(index, (long) value);
                                break;
                            case FLOAT:
                                pstmt.setFloat(index, (float) value);
                                break;
                            case DOUBLE:
                                pstmt.setDouble(index, (double) value);
                                break;
                            case BOOLEAN:
                                pstmt.setBoolean(index, (boolean) value);
                                break;
                        }
                    }

                    // The index advances only for FIELD columns, matching the VALUES placeholders
                    // in makeInsertSQL.
                    index++;
                }
            }

            pstmt.addBatch();
        }
    }

    /**
     * Example: database "db", stable "st", two TAG fields and three FIELD fields give "INSERT INTO
     * ? USING `db`.`st` TAGS (?,?) VALUES (?,?,?)"; the leading ? is filled by setTableName.
     */
    private String makeInsertSQL(Schema schema) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsSTable = MapUtils.getString(sourceConfigs, "stable");

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ? USING `").append(dsDatabase).append("`.`").append(dsSTable).append("`");
        sb.append(" TAGS (");
        List<Schema.Field> fields = schema.getFields();
        for (Schema.Field field : fields) {
            if (field.doc().equalsIgnoreCase("TAG")) {
                sb.append("?,");
            }
        }
        // Drops the trailing comma left by the placeholder loop.
        sb.setLength(sb.length() - 1);
        sb.append(")");

        sb.append(" VALUES (");
        for (Schema.Field field : fields) {
            if (field.doc().equalsIgnoreCase("FIELD")) {
                sb.append("?,");
            }
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }
}
