/*
 * Serves as a data-model front end for InfluxDB, forwarding most service calls to one of two
 * models looked up by name in the record set's metadata: "iiot_influxdb_store" for data kept per
 * aggregation rule, and "iiot_influxdb" for connection tests and data-source browsing. Write,
 * aggregate and drop methods first turn the caller's aggregation name into an original rule id
 * through AggModelUtil and AggDataUtil. They then browse the store record for that id and call the
 * store method of the same name. The query methods instead read model_id and aggregation_rule_id
 * from the filter, derive the target id and rewrite the filter through DataModelUtils. No state is
 * kept between calls apart from the logger.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.AggDataUtil;
import com.lanrilor.iiot.apps.base.common.AggModelUtil;
import com.lanrilor.iiot.apps.base.common.DataModelUtils;
import com.lanrilor.iiot.apps.base.common.loki.KeyLogUtils;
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
 * Registered as a data model named iiot_influxdb_data_model; every service method takes the
 * RecordSet first and uses only its metadata to reach the other models.
 */
@Model(name = "iiot_influxdb_data_model", displayName = "influxdb的数据模型", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class InfluxDBDataModel extends BaseModel<InfluxDBDataModel> {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBDataModel.class);

    /**
     * Failures are swallowed: the connection parameters go to the key log as JSON and the stack
     * trace goes to slf4j, so the caller gets no sign that init failed.
     */
    @MethodService(description = "init")
    public void init(RecordSet rs, Map<String, Object> connectInfo) {
        try {
            // connectInfo is handed to the store's init unchanged.
            rs.getMeta().get("iiot_influxdb_store").call("init", connectInfo);
        } catch (Exception ex) {
            // The log model is looked up only on the failure path.
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.error(logRs, "设备服务-->聚合规则 influxdb初始化异常，参数" + JSONObject.toJSONString(connectInfo));
            logger.error("设备服务-->聚合规则 influxdb初始化异常", ex);
        }
    }

    /**
     * Always true, whatever the record set holds.
     */
    @MethodService(description = "是否是时序库")
    public Boolean isTimeSeries(RecordSet rs) {
        return true;
    }

    /**
     * Checks the connection through iiot_influxdb rather than the store; any exception becomes a
     * (false, exception text) tuple, so this method itself does not throw.
     */
    @MethodService(description = "testConnection")
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) {
        try {
            return rs.getMeta().get("iiot_influxdb").call("testConnection", connectMap);
        } catch (Exception ex) {
            logger.error("数据库【Influxdb】连通性测试失败", ex);
            return new Tuple<>(false, ex.toString());
        }
    }

    // region 插入数据

    @MethodService(description = "插入数据")
    public Boolean createData(RecordSet rs, String aggName, List<Map<String, Object>> dataList) {
        // An unknown aggregation name returns false before the store is touched.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if (modelMeta == null) {
            return false;
        }
        // The model id is mapped back to the original rule id, which is the key the store record
        // is browsed by; getAggRuleIdByName does the same mapping.
        String aggRuleId = AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
        // Any exception from the store propagates to the caller; otherwise the store's answer
        // (false when the write failed) is returned.
        return (Boolean) rs.getMeta().get("iiot_influxdb_store").browse(aggRuleId).call("createData", dataList);
    }
    
    // endregion

    // region 通用查询
    @MethodService(description = "查询聚合")
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Both filter parameters must be non-blank (not null, empty or whitespace) or an
        // AppException is thrown before any lookup.
        String modelId = (String) filter.getParameter("model_id");

        if (StringUtils.isBlank(modelId)) {
            throw new AppException("模型id不能为空");
        }

        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");

        if (StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("聚合规则id不能为空");
        }

        // The target id is derived from the original filter before the filter is replaced on the
        // next line; reversing these two steps would hand the rewritten filter to the id lookup.
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        filter = DataModelUtils.getSearchFilterTd(filter);

        // Field list, paging and order reach the store's searchData unchanged.
        return rs.getMeta().get("iiot_influxdb_store").browse(aggModelIdBySearch).call("searchData", filter, properties, limit, offset, order);
    }

    /**
     * Uses the same validation and filter rewrite as searchData, so both methods see the same rows
     * for a given filter.
     */
    @MethodService(description = "查询数据总数")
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
        filter = DataModelUtils.getSearchFilterTd(filter);

        // The literal "exec_time" is passed to the store's countData as its second argument.
        return rs.getMeta().get("iiot_influxdb_store").browse(aggModelIdBySearch).call("countData", filter, "exec_time");
    }
    // endregion

    // region 聚合函数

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

    // endregion

    // region 删除表

    @MethodService(description = "删除表")
    public List<Map<String, Object>> dropTable(RecordSet rs, String aggName) {
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        }

        return rs.getMeta().get("iiot_influxdb_store").browse(aggRuleId).call("dropTable");
    }

    // endregion

    // region 统一执行聚合函数

    private List<Map<String, Object>> execStoreAgg(RecordSet rs, String function, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        // A null result from getAggRuleIdByName counts as blank here, which is how a missing rule
        // reaches the empty-list path.
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        }

        return rs.getMeta().get("iiot_influxdb_store").browse(aggRuleId).call(function, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Returns null for an unknown name; createData repeats this lookup inline but returns false
     * instead.
     */
    private String getAggRuleIdByName(RecordSet rs, String aggName) {
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if (modelMeta == null) {
            return null;
        }
        return AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
    }

    // endregion

    // region 数据源浏览

    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) {
        return rs.getMeta().get("iiot_influxdb").call("getDatabaseNames", dbConfigId, keyWord);
    }

    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) {
        return rs.getMeta().get("iiot_influxdb").call("searchTables", dbConfigId, database, keyWord, limit, offset);
    }

    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) {
        return rs.getMeta().get("iiot_influxdb").call("getSchema", dbConfigId, database, tableName);
    }

    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String tableName, int limit, int offset) {
        return rs.getMeta().get("iiot_influxdb").call("preview", dbConfigId, database, tableName, limit, offset);
    }

    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String tableName) {
        return rs.getMeta().get("iiot_influxdb").call("previewCount", dbConfigId, database, tableName);
    }

    /**
     * The sql text is passed through exactly as given.
     */
    @MethodService(name = "customQuery", description = "自定义sql查询")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String sql, Integer limit, Integer offset) {
        return rs.getMeta().get("iiot_influxdb").call("customQuery", dbConfigId, database, sql, limit, offset);
    }

    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String sql) {
        return rs.getMeta().get("iiot_influxdb").call("customQueryCount", dbConfigId, database, sql);
    }

    /**
     * Whatever the export call returns is discarded; requestId is forwarded as the last argument.
     */
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbConfigId, String database, String sql, String requestId) {
        rs.getMeta().get("iiot_influxdb").call("exportToExcel", dbConfigId, database, sql, requestId);
    }

    // endregion
}
