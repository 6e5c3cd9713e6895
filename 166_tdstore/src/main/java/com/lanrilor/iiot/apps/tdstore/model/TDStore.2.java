package com.lanrilor.iiot.apps.tdstore.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStore extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDStore.class);

    static Connection conn = null;
    static String dbName = null;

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
                fieldValues.add(quoteLiteral(tbNameBuilder.toString()));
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
        if (timeStr == null || timeStr.length() == 23 || !timeStr.startsWith("1")) {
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
            if (endIndex > entityIdCustomPropertyIdCondition.size()) {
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
}
