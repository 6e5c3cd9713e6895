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
        batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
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
}
