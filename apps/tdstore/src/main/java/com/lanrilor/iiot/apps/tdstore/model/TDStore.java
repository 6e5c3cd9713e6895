package com.lanrilor.iiot.apps.tdstore.model;

import com.lanrilor.iiot.apps.tdstore.common.Column;
import com.lanrilor.iiot.apps.tdstore.common.CommonUtils;
import com.lanrilor.iiot.apps.tdstore.common.ConnectTypeEnums;
import com.lanrilor.iiot.apps.tdstore.common.DateUtil;
import com.lanrilor.iiot.apps.tdstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.tdstore.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.sql.ResultSetMetaData;
import java.sql.SQLTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.tdstore.common.GzipHelper;
import com.lanrilor.iiot.apps.tdstore.common.HttpUtil;
import com.lanrilor.iiot.apps.tdstore.common.MeasurementType;
import com.lanrilor.iiot.apps.tdstore.common.QualityEnum;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.iiot.apps.tdstore.common.TDengineDataType;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import org.apache.http.entity.ByteArrayEntity;
import com.alibaba.fastjson.JSONObject;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.lanrilor.iiot.apps.tdstore.common.AdjacentType;
import com.lanrilor.iiot.apps.tdstore.common.FilterUtils;
import com.lanrilor.iiot.apps.tdstore.common.AdjacentUtils;
import java.util.Collections;
import java.util.Comparator;

/**
 * TDengine存储模型：管理与TDengine数据库的连接，并提供库、表以及按tag操作的辅助方法。
 */
@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStore extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDStore.class);

    static Connection conn = null;

    static String proxyUrl = null;

    static boolean isEnableProxyUrl = true;

    static String dbUrl = null;

    static String dbUsername = null;

    static String dbPassword = null;

    static String dbName = null;

    private static Long dbFirstTime = 0L;

    private static final ConcurrentHashMap<String, List<Column>> STABLE_2_COLUMNS_MAP = new ConcurrentHashMap<>();

    @SDK.MethodService(name = "init", description = "初始化")
    public void init(RecordSet rs, Map<String, Object> dbConfigMap) throws Exception {
        String connectStr = null;
        // step 1: 初始化Connection
        try {
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.JDBC.getV();
            }
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);
            if (ConnectTypeEnums.IP.equals(connectType)) {
                String dbIp = MapUtils.getString(dbConfigMap, "ip");
                int dbPort = MapUtils.getIntValue(dbConfigMap, "port");
                dbName = MapUtils.getString(dbConfigMap, "database");
                dbUrl = String.format("jdbc:TAOS-RS://%s:%d/%s", dbIp, dbPort, dbName);
            } else if (ConnectTypeEnums.JDBC.equals(connectType)) {
                dbUrl = MapUtils.getString(dbConfigMap, "url");
                String strDbName = DbUtils.getDbNameFromJDBCUrl(dbUrl);
                if (StringUtils.isBlank(strDbName)) {
                    dbName = MapUtils.getString(dbConfigMap, "database");
                    dbUrl += "/" + dbName;
                } else {
                    dbName = strDbName;
                }
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }
            dbUsername = MapUtils.getString(dbConfigMap, "username");
            dbPassword = MapUtils.getString(dbConfigMap, "password");

            RecordSet sysConfigRs = rs.getMeta().get("iiot_system_configuration");
            String strIsEnableProxyUrl = (String) sysConfigRs.call("getByKey", "tdstore_proxy_url_is_enable");
            isEnableProxyUrl = strIsEnableProxyUrl.equals("true");

            String strProxyUrl = (String) sysConfigRs.call("getByKey", "tdstore_proxy_url");
            proxyUrl = strProxyUrl;

            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            connProps.setProperty("dbname", "information_schema");
            connProps.setProperty("user", dbUsername);
            connProps.setProperty("password", dbPassword);
            connProps.setProperty("httpConnectTimeout", String.valueOf(5 * 1000));

            String dbUrlWithoutDb = dbUrl.replace("/" + dbName, "");
            conn = DriverManager.getConnection(dbUrlWithoutDb, connProps);
            if(!existsDB(rs, dbName)) {
                //数据库不存在时创建
                createDBByClusterNodes(rs, dbName);
            }
            conn.close();
            conn = DriverManager.getConnection(dbUrl, connProps);
            connectStr = String.format("url=%s, username=%s, password=******, proxy=%s", dbUrl, dbUsername, strProxyUrl);
            String message = String.format("存储服务-->tdengine初始化完成: %s", connectStr);
            LOGGER.info(message);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), message);
            //清空超级表的字段缓存
            STABLE_2_COLUMNS_MAP.clear();
        } catch (Exception ex) {
            LOGGER.error("=====================================tdengine无法连接=======================================");
            String message = String.format("存储服务-->连接异常，请检测配置: %s，异常信息: %s", connectStr, ex.getMessage());
            LOGGER.error(message);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), message);
            throw ex;
        }
    }

    public void setProxyUrl(RecordSet rs,String url){
        proxyUrl = url;
    }

    /**
     * 查询超级表的表结构
     */
    private List<Column> getStableSchema(RecordSet rs, String measurement) throws Exception {
        List<Column> columns = new ArrayList<>();
        List<Map<String, Object>> rows = query(rs, String.format("DESCRIBE `%s`.`%s`", dbName, measurement));
        for (Map<String, Object> row : rows) {
            Column column = new Column();
            column.setField(MapUtils.getString(row, "field"));
            column.setType(MapUtils.getString(row, "type"));
            column.setLength(MapUtils.getInteger(row, "length", 0));
            column.setNote(MapUtils.getString(row, "note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD");

            columns.add(column);
        }
        return columns;
    }

    /**
     * 获取qs字段的类型
     */
    private String getQsColumnType(List<Column> columns) {
        for (Column column : columns) {
            if ("qs".equals(column.getField())) {
                return column.getType();
            }
        }
        return null;
    }

    /**
     * 重建连接
     */
    private void initAgainConn() {
        Properties connProps = new Properties();
        connProps.setProperty("dbname", dbName);
        connProps.setProperty("user", dbUsername);
        connProps.setProperty("password", dbPassword);
        try {
            if (conn != null) {
                conn.close();
            }
            conn = DriverManager.getConnection(dbUrl, connProps);
        } catch (Exception ex) {
            LOGGER.error("存储服务-->重新连接异常，请检测配置【{}】，异常信息：{}", connProps, ex.getMessage(), ex);
        }
    }

    public boolean ping(RecordSet rs) {
        try {
            return conn.isValid(3000);
        } catch (Exception e) {
            return false;
        }
    }

    public String getDatabase(RecordSet rs) {
        return dbName;
    }

    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> dbConfigMap) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.JDBC.getV();
            }
            String connUrl = null;
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);
            if (ConnectTypeEnums.IP.equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                connUrl = String.format("jdbc:TAOS-RS://%s:%d", ip, port);
            } else if (ConnectTypeEnums.JDBC.equals(connectType)) {
                connUrl = MapUtils.getString(dbConfigMap, "url");
                String dbName = DbUtils.getDbNameFromJDBCUrl(connUrl);
                String database = StringUtils.isNotBlank(dbName) ? dbName : MapUtils.getString(dbConfigMap, "database");
                if (StringUtils.isNotBlank(database)) {
                    connUrl = connUrl.replace("/" + database, "");
                }
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }
            String connUsername = MapUtils.getString(dbConfigMap, "username");
            String connPassword = MapUtils.getString(dbConfigMap, "password");

            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            connProps.setProperty("dbname", "information_schema");
            connProps.setProperty("user", connUsername);
            connProps.setProperty("password", connPassword);
            connProps.setProperty("httpConnectTimeout", String.valueOf(5 * 1000));

            connection = DriverManager.getConnection(connUrl, connProps);
            statement = connection.createStatement();
            resultSet = statement.executeQuery("SELECT 1");
            boolean isConnected = resultSet.next();
            if (!isConnected) {
                return new Tuple(false, "连接失败");
            }
            return new Tuple(true, "");
        } catch (Exception e) {
            LOGGER.error("TDengine测试连通性失败", e);
            return new Tuple(false, e.getMessage());
        } finally {
            if (!Objects.isNull(resultSet)) {
                resultSet.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
            if (!Objects.isNull(connection)) {
                connection.close();
            }
        }
    }

    /**
     * 判断数据库是否存在
     */
    public boolean existsDB(RecordSet rs, String dbName) {
        String sql = String.format("SHOW CREATE DATABASE %s", dbName);
        try {
            Statement stmt = conn.createStatement();
            try {
                stmt.executeQuery(sql);
                return true;
            }finally{
                if(stmt != null){
                    stmt.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 创建数据库
     */
    public void createDB(RecordSet rs, String dbName){
        String sql = String.format("CREATE DATABASE IF NOT EXISTS `%s`", dbName);
        try {
            Statement stmt = conn.createStatement();
            try {
                stmt.execute(sql);
            }finally{
                if(stmt != null){
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            LOGGER.error("创建数据库失败", e);
        }
    }

    /**
     * 根据集群节点数量创建数据库
     */
    public void createDBByClusterNodes(RecordSet rs, String dbName){
        String showDnodesSql = "SHOW DNODES";
        try {
            Statement stmt = conn.createStatement();
            try {
                ResultSet resultSet = stmt.executeQuery(showDnodesSql);
                List<Map<String, Object>> rows = processResult(resultSet);
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE DATABASE IF NOT EXISTS `").append(dbName).append("`");
                if (2 == rows.size()) { //集群节点数量为2时
                    sb.append(" VGROUPS 8");
                } else if (rows.size() > 2) { //集群节点数量大于2时
                    sb.append(" VGROUPS 16");
                }
                LOGGER.info("TDENGINE存储模型-->创建数据库SQL: {}", sb);
                stmt.execute(sb.toString());
            }finally{
                if(stmt != null){
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            LOGGER.error("TDENGINE存储模型-->创建数据库失败", e);
        }
    }

    //判断数据库是否存在
    public boolean dbExists(RecordSet rs, String dbName){
        boolean result = false;
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getCatalogs();

            while (resultSet.next()) {
                String existingDatabaseName = resultSet.getString("TABLE_CAT");
                if (existingDatabaseName.equalsIgnoreCase(dbName)) {
                    result = true;
                    break;
                }
            }
        } catch (SQLException e) {
            LOGGER.error("判断是否存在数据库失败：", e);
        }
        return result;
    }

    /**
     * 删除数据库
     */
    public void deleteDB(RecordSet rs, String dbName){
        String sql = String.format("DROP DATABASE %s", dbName);
        try {
            Statement statement = conn.createStatement();
            try {
                statement.executeUpdate(sql);
            }finally{
                if(statement != null){
                    statement.close();
                }
            }
        } catch (SQLException e) {
            LOGGER.error("删除数据库失败：", e);
        }

    }

    /**
     * 查询磁盘已用大小，返回单位为G
     */
    public double getDiskSize(RecordSet rs, Filter filter){
        try {
            String clusterNodeId = CommonUtils.getClusterNodeIdByFilter(filter);
            String selectSQL = String.format("SELECT disk_used FROM `log`.`taosd_dnodes_info` WHERE `dnode_id` = %s ORDER BY `_ts` DESC LIMIT 1", clusterNodeId);
            List<Map<String, Object>> result = query(rs, selectSQL);
            if (CollectionUtils.isNotEmpty(result)) {
                Map<String, Object> data = result.get(0);
                BigDecimal diskUsed = new BigDecimal(MapUtils.getDoubleValue(data, "disk_used") / 1024 / 1024 / 1024);
                return diskUsed.setScale(2, RoundingMode.HALF_UP).doubleValue();
            }
        } catch (SQLException e) {
            LOGGER.error("查询磁盘已用大小异常: ", e);
        }
        return -1d;
    }

    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList, List<Long> timeList, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList, String database, String retentionPolicy, String measurement) {
        // 删除
        for (int i = 0; i < delTagList.size(); i++) {
            try {
                deleteByTag(rs, delTagList.get(i), timeList.get(i), database, retentionPolicy, measurement);
            } catch (SQLException e) {
                LOGGER.error("删除td数据异常。", e);
            }
        }
        // 新增
        String insertResult = batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
        if (!"success".equals(insertResult)) {
            throw new AppException("更新数据插入失败：" + insertResult);
        }
    }

    /**
     * 按照tag删除值
     */
    private void deleteByTag(RecordSet rs, Map<String, String> tagItem, long time, String database, String retentionPolicy, String measurement) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (time == 0L) {
            time = System.currentTimeMillis();
        }
        StringBuilder subTName = new StringBuilder();
        if (tagItem.containsKey("alarm_id") && tagItem.containsKey("entity_id")) {
            subTName.append("sub_").append(tagItem.get("alarm_id")).append("_").append(tagItem.get("entity_id")).append("_").append(tagItem.get("is_not")).append("_").append(tagItem.get("alarm_type"));

            String alarmId = escapeStringLiteral(tagItem.get("alarm_id"));
            String entityId = escapeStringLiteral(tagItem.get("entity_id"));
            String isNot = escapeStringLiteral(tagItem.get("is_not"));

            String whereSql = String.format("alarm_id = '%s' and entity_id = '%s' and is_not='%s' and (relieve_time=0 or relieve_time is null)",
                    alarmId, entityId, isNot);
            String searchSqlStr = String.format("select * from %s.iiot_alarm_history where %s ", database, whereSql);
            List<Map<String, Object>> alarmHistory = query(rs, searchSqlStr);

            if(alarmHistory != null && alarmHistory.size()>0 ) {
                for (Map<String, Object> alarmItem : alarmHistory) {
                    String sqlStr = String.format("delete from %s.iiot_alarm_history where alarm_id = '%s' and entity_id = '%s' and time = %s ", database, alarmId, entityId, DateUtil.objToTimeMillis(alarmItem.get("time")));
                    query(rs, sqlStr);
                }
            }
            String sqlStr = String.format("delete from %s.iiot_alarm_history where alarm_id = '%s' and entity_id = '%s' and time = %s ", database, alarmId, entityId, time);
            query(rs, sqlStr);
        } else {
            subTName.append("sub_").append(String.join("_", tagItem.values()));
            String sqlStr = String.format("delete from %s.%s where time = %s ", database, quoteTableName(subTName.toString()), time);
            query(rs, sqlStr);
        }
    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String quoteTableName(String name) throws SQLException {
        if (name.indexOf('`') >= 0) {
            throw new SQLException("invalid table name: " + name);
        }
        return "`" + name.toLowerCase(Locale.ROOT) + "`";
    }

    public boolean existsTable(RecordSet rs, String dbName,String tableName) {
        String sql = String.format("SHOW CREATE STABLE %s.`%s`",dbName, tableName);
        try {
            Statement stmt = conn.createStatement();
            try {
                stmt.executeQuery(sql);
                return true;
            }finally{
                if(stmt != null){
                    stmt.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean existsSubTable(RecordSet rs, String dbName,String tableName) {
        String sql = String.format("SHOW CREATE TABLE %s.`%s`",dbName, tableName);
        try {
            Statement stmt = conn.createStatement();
            try {
                stmt.executeQuery(sql);
                return true;
            }finally{
                if(stmt != null){
                    stmt.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * DDL-创建超级表
     *
     * @param dbName 数据库名称
     * @param name 超级表名称
     * @param schema 表结构
     */
    public void createTable(RecordSet rs, String dbName, String name, String schema) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String sql = String.format("create stable if not exists %s.`%s` %s", dbName, name, schema);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            LOGGER.error("创建超级表失败", e);
        }
    }

    /**
     * 创建数据表
     *
     * @param dbName 数据库名称
     * @param name 表名称
     * @param schema 表结构
     */
    public void createNormalTable(RecordSet rs, String dbName, String name, String schema) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String sql = String.format("create table if not exists %s.`%s` %s", dbName, name, schema);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            LOGGER.error("创建数据表失败", e);
        }
    }

    /**
     * 表是否存在
     */
    public boolean existsNormalTable(RecordSet rs, String dbName, String tableName) {
        String sql = String.format("SHOW CREATE TABLE %s.`%s`", dbName, tableName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 创建索引
     */
    public Boolean createIndex(RecordSet rs, String dbName, String tableName, String tagName) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String showIndexesSql = String.format("SHOW INDEXES FROM %s.`%s`;", dbName, tableName);
        List<Map<String, Object>> columnList = null;
        try {
            columnList = query(rs, showIndexesSql);
        } catch (SQLException e) {
            LOGGER.error("TDENGINE存储模型-->查询表{}索引失败", tableName);
            return false;
        }
        for (Map<String, Object> columnMap : columnList) {
            if (tagName.equals(columnMap.get("column_name"))) {
                LOGGER.info(String.format("表%s已存在%s索引", tableName, tagName));
                return true;
            }
        }
        String indexName = String.format("%s_%s", tagName, tableName);
        String sql = String.format("CREATE INDEX %s ON %s.`%s` (`%s`);", indexName, dbName, tableName, tagName);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            return true;
        } catch (SQLException e) {
            LOGGER.error("表[{}]创建索引失败[{}]", tableName, tagName, e);
            return false;
        }
    }


    /**
     * 删除超级表
     *
     * @param dbName 数据库名称
     * @param name 超级表名称
     */
    public Boolean dropSTable(RecordSet rs, String dbName, String name) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String sql = String.format("DROP STABLE IF EXISTS %s.`%s`", dbName, name);
        try (Statement stmt = conn.createStatement()) {
            return stmt.execute(sql);
        } catch (SQLException e) {
            LOGGER.error("删除超级表失败", e);
            return false;
        }
    }

    /**
     * 删除子表
     *
     * @param dbName 数据库名称
     * @param name 子表名称
     */
    public Boolean dropSubTable(RecordSet rs, String dbName, String name) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String sql = String.format("DROP TABLE IF EXISTS %s.`%s`", dbName, name);
        try (Statement stmt = conn.createStatement()) {
            return stmt.execute(sql);
        } catch (SQLException e) {
            LOGGER.error("删除子表失败", e);
            return false;
        }
    }

    /**
     * 表是否存在某列
     */
    public Boolean existsColumn(RecordSet rs, String dbName, String tableName, String column) {
        String tableSql = String.format("describe %s.`%s`", dbName, tableName);
        List<Map<String, Object>> columnList = null;
        try {
            columnList = query(rs, tableSql);
        } catch (SQLException e) {
            LOGGER.error("TDENGINE存储模型-->查询表{}是否存在{}列失败", tableName, column);
            return false;
        }
        for (Map<String, Object> columnMap : columnList) {
            if (column.equals(columnMap.get("field"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 修改表结构
     *
     * @param dbName 数据库名称
     * @param tableName 超级表名称
     */
    public void alterTable(RecordSet rs, String dbName, String tableName, String schema) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String sql = String.format("alter stable %s.`%s` %s", dbName, tableName, schema);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            LOGGER.error("修改表结构失败, 数据库:{}, 表名:{}, 结构:{}, sql：{}", dbName, tableName, schema, sql, e);
        }
    }

    /**
     * 修改普通/超级表结构
     *
     * @param dbName 数据库名称
     * @param tableName 表名称
     */
    public void alterTableOrStable(RecordSet rs, String dbName, String tableName, String schema) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String sql = String.format("alter stable %s.`%s` %s", dbName, tableName, schema);
        String isStableSql = "show stables";
        try {
            List<Map<String, Object>> query = query(rs, isStableSql);
            if(CollectionUtils.isNotEmpty(query)){
                Set<Object> stableName = query.stream().map(item -> item.get("stable_name")).collect(Collectors.toSet());
                if(!stableName.contains(tableName)){
                    sql = String.format("alter table %s.`%s` %s", dbName, tableName, schema);
                    LOGGER.info("修改普通表结构, 数据库:{}, 表名:{}, sql：{}", dbName, tableName, sql);
                }
            }
        } catch (SQLException e) {
            LOGGER.error("修改表结构失败, 数据库:{}, 表名:{}, sql：{}", dbName, tableName, isStableSql, e);
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            LOGGER.error("修改表结构失败, 数据库:{}, 表名:{}, 结构:{}, sql：{}", dbName, tableName, schema, sql, e);
        }
    }

    /**
     * 插入数据
     *
     * @param database        数据库名
     * @param measurement     数据表
     * @param retentionPolicy 数据保留策略
     * @param tags            标签
     * @param fields          字段
     * @param time            时间
     * @param timeUnit        时间单位
     */
    public String insert(RecordSet rs,
                         String database,
                         String measurement,
                         String retentionPolicy,
                         Map<String, String> tags,
                         Map<String, Object> fields,
                         long time,
                         TimeUnit timeUnit) {
        if (MapUtils.isEmpty(tags)) {
            throw new IllegalArgumentException("tags不能为空");
        }
        if (MapUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields不能为空");
        }
        if (0 == time) {
            time = System.currentTimeMillis();
        } else if (timeUnit != TimeUnit.MILLISECONDS) {
            time = timeUnit.toMillis(time);
        }
        List<String> fieldStrs = new ArrayList<>();
        List<Object> fieldValues = new ArrayList<>();
        //构建子表名
        StringBuilder tbNameBuilder = new StringBuilder();
        tbNameBuilder.append(fields.get("current_value").getClass().getSimpleName());
        fields.put("time", time);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            String key = tag.getKey();
            String value = tag.getValue();
            fieldStrs.add(key);
            fieldValues.add(quoteLiteral(value));
            tbNameBuilder.append("_").append(tag.getValue());
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            fieldStrs.add(key);
            if (value instanceof Number || value instanceof Boolean) {
                fieldValues.add(value);
            } else {
                fieldValues.add(quoteLiteral(String.valueOf(value)));
            }
        }
        fieldStrs.add("tbname");
        String tbName = tbNameBuilder.toString();
        fieldValues.add(quoteLiteral(tbName));
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(database).append(".").append(measurement)
                .append(" (" + StringUtils.join(fieldStrs, ",") + ") VALUES (" + StringUtils.join(fieldValues, ",") + ")");
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(sql.toString());
            return "success";
        } catch (SQLException e) {
            LOGGER.error("插入数据失败：",e);
            return "error：" + e;
        }
    }

    //将值转为单引号字符串常量
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @SDK.MethodService(name = "query", description = "执行查询语句")
    public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
        return query(sql,3);
    }

    private List<Map<String, Object>> query(String sql,int tryTimes) throws SQLException {
        if(conn == null){
            throw new SQLTimeoutException("disconnect");
        }
        try (Statement statement = conn.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return processResult(resultSet);

        } catch (SQLException e) {
            LOGGER.error("查询数据失败【{}】,异常信息:{}", sql, e.toString());
            if (tryTimes > 1 && e.getMessage().contains("Connection reset")) {
                //尝试重新连接
                LOGGER.warn("查询数据失败【{}】,准备重试。", sql);
                initAgainConn();
                return query(sql,tryTimes-1);
            }
            throw new SQLException("查询数据失败,sql:" + sql, e);
        }
    }

    //公共处理查询结果集的方法
    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        if(Objects.isNull(resultSet)){
           return new  LinkedList<>();
        }
        List<Map<String, Object>> resultList = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> rowMap = createRowMap(resultSet);
            resultList.add(rowMap);
        }
        return resultList;
    }

    //创建一行结果集的Map表示
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            if ("time".equals(colLabel) && value != null) {
                value = addZeroToTime(value.toString());
            }
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    //补零
    private String addZeroToTime(String timeStr) {
        if (timeStr == null || timeStr.length() == 23) {
            return timeStr;
        }
        if (timeStr.length() == 22) {
            return timeStr + "0";
        }
        if (timeStr.length() == 21) {
            return timeStr + "00";
        }
        if (timeStr.length() == 19) {
            return timeStr + ".000";
        }
        if (timeStr.length() == 16) {
            return timeStr + ":00.000";
        }
        return timeStr;
    }


    public List<Map<String, Object>> queryByFilter(RecordSet rs,
                                                   Filter filter,
                                                   String database,
                                                   String retentionPolicy,
                                                   String measurement,
                                                   String propertyStr,
                                                   int limit,
                                                   int offset) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, null,null);
        return query(rs, sql);
    }

    public List<Map<String, Object>> queryByFilterTimeList(RecordSet rs,
                                                           Filter filter,
                                                           String database,
                                                           String retentionPolicy,
                                                           String measurement,
                                                           String propertyStr,
                                                           int limit,
                                                           int offset,
                                                           List<Map<String, Object>> timeList) throws SQLException {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }

        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);
        List<List<String>> finalConditionList = new ArrayList<>();
        //条件超过100个时拆成100组
        int unionSize = 1;
        int pageSize = entityIdCustomPropertyIdCondition.size();
        if (entityIdCustomPropertyIdCondition.size() > 100) {
            unionSize = 100;
            pageSize = entityIdCustomPropertyIdCondition.size() / 100;
        }
        for (int i = 0; i < unionSize; i++) {
            int endIndex = i * pageSize + pageSize;
            // 最后一组包含剩余的全部条件
            if (endIndex > entityIdCustomPropertyIdCondition.size() || i == unionSize - 1) {
                endIndex = entityIdCustomPropertyIdCondition.size();
            }
            List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
            finalConditionList.add(partList);
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, finalConditionList,null);
        return query(rs, sql);
    }

    public List<Map<String, Object>> queryByFilterAndFrequency(RecordSet rs,
                                                               Filter filter,
                                                               String database,
                                                               String retentionPolicy,
                                                               String measurement,
                                                               String propertyStr,
                                                               int limit,
                                                               int offset,
                                                               String frequency) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, null,frequency);
        return query(rs, sql);
    }

    public List<Map<String, Object>> queryByFilterTimeListAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement,
                                                                       String propertyStr, int limit, int offset, List<Map<String, Object>> timeList, String frequency) throws SQLException {
        //添加limit offset 默认按照时间降序
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        } else {
            if (StringUtils.isBlank(database)) {
                database = dbName;
            }
            Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
            List<String> entityIds = entityIdPropertyIds.getItem1();
            List<String> customPropertyIds = entityIdPropertyIds.getItem2();
            List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);
            List<List<String>> finalConditionList = new ArrayList<>();
            // 条件超过100条时拆成100组，每组单独查询后union
            int unionSize = 1;
            int pageSize = entityIdCustomPropertyIdCondition.size();
            if (entityIdCustomPropertyIdCondition.size() > 100) {
                unionSize = 100;
                pageSize = entityIdCustomPropertyIdCondition.size() / 100;
            }
            for (int i = 0; i < unionSize; i++) {
                int endIndex = i * pageSize + pageSize;
                // 最后一组包含剩余的全部条件
                if (endIndex > entityIdCustomPropertyIdCondition.size() || i == unionSize - 1) {
                    endIndex = entityIdCustomPropertyIdCondition.size();
                }
                List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
                finalConditionList.add(partList);
            }
            String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, finalConditionList, frequency);
            return query(rs, sql);
        }
    }

    private Tuple<List<String>, List<String>> getEntityIdPropertyId(Filter filter) {
        List<String> customPropertyIdsParams = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    //in
                    customPropertyIdsParams.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    //like ,数据库还是按=处理
                    customPropertyIdsParams.add(value.toString().replace("%", ""));
                }
            }
        }
        List<String> entityIds = new ArrayList<>();
        List<String> customPropertyIds = new ArrayList<>();
        for (String customPropertyIdsParam : customPropertyIdsParams) {
            int index = customPropertyIdsParam.indexOf("_");
            String entityId = customPropertyIdsParam.substring(0, index);
            String customPropertyId = customPropertyIdsParam.substring(index + 1);
            if (entityIds.indexOf(entityId) < 0) {
                entityIds.add(entityId);
            }
            if (customPropertyIds.indexOf(customPropertyId) < 0) {
                customPropertyIds.add(customPropertyId);
            }
        }
        return new Tuple(entityIds, customPropertyIds);
    }

    /**
     * 根据filter构建查询sql，有分组条件时构建union sql
     */
    private String getSqlFromFilter(Filter filter, String database, String measurement, String propertyStr,
                                    int limit, int offset, List<List<String>> finalConditionList, String frequency) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if ("time".equals(field)) {
                whereSql.append(timeCondition(op, value));
            } else {
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escapeSqlString(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        final List<String> valueList = (List<String>) value;
                        final String ps = valueList.stream().map(p -> String.format("'%s'", escapeSqlString(p))).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        final String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, escapeSqlString(valueStr)));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        String limitStr = "";
        if (limit > 0 && offset >= 0) {
            limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        }
        String orderBy = "order by time desc ";

        String[] propertyList = propertyStr.split(",");
        for (int i = 0; i < propertyList.length; i++) {
            // state是关键字
            if ("state".equals(propertyList[i])) {
                propertyList[i] = "`state`";
            }
        }
        propertyStr = String.join(",", propertyList);

        String propertyStrPart = "time," + propertyStr;
        propertyStr = "TO_ISO8601(time, 'Z') as time," + propertyStr;
        if (finalConditionList != null && finalConditionList.size() > 0) {
            List<String> sqlList = new ArrayList<>();
            for (List<String> partList : finalConditionList) {
                String conditionSql = String.join(" or ", partList);
                String partSql = String.format("(SELECT %s FROM %s.%s %s and (%s))", propertyStrPart, database, measurement, whereSql, conditionSql);
                sqlList.add(partSql);
            }
            if (StringUtils.isNotBlank(frequency)) {
                String windowStr = String.format("INTERVAL('%s')", escapeSqlString(frequency));
                propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
                return String.format("SELECT %s FROM (SELECT %s FROM (%s) t1 ) t2 %s %s %s %s", propertyStr, propertyStrPart,
                        String.join(" union all ", sqlList), whereSql, windowStr, orderBy, limitStr);
            } else {
                return String.format("SELECT %s FROM (%s) %s %s %s", propertyStr, String.join(" union all ", sqlList), whereSql, orderBy, limitStr);
            }
        } else {
            if (StringUtils.isNotBlank(frequency)) {
                String windowStr = String.format("INTERVAL('%s')", escapeSqlString(frequency));
                propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
                return String.format("SELECT %s FROM %s.%s %s %s %s %s", propertyStr, database, measurement, whereSql, windowStr, orderBy, limitStr);
            } else {
                return String.format("SELECT %s FROM %s.%s %s %s %s", propertyStr, database, measurement, whereSql, orderBy, limitStr);
            }

        }
    }

    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        final String sql = getCountSqlFromFilter(filter, countField, database, measurement, null);
        final List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0L;
        }
        final Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement,
                                           List<Map<String, Object>> timeList) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        List<List<String>> finalConditionList = new ArrayList<>();
        if (timeList != null && timeList.size() > 0) {
            Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
            List<String> entityIds = entityIdPropertyIds.getItem1();
            List<String> customPropertyIds = entityIdPropertyIds.getItem2();
            List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);

            // 条件超过100条时拆成100组，每组单独统计后求和
            int unionSize = 1;
            int pageSize = entityIdCustomPropertyIdCondition.size();
            if (entityIdCustomPropertyIdCondition.size() > 100) {
                unionSize = 100;
                pageSize = entityIdCustomPropertyIdCondition.size() / 100;
            }

            for (int i = 0; i < unionSize; i++) {
                int endIndex = i * pageSize + pageSize;
                // 最后一组包含剩余的全部条件
                if (endIndex > entityIdCustomPropertyIdCondition.size() || i == unionSize - 1) {
                    endIndex = entityIdCustomPropertyIdCondition.size();
                }
                List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
                finalConditionList.add(partList);
            }
        }

        final String sql = getCountSqlFromFilter(filter, countField, database, measurement, finalConditionList);
        final List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0L;
        }
        final Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    private String getCountSqlFromFilter(Filter filter, String countField, String database, String measurement, List<List<String>> finalConditionList) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if ("time".equals(field)) {
                whereSql.append(timeCondition(op, value));
            } else {
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escapeSqlString(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        valueList = valueList.stream().map(bean -> {
                            return "'" + escapeSqlString(bean) + "'";
                        }).collect(Collectors.toList());
                        final String ps = String.join(",", valueList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, escapeSqlString(valueStr)));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        if (finalConditionList != null && finalConditionList.size() > 0) {
            List<String> sqlList = new ArrayList<>();
            for (List<String> partList : finalConditionList) {
                String conditionSql = String.join(" or ", partList);
                String partSql = String.format("(SELECT count(%s) as `count` FROM %s.%s %s and (%s))", countField, database, measurement, whereSql, conditionSql);
                sqlList.add(partSql);
            }
            return String.format("SELECT sum(`count`) FROM (%s)", String.join(" union all ", sqlList));
        } else {
            return String.format("SELECT count(%s) FROM %s.%s %s", countField, database, measurement, whereSql);
        }
    }

    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement,
                                                        long beforeTime, String groupBy, String interval) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getGroupSqlFromFilter(filter, database, measurement, beforeTime, groupBy, interval);
        return queryGroupBy(rs, sql);
    }

    private String getGroupSqlFromFilter(Filter filter, String database, String measurement, long beforeTime, String groupBy, String interval) {
        measurement = String.format("%s.%s", database, measurement);
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if ("time".equals(field)) {
                whereSql.append(timeCondition(op, value));
            } else {
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escapeSqlString(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        valueList = valueList.stream().map(bean -> {
                            return "'" + escapeSqlString(bean) + "'";
                        }).collect(Collectors.toList());
                        final String ps = String.join(",", valueList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        return String.format("select _wstart as time,first(current_value) as `value`,first(qs) as `qs`,%s  \nfrom %s  \n%s and time>%s  partition by %s interval(%s) FILL(null) order by _wstart", groupBy, measurement, whereSql.toString(), beforeTime, groupBy, interval);
    }

    private static String escapeSqlString(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    private List<Map<String, Object>> queryGroupBy(RecordSet rs, String sql) throws SQLException {
        List<Map<String, Object>> queryResults = query(rs, sql);
        if (queryResults == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (Map<String, Object> queryResult : queryResults) {
            if (queryResult.containsKey("time") && queryResult.get("time") instanceof Date) {
                Date time = (Date) queryResult.get("time");
                String timeStr = DateUtil.formatDateMilliSecond(time.getTime());
                queryResult.put("time", timeStr);
            }

            String tag = MapUtils.getString(queryResult, "custom_property_id");
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
            int index = tags.indexOf(tag);
            queryResult.remove("custom_property_id");
            if (result.size() > index) {
                List<Map<String, Object>> values = (List<Map<String, Object>>) result.get(index).get("values");
                values.add(queryResult);
            } else {
                Map<String, Object> map = new HashMap<>();
                int eIndex = tag.indexOf("_");
                map.put("tags", new HashMap<String, String>() {
                    {
                        put("entity_id", tag.substring(0, eIndex));
                        put("custom_property_id", tag.substring(eIndex + 1));
                    }
                });
                map.put("values", new ArrayList<Map<String, Object>>() {
                    {
                        add(queryResult);
                    }
                });
                result.add(map);
            }
        }
        return result;
    }

    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) throws Exception {
        try {
            if (isEnableProxyUrl) {
                if (!STABLE_2_COLUMNS_MAP.containsKey(measurement)) {
                    STABLE_2_COLUMNS_MAP.put(measurement, getStableSchema(rs, measurement));
                }
                final List<Column> columns = STABLE_2_COLUMNS_MAP.get(measurement);
                if (CollectionUtils.isNotEmpty(columns) && "TINYINT".equals(getQsColumnType(columns))) {
                    for (Map<String, Object> values : valuesList) {
                        if (values.containsKey("fields")) {
                            final Map<String, Object> fields = MapUtils.getMap(values, "fields");
                            fields.put("qs", MapUtils.getInteger(TDStoreConstant.QS_STR2INT_MAP, MapUtils.getString(fields, "qs"), QualityEnum.Good.getV1()));
                        }
                    }
                }
                String body = JSON.toJSONString(valuesList);
                byte[] compressedBody = GzipHelper.compressDataWithGzip(body.getBytes(StandardCharsets.UTF_8));
                URI uri = new URI(proxyUrl);
                String url = String.format("/TDengineProxyGzip?database=%s&measurement=%s", dbName, measurement);
                URI requestUri = uri.resolve(url);
                return HttpUtil.post(requestUri.toString(), new ByteArrayEntity(compressedBody));
            } else {
                long beforeTime = System.currentTimeMillis();
                if (!STABLE_2_COLUMNS_MAP.containsKey(measurement)) {
                    STABLE_2_COLUMNS_MAP.put(measurement, getStableSchema(rs, measurement));
                }
                final List<Column> columns = STABLE_2_COLUMNS_MAP.get(measurement);
                String pInsertSQL = makePreparedStatementSQL(measurement, columns);

                String tdWsUrl = dbUrl.replace("TAOS-RS", "TAOS-WS");
                long now = System.currentTimeMillis();
                Class.forName("com.taosdata.jdbc.ws.WebSocketDriver");
                try (Connection connection = DriverManager.getConnection(tdWsUrl, dbUsername, dbPassword);
                     PreparedStatement pStmt = connection.prepareStatement(pInsertSQL)
                ) {
                    for (Map<String, Object> values : valuesList) {
                        Map<String, Object> fieldValues = values.containsKey("fields") ? MapUtils.getMap(values, "fields") : MapUtils.getMap(values, "fieldStrs");
                        fieldValues.put("create_time", now);
                        Map<String, Object> tagValues = MapUtils.getMap(values, "tags");

                        pStmt.setString(1, makeSubTableName(measurement, columns, tagValues));

                        for (int i = 0; i < columns.size(); i++) {
                            switch (TDengineDataType.of(columns.get(i).getType().toUpperCase())) {
                                case NULL:
                                    pStmt.setNull(i + 2, Types.NULL);
                                    break;
                                case BOOL:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case TINYINT:
                                case UTINYINT:
                                case SMALLINT:
                                case USMALLINT:
                                case INT:
                                case UINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case BIGINT:
                                case UBIGINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setLong(i + 2, MapUtils.getLong(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setLong(i + 2, MapUtils.getLong(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case FLOAT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case DOUBLE:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case BINARY:
                                case VARBINARY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBytes(i + 2, MapUtils.getString(tagValues, columns.get(i).getField()).getBytes());
                                    } else {
                                        pStmt.setBytes(i + 2, MapUtils.getString(fieldValues, columns.get(i).getField()).getBytes());
                                    }
                                    break;
                                case VARCHAR:
                                case NCHAR:
                                case JSON:
                                case GEOMETRY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setString(i + 2, MapUtils.getString(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setString(i + 2, MapUtils.getString(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case TIMESTAMP:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(tagValues, columns.get(i).getField())));
                                    } else {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(fieldValues, columns.get(i).getField())));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        pStmt.addBatch();
                    }
                    int[] exeResult = pStmt.executeBatch();
                    LOGGER.info(String.format("成功批量写入【%d】行数据至【%s】，花费毫秒数: %d", exeResult.length, measurement, (System.currentTimeMillis() - beforeTime)));
                    return "success";
                }
            }
        } catch (Exception e) {
            LOGGER.error("批量写入数据至【{}.{}】失败", dbName, measurement, e);
            return e.toString();
        }
    }

    private String makePreparedStatementSQL(String measurement, List<Column> columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO `").append(dbName).append("`.`").append(measurement).append("`");
        sb.append(" (tbname,");
        for (Column column : columns) {
            sb.append("`").append(column.getField()).append("`,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        sb.append(" VALUES (");
        sb.append("?,");
        for (Column column : columns) {
            sb.append("?,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    private String makePreparedStatementSQL(String database, String measurement, List<Column> columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO `").append(database).append("`.`").append(measurement).append("`");
        sb.append(" (tbname,");
        for (Column column : columns) {
            sb.append("`").append(column.getField()).append("`,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        sb.append(" VALUES (");
        sb.append("?,");
        for (Column column : columns) {
            sb.append("?,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    private String makeSubTableName(String measurement, List<Column> columns, Map<String, Object> tagsValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(MeasurementType.ofL(measurement).getV()).append("_");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append(MapUtils.getString(tagsValues, column.getField())).append("_");
            }
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private String makeDataBySubTable(String subTableName, List<Column> columns, Map<String, Object> tagsValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(subTableName).append("_");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append(MapUtils.getString(tagsValues, column.getField())).append("_");
            }
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        StringBuilder sbSql = new StringBuilder();
        StringBuilder sqlStr = new StringBuilder();
        StringBuilder subTName = new StringBuilder();
        StringBuilder tagStr = new StringBuilder();
        StringBuilder tagValueStr = new StringBuilder();
        StringBuilder fieldStr = new StringBuilder();
        StringBuilder fieldValueStr = new StringBuilder();
        List<String> sqls = new LinkedList<>();
        int size = fieldsList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> fieldMap = fieldsList.get(i);
            Map<String, String> tagMap = tagsList.get(i);
            sqlStr.setLength(0);
            subTName.setLength(0);
            tagStr.setLength(0);
            tagValueStr.setLength(0);
            fieldStr.setLength(0);
            fieldValueStr.setLength(0);
            if (fieldMap.containsKey("current_value")) {
                Object value = fieldMap.get("current_value");
                subTName.append(value.getClass().getSimpleName()).append("_").append(String.join("_", tagMap.values()));
            } else if (tagMap.containsKey("alarm_id") && tagMap.containsKey("entity_id")) {
                subTName.append("sub_").append(tagMap.get("alarm_id")).append("_").append(tagMap.get("entity_id")).append("_").append(tagMap.get("is_not")).append("_").append(tagMap.get("alarm_type"));
            } else {
                subTName.append("sub_").append(String.join("_", tagMap.values()));
            }
            for (Map.Entry<String, String> tagEntry : tagMap.entrySet()) {
                String key = tagEntry.getKey();
                String value = tagEntry.getValue();
                tagStr.append(key).append(",");
                // 转义反斜杠和单引号，避免拼接的 SQL 被值打断
                tagValueStr.append("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'").append(",");
            }
            tagStr.setLength(tagStr.length() - 1);
            tagValueStr.setLength(tagValueStr.length() - 1);
            for (Map.Entry<String, Object> fieldEntry : fieldMap.entrySet()) {
                fieldStr.append(fieldEntry.getKey()).append(",");
                Object value = fieldEntry.getValue();
                if (value instanceof Number || value instanceof Boolean) {
                    fieldValueStr.append(value).append(",");
                } else {
                    fieldValueStr.append("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'").append(",");
                }
            }
            fieldStr.setLength(fieldStr.length() - 1);
            fieldValueStr.setLength(fieldValueStr.length() - 1);
            sqlStr.append(database).append(".").append(subTName).append(" USING ").append(database).append(".").append(measurement)
                    .append("(").append(tagStr).append(")").append(" TAGS(").append(tagValueStr).append(") ")
                    .append("(").append(fieldStr).append(")").append(" VALUES ").append("(").append(fieldValueStr).append(") ");

            if (i % 4000 == 0) {
                sbSql.append("insert into ");
            }
            sbSql.append(sqlStr);
            if (i % 4000 == 3999 && i != size - 1) {
                sqls.add(sbSql.toString());
                sbSql.setLength(0);
            }
            if (i == size - 1) {
                sqls.add(sbSql.toString());
            }

        }
        try (Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
            return "success";
        } catch (SQLException e) {
            LOGGER.error("批量插入失败", e);
            return e.toString();
        }
    }

    public List<Map<String, Object>> getColumns(RecordSet rs, String dbName, String tableName) throws Exception {
        String tableSql = String.format("describe %s.`%s`", dbName, tableName);
        List<Map<String, Object>> columnList = null;
        try {
            columnList = query(rs, tableSql);
        } catch (SQLTimeoutException e) {
            throw e;
        } catch (SQLException e) {
            LOGGER.error("TDENGINE存储模型-->查询表{}列失败", tableName);
        }
        return columnList;
    }

    public String batchInsertBySTable(RecordSet rs, String database, String sTable, Map<String, List<Map<String, Object>>> tableFields) throws Exception {
        // 获取超表定义的列信息
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        List<Map<String, Object>> columns = getColumns(rs, database, sTable);
        if (CollectionUtils.isEmpty(columns)) {
            throw new AppException(String.format("超表[%s]列信息获取失败，数据插入失败", sTable));
        }
        List<String> fields = columns.stream().map(item -> (String) item.get("field")).collect(Collectors.toList());
        fields.add(0, "tbname");
        String header = String.format("INSERT INTO %s.`%s` (%s) VALUES", database, sTable, String.join(",", fields));
        int maxSqlLength = 1048000;
        List<StringBuilder> sqlBatches = new ArrayList<>();
        StringBuilder currentBatch = new StringBuilder(header);
        int currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length; // 包含头部长度
        try (Statement stmt = conn.createStatement()) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : tableFields.entrySet()) {
                String tbName = entry.getKey();
                List<Map<String, Object>> datas = entry.getValue();
                for (Map<String, Object> data : datas) {
                    List<String> line = new ArrayList<>();
                    line.add("'" + tbName.replace("\\", "\\\\").replace("'", "\\'") + "'");

                    // 从第二个字段开始（跳过tbname）
                    for (int i = 1; i < fields.size(); i++) {
                        String field = fields.get(i);
                        Object value = data.get(field);
                        if (value instanceof Timestamp) {
                            line.add(String.valueOf(((Timestamp) value).getTime()));
                        } else if (value instanceof Number || value instanceof Boolean) {
                            line.add(String.valueOf(value));
                        } else {
                            // 空值写入 null，其余值转义后加引号
                            if (value != null) {
                                line.add("'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'");
                            } else {
                                line.add("null");
                            }
                        }
                    }
                    String lineStr = String.format(" (%s)", String.join(",", line));
                    int lineLength = lineStr.getBytes(StandardCharsets.UTF_8).length;

                    // 如果当前批次长度加上新行长度超过限制，将当前批次添加到列表并创建新批次
                    if (currentBatchLength + lineLength + 1 > maxSqlLength) {
                        sqlBatches.add(currentBatch);
                        currentBatch = new StringBuilder(header);
                        currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length;
                    }

                    currentBatch.append(lineStr);
                    currentBatchLength += lineLength;
                }
            }

            // 添加最后一个批次（如果有数据）
            if (currentBatchLength > header.getBytes(StandardCharsets.UTF_8).length) {
                sqlBatches.add(currentBatch);
            }

            if (sqlBatches.size() > 1) {
                LOGGER.info("iiot_tdengine -> batchInsertBySTable 插入数据过大，拆分成[{}]批执行", sqlBatches.size());
            }
            // 执行所有批次
            for (StringBuilder batch : sqlBatches) {
                stmt.execute(batch.toString());
            }

            return "success";
        } catch (Exception e) {
            LOGGER.error("iiot_tdengine -> batchInsertBySTable 批量插入失败", e);
            return e.getMessage();
        }
    }

    public String batchInsertBySTableWithDiscard(RecordSet rs, String database, String sTable, Map<String, List<Map<String, Object>>> tableFields) throws Exception {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        List<Map<String, Object>> columns = this.getColumns(rs, database, sTable);
        if (CollectionUtils.isEmpty(columns)) {
            throw new AppException(String.format("超表[%s]列信息获取失败，数据插入失败", sTable));
        }
        List<String> fields = columns.stream().map(item -> (String) item.get("field")).collect(Collectors.toList());

        // 动态添加 tbname 插入值，我们只需要传超表和子表的名字，底层会将数据路由到子表中
        fields.add(0, "tbname");

        // 基础SQL语句头部
        String header = String.format("INSERT INTO %s.`%s` (%s) VALUES",
                database,
                sTable,
                String.join(",", fields));

        // 常量定义
        final int MAX_SQL_LENGTH = 1_048_000;  // 最大SQL长度
        final int MAX_LINE_LENGTH = 65500;     // 最大单行长度(65500字节)
        List<StringBuilder> sqlBatches = new ArrayList<>();
        StringBuilder currentBatch = new StringBuilder(header);
        int currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length;

        // 统计被丢弃的数据数量
        int discardedCount = 0;
        int totalDataCount=0;

        try (Statement stmt = TDStore.conn.createStatement()) {
            for(List<Map<String, Object>> datas:tableFields.values()){
                totalDataCount += datas.size();
            }

            // 处理每条数据
            for (Map.Entry<String, List<Map<String, Object>>> entry : tableFields.entrySet()) {
                String tbName = entry.getKey();
                List<Map<String, Object>> datas = entry.getValue();
                for (Map<String, Object> data2 : datas) {
                    // 格式化单行数据
                    List<String> line = new ArrayList<>();
                    line.add("'" + String.valueOf(tbName).replace("\\", "\\\\").replace("'", "\\'") + "'");
                    // fields 首个字段为 tbname， 所以从下标1开始遍历获取 数据 data2
                    for (int i = 1; i < fields.size(); i++) {
                        String field = fields.get(i);
                        Object value = data2.get(field);
                        if (value instanceof java.sql.Timestamp) {
                            // 将时间戳转成毫秒级
                            line.add(String.valueOf(((Timestamp) value).getTime()));
                        } else if (value instanceof Number || value instanceof Boolean) {
                            line.add(String.valueOf(value));
                        } else if (value != null) {
                            // 转义反斜杠和单引号，避免破坏SQL语句
                            line.add("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'");
                        } else {
                            line.add("null");
                        }
                    }

                    String lineStr = String.format(" (%s)", String.join(",", line));
                    int lineLength = lineStr.getBytes(StandardCharsets.UTF_8).length;

                    // 检查单行数据是否超过最大限制
                    if (lineLength > MAX_LINE_LENGTH) {
                        discardedCount++;
                        LOGGER.warn("iiot_tdengine -> batchInsertBySTableWithDiscard 单行数据过大(大小:{}字节)，已丢弃。表名:{}，数据:{}", lineLength, tbName, data2);
                        KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), String.format("Tdengine工业数据库存储操作-->单行数据过大(大小: %s字节)，已丢弃。表名:[%s]", lineLength, tbName));
                        continue;
                    }

                    // 检查当前批次是否需要分割
                    if (currentBatchLength + 1 + lineLength > MAX_SQL_LENGTH) {
                        sqlBatches.add(currentBatch);
                        currentBatch = new StringBuilder(header);
                        currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length;
                    }
                    currentBatch.append(lineStr);
                    currentBatchLength += lineLength;
                }
            }

            // 检查是否所有数据都被丢弃了
            if (discardedCount == totalDataCount) {
                LOGGER.warn("iiot_tdengine -> batchInsertBySTableWithDiscard 所有[{}]行数据都超过64KB限制，未执行任何插入操作", totalDataCount);
                return "success";
            }

            // 添加最后一个批次（如果有数据）
            if (currentBatchLength > header.getBytes(StandardCharsets.UTF_8).length) {
                sqlBatches.add(currentBatch);
            }

            // 记录批次信息
            if (sqlBatches.size() > 1) {
                LOGGER.info("iiot_tdengine -> batchInsertBySTableWithDiscard 插入数据过大，拆分成[{}]批执行", sqlBatches.size());
            }

            // 如果有数据被丢弃，记录总数
            if (discardedCount > 0) {
                LOGGER.warn("iiot_tdengine -> batchInsertBySTableWithDiscard 共丢弃[{}]行超过64KB限制的数据", discardedCount);
            }

            // 执行所有批次
            for (StringBuilder batch : sqlBatches) {
                stmt.execute(batch.toString());
            }
        } catch (Exception e) {
            LOGGER.error("iiot_tdengine -> batchInsertBySTableWithDiscard 批量插入失败", e);
            return e.getMessage();
        }
        return "success";
    }

    public String batchInsertBySTableUseWS(RecordSet rs, String database, String sTable, Map<String, List<Map<String, Object>>> tableFields) throws Exception {
        long beforeTime = System.currentTimeMillis();
        List<Column> columns;
        // 尝试通过缓存获取stable的columns信息
        if (!STABLE_2_COLUMNS_MAP.containsKey(sTable)) {
            // 缓存没有存在，则去获取stable的columns信息，并且缓存起来
            columns = this.getStableSchema(rs, sTable);
            STABLE_2_COLUMNS_MAP.put(sTable, columns);
        } else {
            columns = STABLE_2_COLUMNS_MAP.get(sTable);
        }

        // 构造预准备sql
        String pInsertSQL = this.makePreparedStatementSQL(database, sTable, columns);

        String tdWsUrl = dbUrl.replace("TAOS-RS", "TAOS-WS");
        String result = "success";
        try {
            Class.forName("com.taosdata.jdbc.ws.WebSocketDriver");
            try (Connection connection = DriverManager.getConnection(tdWsUrl, dbUsername, dbPassword);
                 PreparedStatement pStmt = connection.prepareStatement(pInsertSQL)) {
                // 解析数据并添加到批处理
                for (Map.Entry<String, List<Map<String, Object>>> data0 : tableFields.entrySet()) {
                    String tbName = data0.getKey();
                    List<Map<String, Object>> valuesList = data0.getValue();
                    for (Map<String, Object> values : valuesList) {
                        Map<String, Object> valuesMap = getValuesMap(values, columns);
                        Map<String, Object> tagsMap = getTagsMap(values, columns);

                        pStmt.setString(1, makeDataBySubTable(tbName, columns, tagsMap));
                        for (int i = 0; i < columns.size(); i++) {
                            String type = columns.get(i).getType().toUpperCase();
                            TDengineDataType dataType = TDengineDataType.of(type);
                            switch (dataType) {
                                case NULL:
                                    pStmt.setNull(i + 2, Types.NULL);
                                    break;
                                case BOOL:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setBoolean(i + 2, MapUtils.getBoolean(valuesMap, columns.get(i).getField()));
                                    break;
                                case TINYINT:
                                case UTINYINT:
                                case SMALLINT:
                                case USMALLINT:
                                case INT:
                                case UINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setInt(i + 2, MapUtils.getInteger(valuesMap, columns.get(i).getField()));
                                    break;
                                case BIGINT:
                                case UBIGINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setLong(i + 2, MapUtils.getLong(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setLong(i + 2, MapUtils.getLong(valuesMap, columns.get(i).getField()));
                                    break;
                                case FLOAT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setFloat(i + 2, MapUtils.getFloat(valuesMap, columns.get(i).getField()));
                                    break;
                                case DOUBLE:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setDouble(i + 2, MapUtils.getDouble(valuesMap, columns.get(i).getField()));
                                    break;
                                case BINARY:
                                case VARBINARY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBytes(i + 2, MapUtils.getString(tagsMap, columns.get(i).getField()).getBytes());
                                        break;
                                    }
                                    pStmt.setBytes(i + 2, MapUtils.getString(valuesMap, columns.get(i).getField()).getBytes());
                                    break;
                                case VARCHAR:
                                case NCHAR:
                                case JSON:
                                case GEOMETRY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setString(i + 2, MapUtils.getString(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setString(i + 2, MapUtils.getString(valuesMap, columns.get(i).getField()));
                                    break;
                                case TIMESTAMP:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(tagsMap, columns.get(i).getField())));
                                        break;
                                    }
                                    pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(valuesMap, columns.get(i).getField())));
                                    break;
                            }
                        }
                        pStmt.addBatch();
                    }
                }

                // 执行批处理
                int[] exeResult = pStmt.executeBatch();
                LOGGER.info(String.format("成功批量写入【%d】行数据至【%s】，花费毫秒数: %d", exeResult.length, sTable, System.currentTimeMillis() - beforeTime));
            }
        } catch (Exception e) {
            result = e.toString();
            LOGGER.error("批量写入数据至【{}.{}】失败", dbName, sTable, e);
        }
        return result;
    }

    private Map<String, Object> getTagsMap(Map<String, Object> values, List<Column> columns) {
        Map<String, Object> result = new HashMap<>();

        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                result.put(column.getField(), MapUtils.getString(values, column.getField()));
            }
        }

        if (MapUtils.isEmpty(result)) {
            LOGGER.error("iiot_tdengine-> getTagsMap 没有找到TAG字段, column:[{}], values:[{}]", JSONObject.toJSONString(columns), JSONObject.toJSONString(values));
        }

        return result;
    }

    // 从一行数据中取出非TAG列的值
    private Map<String, Object> getValuesMap(Map<String, Object> values, List<Column> columns) {
        Map<String, Object> result = new HashMap<>();

        for (Column column : columns) {
            if (!column.getNote().equalsIgnoreCase("TAG")) {
                result.put(column.getField(), MapUtils.getString(values, column.getField()));
            }
        }

        if (MapUtils.isEmpty(result)) {
            LOGGER.error("iiot_tdengine-> getValuesMap 没有找到数据字段, column:[{}], values:[{}]", JSONObject.toJSONString(columns), JSONObject.toJSONString(values));
        }

        return result;
    }

    public Boolean batchInsertToNormalTable(RecordSet rs, String database, String table, List<Map<String, Object>> tableFields) throws Exception {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        List<Map<String, Object>> columns = this.getColumns(rs, database, table);
        if (CollectionUtils.isEmpty(columns)) {
            throw new AppException(String.format("普通表[%s]列信息获取失败，数据插入失败", table));
        }
        List<String> fields = columns.stream().map(item -> (String) item.get("field")).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();

        // 基础SQL语句头部
        sb.append(String.format("INSERT INTO %s.`%s` (%s) VALUES",
                database,
                table,
                String.join(",", fields)));

        // 处理每条数据
        for (Map<String, Object> data : tableFields) {
            // 格式化单行数据
            List<String> line = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.get(i);
                Object value = data.get(field);
                if (value instanceof java.sql.Timestamp) {
                    // 将时间戳转成毫秒级
                    line.add(String.valueOf(((Timestamp) value).getTime()));
                } else if (value instanceof Number || value instanceof Boolean) {
                    line.add(String.valueOf(value));
                } else if (value != null) {
                    // 转义反斜杠和单引号，避免破坏SQL语句
                    line.add("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'");
                } else {
                    line.add("null");
                }
            }
            sb.append(String.format(" (%s)", String.join(",", line)));
        }

        try (Statement stmt = TDStore.conn.createStatement()) {
            stmt.execute(sb.toString());
        } catch (Exception e) {
            LOGGER.error("iiot_tdengine -> createDataToNormalTable 批量插入失败", e);
            return false;
        }
        return true;
    }

    public List<Map<String, Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds,
                                              List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        String query = this.getAggregationSql(database, retentionPolicy, measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, query);
    }

    public List<Map<String, Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds,
                                              List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        String query = this.getAggregationSql(database, retentionPolicy, measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, query);
    }

    public List<Map<String, Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds,
                                               List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        String query = this.getAggregationSql(database, retentionPolicy, measurement, "avg", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, query);
    }

    public List<Map<String, Object>> querySum(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "sum",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    public List<Map<String, Object>> queryRange(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "spread",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "first",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy,
                                                String measurement,
                                                List<String> entityIds, List<String> customPropertyIds,
                                                Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "last",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    private String getAggregationSql(String database, String retentionPolicy, String measurement,
                                     String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds,
                                     Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        String customPropertyIdCondition = "";
        if (timeList == null || timeList.size() == 0) {
            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append(quoteLiteral(entityId + "_" + customPropertyId))
                            .append(",");
                }
            }
            sbPid.setLength(sbPid.length() - 1);
            customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid);
        } else {
            customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
        }
        String methodField = getMethodField(method, field);
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time,%s as `value`,custom_property_id from %s.%s " +
                        "where %s and (qs='good' or qs='1') and time >= %s and time < %s group by custom_property_id",
                methodField, database, measurement,
                customPropertyIdCondition, startTime, endTime);
    }

    /** The aggregate of a column; TDengine has no variance, so it is the square of STDDEV. */
    static String getMethodField(String method, String field) {
        if ("variance".equals(method)) {
            return String.format("(STDDEV(%s) * STDDEV(%s))", field, field);
        }
        return String.format("%s(%s)", method, field);
    }

    private String getConditionSqlByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList) {
        List<String> entityIdConditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> timeByEntity = timeList.stream()
                    .filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(quoteLiteral(entityId + "_" + customPropertyId));
            }
            List<String> timeConditionList = new ArrayList<>();
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %s and time < %s)", startTimeByCondition, endTimeByCondition);
                timeConditionList.add(timeConditionItem);
            }
            String timeCondition = String.join(" or ", timeConditionList);
            String pidCondition = String.join(",", entityCustomPropertyIds);
            String conditionByEntity = String.format("(custom_property_id in (%s) and (%s))", pidCondition, timeCondition);
            entityIdConditionList.add(conditionByEntity);
        }
        if (entityIdConditionList.size() > 0) {
            return String.format("(%s)", String.join(" or ", entityIdConditionList));
        }
        return "";
    }

    private List<String> getConditionUnionByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList) {
        List<String> entityIdConditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> timeByEntity = timeList.stream()
                    .filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(quoteLiteral(entityId + "_" + customPropertyId));
            }
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %s and time < %s and custom_property_id in (%s))", startTimeByCondition, endTimeByCondition,
                        String.join(",", entityCustomPropertyIds));
                entityIdConditionList.add(timeConditionItem);
            }
        }
        return entityIdConditionList;
    }

    private static String quoteLiteral(Object value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String timeCondition(String op, Object value) {
        if (!Arrays.asList("=", "!=", ">", "<", ">=", "<=").contains(op)) {
            throw new AppException(String.format("不支持的逻辑符号:%s", op));
        }
        String v = String.valueOf(value);
        if (!(value instanceof Number) && !v.matches("-?\\d+")) {
            v = quoteLiteral(value);
        }
        return String.format("and time %s %s ", op, v);
    }

    private String getAggregationSql(String database, String retentionPolicy, String measurement,
                                     String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds,
                                     Long startTime, Long endTime) {
        return getAggregationSql(database, retentionPolicy, measurement, method, field, entityIds, customPropertyIds, startTime, endTime, null);
    }

    public List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement
            , String field, String groupByStr) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getCommonGroupSqlFromFilter(filter, database, measurement, "count",
                field, groupByStr);
        return queryCommonGroupBySql(rs, sql, groupByStr);
    }

    private String getCommonGroupSqlFromFilter(Filter filter, String database, String measurement, String method, String field, String groupByStr) {
        String whereSql = getWhereSqlByFilter(filter);
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time, %s, %s(%s) as `value`  from %s.%s  %s partition by %s  ",
                groupByStr, method, field, database, measurement, whereSql, groupByStr);
    }

    private List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql, String groupByStr) throws SQLException {
        List<Map<String, Object>> queryResults = this.query(rs, sql);
        List<Map<String, Object>> result = new ArrayList<>();
        String[] tags = groupByStr.split(",");
        for (Map<String, Object> queryResult : queryResults) {
            Map<String, Object> tagData = new HashMap<>();
            for (String tag : tags) {
                tagData.put(tag, queryResult.get(tag));
                queryResult.remove(tag);
            }
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("tags", tagData);
            resultItem.put("values", new ArrayList<Map<String, Object>>() {{
                add(queryResult);
            }});
            result.add(resultItem);
        }
        return result;
    }

    private String getWhereSqlByFilter(Filter filter) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = ((Filter.FilterOp) filterOp);
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("time".equals(field)) {
                    whereSql.append(timeCondition(op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s %s ", field, op, quoteLiteral(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        List<?> valueList = (List<?>)value;
                        String ps  =  valueList.stream().map(TDStore::quoteLiteral).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return whereSql.toString();
    }

    public List<Map<String, Object>> queryLastGroup(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime, String interval, String groupBy) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getLastGroupSql(database, measurement, entityIds, customPropertyIds, startTime, endTime, interval, groupBy);
        return queryGroupBy(rs, sql);
    }

    private String getLastGroupSql(String database, String measurement, List<String> entityIds, List<String> customPropertyIds,
                                   long startTime, long endTime, String interval, String groupBy) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append(quoteLiteral(entityId + "_" + customPropertyId))
                        .append(",");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        return String.format("select  TO_ISO8601(FIRST(time), 'Z') as time, " +
                        "FIRST(custom_property_id) as custom_property_id, last(current_value) as `value` " +
                        "from %s.%s " +
                        "where (qs='good' or qs='1') " +
                        "and custom_property_id in (%s) " +
                        "and time >= %s and time < %s " +
                        "partition by %s " +
                        "INTERVAL(%s) FILL(PREV)", database, measurement, sbPid,
                startTime, endTime, groupBy, interval);
    }

    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration, Boolean isDefault) throws SQLException {
        this.updateRetentionPolicyForDatabase(rs, database, policyName, duration);
    }

    public boolean updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration) throws SQLException {

        if (StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }

        // 构建ALTER DATABASE语句
        String sql = String.format("ALTER DATABASE %s KEEP %s", database, duration);

        // 使用query方法执行SQL语句
        this.query(rs, sql);
        return true;
    }

    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
        rs.call("createRetentionPolicyForDatabase", TDStore.dbName, policyName, duration, isDefault);
    }

    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        boolean result = false;
        if(StringUtils.isBlank(policyName)) {
            throw new IllegalArgumentException("policyName参数不能为空");
        }
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = String.format("show create database %s", database);
        List<Map<String, Object>> queryResult = this.query(rs, sql);
        if(!Objects.isNull(queryResult) && !queryResult.isEmpty()) {
            Map<String, Object> map = queryResult.get(0);
            if(!map.containsKey("Create Database")) {
                return false;
            }
            String policyString = (String) map.get("Create Database");
            return policyString.contains(policyName);
        }
        return result;
    }

    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = String.format("show create database %s", database);
        List<Map<String, Object>> queryResult = this.query(rs, sql);
        int result = 0;
        if(!Objects.isNull(queryResult) && !queryResult.isEmpty()) {
            Map<String, Object> map = queryResult.get(0);
            if(!map.containsKey("Create Database")) {
                return result;
            }
            String policyString = (String) map.get("Create Database");
            return parseKeepTime(policyString);
        }
        return result;
    }

    public int parseKeepTime(String createStatement) {
        // 使用正则表达式来匹配 KEEP 后面的数字和 m
        String pattern = "KEEP\\s(\\d+m)(,\\d+m)*";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(createStatement);

        if (matcher.find()) {
            String keepStr = matcher.group(0).replace("KEEP ", "");
            return calculateDaysFromKeepString(keepStr);
        }

        // 如果没有找到匹配的内容，返回0
        return 0;
    }

    private int calculateDaysFromKeepString(String keepStr) {
        double days = 0;
        String[] keepValues = keepStr.split(",");
        for (String keepValue : keepValues) {
            // 将分钟转换为天
            String[] parts = keepValue.trim().split("m");
            String value = parts[0]; // 提取分钟值
            int numericValue = Integer.parseInt(value);
            days = (double) numericValue / 1440; // 1天 = 1440分钟
            // 只取第一个保留时长
            break;
        }
        return (int)days;
    }

    @SDK.MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "max",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    private void installAggregationResult(List<Map<String, Object>> groupResult, List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }
        for (Map<String, Object> groupMap : groupResult) {
            List<Map<String, Object>> valueMap = (List<Map<String, Object>>) groupMap.get("values");
            Map tagMap = (Map) groupMap.get("tags");
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.putAll(valueMap.get(0));
            tempMap.putAll(tagMap);
            tempMap.put("time", startTime);
            result.add(tempMap);
        }
    }

    @SDK.MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "min",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询min异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "avg",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询avg异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "sum",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询first异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                List<Map<String, Object>> countsList = countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, measurement);
                int pageSize = 100;
                int pageCount = (countsList.size() + pageSize - 1) / pageSize;//计算总页数

                for (int i = 0; i < pageCount; i++) {
                    List<Map<String, Object>> currentList = countsList.stream().skip(i * pageSize)
                            .limit(pageSize).collect(Collectors.toList());
                    List<String> sqlList = new ArrayList<>();
                    for (Map<String, Object> counts : currentList) {
                        String entityId = MapUtils.getString(counts, "entity_id");
                        String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                        int count = MapUtils.getIntValue(counts, "value");
                        if (count == 0) {
                            //count为0，当前entity中没有数据
                            continue;
                        }

                        String sql;
                        if (count % 2 == 1) {
                            sql = String.format("select * from (select time,current_value as `value`,'%s' as entity_id,'%s' as custom_property_id from %s.%s where custom_property_id='%s' and time>=%s and time<%s order by current_value limit 1 offset %s)",
                                    entityId, custom_property_id, dbName, measurement, entityId + "_" + custom_property_id, startTime, endTime, count / 2);
                        } else {
                            sql = String.format("select first(time) as time, avg(current_value) as `value`,'%s' as entity_id,'%s' as custom_property_id from (select current_value,time from %s.%s where " +
                                    " custom_property_id='%s' and time >= %s and time < %s order by current_value limit 2 offset %s)", entityId, custom_property_id, dbName, measurement, entityId + "_" + custom_property_id, startTime, endTime, count / 2 - 1);
                        }
                        sqlList.add(sql);
                    }
                    if (sqlList.size() > 0) {
                        List<Map<String, Object>> currentResult = query(rs, String.join(" union all ", sqlList));
                        for (Map<String, Object> item : currentResult) {
                            item.put("time", startTime);
                        }
                        result.addAll(currentResult);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询middle异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询last异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    @SDK.MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        String customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid);
        return aggDisCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
    }

    @SDK.MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        List<String> conditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String condition = String.format("custom_property_id=\'%s_%s\'", entityId, customPropertyId);
                conditionList.add(condition);
            }
        }
        return aggStateByCondition(rs, startTime, endTime, conditionList);
    }

    @SDK.MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询spread异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "variance", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "stddev", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "历史工况，分页查询")
    public List<Map<String, Object>> searchDataPage(RecordSet rs, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }
        String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
        List<Map<String, Object>> queryList = null;
        try {
            queryList = query(rs, sql);
        } catch (SQLException e) {
            LOGGER.error("查询td异常:{}", sql, e);
            return new ArrayList<>();
        }
        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<>();
        }


        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : queryList) {
            String customPropertyId = (String) item.get("custom_property_id");
            // fails on a non-numeric value
            Double.parseDouble(item.get("current_value").toString());
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("current_value", item.get("current_value"));
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            resultItem.put("time", DateUtil.objToTimeMillis(item.get("time")));
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "获取相邻和、差等用到的表")
    public List<String> getAdjacentMeasurements(RecordSet rs) {
        List<String> measurements = new ArrayList<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        return measurements;
    }

    @SDK.MethodService(description = "adjacentSumByTimeList查询条件滤波极 相邻和值")
    public List<Map<String, Object>> adjacentSumByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentDiffByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentDiffByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentMultiByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentMultiByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentDiffRateByTimeList查询条件滤波极 相邻变化率值")
    public List<Map<String, Object>> adjacentDiffRateByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "按时间分组取最大值")
    public List<Map<String, Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取最小值")
    public List<Map<String, Object>> minByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "min", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取求和值")
    public List<Map<String, Object>> sumByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取平均值")
    public List<Map<String, Object>> avgByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "avg", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取第一条值")
    public List<Map<String, Object>> firstByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "first", interval, entityIds, customPropertyIds, startTime, endTime);
    }

	@SDK.MethodService(description = "按时间分组取中位数值")
	public List<Map<String, Object>> middleByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
			Integer interval, Long startTime, Long endTime) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<>();
		long start = startTime;
		// The interval is in seconds, as in aggregationByTime; the times are milliseconds.
		// Windows are half-open, [start, start + interval). Example: start 0, interval 10 s, end
		// 25000 queries [0,10000), [10000,20000) and [20000,30000). The last window runs past
		// endTime. An interval of zero or less never advances start, so the loop never ends.
		long step = interval * 1000L;
		long end = startTime + step;
		while (start < endTime) {
			List<Map<String, Object>> curResult = middle(rs, entityIds, customPropertyIds, start, end);
			if (CollectionUtils.isNotEmpty(curResult)) {
				result.addAll(curResult);
			}
			start = end;
			end += step;
		}
		return result;
	}

	@SDK.MethodService(description = "按时间分组取最后一条值")
	public List<Map<String, Object>> lastByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
			Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "last", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "按时间分组取计数值")
	public List<Map<String, Object>> countByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
			Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "count", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "按时间分组取极差值")
	public List<Map<String, Object>> spreadByTime(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "spread", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "按时间分组取去重计数值")
	public List<Map<String, Object>> discountByTime(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
		List<Map<String, Object>> result = new ArrayList<>();
		Set<String> measurements = new HashSet<>();
		measurements.add("device_tag_value_string");
		measurements.add("device_tag_value_boolean");
		measurements.add("device_tag_value_int");
		measurements.add("device_tag_value_double");

		StringBuilder sbPid = new StringBuilder();
		//拼接组合entityId和customPropertyId
		for (String entityId : entityIds) {
			for (String customPropertyId : customPropertyIds) {
				sbPid.append("'").append(escapeSqlLiteral(entityId)).append("_")
						.append(escapeSqlLiteral(customPropertyId)).append("',");
			}
		}
		// Each combined id was written with a trailing comma, so the last character is dropped.
		// With no entity ids or no property ids the builder is empty and this call throws
		// StringIndexOutOfBoundsException.
		sbPid.setLength(sbPid.length() - 1);

		for (String measurement : measurements) {
			// The inner query gives one row per id, distinct value and window (a window query
			// takes no DISTINCT), and the outer count then counts those rows per id and window.
			// Only samples with qs 'good' or '1' are counted. The interval is in seconds, as in
			// aggregationByTime.
			String sql = String.format(
					"select wstart as time,custom_property_id,count(*) as value from"
							+ " (\nselect _wstart as wstart,custom_property_id,count(*) as n from %s.%s where custom_property_id in(%s)"
							+ " and (qs='good' or qs='1') and time >= %s and time < %s partition by custom_property_id,current_value interval(%ss)\n) "
							+ "group by custom_property_id,wstart",
					dbName, measurement, sbPid, startTime, endTime, interval);

			// An empty or null result for one table skips that table. The other types are still
			// queried.
			List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
			if (CollectionUtils.isEmpty(temps)) {
				continue;
			}
			for (Map<String, Object> temp : temps) {

				String tempStr = (String) temp.get("custom_property_id");
				// Stored ids have the form entityId_customPropertyId. The limit of 2 splits only
				// at the first underscore, so a property id that contains underscores stays whole,
				// e.g. "e1_temp_max" gives "e1" and "temp_max". An entity id that contains an
				// underscore would be split wrongly.
				String[] parts = tempStr.split("_", 2);

				if (parts.length != 2) {
					continue;
				}

				String entityId = parts[0];
				String customPropertyId = parts[1];
				Object value = temp.get("value");
				Object time = temp.get("time");
				Map<String, Object> map = new HashMap<>();
				map.put("time", time);
				map.put("entity_id", entityId);
				map.put("custom_property_id", customPropertyId);
				map.put("value", value);
				result.add(map);
			}
		}
		return result;
	}

	@SDK.MethodService(description = "按时间分组取方差值")
	public List<Map<String, Object>> varianceByTime(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "variance", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "按时间分组取标准差值")
	public List<Map<String, Object>> standardByTime(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "stddev", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "查询条件滤波的时间段")
	public List<Map<String, Object>> searchTimeList(RecordSet rs, List<String> entityIds, String condition,
			Long startTime, Long endTime) {
		List<Map<String, Object>> result = new ArrayList<>();
		if (StringUtils.isBlank(condition)) {
			return result;
		}
		Filter filter = Filter.parse(condition);
		List<String> propertyIds = FilterUtils.getAllConditionFields(filter);

		List<Map<String, Object>> propertyStateList = new ArrayList<>();
		try {
			//首先查询上一条记录
			List<Map<String, Object>> lastPropertyData = (List<Map<String, Object>>) rs.call("last", entityIds,
					propertyIds, 0L, startTime);
			if (lastPropertyData != null && lastPropertyData.size() > 0) {
				//默认置上一条数据为开始时间的前一毫秒
				for (Map<String, Object> propertyItem : lastPropertyData) {
					// The value in force before the range is pinned one millisecond before
					// startTime. The filter then sees the state at the start of the range even
					// when no new sample falls inside it.
					propertyItem.put("time", startTime - 1);
				}
				propertyStateList.addAll(lastPropertyData);
			}

			List<Map<String, Object>> statePropertyData = (List<Map<String, Object>>) rs.call("state", entityIds,
					propertyIds, startTime, endTime);
			if (statePropertyData != null && statePropertyData.size() > 0) {
				// Normalises every time to epoch milliseconds so it matches the long values set on
				// the carried-over records above. Any other type is left unchanged.
				for (Map<String, Object> propertyItem : statePropertyData) {
					Object time = propertyItem.get("time");
					if (time instanceof Timestamp) {
						propertyItem.put("time", ((Timestamp) time).getTime());
					} else if (time instanceof Date) {
						propertyItem.put("time", ((Date) time).getTime());
					} else if (time instanceof String) {
						Date dateTime = DateUtil.toDate(time.toString());
						propertyItem.put("time", dateTime.getTime());
					}
				}
				propertyStateList.addAll(statePropertyData);
			}
		} catch (Exception e) {
			LOGGER.error("条件滤波异常, 实体id:{}, 条件：{}, 开始时间:{}, 结束时间:{}", entityIds, condition, startTime, endTime);
			return new ArrayList<>();
		}
		// The Polish-notation parser is called only when there is at least one state record.
		if (propertyStateList.size() == 0) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> timeList = (List<Map<String, Object>>) rs.getMeta()
				.get("iiot_poland").call("parsePolandList", condition, propertyStateList, endTime);
		if (timeList.size() > 0) {
			for (Map<String, Object> timeItem : timeList) {
				// 给未结束的时间段增加结束时间
				if (timeItem.get("start_time") != null && timeItem.get("end_time") == null) {
					timeItem.put("end_time", endTime);
				}
			}
		}

		return timeList;
	}

	@SDK.MethodService(description = "查询时间段内的最大值")
	public List<Map<String, Object>> maxByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "max", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的最小值")
	public List<Map<String, Object>> minByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "min", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的求和值")
	public List<Map<String, Object>> sumByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "sum", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的平均值")
	public List<Map<String, Object>> avgByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "avg", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的第一条值")
	public List<Map<String, Object>> firstByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "first", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的最后一条值")
	public List<Map<String, Object>> lastByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "last", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的极差值")
	public List<Map<String, Object>> spreadByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "spread", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的中位数值")
	public List<Map<String, Object>> middleByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		// timeList is used only as a non-empty guard here. The median is taken over the whole
		// startTime to endTime range, not per segment.
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}
		return middle(rs, entityIds, customPropertyIds, startTime, endTime);

	}

	@SDK.MethodService(description = "查询时间段内的计数值")
	public List<Map<String, Object>> countByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}

		String customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);

		return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
	}

	@SDK.MethodService(description = "查询时间段内的去重计数值")
	public List<Map<String, Object>> discountByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}

		String customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);

		return aggDisCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
	}

	@SDK.MethodService(description = "查询时间段内的方差值")
	public List<Map<String, Object>> varianceByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "variance", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的标准差值")
	public List<Map<String, Object>> stddevByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的状态聚合值")
	public List<Map<String, Object>> stateByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}
		try {
			List<String> conditionList = new ArrayList<>();
			for (String entityId : entityIds) {

				//首先筛选和当前实体id相同的时间段
				List<Map<String, Object>> timeByEntity = timeList.stream()
						.filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
				// Entities with no matching segment add no condition. If no entity matches,
				// conditionList stays empty.
				if (timeByEntity.size() == 0) {
					continue;
				}

				List<String> conditionByEntityId = new ArrayList<>();
				for (String customPropertyId : customPropertyIds) {
					String condition = String.format("custom_property_id='%s_%s'", escapeSqlLiteral(entityId),
							escapeSqlLiteral(customPropertyId));
					conditionByEntityId.add(condition);
				}
				if (timeByEntity.size() > 0) {
					List<String> timeConditionList = new ArrayList<>();
					for (Map<String, Object> timeItem : timeByEntity) {
						Long startTimeByCondition = (Long) timeItem.get("start_time");
						Long endTimeByCondition = (Long) timeItem.get("end_time");
						// Segment bounds are read as Long, so each start_time and end_time must be
						// a Long. An Integer value throws ClassCastException, which is caught and
						// gives an empty result.
						String timeConditionItem = String.format("(time >= %s and time < %s)", startTimeByCondition,
								endTimeByCondition);
						timeConditionList.add(timeConditionItem);
					}
					String timeCondition = String.join(" or ", timeConditionList);
					String pidCondition = String.join(" or ", conditionByEntityId);
					// Example: ids e1_p1 and e1_p2 with segments [0,10) and [20,30) give
					// ((custom_property_id='e1_p1' or custom_property_id='e1_p2') and ((time >= 0
					// and time < 10) or (time >= 20 and time < 30))).
					String conditionByEntity = String.format("((%s) and (%s))", pidCondition, timeCondition);
					conditionList.add(conditionByEntity);
				}
			}
			return aggStateByCondition(rs, startTime, endTime, conditionList);
		} catch (Exception e) {
			LOGGER.error(
					"tdStore 查询stateByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),
					entityIds, customPropertyIds, startTime, endTime, e);
			return new ArrayList<>();
		}
	}

	/**
	 * 按照时间范围聚合
	 */
	private List<Map<String, Object>> aggByTimeList(RecordSet rs, String function, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> result = new ArrayList<>();
		Set<String> measurements = new HashSet<>();
		measurements.add("device_tag_value_int");
		measurements.add("device_tag_value_double");
		// first and last also work on strings and booleans, so those tables are queried only for
		// these two functions. Numeric aggregates read only the int and double tables.
		if ("first".equals(function) || "last".equals(function)) {
			measurements.add("device_tag_value_string");
			measurements.add("device_tag_value_boolean");
		}
		for (String measurement : measurements) {
			String sql = getAggregationSql(dbName, "", measurement, function, "current_value", entityIds,
					customPropertyIds, startTime, endTime, timeList);
			try {
				List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
				installAggregationResult(groupResult, result, startTime);
			} catch (Exception e) {
				LOGGER.error(
						"tdengine服务，查询{}的aggByTimeList异常, sql:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}, 前置的时间范围：{}", function,
						sql, entityIds, customPropertyIds, startTime, endTime, timeList);
				// One failing table discards the results already gathered from the other tables,
				// so the caller never gets a partial result.
				return new ArrayList<>();
			}
		}
		return result;
	}

	/**
	 * 聚合当前方法
	 */
	private List<Map<String, Object>> aggregationByTime(RecordSet rs, String method, Integer interval,
			List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
		try {
			List<Map<String, Object>> result = new ArrayList<>();
			Set<String> measurements = new HashSet<>();
			measurements.add("device_tag_value_int");
			measurements.add("device_tag_value_double");
			StringBuilder sbPid = new StringBuilder();

			//拼接组合entityId和customPropertyId
			for (String entityId : entityIds) {
				for (String customPropertyId : customPropertyIds) {
					sbPid.append("'").append(escapeSqlLiteral(entityId)).append("_")
							.append(escapeSqlLiteral(customPropertyId)).append("',");
				}
			}
			// Drops the trailing comma after the last quoted id. If either id list is empty the
			// builder is empty, the call throws, and the surrounding catch returns an empty list.
			sbPid.setLength(sbPid.length() - 1);

			String methodField = getMethodField(method, "current_value");
			for (String measurement : measurements) {
				// The interval is taken as seconds ("s" is appended), while the time bounds are
				// compared as raw values.
				String sql = String.format(
						"select first(time) as time,%s as `value`,first(custom_property_id) as custom_property_id from %s.%s "
								+ "\nwhere custom_property_id in(%s) and (qs='good' or qs='1') and time >= %s and time < %s partition by custom_property_id interval(%ss)",
						methodField, dbName, measurement, sbPid, startTime, endTime, interval);

				List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
				if (CollectionUtils.isEmpty(temps)) {
					continue;
				}
				for (Map<String, Object> temp : temps) {
					String tempStr = (String) temp.get("custom_property_id");
					// Splits only at the first underscore, as in discountByTime. Rows whose id has
					// no underscore are skipped instead of failing.
					String[] parts = tempStr.split("_", 2);
					if (parts.length != 2) {
						continue;
					}

					String entityId = parts[0];
					String customPropertyId = parts[1];
					Object value = temp.get("value");
					Object time = temp.get("time");
					Map<String, Object> map = new HashMap<>();
					map.put("time", time);
					map.put("entity_id", entityId);
					map.put("custom_property_id", customPropertyId);
					map.put("value", value);
					result.add(map);
				}
			}
			return result;
		} catch (Exception e) {
			LOGGER.error("tdStore查询 id：:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}", rs.getIds(), entityIds,
					customPropertyIds, startTime, endTime);
			return new ArrayList<>();
		}
	}

	/**
	 * 转义SQL字符串常量中的反斜杠和单引号
	 */
	private static String escapeSqlLiteral(String value) {
		// A null id passes through unchanged. The StringBuilder calls then append the text "null".
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped. In the reverse order the backslash
		// added for a quote would be doubled again. Example: a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

    /**
     * 聚合函数 count
     *
     * @param rs                record set
     * @param entityIds         实体id列表
     * @param customPropertyIds 自定义属性id列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @param measurement       表名, 为空时查询所有类型的表
     * @return 聚合后的结果
     */
    private List<Map<String, Object>> countByMeasurement(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String measurement) {
        //拼接实体属性id
        StringBuilder sbPid = new StringBuilder();
        // Every entity id is paired with every custom property id, giving ids of the form
        // entityId_customPropertyId. If either list is empty, nothing is appended, and trimming
        // the trailing comma then sets a negative length and throws.
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append(quoteLiteral(entityId + "_" + customPropertyId)).append(",");
            }
        }
        //移除末尾逗号
        sbPid.setLength(sbPid.length() - 1);
        //拼成 in 条件
        String customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid); //xxxx_xxxx,xxxx_xxx

        //TDengine聚合计算
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement);
    }

    /**
     * aggCountByCondition
     * TDengine根据条件对数据进行聚合计算
     */
    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, null);
    }

    /**
     * A blank measurement means all four value tables are queried, and their rows are appended
     * into one list.
     */
    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition, String measurement) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        if (StringUtils.isNotBlank(measurement)) {
            measurements.add(measurement);
        } else {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
        }
        for (String measurementItem : measurements) {
            // count函数的参数不用*, 只统计质量为good的数据
            String sql = String.format(
                    "select custom_property_id,count(time) as procount from %s.%s where %sand (qs='good' or qs='1') and time >= %s and time < %s group by custom_property_id",
                    dbName, measurementItem, customPropertyIdCondition, startTime, endTime
            );
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                // The limit of 2 splits only at the first underscore. The entity id is the text
                // before it, and the custom property id keeps any later underscores.
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                // Each count covers the whole query range, so every row is stamped with the range
                // start and not with a data time.
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 累计不重复值
     */
    private List<Map<String, Object>> aggDisCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();

        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        // Values are made distinct per id before counting, so repeated values count once. Only
        // rows with quality good or 1 are included.
        for (String measurement : measurements) {
            // 先去重再count, 只统计质量为good的数据
            String sql = String.format(
                    "select custom_property_id,count(current_value) as procount from " +
                            "(select distinct current_value,custom_property_id  from %s.%s where %s and (qs='good' or qs='1') " +
                            "and time >= %s and time < %s) group by custom_property_id",
                    dbName, measurement, customPropertyIdCondition, startTime, endTime);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * aggStateByCondition
     * TDengine按状态窗口聚合, 返回每个状态的起始时间、值和持续时间
     */
    public List<Map<String, Object>> aggStateByCondition(RecordSet rs, Long startTime, Long endTime, List<String> customerPropertyIdConditions) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            List<String> sqls = new ArrayList<>();
            //多个customer_property_id分开查询, 再用union all合并
            for (String customerPropertyIdCondition : customerPropertyIdConditions) {
                // Casting current_value to binary(1024) gives STATE_WINDOW one column type for all
                // four tables. A new window starts whenever the text of the value changes. first()
                // then yields the start time, the value and the id of each window.
                String sql = String.format(
                        "select first(time) time,first(current_value) current_value,first(custom_property_id) custom_property_id, concat_value from (\n" +
                                "\tselect *,cast(current_value as binary(1024)) as concat_value \n" +
                                "\tfrom %s.%s where %s and " +
                                " time>=%s and time<%s\n" +
                                ") STATE_WINDOW (concat_value)",
                        dbName, measurement, customerPropertyIdCondition, startTime, endTime);
                sqls.add(sql);
            }
            // One query per condition is built, and the queries are joined with union all, so
            // every table needs only one round trip. Rows from different ids come back mixed and
            // are grouped again below.
            String sql = String.join(" union all ", sqls);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            // 通过custom_property_id进行分组
            Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
                    .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));

            // 对每个分组计算持续时间
            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
                String key = entry.getKey();
                List<Map<String, Object>> mapList = entry.getValue();
                // 对每组的日期进行从小到大排序
                Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                    Object time1 = m1.get("time");
                    Object time2 = m2.get("time");
                    Long timestamp1 = DateUtil.objToTimeMillis(time1);
                    Long timestamp2 = DateUtil.objToTimeMillis(time2);
                    return timestamp1.compareTo(timestamp2);
                };
                // The rows from union all have no guaranteed order. Durations are computed between
                // neighbours, so each group must be sorted by time first.
                Collections.sort(mapList, timestampComparator);
                // 持续时间为到下一个状态的时间, 最后一个状态持续到结束时间
                for (int i = 0; i < mapList.size(); i++) {
                    Map<String, Object> currentMap = mapList.get(i);
                    long duration = 0L;
                    Long currentTime = DateUtil.objToTimeMillis(currentMap.get("time"));
                    // A state lasts until the next state in the same group begins, and the last
                    // state lasts until endTime. For example, with starts at 1000 and 4000 and
                    // endTime 10000, the durations are 3000 and 6000.
                    if (i < mapList.size() - 1) {
                        Map<String, Object> nextMap = mapList.get(i + 1);
                        Long nextTime = DateUtil.objToTimeMillis(nextMap.get("time"));
                        duration = (nextTime - currentTime);
                    } else {
                        duration = (endTime - currentTime);
                    }
                    String tempStr = (String) currentMap.get("custom_property_id");
                    String[] parts = tempStr.split("_", 2);

                    // Ids without an underscore cannot be split into entity and property parts, so
                    // their rows are left out of the result.
                    if (parts.length == 2) {
                        String entityId = parts[0];
                        String customPropertyId = parts[1];

                        Object value = currentMap.get("current_value");
                        Object time = currentMap.get("time");
                        Map<String, Object> map = new HashMap<>();
                        map.put("entity_id", entityId);
                        map.put("custom_property_id", customPropertyId);
                        map.put("value", value);
                        map.put("time", time);
                        map.put("duration", duration);

                        result.add(map);
                    }
                }
            }
        }
        return result;
    }


    /**
     * 获取数据库中最小的时间
     *
     * @param rs record set
     * @return 最小的时间
     */
    public Long getFirstTime(RecordSet rs) {
        // Zero means "not computed yet". The result is cached in a static field and shared by all
        // instances. If every table is empty, firstTime stays 0, so the tables are queried again
        // on the next call.
        if (dbFirstTime != 0) {
            return dbFirstTime;
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        Long firstTime = 0L;
        for (String measurement : measurements) {
            String sql = String.format(
                    "select time from %s.%s limit 1",
                    dbName, measurement
            );
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                Object timeObj = temp.get("time");
                Long time = null;
                if (timeObj instanceof Timestamp) {
                    time = ((Timestamp) timeObj).getTime();
                } else if (timeObj instanceof Date) {
                    time = ((Date) timeObj).getTime();
                } else if (timeObj instanceof Long) {
                    time = (Long) timeObj;
                } else if (timeObj instanceof String) {
                    time = Timestamp.valueOf((String) timeObj).getTime();
                } else {
                    continue;
                }
                // Keeps the smallest time seen across the tables. Rows whose time is not a
                // Timestamp, Date, Long or the Timestamp text query gives are ignored.
                if (firstTime == 0 || firstTime > time) {
                    firstTime = time;
                }
            }
        }
        dbFirstTime = firstTime;
        return firstTime;
    }

    //按时间顺序逐条计算相邻值
    private List<Map<String, Object>> adjacentData(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            //拼接实体属性id
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + '_' + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            //查询数据
            Set<String> measurements = new HashSet<>();
            //差分只支持数字类型
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");

            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();

            //查询开始时间前一个月的最后一条值,用于算差分
            Long beforeOneMonth = (startTime - 30 * 86400000L);
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> dataItem : lastData) {
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    // The seed map is keyed by the same entityId_customPropertyId text that the
                    // queried rows carry in custom_property_id.
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }

            List<Map<String, Object>> result = new ArrayList<>();
            for (String measurement : measurements) {
                //分页循环取值
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                // Rows are fetched in pages of 5000 by offset, which relies on the order by time
                // in getQuerySql to keep pages stable. A page shorter than the limit ends the
                // loop. An exact multiple of 5000 rows costs one extra empty query.
                while (hasNext) {
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    //判断是否需要继续查下一页
                    if (queryList.size() < limit) {
                        hasNext = false;
                    }
                    //单个measurement的差分计算
                    for (Map<String, Object> item : queryList) {
                        String customPropertyId = (String) item.get("custom_property_id");
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        // The difference uses the previous value of the same id. The map is
                        // updated after each row, so rows must arrive in time order. The int and
                        // double tables are handled one after the other, and the HashSet gives no
                        // fixed order between them.
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue));
                        String[] customPropertyIdPart = customPropertyId.split("_", 2);
                        resultItem.put("entity_id", customPropertyIdPart[0]);
                        resultItem.put("custom_property_id", customPropertyIdPart[1]);
                        resultItem.put("time", DateUtil.objToTimeMillis(item.get("time")));
                        result.add(resultItem);
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                    }
                    offset = offset + limit;
                }
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("TDStore 查询{}异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType.getFunctionName(), rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
        }
        return new ArrayList<>();
    }

    private String getQuerySql(String measurement, List<String> finalCustomPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        String finalMeasurement = String.format("%s.%s", dbName, measurement);
        String customPropertyIdsCondition = finalCustomPropertyIds.stream().map(TDStore::quoteLiteral).collect(Collectors.joining(","));
        String whereSql = String.format("where custom_property_id in (%s) and time >= %s and time < %s", customPropertyIdsCondition, startTime, endTime);
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        // Time order is needed both for stable paging and for the row-to-row difference.
        String orderBy = "order by time  ";
        return String.format("SELECT time,custom_property_id,current_value FROM %s %s %s %s", finalMeasurement, whereSql, orderBy, limitStr);
    }

    /**
     * 根据多个时间段聚合差分计算
     */
    private List<Map<String, Object>> aggAdjacentByTimeList(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds,
                                                            Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Without any time periods, nothing can pass the filter, so no query is made.
        if (entityIdTimeList == null || entityIdTimeList.size() == 0) {
            return new ArrayList<>();
        }
        try {
            //整块查询,然后根据时间段过滤
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            // Collects the (start_time, end_time) periods of each entity. The casts require these
            // values to be Long.
            for (Map<String, Object> entityIdTime : entityIdTimeList) {
                String entityId = entityIdTime.get("entity_id").toString();
                Long startTimeByCondition = (Long) entityIdTime.get("start_time");
                Long endTimeByCondition = (Long) entityIdTime.get("end_time");
                List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                if (entityIdTimeMap.containsKey(entityId)) {
                    timeTupleByEntity = entityIdTimeMap.get(entityId);
                }
                timeTupleByEntity.add(new Tuple<>(startTimeByCondition, endTimeByCondition));
                entityIdTimeMap.put(entityId, timeTupleByEntity);
            }

            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            //查询开始时间前一个月的最后一条值,用于算差分
            Long beforeOneMonth = (startTime - 30 * 86400000L);
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> dataItem : lastData) {
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }
            List<Map<String, Object>> result = new ArrayList<>();
            //差分只支持数字类型
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            List<String> finalCustomPropertyIds = new ArrayList<>();
            //拼接实体属性id
            for (String entityId : entityIds) {
                // Only entities that have at least one period are queried. If none remain, an
                // empty result is returned.
                if (!entityIdTimeMap.containsKey(entityId)) {
                    continue;
                }
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + '_' + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            if (finalCustomPropertyIds.size() == 0) {
                return new ArrayList<>();
            }
            for (String measurement : measurements) {
                //分页循环取值
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                while (hasNext) {
                    // The whole startTime to endTime range is queried once, and rows are filtered
                    // by each entity's periods afterwards.
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    //判断是否需要继续查下一页
                    if (queryList.size() < limit) {
                        hasNext = false;
                    }
                    //单个measurement的差分计算
                    for (Map<String, Object> item : queryList) {
                        String entityIdCustomPropertyId = (String) item.get("custom_property_id");
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_", 2);
                        String entityId = entityIdCustomPropertyIdPart[0];
                        String customPropertyId = entityIdCustomPropertyIdPart[1];
                        List<Tuple<Long, Long>> entityTimeList = entityIdTimeMap.get(entityId);
                        Long timeByItem = DateUtil.objToTimeMillis(item.get("time").toString());
                        // Rows outside the periods are skipped before the previous value is
                        // updated. The next difference therefore spans back to the last row that
                        // was inside a period, or to the seed value.
                        if (!DateUtil.checkTimeValid(timeByItem, entityTimeList)) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityIdCustomPropertyId), currentValue));
                        resultItem.put("entity_id", entityId);
                        resultItem.put("custom_property_id", customPropertyId);
                        resultItem.put("time", timeByItem);
                        result.add(resultItem);
                        preCustomPropertyIdValue.put(entityIdCustomPropertyId, currentValue);
                    }
                    offset = offset + limit;
                }
            }
            return result;
        } catch (Exception e) {
            // Errors are logged and an empty list is returned, so partial results are dropped.
            LOGGER.error("influxdbStore 查询aggAdjacentByTimeList异常,聚合函数:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType, entityIds, customPropertyIds, startTime, endTime, e);
        }
        return new ArrayList<>();
    }
}
