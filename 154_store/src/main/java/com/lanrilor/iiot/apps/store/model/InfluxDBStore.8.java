package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.iiot.apps.store.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

/**
 * InfluxDB数据库iot存储集成
 */
@Model(name = "iiot_influxdb", parent = "time_series_store", type = Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends BaseModel<InfluxDBStore>{

    /*********************************************库表方法start************************************/
    /**
     * 查询数据库表结构
     * @param rs
     * @param dbConfigId
     * @return
     */
    @MethodService(name = "getSchema", description = "查询某表表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            // 0.查询tag
            String tagSQL = String.format("SHOW TAG KEYS FROM %s", quoteIdentifier(tableName));
            QueryResult tagResults = influxDB.query(new Query(tagSQL, database));
            QueryResult.Result tagResult = tagResults.getResults().get(0);
            if(tagResult.getSeries() != null && tagResult.getSeries().size() != 0){
                QueryResult.Series series = tagResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                        row.put("tagType","string");
                    }
                    rowList.add(row);
                }
            }
            // 1. 查询字段
            String fieldSQL = String.format("SHOW FIELD KEYS FROM %s", quoteIdentifier(tableName));
            QueryResult fieldResults = influxDB.query(new Query(fieldSQL, database));
            QueryResult.Result fieldResult = fieldResults.getResults().get(0);
            if(fieldResult.getSeries() != null && fieldResult.getSeries().size() != 0){
                QueryResult.Series series = fieldResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column,v);
                    }
                    rowList.add(row);
                }
            }

            // 结果赋值
            Map<String, Object> result = new HashMap<>();
            result.put("data", toSchema(rowList));
            result.put("fields", getSchemaFieldsMap());
            result.put("columns", getSchemaColumnsMap());
            return result;
        } catch (Exception e) {
            throw new AppException("查询某表表结构失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 将标识符加双引号并转义
     * @param identifier
     * @return
     */
    private static String quoteIdentifier(String identifier) {
        String value = String.valueOf(identifier);
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * 查询数据转换为表结构
     * @param rowList
     */
    private List<Map<String, Object>> toSchema(List<Map<String, Object>> rowList){
        List<Map<String,Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rowList) {
            Map<String,Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // 赋值
                if("tagKey".equals(key) || "fieldKey".equals(key)){
                    map.put("COLUMN_NAME",value);
                }
                if("tagType".equals(key) || "fieldType".equals(key)){
                    map.put("DATA_TYPE",value);
                }
            }
            // 缺失字段默认值
            map.put("IS_NULLABLE","");
            map.put("CHARACTER_MAXIMUM_LENGTH","");
            map.put("COLUMN_KEY","");
            map.put("COLUMN_COMMENT","");
            result.add(map);
        }
        return result;
    }
    /**
     * 获取SchemaColumns格式数据
     * @return
     */
    private List<Map<String, Object>> getSchemaColumnsMap(){
        Map<String, Object> columnMap = getColumns();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> map = new HashMap<>();
            map.put("displayName", column.getValue());
            map.put("name", column.getKey());
            map.put("custom", "true");
            map.put("minWidth","120");
            columnsMapList.add(map);
        }
        return columnsMapList;
    }

    /**
     * 获取SchemaFields格式数据
     * @return
     */
    private Map<String, Object> getSchemaFieldsMap(){
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_influxdb";
        Map<String, Object> columnMap = getColumns();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", appName);
            propertyMap.put("attrs", new HashMap<>());
            propertyMap.put("dataType", "String");
            propertyMap.put("display", true);
            propertyMap.put("displayName", column.getValue());
            propertyMap.put("id", String.format("%s.%s@Property", appName, column.getKey()));
            propertyMap.put("maxValue", 240);
            propertyMap.put("metaType", "Property");
            propertyMap.put("modelName", "iiot_data_query");
            propertyMap.put("modelType", "iiot_data_query");
            propertyMap.put("name", column.getKey());
            propertyMap.put("readonly", false);
            propertyMap.put("required", false);
            result.put(column.getKey(), propertyMap);
        }
        return result;
    }

    /**
     * 获取字段，手动新建固定的字段
     * @return
     */
    private static Map<String, Object> getColumns() {
        Map<String, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("COLUMN_NAME", "字段名称");
        columnMap.put("COLUMN_COMMENT", "字段描述");
        columnMap.put("DATA_TYPE", "字段类型");
        columnMap.put("CHARACTER_MAXIMUM_LENGTH", "字段长度");
        columnMap.put("IS_NULLABLE", "是否可为空");
        columnMap.put("COLUMN_KEY", "是否主键");
        return columnMap;
    }

    /**
     * 查询数据库表数据预览（全字段）
     * @param rs
     * @param dbConfigId
     * @param tableName
     * @return
     */
    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String tableName, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String previewSQL = String.format("SELECT * FROM %s.%s.%s LIMIT %d OFFSET %d", quoteIdentifier(database), quoteIdentifier("autogen"), quoteIdentifier(tableName), limit, offset);
            QueryResult results = influxDB.query(new Query(previewSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);

            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }
            return rowList;
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 查询数据库表数据预览总数
     * @param rs
     * @param dbConfigId
     * @return
     */
    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String previewSQL = String.format("SELECT count(*) FROM %s.%s.%s", quoteIdentifier(database), quoteIdentifier("autogen"), quoteIdentifier(tableName));
            QueryResult results = influxDB.query(new Query(previewSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);

            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }
            // 获取count字段结果
            String countKey = null;
            if(CollectionUtils.isNotEmpty(rowList)){
                Set<String> keys = rowList.get(0).keySet();
                countKey = keys.stream().filter(key -> !"time".equals(key)).findFirst().orElse(null);
            }
            return StringUtils.isNotBlank(countKey) ? MapUtils.getLongValue(rowList.get(0), countKey,0L) : 0L;
        } catch (Exception e) {
            throw new AppException("预览某表数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 自定义SQL查询数据库数据预览（全字段）
     * @param rs
     * @param dbConfigId
     * @param sql
     * @param limit
     * @param offset
     * @return
     */
    @MethodService(name = "customQuery", description = "自定义SQL查询数据")
    public List<Map<String, Object>> customQuery(RecordSet rs,String dbConfigId, String database, String sql, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if(StringUtils.isBlank(sql)){
            throw new AppException("查询SQL不能为空");
        }
        if(Objects.isNull(limit) || limit <= 0){
            limit = 1000;
        }
        if(Objects.isNull(offset) || offset <= 0){
            offset = 0;
        }
        InfluxDB influxDB = null;
        try {
            sql = sql.replaceAll(";", "");
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            // 查询语句中不包含limit和offset的才需要手动加上分页参数，否则不需要
            Pattern pattern = Pattern.compile("\\b(limit|offset)\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(sql);
            if(!matcher.find()){
                sql += String.format(" LIMIT %d OFFSET %d", limit, offset);
            }
            QueryResult results = influxDB.query(new Query(sql, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            // 查询成功并且返回的结果不为空
            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }
            return rowList;
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 自定义SQL查询数据总数
     * @param rs
     * @param dbConfigId
     * @param sql
     * @return
     */
    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs,String dbConfigId, String database, String sql) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if(StringUtils.isBlank(sql)){
            throw new AppException("查询SQL不能为空");
        }
        InfluxDB influxDB = null;
        try {
            sql = sql.replaceAll(";", "");
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String countSQL = String.format("SELECT count(*) FROM (%s)", sql);
            QueryResult results = influxDB.query(new Query(countSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            // 查询成功并且返回的结果不为空
            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }
            // 获取count字段结果
            String countKey = null;
            if(CollectionUtils.isNotEmpty(rowList)){
                Set<String> keys = rowList.get(0).keySet();
                countKey = keys.stream().filter(key -> !"time".equals(key)).findFirst().orElse(null);
            }
            return StringUtils.isNotBlank(countKey) ? MapUtils.getLongValue(rowList.get(0), countKey,0L) : 0L;
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 自定义SQL查询数据Excel导出
     * @param rs
     * @param dbConfigId
     * @param sql
     * @param requestId
     */
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs,String dbConfigId, String database, String sql, String requestId) throws SQLException {
        Integer max_limit = 200000;
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, max_limit + 1, 0);
        if(CollectionUtils.isEmpty(queryMapList)){
            throw new AppException("未查询到相关数据");
        }
        if(queryMapList.size() > max_limit){
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            // 缓存存储提醒数据
            String key = String.format("iiot:tempmsg:exportToExcel:%s",requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            redisRs.call("setString", key, msg, 2*60L);
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);

        rs.getMeta().get("iiot_importexportexcel").call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }

    /**
     * 获取数据库连接名称
     * @param rs
     * @return
     */
    public String getDatabase(RecordSet rs){
        return dbName;
    }

    static String dbName = null;

    /**
     * 获取数据库连接名称
     * @param dbConfigMap
     * @return
     */
    private String  getDbName(Map<String, Object> dbConfigMap){
        String connectType = MapUtils.getString(dbConfigMap, "connect_type");
        if("ip".equals(connectType) || StringUtils.isBlank(connectType)){
            return MapUtils.getString(dbConfigMap, "database");
        }else if("http".equals(connectType)){
            String url = MapUtils.getString(dbConfigMap, "url");
            return DbUtils.getDbNameFromInfluxdbHttpUrl(url);
        }else{
            throw new AppException("不支持的connectType：" + connectType);
        }
    }

}
