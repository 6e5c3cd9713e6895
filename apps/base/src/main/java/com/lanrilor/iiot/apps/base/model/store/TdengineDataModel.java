/*
 * Exposes TDengine storage operations as model services by forwarding calls through rs.getMeta().
 * The connection test goes to iiot_tdengine, isTimeSeries answers locally, and every other call
 * goes to iiot_tdengine_store. Calls tied to an aggregation rule first resolve the aggregation
 * name to a model meta, then turn its id into the original rule id, and browse the store record
 * with that id before calling the store method. Search and count instead take both the target id
 * and a rewritten filter from DataModelUtils. All aggregate functions share one helper that passes
 * the function name through as the store method name. Database, table, preview and custom SQL
 * calls reach the store unbrowsed, with their arguments passed on unchanged.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.lanrilor.iiot.apps.base.common.AggDataUtil;
import com.lanrilor.iiot.apps.base.common.AggModelUtil;
import com.lanrilor.iiot.apps.base.common.DataModelUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tdengine的数据模型
 */
@Model(name = "iiot_tdengine_data_model", displayName = "tdengine的数据模型"
    , displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class TdengineDataModel extends BaseModel<TdengineDataModel> {
    /**
     * Only init, testConnection, dropTable and the aggregate helper log anything. Failures in the
     * other methods propagate to the caller.
     */
    private final static Logger logger = LoggerFactory.getLogger(TdengineDataModel.class);

    @MethodService(description = "init")
    public void init(RecordSet rs, Map<String, Object> connectInfo) {
        // Any exception from the store's init is logged and swallowed, so the caller gets no
        // signal that initialisation failed.
        try {
            // The call goes to the store model itself, not a browsed record, and connectInfo is
            // passed on unchanged.
            rs.getMeta().get("iiot_tdengine_store").call("init", connectInfo);
        } catch (Exception ex) {
            logger.error("初始化失败", ex);
        }
    }

    @MethodService(description = "是否是时序库")
    public Boolean isTimeSeries(RecordSet rs) {
        // This is a constant answer with no lookup, which marks this backend as a time-series
        // store.
        return true;
    }

    @MethodService(description = "testConnection")
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) {
        // The cast sits inside the try, so a wrong return type also ends up as a (false, message)
        // result instead of escaping.
        try {
            // This targets iiot_tdengine, not iiot_tdengine_store like the rest of this class.
            return (Tuple<Boolean, String>) rs.getMeta().get("iiot_tdengine").call("testConnection", connectMap);
        } catch (Exception ex) {
            logger.error("数据库【TDengine】连通性测试失败", ex);
            // The raw Tuple carries false plus the exception's toString, which is its class name
            // followed by its message.
            return new Tuple(false, ex.toString());
        }
    }

    @MethodService(description = "插入数据")
    public Boolean createData(RecordSet rs, String aggName, List<Map<String, Object>> dataList) {
        // If no model matches aggName, the method returns false without touching the store. Unlike
        // execStoreAgg, nothing is logged here.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if(modelMeta == null){
            return false;
        }
        // The store record is addressed by the original rule id derived from the model id, not by
        // the model id itself.
        String aggRuleId = AggDataUtil.transFinalId2OriginalId(modelMeta.getId());

        return (Boolean) rs.getMeta().get("iiot_tdengine_store").browse(aggRuleId).call("createData", dataList);
    }

    @MethodService(description = "查询聚合")
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A null, empty or whitespace model_id parameter throws AppException before any store
        // access.
        String modelId = (String) filter.getParameter("model_id");
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("模型id不能为空");
        }

        // This is the same blank check for aggregation_rule_id. Both values are only validated
        // here, and the whole filter is what reaches DataModelUtils.
        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if (StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("聚合规则id不能为空");
        }

        // The store record to browse is derived from rs and the filter, not from the two
        // parameters just checked.
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        // The filter is rewritten for TDengine before it is passed on, and the original filter is
        // not sent to the store.
        Filter searchFilter = DataModelUtils.getSearchFilterTd(filter);

        // limit, offset and order are forwarded as given, including null.
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_tdengine_store").browse(aggModelIdBySearch).call("searchData", searchFilter, properties, limit, offset, order);
    }

    @MethodService(description = "查询数据总数")
    public Long countData(RecordSet rs, Filter filter) {
        // The validation and id derivation match searchData step for step, so a count and a page
        // built from the same filter hit the same store record. Keep both methods in step when
        // changing either.
        String modelId = (String) filter.getParameter("model_id");
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("模型id不能为空");
        }

        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if (StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("聚合规则id不能为空");
        }

        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        Filter searchFilter = DataModelUtils.getSearchFilterTd(filter);

        return (Long) rs.getMeta().get("iiot_tdengine_store").browse(aggModelIdBySearch).call("countData", searchFilter);
    }

    @MethodService(description = "获取max值")
    public List<Map<String, Object>> max(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Each aggregate wrapper passes a literal that must equal a method name on the store,
        // because execStoreAgg uses it directly as the call name. For example, max calls the
        // store's "max".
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

    @MethodService(description = "删除表")
    public List<Map<String, Object>> dropTable(RecordSet rs, String aggName){
        // This is the same lookup as the aggregate functions. A missing rule is logged and yields
        // an empty list instead of an exception.
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        if(StringUtils.isBlank(aggRuleId)){
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        }
        // The store's dropTable runs on the record browsed by the original rule id and takes no
        // further arguments.
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_tdengine_store").browse(aggRuleId).call("dropTable");
    }

    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) {
        // Unlike the aggregation calls, no record is browsed here. The config id and database
        // travel as plain arguments.
        return (List<Object>) rs.getMeta().get("iiot_tdengine_store").call("searchTables", dbConfigId, database, keyWord, limit, offset);
    }

    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) {
        return (List<Object>) rs.getMeta().get("iiot_tdengine_store").call("getDatabaseNames", dbConfigId, keyWord);
    }

    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) {
        return (Map<String, Object>) rs.getMeta().get("iiot_tdengine_store").call("getSchema", dbConfigId, database, tableName);
    }

    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String tableName, int limit, int offset) {
        // limit and offset are primitive ints here, so callers cannot pass null, unlike
        // searchTables and customQuery.
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_tdengine_store").call("preview", dbConfigId, database, tableName, limit, offset);
    }

    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String tableName) {
        return (Long) rs.getMeta().get("iiot_tdengine_store").call("previewCount", dbConfigId, database, tableName);
    }

    @MethodService(name = "customQuery", description = "自定义sql查询")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String sql, Integer limit, Integer offset) {
        // The SQL text is forwarded verbatim, along with the nullable limit and offset.
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_tdengine_store").call("customQuery", dbConfigId, database, sql, limit, offset);
    }

    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String sql) {
        // This pairs with customQuery. It receives the same config, database and SQL, but no limit
        // or offset.
        return (Long) rs.getMeta().get("iiot_tdengine_store").call("customQueryCount", dbConfigId, database, sql);
    }

    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbConfigId, String database, String sql, String requestId) {
        // Any result returned by the store call is discarded. requestId is forwarded unchanged.
        rs.getMeta().get("iiot_tdengine_store").call("exportToExcel", dbConfigId, database, sql, requestId);
    }

    /**
     * function doubles as the store method name. A blank resolved rule id is logged, and the
     * method returns a new empty ArrayList that the caller may modify.
     */
    private List<Map<String, Object>> execStoreAgg(RecordSet rs, String function, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        if(StringUtils.isBlank(aggRuleId)){
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        }

        // The store method receives entityIds, customPropertyIds, startTime and endTime in that
        // fixed order, any of which may be null.
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_tdengine_store").browse(aggRuleId).call(function, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 根据聚合名称获取原始聚合规则id, 找不到模型时返回null
     */
    private String getAggRuleIdByName(RecordSet rs, String aggName) {
        // Callers test the result with isBlank, so a blank converted id is treated as not found in
        // the same way as null.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if(modelMeta == null){
            return null;
        }

        return AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
    }
}
