/*
 * Exposes the iiot_oracle_data_model service methods by forwarding each call to the
 * iiot_oracle_store model, reached through rs.getMeta(). Inserts, aggregations and table drops
 * first turn a model name into an aggregation rule id through AggModelUtil and AggDataUtil, then
 * browse the store record with that id and call the store method of the same purpose. createData
 * rewrites time fields, asks the store which rows already exist, and splits the batch into one
 * bulk insert and per-row updates. searchData and countData require model_id and
 * aggregation_rule_id in the filter and let DataModelUtils choose the store record and rebuild the
 * filter. The class keeps no state besides its logger.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.lanrilor.iiot.apps.base.common.AggDataUtil;
import com.lanrilor.iiot.apps.base.common.AggModelUtil;
import com.lanrilor.iiot.apps.base.common.DataModelUtils;
import com.lanrilor.iiot.apps.base.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_oracle_data_model", displayName = "oracle的数据模型", displayFormat = "{name}", isAutoLog = Bool.True, type = SDK.Model.ModelType.Data)
public class OracleDataModel extends Model {
    private static final Logger logger = LoggerFactory.getLogger(OracleDataModel.class);

    @SDK.MethodService(description = "init")
    public void init(RecordSet rs, Map<String, Object> connectInfo) {
        try {
            // The connection map goes unchanged to the store's init; any exception is only logged,
            // so the caller gets no sign that initialisation failed.
            rs.getMeta().get("iiot_oracle_store").call("init", connectInfo);
        } catch (Exception ex) {
            logger.error("初始化失败", ex);
        }
    }

    @SDK.MethodService(description = "testConnection")
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) {
        try {
            // The store's result is cast straight to a Tuple of success flag and message.
            return ((Tuple<Boolean, String>) rs.getMeta().get("iiot_oracle_store").call("testConnection", connectMap));
        } catch (Exception ex) {
            logger.error("testConnection", ex);
            // A thrown exception becomes a failed Tuple whose message is the exception's toString,
            // so callers always receive a result instead of an exception.
            return new Tuple<>(false, ex.toString());
        }
    }

    @SDK.MethodService(description = "插入数据")
    public Boolean createData(RecordSet rs, String aggName, List<Map<String, Object>> dataList) {
        // Returns false when the aggregation model is not found or a store call reports a failure;
        // failures the store calls throw propagate as exceptions.
        boolean stored = true;
        // The aggregation name is resolved to its model meta the same way getAggRuleIdByName does
        // it, and a missing model makes the whole batch fail before any row is touched.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        if (modelMeta == null) {
            return false;
        } else {
            String aggRuleId = AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
            for (Map<String, Object> data : dataList) {
                // Every row gets a freshly generated id, replacing any id the caller supplied; the
                // caller's maps are modified in place.
                data.put("id", IdGenerator.nextId());
                // A String time is parsed and reformatted to millisecond precision; the result is
                // still a String, so the Long branch below does not convert it a second time.
                if (data.get("time") instanceof String) {
                    String time = data.get("time").toString();
                    Date date = DateUtil.toDate(time);
                    data.put("time", DateUtil.formatDateMilliSecond(date.getTime()));
                }
                if (data.get("time") != null && data.get("time") instanceof Long) {
                    data.put("time", DateUtil.formatDateMilliSecond((Long) data.get("time")));
                }
                // start_time, end_time and exec_time are rewritten only when they are Long epoch
                // milliseconds; values of any other type pass through unchanged.
                if (data.get("start_time") != null && data.get("start_time") instanceof Long) {
                    data.put("start_time", DateUtil.formatDateMilliSecond((Long) data.get("start_time")));
                }
                if (data.get("end_time") != null && data.get("end_time") instanceof Long) {
                    data.put("end_time", DateUtil.formatDateMilliSecond((Long) data.get("end_time")));
                }
                if (data.get("exec_time") != null && data.get("exec_time") instanceof Long) {
                    data.put("exec_time", DateUtil.formatDateMilliSecond((Long) data.get("exec_time")));
                }
            }
            // The store record is selected by the original rule id, so each call below acts on
            // that rule's data.
            RecordSet iiotMysqlStore = rs.getMeta().get("iiot_oracle_store").browse(aggRuleId);

            // 先根据时间、设备id和属性id过滤已经存在的数据
            List<Map<String, Object>> checkMapList = (List<Map<String, Object>>) iiotMysqlStore.call
                    ("checkExistsData", dataList, Arrays.asList("time", "entity_id", "custom_property_id"));
            // A null answer from checkExistsData is treated the same as an empty one, so the whole
            // batch is sent in one insert.
            if (Objects.isNull(checkMapList) || checkMapList.isEmpty()) {
                // 没有重复数据，直接全部插入
                stored = (Boolean) iiotMysqlStore.call("createData", dataList);
            } else {
                // 循环匹配，进行插入或更新
                List<Map<String, Object>> updateList = new ArrayList<>(); // 已经存在的数据
                List<Map<String, Object>> addList = new ArrayList<>(); // 不存在的数据
                for (Map<String, Object> data : dataList) {
                    String entityId = data.get("entity_id").toString();
                    String customPropertyId = (String) data.get("custom_property_id");
                    // The time was turned into a formatted string above, so it is converted back
                    // to epoch milliseconds to compare it with the Long times the store returns.
                    Long time = DateUtil.objToTimeMillis(data.get("time"));
                    Boolean existData = false;
                    // Each incoming row is checked against every existing row; once a match sets
                    // existData it stays true for the rest of the loop.
                    for (Map<String, Object> checkMap : checkMapList) {
                        String entityIdExist = checkMap.get("entity_id").toString();
                        String customPropertyIdExist = (String) checkMap.get("custom_property_id");
                        Long timeExist = (Long) checkMap.get("time");
                        // Entity ids are compared as strings, so an incoming Integer 7 matches a
                        // stored "7". For example, with entity 7, equal millisecond times and a
                        // null custom_property_id, the row counts as existing whatever property id
                        // the stored row has. With property "p1" against a stored "p2", it does
                        // not match and goes to addList.
                        if (entityIdExist.equals(entityId) && time.equals(timeExist)) {
                            if (customPropertyId == null) { // 如果不需要判断属性id，直接赋值为true就可以了
                                existData = true;
                            } else if (customPropertyId.equals(customPropertyIdExist)) {
                                existData = true;
                            }
                        }
                    }
                    if (existData) {
                        updateList.add(data);
                    } else {
                        addList.add(data);
                    }
                }
                // New rows go to the store in one createData call, and its result sets stored
                // before any updates run.
                if (!addList.isEmpty()) {
                    stored = (Boolean) iiotMysqlStore.call("createData", addList);
                }
                if (!updateList.isEmpty()) {
                    for (Map<String, Object> map : updateList) {
                        // The non-short-circuit &= still runs every remaining update after one
                        // returns false, and the method then returns false.
                        stored &= (Boolean) iiotMysqlStore.call("updateData", map);
                    }
                }
            }
        }
        return stored;
    }

    @SDK.MethodService(description = "查询数据")
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Both ids are only checked for presence here; choosing the store record from them is left
        // to DataModelUtils.getAggModelIdBySearch.
        Object modelId = filter.getParameter("model_id");
        if (StringUtils.isBlank((String) modelId)) {
            throw new UserException("模型id不能为空");
        }
        Object aggregationRuleId = filter.getParameter("aggregation_rule_id");
        if (StringUtils.isBlank((String) aggregationRuleId)) {
            throw new UserException("聚合规则id不能为空");
        }
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        // The store gets the filter built by getSearchFilter, not the caller's filter, together
        // with the caller's paging and ordering arguments unchanged.
        Filter searchFilter = DataModelUtils.getSearchFilter(filter);
        List<Map<String, Object>> dataList = ((List<Map<String, Object>>) rs.getMeta().get("iiot_oracle_store")
                .browse(aggModelIdBySearch)
                .call("searchData", searchFilter, properties, limit, offset, order));
        return dataList;
    }

    @SDK.MethodService(description = "查询聚合")
    public Long countData(RecordSet rs, Filter filter) {
        // The same two required filter parameters are checked here as in searchData, so both
        // methods fail with the same UserException messages.
        Object modelId = filter.getParameter("model_id");
        if (StringUtils.isBlank((String) modelId)) {
            throw new UserException("模型id不能为空");
        }
        Object aggregationRuleId = filter.getParameter("aggregation_rule_id");
        if (StringUtils.isBlank((String) aggregationRuleId)) {
            throw new UserException("聚合规则id不能为空");
        }
        String aggModelIdBySearch = DataModelUtils.getAggModelIdBySearch(rs, filter);
        Filter searchFilter = DataModelUtils.getSearchFilter(filter);
        // The store's result is cast to Long, which is the row count for the rebuilt filter.
        return ((Long) rs.getMeta().get("iiot_oracle_store")
                .browse(aggModelIdBySearch)
                .call("countData", searchFilter));
    }

    @SDK.MethodService(description = "获取max值")
    public List<Map<String, Object>> max(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Each aggregation method passes its own name as the store method to call, so max runs the
        // store's "max" with the same entity ids, property ids and time range.
        return execStoreAgg(rs, "max", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取min值")
    public List<Map<String, Object>> min(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "min", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取sum值")
    public List<Map<String, Object>> sum(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "sum", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取avg值")
    public List<Map<String, Object>> avg(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "avg", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取first值")
    public List<Map<String, Object>> first(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "first", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取last值")
    public List<Map<String, Object>> last(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "last", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取spread值")
    public List<Map<String, Object>> spread(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "spread", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取middle值")
    public List<Map<String, Object>> middle(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "middle", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取count值")
    public List<Map<String, Object>> count(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "count", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取discount值")
    public List<Map<String, Object>> discount(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "discount", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取variance值")
    public List<Map<String, Object>> variance(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "variance", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取standard值")
    public List<Map<String, Object>> standard(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "standard", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取state值")
    public List<Map<String, Object>> state(RecordSet rs, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return execStoreAgg(rs, "state", aggName, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "删除表")
    public List<Map<String, Object>> dropTable(RecordSet rs, String aggName) {
        // An unknown aggregation name is logged and answered with an empty list instead of an
        // exception.
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        } else {
            return (List<Map<String, Object>>) rs.getMeta().get("iiot_oracle_store")
                    .browse(aggRuleId)
                    .call("dropTable");
        }
    }


    private List<Map<String, Object>> execStoreAgg(RecordSet rs, String function, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        String aggRuleId = getAggRuleIdByName(rs, aggName);
        // A blank check also covers the null that getAggRuleIdByName returns for a missing model.
        if (StringUtils.isBlank(aggRuleId)) {
            logger.error("聚合服务, 找不到该聚合规则:{}", aggName);
            return new ArrayList<>();
        } else {
            // The function string is used as the store method name; for example, avg leads to
            // browse(ruleId).call("avg", entityIds, customPropertyIds, startTime, endTime).
            return (List<Map<String, Object>>) rs.getMeta().get("iiot_oracle_store")
                    .browse(aggRuleId)
                    .call(function, entityIds, customPropertyIds, startTime, endTime);
        }
    }

    private String getAggRuleIdByName(RecordSet rs, String aggName) {
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggName);
        // Null here tells callers that the name matched no aggregation model.
        if (modelMeta == null) {
            return null;
        }
        // The model's id is mapped back to the original rule id, which the store records are keyed
        // by.
        return AggDataUtil.transFinalId2OriginalId(modelMeta.getId());
    }
}
