/*
 * Exposes data-query services that forward each call to another model, looked up by name through
 * rs.getMeta().get(dbModelName).call(...). Only when dbModelName equals IIOT_GAUSSDB_DATA_MODEL is
 * databaseSchemaName passed on; every other model gets the same call without it. Query results are
 * wrapped in maps under "data", "fields" and "views", where "views" describes a grid. getLoadView
 * builds those grid columns from the first result row, or from getSchema when there are no rows.
 * Excel export runs through the delegate, and any message about it is later read from the
 * redis_utils model by the same requestId.
 */
package com.lanrilor.iiot.apps.dataquery.model;

import com.lanrilor.iiot.apps.dataquery.common.DataQueryConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields, so every service works only on its arguments and the RecordSet it is given.
 */
@Model(name = "iiot_data_query",
        type = Model.ModelType.Data,
        displayName = "数据查询模型")
public class DataQuery extends BaseModel<DataQuery> {
    /**
     * The "data" and "fields" entries are copied unchanged from the delegate's getSchema result.
     * The grid uses the delegate's "columns" list as it is. If the delegate returns null, the gets
     * below throw NullPointerException.
     */
    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String,Object> getSchema(RecordSet rs, String dbModelName, String dbConfigId ,String database, String databaseSchemaName, String tableName) {
        //查询表结构
        Map<String, Object> schemaMapList = null;
        // The two calls differ only in the schema argument, so the argument order must match what
        // each delegate's getSchema expects.
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName)) {
            //huaweiDB模型
            schemaMapList = rs.getMeta().get(dbModelName).call("getSchema", dbConfigId, database, databaseSchemaName, tableName);
        } else {
            //常规关系模型
            schemaMapList = rs.getMeta().get(dbModelName).call("getSchema", dbConfigId, database, tableName);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", schemaMapList.get("data"));
        result.put("fields", schemaMapList.get("fields"));

        // Unlike preview, the column maps are not rebuilt from names; whatever the delegate put
        // under "columns" goes straight into the grid body.
        List<Map<String, Object>> columnMapList = (List<Map<String, Object>>) schemaMapList.get("columns");

        Map<String, Object> viewMap = new HashMap<>();
        String gridKey = "iiot_data_query_table_grid";
        // Double-brace initialisation creates anonymous HashMap subclasses; columnMapList and
        // gridKey are captured, which is why they are effectively final.
        viewMap.put("grid", new HashMap<String, Object>(){{
            put("view_id", gridKey);
            put("body", new HashMap<String, Object>(){{
                put("type", "grid");
                put("columns", columnMapList);
            }});
        }});
        result.put("views", viewMap);
        return result;
    }

    /**
     * limit and offset are passed through untouched; paging is left entirely to the delegate.
     */
    @MethodService(name = "preview", description = "预览某表数据")
    public Map<String,Object> preview(RecordSet rs, String dbModelName, String dbConfigId ,String database, String databaseSchemaName, String tableName, int limit, int offset) {
        List<Map<String, Object>> previewMapList = null;
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName)) {
            //huaweiDB模型
            previewMapList = rs.getMeta().get(dbModelName).call("preview", dbConfigId, database, databaseSchemaName, tableName, limit, offset);
        } else {
            //常规关系模型
            previewMapList = rs.getMeta().get(dbModelName).call("preview", dbConfigId, database, tableName, limit, offset);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", previewMapList);

        String gridKey = "iiot_data_query_preview_grid";
        //动态梳理views和fields视图视图
        Map<String, Object> loadViewData = getLoadView(rs, gridKey, previewMapList, dbModelName, dbConfigId, database, databaseSchemaName, tableName);
        // getLoadView only adds "fields" and "views", so "data" is kept. If it returns an empty
        // map, the result holds "data" alone.
        result.putAll(loadViewData);
        return result;
    }

    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbModelName, String dbConfigId ,String database, String databaseSchemaName, String tableName) {
        // The delegate must return a Long; any other numeric type fails the cast with
        // ClassCastException.
        Long count =
        DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName)? (Long) rs.getMeta().get(dbModelName).call("previewCount", dbConfigId, database, databaseSchemaName, tableName)
                : (Long) rs.getMeta().get(dbModelName).call("previewCount", dbConfigId, database, tableName);
        return count;
    }

    /**
     * The SQL text is handed to the delegate as given; this method neither parses nor checks it.
     */
    @MethodService(name = "customQuery", description = "自定义sql查询")
    public Map<String,Object> customQuery(RecordSet rs, String dbModelName, String dbConfigId ,String database, String databaseSchemaName, String sql, Integer limit, Integer offset) {
        List<Map<String, Object>> queryMapList = null;
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName)) {
            //huaweiDB模型
            queryMapList = rs.getMeta().get(dbModelName).call("customQuery", dbConfigId, database, databaseSchemaName, sql, limit, offset);
        } else {
            //常规关系模型
            queryMapList = rs.getMeta().get(dbModelName).call("customQuery", dbConfigId, database, sql, limit, offset);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", queryMapList);

        String gridKey = "iiot_data_query_preview_grid";
        //动态梳理views和fields视图视图
        Map<String, Object> loadViewData = getLoadView(rs, gridKey, queryMapList, dbModelName, dbConfigId, database, "");
        result.putAll(loadViewData);
        return result;
    }

    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbModelName, String database, String databaseSchemaName, String dbConfigId, String sql) {
        Long count =
                DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName)?(Long) rs.getMeta().get(dbModelName).call("customQueryCount", dbConfigId, database, databaseSchemaName, sql)
                        : (Long) rs.getMeta().get(dbModelName).call("customQueryCount", dbConfigId, database, sql);
        return count;
    }

    /*
    * 查询数据库表信息
    * */
    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Map<String, Object>> searchTables(RecordSet rs,
                                                  String dbModelName,
                                                  String dbConfigId,
                                                  String database,
                                                  String databaseSchemaName,
                                                  String keyWord,
                                                  Integer limit,
                                                  Integer offset) {
        // With no model or config there is nothing to dispatch to, so a new empty list is returned
        // instead of calling the delegate.
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }

        //查询数据库表列表
        List<Map<String, Object>> list =
                DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName)? (List<Map<String, Object>>) rs.getMeta().get(dbModelName).call("searchTables", dbConfigId, database, databaseSchemaName, keyWord, limit, offset)
                        : (List<Map<String, Object>>)rs.getMeta().get(dbModelName).call("searchTables", dbConfigId, database, keyWord, limit, offset);
        return list;
    }

    /*
     * 查询数据库名称列表
     * */
    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs,
                                                  String dbModelName,
                                                  String dbConfigId,
                                                  String keyWord) {
        // Same guard as searchTables; unlike it, the call is identical for every model, with no
        // schema argument.
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }

        //查询数据库名称列表
        List<Object> list = rs.getMeta().get(dbModelName).call("getDatabaseNames", dbConfigId, keyWord);
        return list;
    }

    /*
     * 查询GaussDB模式列表
     * */
    @MethodService(name = "getGaussdbSchemas", description = "查询数据库名称列表")
    public List<Object> getGaussdbSchemas(RecordSet rs,
                                         String dbModelName,
                                         String dbConfigId,
                                         String dbName,
                                         String keyWord) {
        // dbModelName is not compared with IIOT_GAUSSDB_DATA_MODEL here, so whichever model is
        // named receives getGaussdbSchemas.
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }

        //查询GaussDB模式列表
        List<Object> list = rs.getMeta().get(dbModelName).call("getGaussdbSchemas", dbConfigId, dbName, keyWord);
        return list;
    }

    /**
     * Returns nothing; the caller keeps requestId and later passes it to getExportToExcelMsg to
     * read any message.
     */
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbModelName, String dbConfigId, String database, String databaseSchemaName, String sql, String requestId) {
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL .equals(dbModelName)) {
            rs.getMeta().get(dbModelName).call("exportToExcel", dbConfigId, database, databaseSchemaName, sql, requestId);
        } else {
            rs.getMeta().get(dbModelName).call("exportToExcel", dbConfigId, database, sql, requestId);
        }
    }

    @MethodService(name = "getExportToExcelMsg", description = "根据requestId获取自定义SQL查询数据Excel导出异常信息")
    public String getExportToExcelMsg(RecordSet rs, String requestId) {
        RecordSet redisRs = rs.getMeta().get("redis_utils");
        // For requestId "abc" the key is "iiot:tempmsg:exportToExcel:abc". It must match the key
        // the export side writes.
        String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
        return (String) redisRs.call("getString", key);
    }

    /*
    * 动态梳理views和fields视图
    * */
    private Map<String, Object> getLoadView(RecordSet rs, String gridKey, List<Map<String, Object>> datas, String dbModelName, String dbConfigId, String database, String tableName) {
        // Passes a null databaseSchemaName, which only the IIOT_GAUSSDB_DATA_MODEL branch of the
        // full overload forwards.
        return getLoadView(rs, gridKey, datas, dbModelName, dbConfigId, database, null, tableName);
    }

    /**
     * Column names come either from the first data row or, when there are no rows, from the
     * schema's "columns" entries. fields and views are then built from the same set, so they
     * always list the same columns.
     */
    private Map<String, Object> getLoadView(RecordSet rs, String gridKey, List<Map<String, Object>> datas, String dbModelName, String dbConfigId, String database, String databaseSchemaName, String tableName) {
        Map<String, Object> result = new HashMap<>();
        Set<String> columnNames = new HashSet<>();

        //判断数据是否为空
        if (CollectionUtils.isEmpty(datas)) {
            //判断表名是否为空
            if (StringUtils.isBlank(tableName)) {
                // No rows and no table to describe, so the caller gets neither fields nor views.
                return result;
            }

            //查询表结构
            Map<String, Object> schemaMapList = DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName)
                    ? (Map<String, Object>) rs.getMeta().get(dbModelName).call("getSchema", dbConfigId, database, databaseSchemaName, tableName)
                    : (Map<String, Object>) rs.getMeta().get(dbModelName).call("getSchema", dbConfigId, database, tableName);

            if (MapUtils.isEmpty(schemaMapList)) {
                return result;
            }
            // Only each column's "name" is used; two columns with the same name collapse into one
            // entry of the set.
            List<Map<String, Object>> columnList = (List<Map<String, Object>>) schemaMapList.get("columns");

            for (Map<String, Object> columns : columnList) {
                String columnKey =  (String) columns.get("name");
                columnNames.add(columnKey);
            }
        } else {
            // Only the first row's keys are used, so a key that appears only in later rows gets no
            // grid column.
            Map<String, Object> dataMap = datas.get(0);
            // columnNames becomes the row's own key-set view, so grid column order follows that
            // map's iteration order rather than the query's select order.
            columnNames = dataMap.keySet();
        }
        //fields
        Map<String, Object> fields = getFieldsMap(columnNames);
        result.put("fields", fields);

        //views
        Map<String, Object> views = getViewMap(gridKey, columnNames);
        result.put("views", views);
        return result;
    }

    /**
     * Each column name becomes a property descriptor of type String, keyed by that name. For key
     * "temp" the id is "iiot_data_query_app.temp@Property".
     */
    private Map<String, Object> getFieldsMap(Set<String> columnNames) {
        if (CollectionUtils.isEmpty(columnNames)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_data_query_app";
        for (String key : columnNames) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", appName);
            propertyMap.put("attrs", new HashMap<>());
            propertyMap.put("dataType", "String");
            propertyMap.put("display", true);
            propertyMap.put("displayName", key);
            propertyMap.put("id", String.format("%s.%s@Property", appName, key));
            propertyMap.put("maxValue", 240);
            propertyMap.put("metaType", "Property");
            propertyMap.put("modelName", "iiot_data_query");
            propertyMap.put("modelType", "iiot_data_query");
            propertyMap.put("name", key);
            propertyMap.put("readonly", false);
            propertyMap.put("required", false);
            result.put(key, propertyMap);
        }
        return result;
    }

    /**
     * Returns null for an empty set, like getFieldsMap. Otherwise it emits one grid column per
     * name, with displayName equal to name.
     */
    private Map<String, Object> getViewMap(String gridKey, Set<String> columnNames) {
        if (CollectionUtils.isEmpty(columnNames)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        for (String key : columnNames) {
            Map<String, Object> columnMap = new HashMap<>();
            columnMap.put("displayName", key);
            columnMap.put("name", key);
            // "custom" and "minWidth" are stored as strings ("true", "120"), not as a boolean and
            // an int.
            columnMap.put("custom", "true");
            columnMap.put("minWidth", "120");
            columnsMapList.add(columnMap);
        }
        // Same grid shape as in getSchema, but built with the caller's gridKey, so preview and
        // customQuery share "iiot_data_query_preview_grid".
        result.put("grid", new HashMap<String, Object>(){{
            put("view_id", gridKey);
            put("body", new HashMap<String, Object>(){{
                put("type", "grid");
                put("columns", columnsMapList);
            }});
        }});
        return result;
    }
}
