/*
 * Restores an archived TDengine table: a gzip'd Avro file is fetched from the archive target,
 * unpacked, counted, and written back into subtables of a super table through a parameter-bound
 * insert. Each step returns the file the next one takes. dataDownload yields an .avro.gz in the
 * work directory, dataDecompress turns it into an .avro file, and dataCount and dataImport both
 * read that file; destroy then empties the directory. The work directory is derived from the
 * source table name, so executors for the same table share it. Every failure is rethrown as
 * DataArchiveException naming the task, instance and table.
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
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.taosdata.jdbc.ws.TSWSPreparedStatement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDengineArchiveRestoreTaskExecutor implements IArchiveRestoreTaskExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineArchiveRestoreTaskExecutor.class);

    private final String             taskId;
    private final String             instanceId;
    private final SourceType         sourceType;
    /**
     * Source settings read in this class: url, user, password, database, table and stable.
     */
    private final Map<String, Object> sourceConfigs;
    private final SourceStrategyType sourceStrategyType;
    private final Map<String, Object> sourceStrategyConfigs;
    private final TargetType         targetType;
    /**
     * Archive target settings, handed with targetType to FileTransferFactory to fetch archived
     * files.
     */
    private final Map<String, Object> targetConfigs;
    private final TargetStrategyType targetStrategyType;
    private final Map<String, Object> targetStrategyConfigs;

    public TDengineArchiveRestoreTaskExecutor(String taskId, String instanceId, SourceType sourceType,
                                              Map<String, Object> sourceConfigs, SourceStrategyType sourceStrategyType,
                                              Map<String, Object> sourceStrategyConfigs, TargetType targetType,
                                              Map<String, Object> targetConfigs, TargetStrategyType targetStrategyType,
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
     * Opens a new connection through the TDengine REST driver, which is loaded by name before
     * DriverManager is asked; batchfetch is enabled and user, password and database go in as
     * properties. The table name is read only for the error text. dataImport closes the connection
     * through try-with-resources.
     */
    private Connection getConnection() throws DataArchiveException {
        String dsUrl = MapUtils.getString(sourceConfigs, "url");
        String dsUser = MapUtils.getString(sourceConfigs, "user");
        String dsPassword = MapUtils.getString(sourceConfigs, "password");
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");

        String dsTable = MapUtils.getString(sourceConfigs, "table");

        try {
            Properties properties = new Properties();
            properties.setProperty("batchfetch", "true");
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            properties.setProperty("dbname", dsDatabase);
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");

            return DriverManager.getConnection(dsUrl, properties);
        } catch (Exception e) {
            throw new DataArchiveException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】获取连接失败",
                    taskId, instanceId, dsDatabase, dsTable), e);
        }
    }

    @Override
    public File dataDownload(String targetArchivePath) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // A blank path fails early, before any local file is named or a transfer is built.
        if (StringUtils.isBlank(targetArchivePath)) {
            throw new DataArchiveException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Gz文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, targetArchivePath));
        }

        // The local name is the current time formatted by ArchiveConstants.TIMESTAMP_DTF, followed
        // by .avro.gz.
        String outGzName = String.format("%s.avro.gz", LocalDateTime.now().format(ArchiveConstants.TIMESTAMP_DTF));
        File outGzFile = new File(getRestoreWorkDir(), outGzName);

        try {
            // The transfer implementation is chosen from targetType and targetConfigs; a failure
            // in creating it or in downloading is wrapped with both paths in the message.
            IFileTransfer fileTransfer = FileTransferFactory.create(targetType, targetConfigs);
            fileTransfer.download(targetArchivePath, outGzFile);

            LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】下载文件【{}】至【{}】成功",
                    taskId, instanceId, dsDatabase, dsTable, targetArchivePath, outGzFile.getAbsolutePath());
            return outGzFile;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】下载文件【%s】至【%s】失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, targetArchivePath, outGzFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public File dataDecompress(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // Only existence is checked, and a missing file fails before any output is named.
        if (!inFile.exists()) {
            throw new DataArchiveException(String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】归档的Gz文件【%s】不存在",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath()));
        }

        // Every ".gz" in the name is removed, so X.avro.gz becomes X.avro in the same work
        // directory.
        File outFile = new File(getRestoreWorkDir(), inFile.getName().replace(".gz", ""));

        try {
            CompressionUtils.decompress(inFile, outFile);
            LOGGER.info("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】解压Gz文件【{}】至【{}】成功",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
            return outFile;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】解压Gz文件【%s】至【%s】失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath(), outFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public long dataCount(File inFile) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        long dataPreRestoreCnt = 0L;
        // Counts by reading every record through to the end, independently of dataImport, so the
        // two totals can be compared.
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
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // The connection, the Avro reader and the statement close in reverse order on exit. Write
        // errors get the write-stage message and are then wrapped again by the outer catch with
        // the import-stage message.
        try (Connection conn = getConnection()) {
            long dataRestoreCnt = 0L;

            try (DataFileReader<GenericRecord> dataFileReader = new DataFileReader<>(inFile, new GenericDatumReader<>())) {
                Schema schema = dataFileReader.getSchema();

                // The SQL is built once from the file's own schema; the subtable name and tags are
                // bound later, per batch.
                String insertSQL = makeInsertSQL(schema);
                try (TSWSPreparedStatement pstmt = conn.prepareStatement(insertSQL).unwrap(TSWSPreparedStatement.class)) {
                    // Pending records grouped by a subtable-and-tags key; each group becomes one
                    // batch against one subtable.
                    Map<String, List<GenericRecord>> data = new HashMap<>();
                    while (dataFileReader.hasNext()) {
                        GenericRecord record = dataFileReader.next();
                        dataRestoreCnt++;

                        String tableName = null;
                        List<String> tags = new ArrayList<>();

                        //循环每一列
                        for (Schema.Field field : schema.getFields()) {
                            Object value = record.get(field.name());

                            // Field roles come from each Avro field's doc string. TBNAME names the
                            // subtable, TAG gives a tag value in schema order, and other docs are
                            // skipped here.
                            if (field.doc().equalsIgnoreCase("TBNAME")) {
                                tableName = value.toString();
                            } else if (field.doc().equalsIgnoreCase("TAG")) {
                                // A null tag is encoded as the text NULL, which batch() later
                                // binds as "-".
                                tags.add(encodeKeyPart(Objects.isNull(value) ? "NULL" : value.toString()));
                            }
                        }

                        // The key joins the Base64-encoded subtable name and tag values as
                        // "table.tag1-tag2". batch() splits it back on "." and "-" and decodes each
                        // part; the encoded parts never contain "." or "-".
                        String key = encodeKeyPart(String.valueOf(tableName)) + "." + String.join("-", tags);
                        if (StringUtils.isNotBlank(key) && data.containsKey(key)) {
                            List<GenericRecord> records = data.get(key);
                            records.add(record);
                            data.put(key, records);
                        } else {
                            List<GenericRecord> records = new ArrayList<>();
                            records.add(record);
                            data.put(key, records);
                        }

                        // After each record every group is checked. A group is flushed and dropped
                        // once it holds exactly 2000 records, and removing it restarts the count
                        // at the next record with that key. For example, the 2000th record for key
                        // K sends all 2000 records in one executeBatch.
                        for (Iterator<Map.Entry<String, List<GenericRecord>>> iter = data.entrySet().iterator(); iter.hasNext();) {
                            Map.Entry<String, List<GenericRecord>> entry = iter.next();
                            String batchKey = entry.getKey();
                            List<GenericRecord> batchRecords = entry.getValue();

                            if (batchRecords.size() % 2000 == 0) {
                                batch(pstmt, batchKey, batchRecords, schema);
                                pstmt.executeBatch();

                                iter.remove();
                            }
                        }
                    }

                    // Whatever remains after the file ends is flushed, with one executeBatch per
                    // key. Entries here are never empty, because each is created holding one
                    // record.
                    for (Iterator<Map.Entry<String, List<GenericRecord>>> iter = data.entrySet().iterator(); iter.hasNext();) {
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
                } catch (Exception writeException) {
                    String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】写数失败, 详情:\n",
                            taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath());
                    throw new DataArchiveException(msg, writeException);
                }
            }

            // The returned total counts every record read, whichever loop flushed it.
            return dataRestoreCnt;
        } catch (Exception e) {
            String msg = String.format("数据归档任务【%s】恢复实例【%s】针对表【%s.%s】从【%s】导数失败, 详情:\n",
                    taskId, instanceId, dsDatabase, dsTable, inFile.getAbsolutePath());
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public void destroy() {
        // getRestoreWorkDir creates the directory when it is absent, so this call may create it
        // only to remove it. Only direct children are deleted, and File.delete removes a directory
        // only when it is empty, so a non-empty subdirectory keeps both itself and workDir in
        // place.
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
     * Builds the per-table directory under the dataRestore.workDir setting, which defaults to
     * /tmp/dataArchiveRestore/, and creates it when missing. One trailing separator is trimmed
     * before joining. For example, with / as the separator, /tmp/dataArchiveRestore/ and table t1
     * give /tmp/dataArchiveRestore/t1.
     */
    private String getRestoreWorkDir() {
        String table = MapUtils.getString(sourceConfigs, "table");

        String dataRestoreWorkDir = ConfigUtils.getOrDefault("dataRestore.workDir", "/tmp/dataArchiveRestore/");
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
     * Binds one group to the prepared statement: the subtable name, then the tags, then one
     * addBatch per record; the caller runs executeBatch.
     */
    private void batch(TSWSPreparedStatement pstmt, String batchKey,
                       List<GenericRecord> batchRecords, Schema schema) throws SQLException {
        // Index 0 is the encoded subtable name and index 1 holds the encoded tags joined by "-".
        // An empty tag list gives an index 1 of "", which splits into one empty tag.
        String[] keyParts = batchKey.split("\\.", -1);
        String tokenTableName = decodeKeyPart(keyParts[0]);
        pstmt.setTableName(tokenTableName);

        // Tags are bound from index 0 in the order dataImport collected them, which follows the
        // schema's TAG fields.
        String[] tokenTags = keyParts[1].split("-", -1);
        for (int i = 0; i < tokenTags.length; i++) {
            String tokenTag = decodeKeyPart(tokenTags[i]);
            // A decoded NULL, whether it came from a null tag or from a tag whose text is NULL in
            // any case, is bound as "-".
            if (tokenTag.equalsIgnoreCase("NULL")) {
                pstmt.setTagString(i, "-");
            } else {
                pstmt.setTagString(i, tokenTag);
            }
        }

        for (GenericRecord batchRecord : batchRecords) {
            // Value parameters start at 1 and advance once per FIELD column, matching the
            // placeholders makeInsertSQL writes.
            int index = 1;

            for (Schema.Field field : schema.getFields()) {
                if (field.doc().equalsIgnoreCase("FIELD")) {
                    // The column type is read from the first branch of the field's schema, which
                    // getTypes requires to be a union.
                    Schema.Type type = field.schema().getTypes().get(0).getType();
                    Object value = batchRecord.get(field.name());
                    if (Objects.isNull(value)) {
                        // Types other than STRING, LONG, DOUBLE and BOOLEAN bind nothing for this
                        // column, although index still moves on.
                        switch (type) {
                            case STRING:
                                pstmt.setNull(index, Types.VARCHAR);
                                break;
                            case LONG:
                                pstmt.setNull(index, Types.BIGINT);
                                break;
                            case DOUBLE:
                                pstmt.setNull(index, Types.DOUBLE);
                                break;
                            case BOOLEAN:
                                pstmt.setNull(index, Types.BOOLEAN);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (type) {
                            case STRING:
                                // The generic reader gives strings as Avro Utf8 by default, hence
                                // toString; the casts below rely on it returning Long, Double and
                                // Boolean for those types.
                                pstmt.setString(index, value.toString());
                                break;
                            case LONG:
                                pstmt.setLong(index, (Long) value);
                                break;
                            case DOUBLE:
                                pstmt.setDouble(index, (Double) value);
                                break;
                            case BOOLEAN:
                                pstmt.setBoolean(index, (Boolean) value);
                                break;
                            default:
                                break;
                        }
                    }
                    index++;
                }
            }

            pstmt.addBatch();
        }
    }

    /**
     * Uses the standard Base64 alphabet with = padding, so "ab" encodes to "YWI=".
     */
    private static String encodeKeyPart(String part) {
        return Base64.getEncoder().encodeToString(part.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses encodeKeyPart with the same UTF-8 charset, so non-ASCII subtable names and tags
     * round-trip.
     */
    private static String decodeKeyPart(String part) {
        return new String(Base64.getDecoder().decode(part), StandardCharsets.UTF_8);
    }

    /**
     * Writes the parameterised insert: the subtable placeholder, USING the configured database and
     * super table (stable), then one ? per TAG field and one per FIELD field, with each list's
     * trailing comma cut by setLength. For example, two TAG and three FIELD fields give INSERT
     * INTO ? USING `db`.`st` TAGS (?,?) VALUES (?,?,?).
     */
    private String makeInsertSQL(Schema schema) {
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsSTable = MapUtils.getString(sourceConfigs, "stable");

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ? USING `").append(dsDatabase).append("`.`").append(dsSTable).append("`");
        sb.append(" TAGS (");
        for (Schema.Field field : schema.getFields()) {
            if (field.doc().equalsIgnoreCase("TAG")) {
                sb.append("?,");
            }
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");

        sb.append(" VALUES (");
        for (Schema.Field field : schema.getFields()) {
            if (field.doc().equalsIgnoreCase("FIELD")) {
                sb.append("?,");
            }
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");

        return sb.toString();
    }
}
