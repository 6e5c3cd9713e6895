/*
 * Exposes data-query services that forward each request to a database model, looked up by name
 * through the record set's meta, and wrap the results in response maps for a grid view. Each
 * forwarding method checks whether the model name is the GaussDB or PostgreSQL constant. Those two
 * models receive an extra schema-name argument, while any other model gets the shorter argument
 * list. Preview and custom query results pass through getLoadView, which takes column names from
 * the first returned row or, for an empty result, from the table's schema. It then builds field
 * descriptors and a grid view from those names. Export error messages are read back separately
 * from Redis by request id.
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
 * Registered as the data model iiot_data_query. Each service method takes the caller's RecordSet
 * first and uses its meta to reach the delegate model.
 */
@SuppressWarnings({"unused", "unchecked", "rawtypes"})
@Model(name = "iiot_data_query", type = Model.ModelType.Data, displayName = "数据查询模型")
public class DataQuery extends BaseModel<DataQuery> {

    public DataQuery() {
    }

    // Copies the delegate's data and fields unchanged and wraps its columns list as the body of a
    // grid view keyed iiot_data_query_table_grid. Any other entries of the delegate's map are
    // dropped.
    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbModelName, final String dbConfigId, final String database,
                                         final String databaseSchemaName, final String tableName) {
        Map<String, Object> schemaMapList;
        // Only the two schema-aware models take databaseSchemaName; for any other model the
        // parameter is ignored.
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName) ||
                DataQueryConstant.IIOT_PGSQL_DATA_MODEL.equals(dbModelName)) {
            // If the delegate returns null, the get calls below throw NullPointerException.
            schemaMapList = (Map<String, Object>) rs.getMeta().get(dbModelName)
                    .call("getSchema", dbConfigId, database, databaseSchemaName, tableName);
        } else {
            schemaMapList = (Map<String, Object>) rs.getMeta().get(dbModelName)
                    .call("getSchema", dbConfigId, database, tableName);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", schemaMapList.get("data"));
        result.put("fields", schemaMapList.get("fields"));
        final List<Map<String, Object>> columnMapList = (List<Map<String, Object>>) schemaMapList.get("columns");
        Map<String, Object> viewMap = new HashMap<>();
        final String gridKey = "iiot_data_query_table_grid";
        // Double-brace initialisation creates anonymous HashMap subclasses, which is why gridKey
        // and columnMapList are final. The resulting shape is {grid: {view_id, body: {type: grid,
        // columns}}}.
        viewMap.put("grid", new HashMap<String, Object>() {{
            this.put("view_id", gridKey);
            this.put("body", new HashMap<String, Object>() {{
                this.put("type", "grid");
                this.put("columns", columnMapList);
            }});
        }});
        result.put("views", viewMap);
        return result;
    }

    // Fetches one page of rows, passing limit and offset through unchanged, and merges the fields
    // and views built by getLoadView alongside data.
    @MethodService(name = "preview", description = "预览某表数据")
    public Map<String, Object> preview(RecordSet rs, String dbModelName, final String dbConfigId, final String database,
                                       final String databaseSchemaName, final String tableName, int limit, int offset) {
        List<Map<String, Object>> previewMapList;
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName) ||
                DataQueryConstant.IIOT_PGSQL_DATA_MODEL.equals(dbModelName)) {
            previewMapList = (List<Map<String, Object>>) rs.getMeta().get(dbModelName)
                    .call("preview", dbConfigId, database, databaseSchemaName, tableName, limit, offset);
        } else {
            previewMapList = (List<Map<String, Object>>) rs.getMeta().get(dbModelName)
                    .call("preview", dbConfigId, database, tableName, limit, offset);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", previewMapList);
        final String gridKey = "iiot_data_query_preview_grid";
        // Passing tableName lets getLoadView fall back to the table schema when the page is empty,
        // so an empty table still gets its column headers.
        Map<String, Object> loadViewData = getLoadView(rs, gridKey, previewMapList, dbModelName,
                dbConfigId, database, tableName);
        // getLoadView only ever puts fields and views, so this never overwrites data.
        result.putAll(loadViewData);
        return result;
    }

    // Returns the total row count computed by the delegate. The Long cast throws
    // ClassCastException if the delegate returns another numeric type such as Integer.
    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbModelName, final String dbConfigId, final String database,
                             final String databaseSchemaName, final String tableName) {
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName) ||
                DataQueryConstant.IIOT_PGSQL_DATA_MODEL.equals(dbModelName)) {
            return (Long) rs.getMeta().get(dbModelName)
                    .call("previewCount", dbConfigId, database, databaseSchemaName, tableName);
        }
        return (Long) rs.getMeta().get(dbModelName)
                .call("previewCount", dbConfigId, database, tableName);
    }

    // Same flow as preview, but for arbitrary SQL. limit and offset are boxed and may be null;
    // they are forwarded as they are.
    @MethodService(name = "customQuery", description = "自定义sql查询")
    public Map<String, Object> customQuery(RecordSet rs, String dbModelName, final String dbConfigId,
                                           final String database, final String databaseSchemaName,
                                           final String sql, Integer limit, Integer offset) {
        List<Map<String, Object>> queryMapList;
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName) ||
                DataQueryConstant.IIOT_PGSQL_DATA_MODEL.equals(dbModelName)) {
            queryMapList = (List<Map<String, Object>>) rs.getMeta().get(dbModelName)
                    .call("customQuery", dbConfigId, database, databaseSchemaName, sql, limit, offset);
        } else {
            queryMapList = (List<Map<String, Object>>) rs.getMeta().get(dbModelName)
                    .call("customQuery", dbConfigId, database, sql, limit, offset);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", queryMapList);
        final String gridKey = "iiot_data_query_preview_grid";
        // With an empty table name, an empty query result makes getLoadView return an empty map,
        // so the response then carries only data.
        Map<String, Object> loadViewData = getLoadView(rs, gridKey, queryMapList, dbModelName,
                dbConfigId, database, "");
        result.putAll(loadViewData);
        return result;
    }

    // Its parameters list database before dbConfigId, unlike the sibling methods; both calls still
    // forward dbConfigId first.
    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbModelName, String database,
                                 String databaseSchemaName, String dbConfigId, String sql) {
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName) ||
                DataQueryConstant.IIOT_PGSQL_DATA_MODEL.equals(dbModelName)) {
            return (Long) rs.getMeta().get(dbModelName)
                    .call("customQueryCount", dbConfigId, database, databaseSchemaName, sql);
        }
        return (Long) rs.getMeta().get(dbModelName)
                .call("customQueryCount", dbConfigId, database, sql);
    }

    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Map<String, Object>> searchTables(RecordSet rs, String dbModelName, String dbConfigId,
                                                  String database, String databaseSchemaName, String keyWord, Integer limit,
                                                  Integer offset) {
        // A blank model name or config id returns a new empty list without contacting any model,
        // so callers never receive null from this check.
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName) ||
                DataQueryConstant.IIOT_PGSQL_DATA_MODEL.equals(dbModelName)) {
            return (List<Map<String, Object>>) rs.getMeta().get(dbModelName)
                    .call("searchTables", dbConfigId, database, databaseSchemaName, keyWord, limit, offset);
        }
        return (List<Map<String, Object>>) rs.getMeta().get(dbModelName)
                .call("searchTables", dbConfigId, database, keyWord, limit, offset);
    }

    // No schema branching here: every model receives the config id and keyword filter.
    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, final String dbModelName, final String dbConfigId,
                                         final String keyWord) {
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }
        return (List<Object>) rs.getMeta().get(dbModelName)
                .call("getDatabaseNames", dbConfigId, keyWord);
    }

    // Does not compare dbModelName with the constants; the caller decides which model receives
    // getGaussdbSchemas.
    @MethodService(name = "getGaussdbSchemas", description = "查询数据库名称列表")
    public List<Object> getGaussdbSchemas(RecordSet rs, final String dbModelName, final String dbConfigId,
                                          final String dbName, final String keyWord) {
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }
        return (List<Object>) rs.getMeta().get(dbModelName)
                .call("getGaussdbSchemas", dbConfigId, dbName, keyWord);
    }

    // Same as getGaussdbSchemas but invokes getpgsqlSchemas; the caller again chooses the target
    // model.
    @MethodService(name = "getpgsqlSchemas", description = "查询数据库名称列表")
    public List<Object> getpgsqlSchemas(RecordSet rs, final String dbModelName, final String dbConfigId,
                                        final String dbName, final String keyWord) {
        if (StringUtils.isBlank(dbModelName) || StringUtils.isBlank(dbConfigId)) {
            return new ArrayList<>();
        }
        return (List<Object>) rs.getMeta().get(dbModelName)
                .call("getpgsqlSchemas", dbConfigId, dbName, keyWord);
    }

    // Returns nothing. requestId is forwarded so that a message stored under it can later be read
    // by getExportToExcelMsg.
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbModelName, final String dbConfigId, final String database,
                              final String databaseSchemaName, final String sql, final String requestId) {
        if (DataQueryConstant.IIOT_GAUSSDB_DATA_MODEL.equals(dbModelName) ||
                DataQueryConstant.IIOT_PGSQL_DATA_MODEL.equals(dbModelName)) {
            rs.getMeta().get(dbModelName)
                    .call("exportToExcel", dbConfigId, database, databaseSchemaName, sql, requestId);
        } else {
            rs.getMeta().get(dbModelName)
                    .call("exportToExcel", dbConfigId, database, sql, requestId);
        }
    }

    @MethodService(name = "getExportToExcelMsg", description = "根据requestId获取自定义SQL查询数据Excel导出异常信息")
    public String getExportToExcelMsg(RecordSet rs, final String requestId) {
        RecordSet redisRs = rs.getMeta().get("redis_utils");
        // For request id r1 the key is iiot:tempmsg:exportToExcel:r1.
        final String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
        return (String) redisRs.call("getString", key);
    }

    /**
     * 初始化视图字段
     */
    private Map<String, Object> getLoadView(RecordSet rs, String gridKey, List<Map<String, Object>> datas, String dbModelName,
                                            final String dbConfigId, final String database, final String tableName) {
        Map<String, Object> result = new HashMap<>();
        Set<String> columnNames = new HashSet<>();
        // Empty result: column names come from the table schema, fetched with the three-argument
        // getSchema call (config, database, table).
        if (CollectionUtils.isEmpty(datas)) {
            // Custom queries pass an empty table name, so in that case no schema lookup happens
            // and the result has neither fields nor views.
            if (StringUtils.isBlank(tableName)) {
                return result;
            }
            Map<String, Object> schemaMapList = (Map<String, Object>)
                    rs.getMeta().get(dbModelName).call("getSchema", dbConfigId, database, tableName);
            if (MapUtils.isEmpty(schemaMapList)) {
                return result;
            }
            // Each column map must carry its name under name. A missing columns entry makes this
            // loop throw NullPointerException.
            for (Map<String, Object> columns : (List<Map<String, Object>>) schemaMapList.get("columns")) {
                columnNames.add((String) columns.get("name"));
            }
        } else {
            // Non-empty result: the first row's keys name the columns, so keys that appear only in
            // later rows get no column. Rows [{id:1, name:a}] give columns id and name. Column
            // order follows the set's iteration order, which need not match the query's column
            // order.
            Map<String, Object> dataMap = datas.get(0);
            columnNames = dataMap.keySet();
        }
        // Both helpers return null for an empty set, such as a schema with no columns. In that
        // case fields and views are present with null values.
        Map<String, Object> fields = getFieldsMap(columnNames);
        result.put("fields", fields);
        Map<String, Object> views = getViewMap(gridKey, columnNames);
        result.put("views", views);
        return result;
    }

    // Describes each column as a visible, editable, optional String property of iiot_data_query,
    // keyed by column name. For a column temp, the id is iiot_data_query_app.temp@Property.
    private Map<String, Object> getFieldsMap(Set<String> columnNames) {
        if (CollectionUtils.isEmpty(columnNames)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        final String appName = "iiot_data_query_app";
        for (final String key : columnNames) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", appName);
            propertyMap.put("attrs", new HashMap<String, Object>());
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

    // Builds the grid view from column names: each column uses the name as its display name and
    // has a minimum width of 120, stored as a string. The grid shape matches the one built in
    // getSchema.
    private Map<String, Object> getViewMap(String gridKey, Set<String> columnNames) {
        if (CollectionUtils.isEmpty(columnNames)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        final List<Map<String, Object>> columnsMapList = new ArrayList<>();
        for (final String key : columnNames) {
            Map<String, Object> columnMap = new HashMap<>();
            columnMap.put("displayName", key);
            columnMap.put("name", key);
            columnMap.put("custom", "true");
            columnMap.put("minWidth", "120");
            columnsMapList.add(columnMap);
        }
        // The anonymous subclass captures gridKey and columnsMapList, so both must stay
        // effectively final.
        result.put("grid", new HashMap<String, Object>() {{
            this.put("view_id", gridKey);
            this.put("body", new HashMap<String, Object>() {{
                this.put("type", "grid");
                this.put("columns", columnsMapList);
            }});
        }});
        return result;
    }
}
