package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.Column;
import com.lanrilor.iiot.apps.backup.common.TDengineDataType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDengineUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineUtils.class);
    /**
     * 【只允许】 中文,英文大小写,数字, _和-
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5\\w-]+$");

    private static final Pattern DB_URL_PATTERN = Pattern
            .compile("jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>.+):(?<port>\\d+)(/|(;DatabaseName=)|:)(?<dbName>\\w+)\\??");


    /**
     * 获取TDengine连接
     *
     * @param dsUrl
     * @param dsUser
     * @param dsPassword
     * @param dsDatabase
     * @param isUseDb
     * @return
     * @throws DataBackupException
     */
    public static Connection getConnection(String dsUrl, String dsUser, String dsPassword, String dsDatabase,
                                           boolean isUseDb
    ) throws DataBackupException {
        try {
            Properties properties = new Properties();
            properties.setProperty("enableAutoReconnect", "true");
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("batchfetch", "true");
            // Over WebSocket (batchfetch) the driver hands VARCHAR values to getObject as byte[]
            // unless this is set; the history queries put getObject values into their rows.
            properties.setProperty("varcharAsString", "true");
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            // HTTP connect timeout in milliseconds: 5000 ms means 5 s before the REST connection
            // fails.
            properties.setProperty("httpConnectTimeout", String.valueOf(5000));
            // When false, the session has no default database, so any statement on this connection
            // must qualify names with db.table.
            if (isUseDb) {
                properties.setProperty("dbname", dsDatabase);
            }
            // Loads and registers the TDengine REST (RESTful) JDBC driver, so the URL must use the
            // matching REST scheme.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            // The database is passed through the "dbname" property, or left out, rather than
            // through the URL. Stripping the path keeps a database named in the configured URL
            // from overriding that choice.
            String dsBaseUrl = toBaseJdbcUrl(dsUrl);
            return DriverManager.getConnection(dsBaseUrl, properties);
        } catch (Exception e) {
            throw new DataBackupException(String.format("获取数据库【%s】连接失败", dsUrl), e);
        }
    }


    /**
     * 获取数据库-超级表Map
     *
     * @param srcConfigs
     * @return
     */
    public static Map<String, List<String>> getDatabaseStables(Map<String, Object> srcConfigs) {
        // Opens one connection for the database list plus one per database. A failure on any
        // database aborts the whole map with a DataBackupException.
        Map<String, List<String>> db2StablesMap = new HashMap<>();
        List<String> databases = getDatabaseList(srcConfigs);
        for (String database : databases) {
            List<String> stables = getStableList(srcConfigs, database);
            db2StablesMap.put(database, stables);
        }
        return db2StablesMap;
    }


    /**
     * 查询TDengine的数据库列表
     * 忽略 以下数据库
     * - information_schema: 包含系统元数据信息
     * - performance_schema: 包含集群计算相关信息
     * - log：包含TDengine客户端产生的日志数据
     *
     * @param srcConfigs
     * @return
     */
    public static List<String> getDatabaseList(Map<String, Object> srcConfigs) {
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");
        List<String> rows = new ArrayList<>();
        try (
                Connection conn = getConnection(srcUrl, srcUser, srcPassword, srcDatabase, false)
        ) {
            try (
                    Statement stmt = conn.createStatement();
                    ResultSet resultSet = stmt.executeQuery("SELECT name FROM information_schema.ins_databases")
            ) {
                while (resultSet.next()) {
                    String dbName = resultSet.getString("name");
                    // System databases are excluded from backup. dbName is assumed to be non-null.
                    // Comparison is exact and case-sensitive.
                    if (!dbName.equals("information_schema") && !dbName.equals("performance_schema")
                            && !dbName.equals("log")) {
                        rows.add(dbName);
                    }
                }
            }
        } catch (Exception e) {
            throw new DataBackupException("查询数据库列表失败", e);
        }
        return rows;
    }


    /**
     * 查询数据库下的超级表列表
     *
     * @param srcConfigs
     * @param database
     * @return
     */
    public static List<String> getStableList(Map<String, Object> srcConfigs, String database) {
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");
        List<String> rows = new ArrayList<>();
        try (
                Connection conn = getConnection(srcUrl, srcUser, srcPassword, database, true)
        ) {
            try (
                    Statement stmt = conn.createStatement();
                    ResultSet resultSet = stmt.executeQuery("SELECT stable_name FROM information_schema.ins_stables WHERE db_name = " + quoteLiteral(database))
            ) {
                while (resultSet.next()) {
                    rows.add(resultSet.getString("stable_name"));
                }
            }
        } catch (Exception e) {
            throw new DataBackupException(String.format("查询数据库【%s】下超级表列表失败", database), e);
        }
        return rows;
    }


    /**
     * 查询超级表下的表列表(包括普通表/子表)
     *
     * @param srcConfigs
     * @param dsDatabase
     * @param dsStable
     * @return
     */
    public static List<String> getTableListInStable(Map<String, Object> srcConfigs, String dsDatabase, String dsStable) {
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");
        List<String> rows = new ArrayList<>();
        // Lists both child tables and regular tables whose stable_name matches, using escaped
        // literals for both filters.
        String selectSQL = String.format("SELECT table_name FROM information_schema.ins_tables WHERE db_name = %s and stable_name = %s",
                quoteLiteral(dsDatabase), quoteLiteral(dsStable));
        try (
                Connection conn = getConnection(srcUrl, srcUser, srcPassword, dsDatabase, true)
        ) {
            try (
                    Statement stmt = conn.createStatement();
                    ResultSet resultSet = stmt.executeQuery(selectSQL)
            ) {
                while (resultSet.next()) {
                    String tableName = resultSet.getString("table_name");
                    rows.add(tableName);
                }
            }
        } catch (Exception e) {
            throw new DataBackupException(String.format("查询数据库【%s】下普通表/子表列表失败", dsDatabase), e);
        }
        return rows;
    }


    /**
     * 字节数组转成16进制字符串
     *
     * @param bytes
     * @return
     */
    public static String bytesToHexString(byte[] bytes) {
        // Produces two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF". Null or
        // empty input returns null, not "".
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255. Without it, -1 would give "ffffffff".
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single-digit values, so 0x0A gives "0A" rather than "A".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }


    /**
     * 获取连接URL
     *
     * @param url
     * @return
     */
    public static String toBaseJdbcUrl(String url) {
        // find() rather than matches(), so the pattern may hit anywhere in the URL. A URL without
        // a trailing "host:port/db" part is returned unchanged.
        Matcher matcher = DB_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            String dbname = matcher.group("dbName");
            if (StringUtils.isNotBlank(dbname)) {
                return url.substring(0, matcher.start("dbName")) + url.substring(matcher.end("dbName"));
            }
            return url;
        } else {
            return url;
        }
    }


    /**
     * 同步超级表结构
     *
     * @param srcConfigs
     * @param dstConfigs
     * @param dsDatabase
     * @param dsStable
     * @param taskId
     * @param instanceId
     */
    public static void syncStableSchema(Map<String, Object> srcConfigs, Map<String, Object> dstConfigs,
                                        String dsDatabase, String dsStable,
                                        String taskId, String instanceId
    ) {
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");
        String dstUrl = MapUtils.getString(dstConfigs, "url");
        String dstUser = MapUtils.getString(dstConfigs, "username");
        String dstPassword = MapUtils.getString(dstConfigs, "password");

        // 获取超级表/子表的列定义
        List<Column> srcColumns = getStableSchema(srcUrl, srcUser, srcPassword, dsDatabase, dsStable);
        // The destination schema is read with the same database and stable names as the source.
        // The destination table is assumed to exist already.
        List<Column> dstColumns = getStableSchema(dstUrl, dstUser, dstPassword, dsDatabase, dsStable);
        // 补充新增的列
        if (CollectionUtils.isNotEmpty(srcColumns)) {
            List<Column> newColumns = new ArrayList<>();
            List<String> dstColumnNameList = dstColumns.stream().map(Column::getField).collect(Collectors.toList());
            for (Column column : srcColumns) {
                // Matching is by exact, case-sensitive name. contains() on a list makes this
                // O(n·m), which is fine for schema-sized lists.
                if (!dstColumnNameList.contains(column.getField())) {
                    newColumns.add(column.copy());
                }
            }
            if (CollectionUtils.isNotEmpty(newColumns)) {
                addTagOrColumns(dstConfigs, dsDatabase, dsStable, taskId, instanceId, newColumns);
            }
        }
        // 修改列变更：只修改长度
        List<Column> modifyColumns = new ArrayList<>();
        for (Column srcColumn : srcColumns) {
            for (Column dstColumn : dstColumns) {
                // 相同名称且相同类型的列
                if (srcColumn.getField().equals(dstColumn.getField()) && srcColumn.getType().equals(dstColumn.getType())) {
                    // Only growth is applied. A shorter source length leaves the destination
                    // untouched, so destination widths never shrink.
                    if (srcColumn.getLength() > dstColumn.getLength()) {
                        modifyColumns.add(srcColumn.copy());
                    }
                    break;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(modifyColumns)) {
            modifyTagOrColumnLength(dstConfigs, dsDatabase, dsStable, taskId, instanceId, modifyColumns);
        }
    }


    /**
     * 获取超级表/子表的列定义
     *
     * @param dsUrl
     * @param dsUser
     * @param dsPassword
     * @param dsDatabase
     * @param dsStable
     * @return
     */
    public static List<Column> getStableSchema(String dsUrl, String dsUser, String dsPassword, String dsDatabase,
                                               String dsStable) {
        List<Column> columns = new ArrayList<>();
        try (
                Connection conn = getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true)
        ) {
            // DESCRIBE takes the backticked db.stable, so names with "-" or Chinese characters are
            // accepted.
            try (
                    Statement stmt = conn.createStatement();
                    ResultSet resultSet = stmt.executeQuery(String.format("DESCRIBE %s.%s", quoteIdentifier(dsDatabase),
                            quoteIdentifier(dsStable)))
            ) {
                while (resultSet.next()) {
                    String field = resultSet.getString("field");
                    String type = resultSet.getString("type");
                    int length = resultSet.getInt("length");
                    // Each DESCRIBE row is classified as TAG or FIELD. Any note other than "TAG",
                    // including an empty one, counts as a FIELD column. A null note throws here
                    // and becomes a DataBackupException.
                    String note = resultSet.getString("note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD";
                    int precision = 0;
                    int scala = 0;
                    /**
                     * DECIMAL(precision, scala) 类型: 解析出 precision 和 scala, 类型统一为 DECIMAL
                     */
                    if (type.toUpperCase().contains("DECIMAL")) {
                        Matcher matcher = BackupConstants.PATTERN_DECIMAL_TYPE.matcher(type);
                        if (matcher.matches()) {
                            precision = Integer.parseInt(matcher.group(1));
                            scala = Integer.parseInt(matcher.group(2));
                        }
                        // The type is normalized to "DECIMAL" even when the pattern does not
                        // match. In that case precision and scala stay 0, and the DDL builders
                        // later emit "DECIMAL(0,0)".
                        type = "DECIMAL";
                    }
                    columns.add(new Column(field, type, length, note, precision, scala));
                }
            }
        } catch (Exception e) {
            throw new DataBackupException(String.format("获取数据源【%s】里库表【%s.%s】表结构失败", dsUrl, dsDatabase,
                    dsStable), e);
        }
        return columns;
    }


    /**
     * 新增超级表的列
     *
     * @param dstConfigs
     * @param dsDatabase
     * @param dsStable
     * @param taskId
     * @param bInstanceId
     * @param columns
     */
    private static void addTagOrColumns(Map<String, Object> dstConfigs, String dsDatabase, String dsStable,
                                        String taskId, String bInstanceId, List<Column> columns
    ) {
        String tgtUrl = MapUtils.getString(dstConfigs, "url");
        String tgtUser = MapUtils.getString(dstConfigs, "username");
        String tgtPassword = MapUtils.getString(dstConfigs, "password");

        // Each column is added over its own connection and statement. A failure stops the loop,
        // and the columns already added stay in place.
        for (Column column : columns) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER STABLE ").append(quoteIdentifier(dsDatabase)).append(".").append(quoteIdentifier(dsStable));
            if (column.getNote().equals("TAG")) {
                sb.append(" ADD TAG ");
            } else {
                sb.append(" ADD COLUMN ");
            }
            sb.append(quoteIdentifier(column.getField())).append(" ").append(column.getType());
            // Sized types get an explicit length here, the same way makeStableCreateSQL handles
            // them via getTypeWithLength().
            if (TDengineDataType.getTypeWithLength().contains(column.getType())
                    && column.getLength() > 0) {
                sb.append("(").append(column.getLength()).append(")");
            }
            // DECIMAL always carries "(precision,scala)", taken from the values parsed in
            // getStableSchema.
            if (column.getType().equalsIgnoreCase("DECIMAL")) {
                sb.append("(").append(column.getPrecision()).append(",").append(column.getScala()).append(")");
            }
            try (
                    Connection conn = getConnection(tgtUrl, tgtUser, tgtPassword, dsDatabase, true)
            ) {
                try (
                        Statement stmt = conn.createStatement()
                ) {
                    stmt.execute(sb.toString());
                    LOGGER.info("数据备份任务【{}】备份实例【{}】针对表【{}.{}】新增列【{} {}({})】成功", taskId, bInstanceId,
                            dsDatabase, dsStable,
                            column.getField(), column.getType(), column.getLength());
                }
            } catch (Exception e) {
                // A column added concurrently, or by an earlier partial run, is treated as success
                // so that schema sync is idempotent. getMessage() may be null, which would raise a
                // NullPointerException here instead of the wrapped error.
                if (e.getMessage().contains("Column already exists")) {
                    LOGGER.info("数据备份任务【{}】备份实例【{}】针对表【{}.{}】新增列【{} {}({})】成功, 列已存在", taskId, bInstanceId,
                            dsDatabase, dsStable,
                            column.getField(), column.getType(), column.getLength());
                } else {
                    throw new DataBackupException(String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】新增列【%s " +
                                    "%s(%d)】失败", taskId, bInstanceId,
                            dsDatabase, dsStable,
                            column.getField(), column.getType(), column.getLength()), e);
                }
            }
        }
    }


    /**
     * 修改超级表的TAG/列的长度
     *
     * @param dstConfigs
     * @param dsDatabase
     * @param dsStable
     * @param taskId
     * @param bInstanceId
     * @param columns
     */
    private static void modifyTagOrColumnLength(Map<String, Object> dstConfigs, String dsDatabase, String dsStable,
                                                String taskId, String bInstanceId, List<Column> columns
    ) {
        String dstUrl = MapUtils.getString(dstConfigs, "url");
        String dstUser = MapUtils.getString(dstConfigs, "username");
        String dstPassword = MapUtils.getString(dstConfigs, "password");

        // Columns are altered one at a time on separate connections. An error stops the loop and
        // keeps the earlier changes.
        for (Column column : columns) {
            StringBuilder sb = new StringBuilder();
            // MODIFY uses ALTER TABLE while ADD uses ALTER STABLE. Both target the super table by
            // its fully qualified name.
            sb.append("ALTER TABLE ").append(quoteIdentifier(dsDatabase)).append(".").append(quoteIdentifier(dsStable)).append(" ");
            if (column.getNote().equals("TAG")) {
                sb.append("MODIFY TAG ");
            } else {
                sb.append("MODIFY COLUMN ");
            }
            sb.append(quoteIdentifier(column.getField())).append(" ").append(column.getType());
            if (TDengineDataType.getTypeWithLength().contains(column.getType())
                    && column.getLength() > 0) {
                sb.append("(").append(column.getLength()).append(")");
            }
            if (column.getType().equalsIgnoreCase("DECIMAL")) {
                sb.append("(").append(column.getPrecision()).append(",").append(column.getScala()).append(")");
            }
            // isUseDb is false here, unlike in addTagOrColumns. The statement still works because
            // it names the table as db.stable.
            try (
                    Connection conn = getConnection(dstUrl, dstUser, dstPassword, dsDatabase, false)
            ) {
                try (
                        Statement stmt = conn.createStatement()
                ) {
                    stmt.execute(sb.toString());
                    LOGGER.info("数据备份任务【{}】备份实例【{}】针对表【{}.{}】修改列宽【{} {}({})】成功", taskId, bInstanceId,
                            dsDatabase, dsStable,
                            column.getField(), column.getType(), column.getLength());
                }
            } catch (Exception e) {
                throw new DataBackupException(String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】修改列宽【%s " +
                                "%s(%d)】失败", taskId, bInstanceId,
                        dsDatabase, dsStable,
                        column.getField(), column.getType(), column.getLength()), e);
            }
        }
    }


    /**
     * 创建数据库
     *
     * @param dstConfigs
     * @param dsDatabase
     * @param taskId
     * @param instanceId
     * @param isBackupTask
     */
    public static void dbCreate(Map<String, Object> dstConfigs, String dsDatabase, String taskId, String instanceId,
                                boolean isBackupTask
    ) {
        String strInstanceDesc = isBackupTask ? "备份实例" : "恢复实例";
        String dstUrl = MapUtils.getString(dstConfigs, "url");
        String dstUser = MapUtils.getString(dstConfigs, "username");
        String dstPassword = MapUtils.getString(dstConfigs, "password");

        // isUseDb is false because the database may not exist yet.
        try (
                Connection conn = getConnection(dstUrl, dstUser, dstPassword, dsDatabase, false)
        ) {
            try (
                    Statement stmt = conn.createStatement()
            ) {
                // The loop exits only by success or by rethrowing, since retryCnt bounds the
                // number of failures.
                int retryCnt = 0;
                boolean isSuccess = false;
                // Up to 4 attempts in total. Sleeps are 1 s, 2 s and 3 s between them, at most 6
                // s. The fourth SQLException is rethrown and wrapped below.
                while (!isSuccess) {
                    try {
                        stmt.execute("CREATE DATABASE IF NOT EXISTS " + quoteIdentifier(dsDatabase));
                        LOGGER.info("数据备份任务【{}】{}【{}】创建数据库【{}】成功", taskId, strInstanceDesc, instanceId, dsDatabase);
                        isSuccess = true;
                    } catch (SQLException sqlEx) {
                        retryCnt++;
                        // 最多重试3次, 每次等待时间递增
                        if (retryCnt <= 3) {
                            LOGGER.warn("数据备份任务【{}】{}【{}】创建数据库【{}】失败, 重试次数: {}", taskId,
                                    strInstanceDesc, instanceId, dsDatabase, retryCnt);
                            // Thread.sleep may throw InterruptedException. It is caught by the
                            // outer catch and wrapped without restoring the interrupt flag.
                            Thread.sleep(retryCnt * 1000L);
                        } else {
                            throw sqlEx;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new DataBackupException(String.format("数据备份任务【%s】%s【%s】创建数据库【%s】失败", taskId,
                    strInstanceDesc, instanceId, dsDatabase), e);
        }
    }


    /**
     * 创建超级数据表
     *
     * @param srcConfigs
     * @param dstConfigs
     * @param dsDatabase
     * @param dsStable
     * @param taskId
     * @param instanceId
     * @param isBackupTask
     */
    public static void stableCreate(Map<String, Object> srcConfigs, Map<String, Object> dstConfigs,
                                    String dsDatabase, String dsStable,
                                    String taskId, String instanceId,
                                    boolean isBackupTask
    ) {
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");

        String dstUrl = MapUtils.getString(dstConfigs, "url");
        String dstUser = MapUtils.getString(dstConfigs, "username");
        String dstPassword = MapUtils.getString(dstConfigs, "password");
        String strInstanceDesc = isBackupTask ? "备份实例" : "恢复实例";

        // 获取超级表/子表的列定义
        List<Column> columns = getStableSchema(srcUrl, srcUser, srcPassword, dsDatabase, dsStable);
        //生成建表语句
        String stableCreateSQL = makeStableCreateSQL(dsDatabase, dsStable, columns);
        // isUseDb is true, so dbCreate must already have created the target database.
        try (
                Connection conn = getConnection(dstUrl, dstUser, dstPassword, dsDatabase, true)
        ) {
            try (
                    Statement stmt = conn.createStatement()
            ) {
                int retryCnt = 0;
                boolean isSuccess = false;
                // Same retry policy as dbCreate: 4 attempts with linear 1/2/3 s back-off, and only
                // SQLException is retried.
                while (!isSuccess) {
                    try {
                        stmt.execute(stableCreateSQL);
                        LOGGER.info("数据备份任务【{}】{}【{}】创建超级表【{}.{}】成功", taskId, strInstanceDesc,
                                instanceId, dsDatabase, dsStable);
                        isSuccess = true;
                    } catch (SQLException sqlEx) {
                        retryCnt++;
                        // 最多重试3次, 每次等待时间递增
                        if (retryCnt <= 3) {
                            LOGGER.warn("数据备份任务【{}】{}【{}】创建超级表【{}.{}】失败, 重试次数: {}", taskId,
                                    strInstanceDesc, instanceId, dsDatabase, dsStable, retryCnt);
                            Thread.sleep(retryCnt * 1000L);
                        } else {
                            throw sqlEx;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The "already exists" check runs after all retries fail, or on a connection error.
            // The statement itself uses IF NOT EXISTS, so this branch covers servers that still
            // report the conflict.
            if (e.getMessage().contains("Table already exists")) {
                LOGGER.info("数据备份任务【{}】{}【{}】创建超级表【{}.{}】成功, 表已存在", taskId, strInstanceDesc, instanceId,
                        dsDatabase, dsStable);
            } else {
                throw new DataBackupException(String.format("数据备份任务【%s】%s【%s】创建超级表【%s.%s】失败", taskId,
                        strInstanceDesc, instanceId, dsDatabase, dsStable), e);
            }
        }
    }


    /**
     * CREATE STABLE <stable_name> (
     * field1_name data_type1 [ , field2_name data_type2 ...]
     * ) TAGS (
     * tag1_name tag_type1 [ , tag2_name tag_type2 ...]
     * )
     *
     * @param dsDatabase
     * @param dsStable
     * @param columns
     * @return
     */
    private static String makeStableCreateSQL(String dsDatabase, String dsStable, List<Column> columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE STABLE IF NOT EXISTS ").append(quoteIdentifier(dsDatabase)).append(".").append(quoteIdentifier(dsStable));
        sb.append(" (");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("FIELD")) {
                sb.append(quoteIdentifier(column.getField())).append(" ").append(column.getType());
                // Sized types take "(length)" only when length is positive. Otherwise DECIMAL gets
                // "(precision,scala)", and every other type gets no suffix.
                if (TDengineDataType.getTypeWithLength().contains(column.getType())
                        && column.getLength() > 0) {
                    sb.append("(").append(column.getLength()).append("),");
                } else {
                    // DECIMAL
                    if (column.getType().equalsIgnoreCase("DECIMAL")) {
                        sb.append("(").append(column.getPrecision()).append(",").append(column.getScala()).append("),");
                    } else {
                        sb.append(",");
                    }
                }
            }
        }
        // Removes the trailing comma after the last FIELD column. If no column has note FIELD,
        // this drops the "(" instead and the SQL is malformed, so the source schema must hold at
        // least one FIELD column.
        sb.setLength(sb.length() - 1);
        sb.append(")");

        sb.append(" TAGS (");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append(quoteIdentifier(column.getField())).append(" ").append(column.getType());
                if (TDengineDataType.getTypeWithLength().contains(column.getType())
                        && column.getLength() > 0) {
                    sb.append("(").append(column.getLength()).append("),");
                } else {
                    // DECIMAL
                    if (column.getType().equalsIgnoreCase("DECIMAL")) {
                        sb.append("(").append(column.getPrecision()).append(",").append(column.getScala()).append("),");
                    } else {
                        sb.append(",");
                    }
                }
            }
        }
        // Same trim for the TAG list. With no TAG columns it removes the "(" of " TAGS (", so at
        // least one TAG column is required for valid SQL.
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }


    /**
     * 以反引号包裹标识符, 标识符内不允许出现反引号
     *
     * @param name
     * @return
     */
    private static String quoteIdentifier(String name) {
        // A backtick would end the quoted identifier early and let the rest be read as SQL, so
        // such names are rejected outright. A null name is rejected too.
        if (name == null || name.indexOf('`') >= 0) {
            throw new IllegalArgumentException(String.format("非法的标识符【%s】", name));
        }
        return "`" + name + "`";
    }


    /**
     * 生成字符串常量, 转义反斜杠和单引号
     *
     * @param value
     * @return
     */
    private static String quoteLiteral(String value) {
        // Backslashes are escaped first. If quotes were escaped first, the backslash added before
        // a quote would then be doubled. A null value becomes the literal 'null'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

}
