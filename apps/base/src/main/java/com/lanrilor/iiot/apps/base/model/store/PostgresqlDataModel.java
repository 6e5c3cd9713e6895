/*
 * Forwards data-model calls to the "iiot_postgresql_store" model, which it fetches from the
 * RecordSet's meta registry on every call and keeps no state of its own beyond the static logger.
 * Calls that work on aggregated data first resolve an aggregation model through AggModelUtil. They
 * then turn that model's id into a rule id with AggDataUtil.transFinalId2OriginalId and browse the
 * store record with it before invoking the matching store method. Inserts give each row a new id
 * and normalise its time fields before handing the batch over. The database-browsing and
 * custom-SQL calls go to the store model without browsing a record.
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Postgresql的数据模型
 */
@Model(name = "iiot_postgresql_data_model", displayName = "Postgresql的数据模型", displayFormat = "{name}",isAutoLog = Bool.True, type = Model.ModelType.Data)
public class PostgresqlDataModel extends BaseModel<PostgresqlDataModel> {

    private static final Logger logger = LoggerFactory.getLogger(PostgresqlDataModel.class);

    /**
     * A store failure during init is logged and not rethrown, so this method returns normally
     * whether or not initialisation succeeded.
     */
    @MethodService(description = "init")
    public void init(RecordSet rs, Map<String,Object> connectInfo){
        try {
            rs.getMeta().get("iiot_postgresql_store").call("init", connectInfo);
        } catch (Exception ex) {
            logger.error("初始化失败", ex);
        }
    }



    @MethodService(description = "是否是时序库")
    public Boolean isTimeSeries(RecordSet rs){
        // A constant answer that does not depend on rs: this model always reports that it is not a
        // time-series store.
        return false;
    }

    /**
     * Any exception from the store call, including a failed cast of its reply, is caught, so the
     * caller always gets a pair: the store's own answer, or (false, the exception's text).
     */
    @MethodService(description = "testConnection")
    public Tuple<Boolean, String> testConnection(RecordSet rs,Map<String,Object> connectMap){
    	 try {
             return  (Tuple<Boolean, String>) rs.getMeta().get("iiot_postgresql_store").call("testConnection",connectMap);
         } catch (Exception ex) {
             logger.error("数据库【Postgresql】连通性测试失败",ex);
             return new Tuple<>(false,ex.toString());
         }
    }

    @MethodService(description = "插入数据")
    public Boolean createData(RecordSet rs,String aggName, List<Map<String,Object>> dataList){
        ModelMeta modelMeta=AggModelUtil.getModelById(rs,aggName);
        // An aggName that resolves to no model ends the insert with false before any row is
        // touched or any store call is made.
        if(modelMeta==null){
            return false;
        }
        String aggType=modelMeta.getAttrAsStr("agg_mode");
        String aggRuleId= AggDataUtil.transFinalId2OriginalId(modelMeta.getId());

        // 时间字段为long型或字符串时, 统一转换为毫秒格式
        for(Map<String, Object> dataItem : dataList) {
            // Every row gets a fresh generated id, replacing any id the caller set. The maps in
            // dataList are changed in place, so the caller sees the new ids and reformatted times
            // afterwards.
            dataItem.put("id", IdGenerator.nextId());

            // A String time is parsed by DateUtil.toDate and re-emitted through the same
            // millisecond formatter used for Long values, so both input forms reach the store in
            // the same shape.
            if(dataItem.get("time") instanceof String) {
                String time = dataItem.get("time").toString();
                Date date = DateUtil.toDate(time);
                dataItem.put("time", DateUtil.formatDateMilliSecond(date.getTime()));
            }

            // Only a Long epoch value is converted here. Values of other types, such as Integer or
            // Date, pass through unchanged.
            if(dataItem.get("time") != null && dataItem.get("time") instanceof Long){
                dataItem.put("time", DateUtil.formatDateMilliSecond((Long)dataItem.get("time")));
            }

            // Unlike time, the start_time, end_time and exec_time fields are converted only when
            // they hold a Long. A String value in these fields is sent to the store as given.
            if(dataItem.get("start_time") != null && dataItem.get("start_time") instanceof Long){
                dataItem.put("start_time", DateUtil.formatDateMilliSecond((Long)dataItem.get("start_time")));
            }

            if(dataItem.get("end_time") != null && dataItem.get("end_time") instanceof Long){
                dataItem.put("end_time", DateUtil.formatDateMilliSecond((Long)dataItem.get("end_time")));
            }

            if(dataItem.get("exec_time") != null && dataItem.get("exec_time") instanceof Long){
                dataItem.put("exec_time", DateUtil.formatDateMilliSecond((Long)dataItem.get("exec_time")));
            }
        }
        // Browsing by the converted rule id makes the store calls below act on that aggregation
        // rule's data.
        RecordSet iiotGaussdbStore = rs.getMeta().get("iiot_postgresql_store").browse(aggRuleId);
        // The existence check is keyed on the triple time, entity_id and custom_property_id, and
        // it runs after normalisation. It sits outside the try below, so an exception here reaches
        // the caller instead of becoming false.
        List<Map<String, Object>> checkMapList = (List<Map<String, Object>>) iiotGaussdbStore.call("checkExistsData", dataList,Arrays.asList("time","entity_id","custom_property_id"));
       
        // The store's answer is returned, and a failed insert the store throws is logged and gives
        // false, so a caller can tell a stored batch from a rejected one, such as a unique-key conflict.
        try {
			return (Boolean) iiotGaussdbStore.call("createData", dataList);
		} catch (Exception e) {
			logger.error("Mysql存储异常, 如果是唯一键冲突，可忽略，数据:{}",dataList,e);
			return false;
		}
    }

    @MethodService(description = "查询数据")
    public List<Map<String,Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Both model_id and aggregation_rule_id must be present in the filter. StringUtils.isBlank
        // rejects null, empty and whitespace-only values alike with an AppException.
        String modelId = (String) filter.getParameter("model_id");
        if(StringUtils.isBlank(modelId)) {
            throw new AppException("模型id不能为空");
        }

        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if(StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("聚合规则id不能为空");
        }

        // DataModelUtils derives both the store record id and a separate search filter from the
        // caller's filter. Limit, offset and order are passed to the store unchanged.
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        Filter searchFilter = DataModelUtils.getSearchFilter(filter);
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_postgresql_store").browse(aggModelIdBySearch).call("searchData",searchFilter,properties,limit, offset, order);
    }

    @MethodService(description = "查询聚合")
    public Long countData(RecordSet rs,  Filter filter) {
        // The same checks and the same id and filter derivation as searchData, so a count matches
        // the rows a search with the same filter would page through.
        String modelId = (String) filter.getParameter("model_id");
        if(StringUtils.isBlank(modelId)) {
            throw new AppException("模型id不能为空");
        }

        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        if(StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("聚合规则id不能为空");
        }

        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        Filter searchFilter = DataModelUtils.getSearchFilter(filter);
        return (Long) rs.getMeta().get("iiot_postgresql_store").browse(aggModelIdBySearch).call("countData",searchFilter);
    }

    /**
     * The aggregate methods from max through state differ only in the function name they pass to
     * execStoreAgg, and that name becomes the store method invoked. An aggName that does not
     * resolve gives an empty list, not an exception.
     */
    @MethodService(description = "获取max值")
    public List<Map<String,Object>> max(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"max",aggName,entityIds,customPropertyIds,startTime,endTime);
    }


    @MethodService(description = "获取min值")
    public List<Map<String,Object>> min(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"min",aggName,entityIds,customPropertyIds,startTime,endTime);
    }


    @MethodService(description = "获取sum值")
    public List<Map<String,Object>> sum(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"sum",aggName,entityIds,customPropertyIds,startTime,endTime);
    }
    @MethodService(description = "获取avg值")
    public List<Map<String,Object>> avg(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"avg",aggName,entityIds,customPropertyIds,startTime,endTime);
    }
    @MethodService(description = "获取first值")
    public List<Map<String,Object>> first(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"first",aggName,entityIds,customPropertyIds,startTime,endTime);
    }
    @MethodService(description = "获取last值")
    public List<Map<String,Object>> last(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"last",aggName,entityIds,customPropertyIds,startTime,endTime);
    }

    @MethodService(description = "获取spread值")
    public List<Map<String,Object>> spread(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"spread",aggName,entityIds,customPropertyIds,startTime,endTime);
    }


    @MethodService(description = "获取middle值")
    public List<Map<String,Object>> middle(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"middle",aggName,entityIds,customPropertyIds,startTime,endTime);
    }
    @MethodService(description = "获取count值")
    public List<Map<String,Object>> count(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"count",aggName,entityIds,customPropertyIds,startTime,endTime);
    }
    @MethodService(description = "获取discount值")
    public List<Map<String,Object>> discount(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"discount",aggName,entityIds,customPropertyIds,startTime,endTime);
    }
    @MethodService(description = "获取variance值")
    public List<Map<String,Object>> variance(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"variance",aggName,entityIds,customPropertyIds,startTime,endTime);
    }

    @MethodService(description = "获取stddev值")
    public List<Map<String,Object>> stddev(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"stddev",aggName,entityIds,customPropertyIds,startTime,endTime);
    }

    @MethodService(description = "获取state值")
    public List<Map<String,Object>> state(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        return execStoreAgg(rs,"state",aggName,entityIds,customPropertyIds,startTime,endTime);
    }

    @MethodService(description = "删除表")
    public List<Map<String,Object>> dropTable(RecordSet rs, String aggName){
        // Uses the same rule-id lookup as the aggregate methods. When no rule is found, it logs
        // the name and returns an empty list without calling the store.
        String aggRuleId=getAggRuleIdByName(rs,aggName);
        if(StringUtils.isBlank(aggRuleId)){
            logger.error("聚合服务, 找不到该聚合规则:{}",aggName);
            return new ArrayList<>();
        }
        return (List<Map<String, Object>>) rs.getMeta().get("iiot_postgresql_store").browse(aggRuleId).call("dropTable");
    }
    /**
     * Connection-level metadata calls pass dbConfigId and the other arguments to the store model
     * in order, with no record browsed.
     */
    @MethodService(name = "getDatabaseNames",description = "查询数据库名称列表")
	public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) {
		return (List<Object>) rs.getMeta().get("iiot_postgresql_store").call("getDatabaseNames", dbConfigId, keyWord);
	}
    @MethodService(name = "getpgsqlSchemas",description = "查询数据库名称列表")
    public List<Object> getpgsqlSchemas(RecordSet rs, String dbConfigId, String dbName, String keyWord) {
        return (List<Object>) rs.getMeta().get("iiot_postgresql_store").call("getpgsqlSchemas", dbConfigId, dbName, keyWord);
    }
    @MethodService(name = "searchTables",description = "查询数据库表信息列表")
	public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String keyWord, Integer limit, Integer offset) {
		return (List<Object>) rs.getMeta().get("iiot_postgresql_store").call("searchTables", dbConfigId, database, databaseSchemaName, keyWord, limit, offset);
	}
    @MethodService(name = "getSchema",description = "查询表结构")
	public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName) {
		return (Map<String, Object>) rs.getMeta().get("iiot_postgresql_store").call("getSchema", dbConfigId, database, databaseSchemaName, tableName);
	}
    @MethodService(name = "preview",description = "预览某表数据")
	public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName, int limit, int offset) {
		return (List<Map<String, Object>>) rs.getMeta().get("iiot_postgresql_store").call("preview", dbConfigId, database, databaseSchemaName, tableName, limit, offset);
	}
    @MethodService(name = "previewCount",description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String tableName) {
        return (Long) rs.getMeta().get("iiot_postgresql_store").call("previewCount", dbConfigId, database, databaseSchemaName, tableName);
    }
	@MethodService(name = "customQuery",description = "自定义sql查询")
	public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql, Integer limit, Integer offset) {
		return ((List<Map<String, Object>>) rs.getMeta().get("iiot_postgresql_store").call("customQuery", dbConfigId, database, databaseSchemaName, sql, limit, offset));
	}
    @MethodService(name = "customQueryCount",description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql) {
        return ((Long) rs.getMeta().get("iiot_postgresql_store").call("customQueryCount", dbConfigId, database, databaseSchemaName, sql));
    }
	@MethodService(name = "exportToExcel",description = "自定义SQL查询数据Excel导出")
	public void exportToExcel(RecordSet rs, String dbConfigId, String database, String databaseSchemaName, String sql, String requestId) {
		rs.getMeta().get("iiot_postgresql_store").call("exportToExcel", dbConfigId, database, databaseSchemaName, sql, requestId);
	}

    /**
     * 调用存储服务
     */
    private List<Map<String,Object>> execStoreAgg(RecordSet rs, String function, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        // The function argument is the store's method name. For example, max(rs, "a", ids, props,
        // 1000L, 2000L) becomes call("max", ids, props, 1000L, 2000L) on the browsed rule record.
        // Unlike createData, the times are passed on as raw Long values, with no formatting.
        String aggRuleId=getAggRuleIdByName(rs,aggName);
        if(StringUtils.isBlank(aggRuleId)){
            logger.error("聚合服务, 找不到该聚合规则:{}",aggName);
            return new ArrayList<>();
        }

        return (List<Map<String, Object>>) rs.getMeta().get("iiot_postgresql_store").browse(aggRuleId).call(function, entityIds,customPropertyIds,startTime,endTime);
    }
    private String getAggRuleIdByName(RecordSet rs,String aggName){
        // The aggName is looked up through AggModelUtil.getModelById and the model id is converted
        // to the rule id. The method returns null when no model is found, and callers test the
        // result with isBlank, so a blank converted id is treated the same as a missing model.
        ModelMeta modelMeta=AggModelUtil.getModelById(rs,aggName);
        if(modelMeta==null){
            return null;
        }
        return AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
    }
}
