/*
 * Reads metadata from a TDengine server over its RESTful JDBC driver: the device tag-value
 * supertable names in a database, the earliest stored timestamp of one table, and the cluster's
 * data nodes. Each public method pulls type, url, username, password and database (plus table for
 * the time query) from the datasource map. It opens its own connection through getConnection and
 * closes it with try-with-resources. SQL and parse failures are rethrown as
 * StoreManagementException naming the data store type and target.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDengineSourceUtils implements ISourceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineSourceUtils.class);

    /**
     * Only DataSourceType.TDENGINE is handled; any other type ends in an exception naming its L1
     * label. isUseDb decides whether the connection is bound to dsDatabase.
     */
    private Connection getConnection(DataSourceType dsType, String dsUrl, String dsUser, String dsPassword, String dsDatabase, boolean isUseDb) throws SQLException, ClassNotFoundException {
        if (DataSourceType.TDENGINE.equals(dsType)) {
            Properties properties = new Properties();
            // Driver options are automatic reconnect, UTF-8 text, and the login taken from the
            // datasource map.
            properties.setProperty("enableAutoReconnect", "true");
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            if (isUseDb) {
                properties.setProperty("dbname", dsDatabase);
            }

            // 设置数据库驱动
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            // Loading the driver class by name registers it with DriverManager before the
            // connection is requested.
            return DriverManager.getConnection(dsUrl, properties);
        }
        throw new StoreManagementException(String.format("数据源类型【%s】暂不支持", dsType.getL1()));
    }

    /**
     * 获取数据表名称列表
     *
     * @param datasource 数据源配置
     * @return 数据表名称列表
     * @throws StoreManagementException 自定义异常
     */
    @Override
    public List<String> getTableList(Map<String, Object> datasource) throws StoreManagementException {
        // Lists the supertables of the configured database and keeps only names starting with
        // device_tag_value_; an empty list means none matched.
        List<String> rows = new ArrayList<>();
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        // The connection is bound to the database because SHOW STABLES lists the supertables of
        // the current database.
        try (Connection conn = getConnection(dsType, dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement()) {
            try (ResultSet resultSet = stmt.executeQuery("SHOW STABLES")) {
                while (resultSet.next()) {
                    String tableName = resultSet.getString("stable_name");
                    if (tableName.startsWith("device_tag_value_")) {
                        rows.add(tableName);
                    }
                }
            }
        } catch (Exception e) {
            String message = String.format("数据存储类型【%s】获取数据库【%s】表名称列表失败", dsType.getL2(), dsDatabase);
            throw new StoreManagementException(message, e);
        }
        return rows;
    }

    /**
     * 获取数据库表第一条数据的时间戳
     *
     * @param datasource 数据源配置
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return 第一条数据的时间戳
     * @throws StoreManagementException 自定义异常
     */
    @Override
    public LocalDateTime getFirstTime(Map<String, Object> datasource, String startTime, String endTime) throws StoreManagementException {
        // When both bounds are given, the start time is returned as is and no query runs; a start
        // time given alone is ignored and the table is queried.
        if (StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)) {
            return LocalDateTime.parse(startTime, StoreConstant.DATE_TIME_DTF);
        }
        LocalDateTime firstTime = null;

        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");
        String dsTable = MapUtils.getString(datasource, "table");

        StringBuilder sb = new StringBuilder();
        // 组装SQL
        sb.append("SELECT FIRST(`time`) AS first_time")
                .append(" FROM `").append(dsDatabase).append("`.`").append(dsTable).append("` ");
        sb.append("WHERE 1 = 1");
        // The end bound is read as UTC+8 local time and sent as epoch milliseconds, so an end of
        // 08:00:00.000 on some day becomes the millisecond count of 00:00 UTC that day.
        if (StringUtils.isNotBlank(endTime)) {
            LocalDateTime qEndTime = LocalDateTime.parse(endTime, StoreConstant.DATE_TIME_DTF);
            sb.append(" AND `time` <= ").append(qEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        try (Connection conn = getConnection(dsType, dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement()) {

            try (ResultSet resultSet = stmt.executeQuery(sb.toString())) {
                while (resultSet.next()) {
                    String aFirstTime = resultSet.getString("first_time");
                    if (StringUtils.isNotBlank(aFirstTime)) {
                        // padZero brings the returned text to full hour, minute, second and
                        // millisecond fields before it is parsed with DATE_TIME_DTF.
                        firstTime = LocalDateTime.parse(padZero(aFirstTime), StoreConstant.DATE_TIME_DTF);
                    }
                }
            }
            // With no earliest row the end time is returned instead; if endTime was blank, that
            // parse fails and surfaces as the wrapped exception.
            return Objects.isNull(firstTime) ? LocalDateTime.parse(endTime, StoreConstant.DATE_TIME_DTF) : firstTime;
        } catch (Exception e) {
            String message = String.format("数据存储类型【%s】针对表【%s.%s】查询最小时间戳失败", dsType.getL2(), dsDatabase, dsTable);
            throw new StoreManagementException(message, e);
        }
    }

    /**
     * 获取集群节点列表
     *
     * @param datasource 数据源配置
     * @return 集群节点列表
     * @throws StoreManagementException 自定义异常
     */
    @Override
    public List<Map<String, Object>> getClusterNodeList(Map<String, Object> datasource) throws StoreManagementException {
        List<Map<String, Object>> rows = new ArrayList<>();
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        // Opened without a database because SHOW DNODES reports cluster-wide nodes.
        try (Connection conn = getConnection(dsType, dsUrl, dsUser, dsPassword, dsDatabase, false);
             Statement stmt = conn.createStatement()) {
            try (ResultSet resultSet = stmt.executeQuery("SHOW DNODES")) {
                while (resultSet.next()) {
                    String nodeId = resultSet.getString("id");
                    // Endpoints have the form host:port, so only the host part is kept; for
                    // example, node1:6030 gives node1.
                    String nodeName = resultSet.getString("endpoint").split(":")[0];
                    // Each node becomes a map with keys id and name, built as an anonymous HashMap
                    // subclass per row.
                    rows.add(new HashMap<String, Object>() {{
                        put("id", nodeId);
                        put("name", nodeName);
                    }});
                }

            }
        } catch (Exception e) {
            String message = String.format("数据存储【%s】执行【SHOW DNODES】查询失败", dsType.getL2());
            throw new StoreManagementException(message, e);
        }
        return rows;
    }

    // 补齐为 'yyyy-MM-dd HH:mm:ss.SSS' 格式
    private String padZero(String dtStr) {
        // Splits the date from the time at the space and pads the missing time fields, so 10
        // becomes 10:00:00.000 and 10:05 becomes 10:05:00.000.
        String[] tokens = dtStr.split(" ");
        String[] times = tokens[1].split(":");
        if (times.length == 1) {
            dtStr = tokens[0] + " " + times[0] + ":00:00.000";
        } else if (times.length == 2) {
            dtStr = tokens[0] + " " + times[0] + ":" + times[1] + ":00.000";
        }
        // Millisecond digits are right-padded to three, so 10:05:30.5 ends as 10:05:30.500, and
        // text with no fraction gains .000.
        if (dtStr.contains(".")) {
            String[] parts = dtStr.split("\\.");
            if (parts[1].length() == 1) {
                dtStr = parts[0] + "." + parts[1] + "00";
            } else if (parts[1].length() == 2) {
                dtStr = parts[0] + "." + parts[1] + "0";
            }
        } else {
            dtStr = dtStr + ".000";
        }
        return dtStr;
    }

    /**
     * Hex-encodes bytes as uppercase pairs, masking each byte to 0-255 and left-padding single
     * digits, so byte 10 becomes 0A; null or empty input returns null.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (Objects.isNull(bytes) || bytes.length <= 0) {
            return null;
        }
        for (byte aByte : bytes) {
            int v = aByte & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }
}
