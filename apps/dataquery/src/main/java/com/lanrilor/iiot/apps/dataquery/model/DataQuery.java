/*
 * Answers data-query requests by forwarding each one, by method name through rs.getMeta(), to the
 * data model named in dbModelName. It then reshapes the returned rows into a map with "data",
 * "fields" and "views" entries for a grid display. The GaussDB and PostgreSQL models also receive
 * the schema name; every other model is called without it. preview and customQuery share
 * getLoadView, which takes column names from the first row, or from the table schema when no rows
 * come back. It sorts them and builds one field descriptor and one grid column per name.
 */
package com.lanrilor.iiot.apps.dataquery.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_data_query"
        ,type = Model.ModelType.Data
        ,displayName = "数据查询模型"
)
public class DataQuery extends BaseModel<DataQuery> {

    private final static Logger LOGGER = LoggerFactory.getLogger(DataQuery.class);

    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String,Object> getSchema(RecordSet rs,String dbModelName,String dbConfigId,String database,String databaseSchemaName,String tableName){
        // The target model's getSchema map is expected to carry "data", "fields" and "columns";
        // getSchema passes the column list through unchanged, unlike preview and customQuery,
        // which generate their own.
        Map<String,Object> schemaMapList = getModelSchema(rs, dbModelName, dbConfigId, database, databaseSchemaName, tableName);
        //期望返回结构
        Map<String,Object> result = new HashMap<>();
        result.put("data",schemaMapList.get("data"));
        result.put("fields",schemaMapList.get("fields"));
        //组装views
        List<Map<String,Object>> columnMapList = (List<Map<String, Object>>) schemaMapList.get("columns");
        Map<String,Object> viewMap = new HashMap<>();
        String gridKey = "iiot_data_query_table_grid";
        viewMap.put("grid",
                new HashMap<String,Object>(){{
                    put("view_id",gridKey);
                    put("body",
                            new HashMap<String,Object>(){{
                                put("type","grid");
                                put("columns",columnMapList);
                            }}
                    );
                }}
        );
        result.put("views",viewMap);
        //给结果集排个序
        List<Map<String,Object>> dataList = (List<Map<String, Object>>) result.get("data");
        // Sorts the target model's own data list in place, so a null "data" entry throws
        // NullPointerException here. A row without COLUMN_NAME sorts as "" and so comes first. The
        // comparison is case-sensitive: "id", "Amount", "name" become "Amount", "id", "name".
        Collections.sort(dataList,(map1,map2)->{
            String name1 = (String)map1.getOrDefault("COLUMN_NAME","");
            String name2 = (String)map2.getOrDefault("COLUMN_NAME","");
            return name1.compareTo(name2);
        });
        return result;
    }

    @MethodService(name = "preview", description = "预览某表数据")
    public Map<String,Object> preview(RecordSet rs,String dbModelName, String dbConfigId, String database, String databaseSchemaName,String tableName, int limit, int offset){
        List<Map<String,Object>> previewMapList = null;
        // This two-name test recurs in every delegating method, so a new schema-aware model has to
        // be added to each one.
        if ("iiot_gaussdb_data_model".equals(dbModelName) || "iiot_postgresql_data_model".equals(dbModelName)){
            previewMapList = (List<Map<String, Object>>)
                    rs.getMeta().get(dbModelName).call("preview",dbConfigId,database,databaseSchemaName,tableName,limit,offset);
        }else {
            previewMapList = (List<Map<String, Object>>)
                    rs.getMeta().get(dbModelName).call("preview",dbConfigId,database,tableName,limit,offset);
        }
        //按列名给preview的每行结果排序
        List<Map<String,Object>> sortedMapList = new ArrayList<>();
        // Each row is copied into a TreeMap so its keys iterate alphabetically; a row holding a
        // null key would throw here, because TreeMap rejects null keys.
        for (Map<String,Object> map : previewMapList){
            Map<String,Object> sortedMap = new TreeMap<>(map);
            sortedMapList.add(sortedMap);
        }
        // The copies are written back into the list the target returned, so that list must be
        // mutable. Clearing only after the loop matters: clearing first would leave nothing to
        // copy.
        previewMapList.clear();
        previewMapList.addAll(sortedMapList);
        //期望返回结构
        Map<String,Object> result = new HashMap<>();
        result.put("data",previewMapList);
        String gridKey = "iiot_data_query_preview_grid";
        //添加fields
        Map<String , Object> loadViewData = getLoadView(rs, gridKey, previewMapList,dbModelName,dbConfigId,database,databaseSchemaName,tableName);
        result.putAll(loadViewData);
        return result;
    }

    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbModelName, String dbConfigId,String database, String databaseSchemaName,String tableName){
        if ("iiot_gaussdb_data_model".equals(dbModelName) || "iiot_postgresql_data_model".equals(dbModelName)){
            // The target must return a Long; any other numeric type fails this cast.
            return (Long) rs.getMeta().get(dbModelName)
                    .call("previewCount", dbConfigId,database,databaseSchemaName,tableName);
        }else {
            return (Long) rs.getMeta().get(dbModelName)
                    .call("previewCount",dbConfigId,database,tableName);
        }
    }

    @MethodService(name = "customQuery", description = "自定义sql查询")
    public Map<String,Object> customQuery(RecordSet rs,String dbModelName, String dbConfigId,String database, String databaseSchemaName,String sql, Integer limit, Integer offset){
        List<Map<String,Object>> queryMapList = null;
        // limit and offset are boxed here and go to the target unchanged, even when null.
        if ("iiot_gaussdb_data_model".equals(dbModelName) || "iiot_postgresql_data_model".equals(dbModelName)){
            queryMapList = (List<Map<String, Object>>)
                    rs.getMeta().get(dbModelName).call("customQuery",dbConfigId,database,databaseSchemaName,sql,limit,offset);
        }else {
            queryMapList = (List<Map<String, Object>>)
                    rs.getMeta().get(dbModelName).call("customQuery",dbConfigId,database,sql,limit,offset);
        }
        //期望返回结构
        Map<String,Object> result = new HashMap<>();
        result.put("data",queryMapList);
        String gridKey = "iiot_data_query_preview_grid";
        //添加fields
        Map<String , Object> loadViewData = getLoadView(rs, gridKey, queryMapList, dbModelName, dbConfigId,database,databaseSchemaName,"");
        result.putAll(loadViewData);
        return result;
    }

    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbModelName, String database,String databaseSchemaName, String dbConfigId, String sql){
        if ("iiot_gaussdb_data_model".equals(dbModelName) || "iiot_postgresql_data_model".equals(dbModelName)){
            return (Long) rs.getMeta().get(dbModelName)
                    .call("customQueryCount", dbConfigId,database,databaseSchemaName,sql);
        }else {
            return (Long) rs.getMeta().get(dbModelName)
                    .call("customQueryCount",dbConfigId,database,sql);
        }
    }

    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Map<String, Object>> searchTables(RecordSet rs, String dbModelName, String dbConfigId, String database,String databaseSchemaName,String keyWord, Integer limit, Integer offset){
        // With no model or config id, an empty list is returned and no model is called.
        if(StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)){
            return new ArrayList<>();
        }
        // A null or zero limit becomes 1000; other values, including negatives, and a null offset
        // pass through as given.
        if(limit == null || limit == 0) limit = 1000;
        if ("iiot_gaussdb_data_model".equals(dbModelName) || "iiot_postgresql_data_model".equals(dbModelName)){
            return (List<Map<String, Object>>) rs.getMeta().get(dbModelName).call("searchTables",dbConfigId,database,databaseSchemaName,keyWord,limit,offset);
        }else {
            return (List<Map<String, Object>>) rs.getMeta().get(dbModelName).call("searchTables",dbConfigId,database,keyWord,limit,offset);
        }
    }

    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbModelName, String dbConfigId, String keyWord) {
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }
        // No schema branching here: every model takes the same (dbConfigId, keyWord) arguments.
        return (List<Object>) rs.getMeta().get(dbModelName).call("getDatabaseNames", dbConfigId,keyWord);
    }

    @MethodService(name = "getGaussdbSchemas", description = "查询数据库名称列表")
    public List<Object> getGaussdbSchemas(RecordSet rs, String dbModelName, String dbConfigId, String dbName,String keyWord) {
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }
        // dbModelName is not checked against the GaussDB name, so this calls getGaussdbSchemas on
        // whichever model is named.
        return (List<Object>) rs.getMeta().get(dbModelName).call("getGaussdbSchemas", dbConfigId,dbName,keyWord);
    }

    @MethodService(name = "getpgsqlSchemas", description = "查询数据库名称列表")
    public List<Object> getpgsqlSchemas(RecordSet rs, String dbModelName, String dbConfigId, String dbName,String keyWord) {
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }
        // As above, the call goes to whatever model is named, whether or not it is the PostgreSQL
        // one.
        return (List<Object>) rs.getMeta().get(dbModelName).call("getpgsqlSchemas", dbConfigId,dbName,keyWord);
    }

    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbModelName, String dbConfigId,String database, String databaseSchemaName, String sql, String requestId){
        if ("iiot_gaussdb_data_model".equals(dbModelName) || "iiot_postgresql_data_model".equals(dbModelName)){
            // Nothing is returned; requestId is the only link to getExportToExcelMsg.
            rs.getMeta().get(dbModelName).call("exportToExcel", dbConfigId,database,databaseSchemaName,sql,requestId);
        }else {
            rs.getMeta().get(dbModelName).call("exportToExcel", dbConfigId,database,sql,requestId);
        }
    }

    @MethodService(name = "getExportToExcelMsg", description = "根据requestId获取自定义SQL查询数据Excel导出异常信息")
    public String getExportToExcelMsg(RecordSet rs,String requestId){
        RecordSet redisRs = rs.getMeta().get("redis_utils");
        // Builds the key from requestId: "abc" gives "iiot:tempmsg:exportToExcel:abc", and a null
        // id gives a key ending in "null".
        String key = String.format("iiot:tempmsg:exportToExcel:%s",requestId);
        return (String) redisRs.call("getString", key);
    }

    /**
     * The data model's own table schema; the schema models (GaussDB, PostgreSQL) take the schema name too.
     */
    private Map<String, Object> getModelSchema(RecordSet rs, String dbModelName, String dbConfigId, String database, String databaseSchemaName, String tableName) {
        // Any other name, including null, falls through to the three-argument call below.
        if ("iiot_gaussdb_data_model".equals(dbModelName) || "iiot_postgresql_data_model".equals(dbModelName)){
            return (Map<String, Object>)
                    rs.getMeta().get(dbModelName).call("getSchema",dbConfigId,database,databaseSchemaName,tableName);
        }
        return (Map<String, Object>)
                rs.getMeta().get(dbModelName).call("getSchema",dbConfigId,database,tableName);
    }

    /**
     * Returns an empty map when there are no rows and no table name, or when the schema lookup is
     * empty. Otherwise "fields" and "views" both follow the same alphabetical column order.
     */
    private Map<String, Object> getLoadView(RecordSet rs, String gridKey, List<Map<String, Object>> datas,String dbModelName, String dbConfigId,String database, String databaseSchemaName, String tableName) {
        Map<String, Object> result = new HashMap<>();
        /*
         *添加有序的columns
         */
        Set<String> sortedSet = new LinkedHashSet<>();
        Set<String> columnNames = new HashSet<>();
        if (CollectionUtils.isEmpty(datas)) {//查询列表数据为空的时候，直接通过传递进来的tableName去查询表结构
            if (StringUtils.isBlank(tableName)) {
                return result;
            }
            Map<String, Object> schemaMapList = getModelSchema(rs, dbModelName, dbConfigId, database, databaseSchemaName, tableName);
            if (MapUtils.isEmpty(schemaMapList)) {
                return result;
            }
            // The schema's "data" rows each supply one COLUMN_NAME; a schema map without "data"
            // throws NullPointerException in this loop.
            for (Map<String, Object> columns : (List<Map<String, Object>>) schemaMapList.get("data")) {
                columnNames.add((String) columns.get("COLUMN_NAME"));
            }
        } else {
            Map<String, Object> dataMap = datas.get(0);
            // Only the first row's keys are used, so a key that appears only in later rows gets no
            // field or column.
            columnNames = dataMap.keySet();
        }
        // Natural String order, case-sensitive: "Temp", "id" stays "Temp", "id". A null column
        // name would throw during sorting.
        columnNames.stream().sorted().forEach(sortedSet::add);
        //添加fields
        Map<String, Object> fields = getFieldsMap(sortedSet);
        result.put("fields",fields);
        //添加views
        Map<String , Object> views = getViewMap(gridKey,sortedSet);
        result.put("views",views);
        return result;
    }

    /**
     * 构造fields
     * */
    private Map<String, Object> getFieldsMap(Set<String> columnNames) {
        // An empty name set yields null, so the caller stores "fields" as null rather than
        // omitting it, for example when the schema's data list is empty.
        if (CollectionUtils.isEmpty(columnNames)){
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_data_query_app";
        for (String key : columnNames) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName",appName);
            propertyMap.put("attrs",new HashMap<String,Object>());
            // Every column is described as a String, whatever its actual database type.
            propertyMap.put("dataType","String");
            propertyMap.put("display",true);
            propertyMap.put("displayName",key);
            // Column "temp" gets the id "iiot_data_query_app.temp@Property".
            propertyMap.put("id",String.format("%s.%s@Property",appName,key));
            propertyMap.put("maxValue",240);
            propertyMap.put("metaType","Property");
            propertyMap.put("modelName","iiot_data_query");
            propertyMap.put("modelType","iiot_data_query");
            propertyMap.put("name",key);
            propertyMap.put("readonly",false);
            propertyMap.put("required",false);
            result.put(key,propertyMap);
        }
        return result;
    }

    /**
     * 构造列表视图
     * */
    private Map<String, Object> getViewMap(String gridKey, Set<String> columnNames) {
        if (CollectionUtils.isEmpty(columnNames)){
            // As with fields, an empty set stores "views" as null.
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        List<Map<String,Object>> columnsMapList = new ArrayList<>();
        for (String key : columnNames){
            Map<String,Object> columnMap = new HashMap<>();
            columnMap.put("displayName",key);
            columnMap.put("name",key);
            // Unlike the booleans in the field descriptors, custom and minWidth are stored as
            // strings.
            columnMap.put("custom","true");
            columnMap.put("minWidth","120");
            columnsMapList.add(columnMap);
        }
        // Builds the same grid/view_id/body nesting that getSchema builds, here with generated
        // columns.
        result.put("grid",
                new HashMap<String,Object>(){{
                    put("view_id",gridKey);
                    put("body",
                            new HashMap<String,Object>(){{
                                put("type","grid");
                                put("columns",columnsMapList);
                            }}
                    );
                }}
        );
        return result;
    }

}
