/*
 * Connects to TD servers through the com.taosdata REST JDBC driver, both to list databases with
 * their super tables as a two-level tree and to copy one super table's definition from a source
 * server to a target server. getDatabaseTableList runs "show databases", then reconnects once per
 * database, with dbname set, to run "show stables". createTable checks the configured names,
 * creates the database on the target, reconnects into it, and copies the source's "SHOW CREATE
 * STABLE" output when the target lacks the table. Both paths read query results as maps from
 * column label to value, built by processResult and createRowMap.
 */
package com.lanrilor.iiot.apps.backup.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdBackupBuilder implements IBackupBuilder {

    private static final Logger logger = LoggerFactory.getLogger(TdBackupBuilder.class);

    /**
     * Applied only to database names, because they go unquoted into SQL: "plant_01" matches, while
     * "plant-01" or an empty name does not.
     */
    private static final Pattern DATABASE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");


    /**
     * Read only by createTable: the source and target maps supply url, username and password, and
     * backupTableConfig supplies database and table.
     */
    private Map<String, Object> sourceDbConfig;
    private Map<String, Object> targetDbConfig;
    private Map<String, Object> backupTableConfig;
    private Map<String, Object> taskInfo;


    /**
     * Leaves every config map null, so on such an instance only getDatabaseTableList, which takes
     * its config as an argument, can run; createTable would throw NullPointerException.
     */
    public TdBackupBuilder() {}

    public TdBackupBuilder(Map<String, Object> taskInfo, Map<String,Object> sourceDbConfig, Map<String,Object> targetDbConfig, Map<String,Object> backupTableConfig){
        this.taskInfo = taskInfo;
        this.sourceDbConfig = sourceDbConfig;
        this.targetDbConfig = targetDbConfig;
        this.backupTableConfig = backupTableConfig;
    }


    /**
     * Builds level-1 nodes for each database, with id and label set to its name and children set
     * to level-2 nodes, one per super table; on SQLException it logs and returns an empty list.
     */
    @Override
    public List<Map<String,Object>> getDatabaseTableList(Map<String, Object> configs){
        // String.valueOf turns a missing key into the text "null" rather than throwing.
        String url = String.valueOf(configs.get("url"));
        String dbname = String.valueOf(configs.get("database"));
        String user = String.valueOf(configs.get("username"));
        String password = String.valueOf(configs.get("password"));

        try {
            // Loading the class lets DriverManager find the REST driver for the url.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        Properties properties = new Properties();
        properties.setProperty("enableAutoReconnect", "true");
        properties.setProperty("charset", "UTF-8");
        properties.setProperty("timezone", "UTC-8");
        properties.setProperty("user", user);
        properties.setProperty("password", password);

        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(url, properties);

            //查询所有数据库
            stmt = conn.createStatement();
            String sql = "show databases;";
            ResultSet resultSet = stmt.executeQuery(sql);
            //将数据库查询结果解析成list
            List<Map<String, Object>> databaseList = processResult(resultSet);

            List<Map<String, Object>> result = new ArrayList<>();
            //遍历数据库，组装关系树
            for (Map<String, Object> databaseItem : databaseList) {
                // Each row must carry a "name" column; without one this throws
                // NullPointerException, which the SQLException handler does not catch.
                String databaseName = databaseItem.get("name").toString();
                if ("information_schema".equals(databaseName) || "performance_schema".equals(databaseName)){
                    continue;
                }

                Map<String, Object> resultDatabase = new HashMap<>();
                resultDatabase.put("id", databaseName);
                resultDatabase.put("label", databaseName);
                resultDatabase.put("level", 1);

                //进入当前数据库查询所有的表
                properties.setProperty("dbname", databaseName);
                conn.close();
                conn = DriverManager.getConnection(url, properties);
                //查询该库下所有表，并解析成list
                stmt = conn.createStatement();
                String tableSql = "show stables;";
                ResultSet resultTableSet = stmt.executeQuery(tableSql);
                List<Map<String, Object>> tableListBySql = processResult(resultTableSet);
                if (tableListBySql == null){
                    tableListBySql = new ArrayList<>();
                }

                //遍历表，组装关系树
                for (Map<String, Object> tableItem : tableListBySql) {
                    // Renames stable_name to label and leaves any other columns in the node, e.g.
                    // database "plant" with stable "meters" gives id "plant|meters".
                    tableItem.put("label", tableItem.remove("stable_name"));
                    tableItem.put("id", databaseName + "|" + tableItem.get("label"));
                    tableItem.put("level", 2);
                }

                resultDatabase.put("children", tableListBySql);
                result.add(resultDatabase);
            }

            return result;

        } catch (SQLException e) {
            // One failed query ends the whole scan, and the partly built result is dropped in
            // favour of the empty list below.
            logger.error("td查询异常", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
        }
        return new ArrayList<>();
    }


    /**
     * Needs the four-argument constructor. The source connection opens directly in the backup
     * database, but the target first connects without dbname because that database may not exist
     * yet. Failures surface as IllegalArgumentException for bad names, RuntimeException wrapping
     * SQLException, or IllegalStateException when the copy fails.
     */
    public void createTable() {
        Properties sourceProperties =  getPropertyByConfig(sourceDbConfig);
        String sourceUrl = sourceDbConfig.get("url").toString();
        Properties targetProperties =  getPropertyByConfig(targetDbConfig);
        String targetUrl = targetDbConfig.get("url").toString();
        String database = backupTableConfig.get("database").toString();
        sourceProperties.setProperty("dbname", database);
        String table = backupTableConfig.get("table").toString();
        // Runs before any connection is opened, so a rejected name never reaches the formatted SQL
        // below.
        checkIdentifiers(database, table);

        try {
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        Connection sourceConn = null;
        Connection targetConn = null;
        Statement sourceStmt = null;
        Statement targetStmt = null;
        try {
            sourceConn = DriverManager.getConnection(sourceUrl, sourceProperties);
            targetConn = DriverManager.getConnection(targetUrl, targetProperties);
            sourceStmt = sourceConn.createStatement();
            targetStmt = targetConn.createStatement();
            //1.先在目标数据库中创建表空间
            String createDbSql = String.format("create database if not exists %s",database);
            targetStmt.execute(createDbSql);
            //2.切换到目标数据库
            targetProperties.setProperty("dbname", database);
            // Reconnects with dbname set so that the copied CREATE statement runs inside the new
            // database.
            targetConn.close();
            targetConn = DriverManager.getConnection(targetUrl, targetProperties);
            targetStmt = targetConn.createStatement();

            //3. 创建备份表
            if (!createTableIfNotExist(sourceConn, targetConn, table)) {
                throw new IllegalStateException("备份任务TD，创建备份表失败: " + table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (sourceConn != null) {
                try {
                    sourceConn.close();
                } catch (SQLException ignored) {
                }
            }
            if (targetConn != null) {
                try {
                    targetConn.close();
                } catch (SQLException ignored) {
                }
            }
            if (sourceStmt != null) {
                try {
                    sourceStmt.close();
                } catch (SQLException ignored) {
                }
            }
            if (targetStmt != null) {
                try {
                    targetStmt.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }


    //校验库名和表名能否用于拼接SQL
    private static void checkIdentifiers(String database, String table) {
        // The table name is checked more loosely, rejecting only empty names and backticks,
        // because the SHOW CREATE queries wrap it in backticks.
        if (!DATABASE_NAME_PATTERN.matcher(database).matches()) {
            throw new IllegalArgumentException("invalid database name: " + database);
        }
        if (table.isEmpty() || table.indexOf('`') >= 0) {
            throw new IllegalArgumentException("invalid table name: " + table);
        }
    }


    //判断目标表不存在就创建表
    private boolean createTableIfNotExist(Connection sourceConn, Connection targetConn, String tableName) {
        // An existing target table counts as success without comparing its definition to the
        // source.
        if (existsTable(targetConn, tableName)){
            return true;
        }
        // Asks the source for the DDL of the super table.
        String sql = String.format("SHOW CREATE STABLE `%s`",tableName);
        try (Statement sourceStmt = sourceConn.createStatement();
             Statement targetStmt = targetConn.createStatement()) {
            ResultSet createTableRs = sourceStmt.executeQuery(sql);
            List<Map<String, Object>> tableListBySql = processResult(createTableRs);
            for (Map<String, Object> createTableItem : tableListBySql) {
                // Each returned row must have a "Create Table" column; its statement is run as-is
                // on the target connection. Any exception, including a missing column, is logged
                // and turned into false.
                String createTableSql = createTableItem.get("Create Table").toString();
                targetStmt.execute(createTableSql);
            }
            return true;
        } catch (Exception e) {
            logger.error("备份任务TD，创建备份表失败,{}",tableName, e);
            return false;
        }
    }


    //判断td中是否存在某张表
    private boolean existsTable(Connection conn, String tableName){
        // Existence is judged only by whether this query throws, so a connection or permission
        // error also reads as "table missing".
        String sql = String.format("SHOW CREATE STABLE `%s`",tableName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    //根据备份配置信息获取连接TD的连接属性
    private Properties getPropertyByConfig(Map<String, Object> configs){
        // Gives the same connection settings as getDatabaseTableList but without url or dbname;
        // callers set dbname themselves where they need it.
        String user = String.valueOf(configs.get("username"));
        String password = String.valueOf(configs.get("password"));
        Properties properties = new Properties();
        properties.setProperty("enableAutoReconnect", "true");
        properties.setProperty("charset", "UTF-8");
        properties.setProperty("timezone", "UTC-8");
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        return properties;
    }

    /**
     * 处理查询结果,映射key=字段label或别名,value=值的结果列表
     *
     * @param resultSet 上一步中的执行结果
     * @return 方法执行结果
     */
    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        // A null result set yields an empty list rather than null, so callers can loop over the
        // result directly.
        if (Objects.isNull(resultSet)) {
            return new LinkedList<>();
        }

        List<Map<String, Object>> resultList = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> rowMap = createRowMap(resultSet);
            resultList.add(rowMap);
        }
        return resultList;
    }

    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        // JDBC columns are numbered from 1; if two columns share a label, the later one overwrites
        // the earlier in the map.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }
}
