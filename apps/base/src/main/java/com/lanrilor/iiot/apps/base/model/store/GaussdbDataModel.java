/*
 * A data model that fronts a Gaussdb store: almost every public method looks up the
 * "iiot_gaussdb_store" model from the record set's metadata and forwards its arguments to the
 * store method of the same name. Data methods first pick a store record. createData and the
 * aggregation and drop methods map an aggregation model to its original rule id. searchData and
 * countData take the record id that DataModelUtils derives from the filter. Catalogue, preview,
 * custom SQL and export methods call the store model directly with no record. No state is kept
 * between calls beyond the logger; only init, testConnection and createData catch store
 * exceptions.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.lanrilor.iiot.apps.base.common.AggDataUtil;
import com.lanrilor.iiot.apps.base.common.AggModelUtil;
import com.lanrilor.iiot.apps.base.common.DataModelUtils;
import com.lanrilor.iiot.apps.base.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_gaussdb_data_model", displayName = "Gaussdb的数据模型",
        displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class GaussdbDataModel extends BaseModel<GaussdbDataModel> {
    private static final Logger logger = LoggerFactory.getLogger(GaussdbDataModel.class);

    /**
     * Passes the connection info straight to the store's init. Any exception is logged and
     * swallowed, so a caller gets no signal of failure here and must use testConnection to learn
     * whether the connection works.
     */
    @MethodService(description = "init")
    public void init(RecordSet rs, Map<String, Object> connectInfo) {
        try {
            RecordSet first = rs.getMeta().get("iiot_gaussdb_store");
            first.call("init", connectInfo);
        } catch (Exception ex) {
            logger.error("初始化失败", ex);
        }
    }

    /**
     * Constant false, so callers treat this store as relational rather than time-series whatever
     * the connection holds.
     */
    @MethodService(description = "是否是时序库")
    public Boolean isTimeSeries(RecordSet rs) {
        return false;
    }

    /**
     * Returns the store's (success, message) tuple. An exception from the lookup or the call
     * becomes a false tuple carrying the exception text, so callers get a result instead of a
     * throw.
     */
    @MethodService(description = "testConnection")
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) {
        try {
            RecordSet first = rs.getMeta().get("iiot_gaussdb_store");
            // The unchecked cast sits inside the try, so a store result of another type throws
            // ClassCastException and also ends up as a false tuple.
            return (Tuple<Boolean, String>) first.call("testConnection", connectMap);
        } catch (Exception ex) {
            logger.error("数据库【Gaussdb】连通性测试失败", ex);
            return new Tuple<>(false, ex.toString());
        }
    }

    /**
     * Returns false when aggName resolves to no model. Otherwise it rewrites each row in the
     * caller's list in place before handing the whole list to the store record for the rule, so
     * the caller's maps are changed even if the insert fails.
     */
    @MethodService(description = "插入数据")
    public Boolean createData(RecordSet rs, String aggName, List<Map<String, Object>> dataList) {
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if (modelMeta == null) {
            return false;
        }
        modelMeta.getAttrAsStr("agg_mode");
        // The store record is keyed by the original rule id derived from the model id, not by the
        // model id itself, matching getAggRuleIdByName.
        String aggRuleId = AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
        for (Map<String, Object> dataItem : dataList) {
            // Any id already present in the row is overwritten, so submitting the same rows twice
            // yields new ids each time.
            dataItem.put("id", IdGenerator.nextId());
            // A String time is parsed and reformatted so every stored time has the same
            // millisecond format. The result is a String, so the Long branch below does not touch
            // it a second time.
            if (dataItem.get("time") instanceof String) {
                String time = dataItem.get("time").toString();
                Date date = DateUtil.toDate(time);
                dataItem.put("time", DateUtil.formatDateMilliSecond(date.getTime()));
            }
            // Only Long values are converted here; an Integer or Date time passes to the store
            // unchanged. For example, time = 1700000000000L becomes
            // DateUtil.formatDateMilliSecond(1700000000000L).
            if (dataItem.get("time") != null && dataItem.get("time") instanceof Long) {
                dataItem.put("time", DateUtil.formatDateMilliSecond((Long) dataItem.get("time")));
            }
            // Unlike time, start_time, end_time and exec_time are converted only when they are
            // Long; String values are left exactly as supplied.
            if (dataItem.get("start_time") != null && dataItem.get("start_time") instanceof Long) {
                dataItem.put("start_time", DateUtil.formatDateMilliSecond((Long) dataItem.get("start_time")));
            }
            if (dataItem.get("end_time") != null && dataItem.get("end_time") instanceof Long) {
                dataItem.put("end_time", DateUtil.formatDateMilliSecond((Long) dataItem.get("end_time")));
            }
            if (dataItem.get("exec_time") != null && dataItem.get("exec_time") instanceof Long) {
                dataItem.put("exec_time", DateUtil.formatDateMilliSecond((Long) dataItem.get("exec_time")));
            }
        }
        // The lookup and browse run outside the try, so a failure there propagates as an exception
        // instead of returning false.
        RecordSet record = rs.getMeta().get("iiot_gaussdb_store").browse(aggRuleId);
        try {
            // A store failure is logged together with the full data list and reported as false.
            // The log text says unique-key conflicts may be ignored, so a false result can also
            // mean the rows already exist.
            return (Boolean) record.call("createData", dataList);
        } catch (Exception e) {
            logger.error("Mysql存储异常, 如果是唯一键冲突，可忽略，数据:{}", dataList, e);
            return false;
        }
    }

    /**
     * Requires non-blank model_id and aggregation_rule_id parameters on the filter and throws
     * AppException otherwise. Limit, offset and order reach the store unchanged.
     */
    @MethodService(description = "查询数据")
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A non-String parameter fails this cast with ClassCastException before the blank check is
        // reached.
        String modelId = (String) filter.getParameter("model_id");
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("模型id不能为空");
        }
        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if (StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("聚合规则id不能为空");
        }
        // The two checked values serve only as guards here. The store record to query is whatever
        // DataModelUtils derives from the whole filter.
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        // The store receives the filter produced by getSearchFilter, not the caller's filter.
        Filter searchFilter = DataModelUtils.getSearchFilter(filter);
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_gaussdb_store")
                .browse(aggModelIdBySearch)
                .call("searchData", searchFilter, properties, limit, offset, order);
    }

    /**
     * Repeats searchData's validation and record selection, so a count and a search over the same
     * filter address the same store record with the same derived filter.
     */
    @MethodService(description = "查询聚合")
    public Long countData(RecordSet rs, Filter filter) {
        String modelId = (String) filter.getParameter("model_id");
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("模型id不能为空");
        }
        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if (StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("聚合规则id不能为空");
        }
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        Filter searchFilter = DataModelUtils.getSearchFilter(filter);
        return (Long) rs.getMeta().get("iiot_gaussdb_store")
                .browse(aggModelIdBySearch)
                .call("countData", searchFilter);
    }

    /**
     * Each aggregation method is a one-line delegate that passes its own name as the store method
     * to invoke. A new aggregation therefore needs a store method with exactly that name.
     * startTime and endTime are forwarded as raw Long values, with none of the formatting
     * createData applies.
     */
    @MethodService(description = "获取max值")
    public List<Map<String, Object>> max(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "max", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取min值")
    public List<Map<String, Object>> min(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "min", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取sum值")
    public List<Map<String, Object>> sum(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "sum", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取avg值")
    public List<Map<String, Object>> avg(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "avg", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取first值")
    public List<Map<String, Object>> first(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "first", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取last值")
    public List<Map<String, Object>> last(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "last", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取spread值")
    public List<Map<String, Object>> spread(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "spread", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取middle值")
    public List<Map<String, Object>> middle(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "middle", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取count值")
    public List<Map<String, Object>> count(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "count", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取discount值")
    public List<Map<String, Object>> discount(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "discount", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取variance值")
    public List<Map<String, Object>> variance(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "variance", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取stddev值")
    public List<Map<String, Object>> stddev(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "stddev", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "获取state值")
    public List<Map<String, Object>> state(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "state", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * An unknown rule is logged and answered with an empty list rather than an exception, the same
     * contract as execStoreAgg.
     */
    @MethodService(description = "删除表")
    public List<Map<String, Object>> dropTable(RecordSet rs, String aggName) {
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        }
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_gaussdb_store")
                .browse(aggRuleId)
                .call("dropTable");
    }

    /**
     * The catalogue methods from here down call the store model without browsing a record, so they
     * need no aggregation rule and take the connection config id explicitly.
     */
    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) {
        return (List) rs.getMeta().get("iiot_gaussdb_store").call("getDatabaseNames", dbConfigId, keyWord);
    }

    @MethodService(name = "getGaussdbSchemas", description = "查询数据库名称列表")
    public List<Object> getGaussdbSchemas(RecordSet rs, String dbConfigId, String dbName, String keyWord) {
        return (List) rs.getMeta().get("iiot_gaussdb_store").call("getGaussdbSchemas", dbConfigId, dbName, keyWord);
    }

    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String keyWord, Integer limit, Integer offset) {
        return (List) rs.getMeta().get("iiot_gaussdb_store").call("searchTables", dbConfigId, database, databaseSchemaName, keyWord, limit, offset);
    }

    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName) {
        return (Map<String, Object>) rs.getMeta().get("iiot_gaussdb_store").call("getSchema", dbConfigId, database, databaseSchemaName, tableName);
    }

    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName, int limit, int offset) {
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_gaussdb_store").call("preview", dbConfigId, database, databaseSchemaName, tableName, limit, offset);
    }

    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName) {
        return (Long) rs.getMeta().get("iiot_gaussdb_store").call("previewCount", dbConfigId, database, databaseSchemaName, tableName);
    }

    /**
     * The SQL text, limit and offset are forwarded as given; paging is left to the store.
     */
    @MethodService(name = "customQuery", description = "自定义sql查询")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql, Integer limit, Integer offset) {
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_gaussdb_store").call("customQuery", dbConfigId, database, databaseSchemaName, sql, limit, offset);
    }

    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql) {
        return (Long) rs.getMeta().get("iiot_gaussdb_store").call("customQueryCount", dbConfigId, database, databaseSchemaName, sql);
    }

    /**
     * Returns nothing; requestId is passed to the store with the query, and delivery of the export
     * is left to the store.
     */
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql, String requestId) {
        rs.getMeta().get("iiot_gaussdb_store").call("exportToExcel", dbConfigId, database, databaseSchemaName, sql, requestId);
    }

    /**
     * The function string is used as the store method name, so it must match a store method
     * exactly. An unknown rule gives an empty list, which callers cannot tell apart from an
     * aggregation that found no data.
     */
    private List<Map<String, Object>> execStoreAgg(RecordSet rs, String function, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        }
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_gaussdb_store")
                .browse(aggRuleId)
                .call(function, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Resolves aggName to the original rule id using the same lookup as createData. It returns
     * null when no model is found, and callers test for that with isBlank.
     */
    private String getAggRuleIdByName(RecordSet rs, String aggName) {
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if (modelMeta == null) {
            return null;
        }
        return AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
    }
}
