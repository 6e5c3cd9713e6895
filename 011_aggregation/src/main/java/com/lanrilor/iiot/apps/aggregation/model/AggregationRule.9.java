package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.ModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.poland.ConditionCustom;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_aggregation_rule", type = Model.ModelType.Buss, displayName = "聚合规则", displayFormat = "{name}", isAutoLog = Bool.True)
public class AggregationRule extends BaseModel<AggregationRule> {
    private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);

    @Property(displayName = "规则名称", dataType = DataType.STRING, length = 128, toolTips = "请输入规则名称", displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(displayName = "目标存储", dataType = DataType.MAP, store = false)
    private Map dest_store;

    /**
     * 同一个物实体，规则名称和规则id不能重复
     * @param rs
     * @param id
     * @param modelId
     * @param name
     * @param aggRuleId
     * @param entityId
     */
    private void checkEntityNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId, String entityId) {
        // A blank name or rule id skips the whole check, so such records are never tested for
        // duplicates.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(aggRuleId)) return;

        Filter filter = Filter.equal("model_id", modelId);
        filter.and(Filter.equal("entity_id", entityId));
        //只查询扩展类型的规则
        filter.and(Filter.equal("is_extended_type", true));
        Filter filterName = Filter.equal("name", name);
        // This matches rows where the name or the rule id collides, so one query finds both kinds
        // of duplicate.
        filterName.or(Filter.equal("aggregation_rule_id", aggRuleId));
        filter.and(filterName);
        // Only the first 1000 matching rows are examined.
        List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("name", "aggregation_rule_id", "is_extended_type", "entity_id"), 1000, 0, null);
        if (aggRuleList == null || aggRuleList.size() == 0) return;
        for (Map<String, Object> aggItem:aggRuleList){
            //自己
            if (StringUtils.isBlank(id)==false&&id.equals(aggItem.get("id"))) continue;

            Boolean isExtendedType = (Boolean)aggItem.get("is_extended_type");
            String entityIdByAgg = (String)aggItem.get("entity_id");
            //如果是扩展类型,不可创建同名或规则id的聚合规则
            if (isExtendedType!=null&&isExtendedType&&StringUtils.isBlank(entityId)==false){
                if (name.equals(aggItem.get("name"))){
                    throw new AppException("聚合规则名称："+name+"在物实体【"+entityIdByAgg+"】的聚合规则中已存在,请修改后重试");
                }
                if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))){
                    throw new AppException("聚合规则id："+aggRuleId+"在物实体【"+entityIdByAgg+"】的聚合规则中已存在,请修改后重试");
                }
                continue;
            }

            //如果当前实体规则不是 扩展规则 只需验证当前物实体下,包括创建同名或规则id的规则
            if (name.equals(aggItem.get("name"))){
                throw new AppException("聚合规则名称：【"+name+"】在当前设备所属物模型已存在,请修改后重试");
            }
            if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))){
                throw new AppException("聚合规则id：【"+aggRuleId+"】在当前设备所属物模型已存在,请修改后重试");
            }
        }
    }


    /**
     * 获取当前模型下所有可用的实体id
     * @param rs
     * @param modelId
     * @param entityId
     * @param aggRuleId
     * @return
     */
    public List<String> getEnableEntityId(RecordSet rs, String modelId, String entityId, String aggRuleId){
        Filter filterEntity = Filter.equal("model_id",modelId);
        if (StringUtils.isNotBlank(entityId))
            filterEntity.and(Filter.equal("id", entityId));

        filterEntity.and(Filter.equal("is_enable", "1"));
        List<Map<String, Object>> entityList =  rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);
        if (entityList==null||entityList.size()==0) return new ArrayList<>();

        List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString())
                .collect(Collectors.toList());

        if (StringUtils.isBlank(entityId)){
            // This runs only when entityId is blank; a given entityId is returned when it is
            // enabled, even if it already has this rule.
            Filter aggRuleFilter = Filter.equal("model_id",modelId);
            aggRuleFilter.and(Filter.equal("aggregation_rule_id",aggRuleId));
            aggRuleFilter.and(Filter.in("entity_id",entityIds));
            // With a blank entityId, this drops enabled entities of the model that already carry
            // this aggregation_rule_id, so the result holds only entities still free for it. The
            // search limit is the entity count, so at most one row per entity is expected.
            List<Map<String, Object>> aggEntityIdList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", aggRuleFilter, Arrays.asList("entity_id"), entityIds.size(), 0, null);
            if (aggEntityIdList.size()>0){
                List<String> entityIdsByAgg = aggEntityIdList.stream().map(bean -> bean.get("entity_id").toString())
                        .collect(Collectors.toList());
                // indexOf is linear per element, so this step grows with entities times existing
                // rules.
                entityIds = entityIds.stream().filter(bean -> entityIdsByAgg.indexOf(bean) < 0).collect(Collectors.toList());
            }
        }
        return entityIds;
    }

    /**
     * 判断condition是不是一个简易规则
     * @param rs
     * @param condition
     * @return
     */
    public Boolean hasEasyCondition(RecordSet rs, Object condition){
        if (condition==null || StringUtils.isBlank(condition.toString())) return false;
        String conditionStr = null;
        if (condition instanceof String){
            conditionStr = condition.toString();
        }else {
            // Non-string conditions are serialized to JSON so Filter.parse can read them.
            conditionStr = JSONObject.toJSONString(condition);
        }

        Filter filter = Filter.parse(conditionStr);
        // An empty filter is not easy. Any filter with more than one top-level item counts as
        // easy, and its items are not inspected.
        if (filter.size() == 0) return false;
        if (filter.size() != 1) {
            return true;
        }
        for (Object filterOp : filter) {
            Filter.FilterOp filterOpTemp = (Filter.FilterOp)filterOp;
            Object value = filterOpTemp.getValue();
            // The op value is round-tripped through JSON so that any value shape maps onto
            // ConditionCustom.
            ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
            //有一个不是简易规则
            if (StringUtils.isBlank(conditionCustom.property_id)) return false;
            // At least one side needs both a symbol and a value; for example, only left_symbol
            // with lvalue is enough.
            if ((StringUtils.isBlank(conditionCustom.left_symbol) || StringUtils.isBlank(conditionCustom.lvalue)) && (StringUtils.isBlank(conditionCustom.right_symbol) || StringUtils.isBlank(conditionCustom.rvalue))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 修改时更新历史数据执行状态
     * @param rs
     * @param newValues
     * @param oldAggRule
     */
    private void updateHistoryDatabaseExec(RecordSet rs, Map<String, Object> newValues, Map<String, Object> oldAggRule){
        // Updates without history_database_exec leave the history state alone.
        if (newValues.get("history_database_exec")==null) return;
        Boolean historyDatabaseExecNew = (Boolean) newValues.get("history_database_exec");
        // A missing old value counts as not executing, so the first true value starts execution.
        Boolean historyDatabaseExecOld =  (Boolean) oldAggRule.get("history_database_exec");
        if (historyDatabaseExecOld == null){
            historyDatabaseExecOld = false;
        }
        //更新时规则变为执行状态
        if (historyDatabaseExecNew && !historyDatabaseExecOld) {
            newValues.put("history_status", "executing");
            Map<String, Object> args = new HashMap<>();
            // The task arguments come from newValues only, so they are null for fields the update
            // does not carry.
            args.put("modelId", newValues.get("model_id"));
            args.put("aggRuleId", newValues.get("aggregation_rule_id"));
            args.put("entityId", newValues.get("entity_id"));
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_aggregation_rule", "execHistoryData1", null, args);
        } else if (!historyDatabaseExecNew && historyDatabaseExecOld) {
            //更新前是执行状态变为停止状态
            rs.call("stopExecHistory",rs.getId());
            newValues.put("history_status", "stop");
        }
    }


    /**
     * 当前规则被删除，如果没有其他规则是写这张表则删除目标表
     * @param rs
     * @param aggItem
     * @param deleteIds
     * @param aggModelId
     */
    private void dropDestTable(RecordSet rs, Map<String, Object> aggItem, List<String> deleteIds, String aggModelId){
        try {
            String destTable = (String)aggItem.get("agg_dest_table");
            if (StringUtils.isBlank(destTable)) return;
            // The deleted ids are excluded so that rules removed in the same batch do not keep the
            // table alive.
            Filter filterDestTable = Filter.notIn("id", deleteIds);
            filterDestTable.and(Filter.equal("agg_dest_table", destTable));
            Long countSize = (Long) rs.callSuper(AggregationRule.class, "count", filterDestTable);
            // The table is dropped only when no remaining rule writes to it.
            if (countSize!=0) return;
            ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
            if (modelMeta == null) return;
            Map<String, Object> dest_store = (Map<String, Object>)modelMeta.getAttr("dest_store");
            if (MapUtils.isEmpty(dest_store)) return;
            // The data model that owns the table is resolved from the model's dest_store map.
            String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
            rs.getMeta().get(dataModelName).call("dropTable", aggModelId);
        }catch (Exception e){
            logger.error("聚合规则删除， 删除目标表时发生异常，aggModelId:{}, deleteIds:{}", aggModelId, deleteIds, e);
        }
    }

    /**
     * 聚合计算规则 触发依赖关系处理，获取父级模型，并加入当前模型
     * @param rs
     * @param filter
     */
    private void transferFilterModelId(RecordSet rs, Filter filter) {
        if (filter == null) {
            return;
        }
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp)filterOp;
            String field = (String) child.field;
            // Each model_id term is widened to the model plus its parent models and turned into an
            // in filter, so rules defined on ancestors also match.
            if ("model_id".equals(field)) {
                Object modelIdValue = child.value;
                List<String> parentModelIds = new ArrayList<>();
                if (modelIdValue instanceof String) {
                    //获取当前模型的上级模型id
                    parentModelIds = ModelUtil.getParentIds(rs, (String)child.getValue().toString());
                    // The list returned by getParentIds is modified in place here.
                    parentModelIds.add(child.getValue().toString());
                }else {
                    List<String> modelIds = (List<String>)modelIdValue;
                    for (String modelId : modelIds) {
                        List<String> parentIds = ModelUtil.getParentIds(rs, modelId);
                        if (CollectionUtils.isNotEmpty(parentIds)) {
                            parentModelIds.addAll(parentIds);
                        }
                        parentModelIds.add(modelId);
                    }
                    // Duplicates from shared ancestors are removed. The single-string branch does
                    // not deduplicate.
                    parentModelIds = parentModelIds.stream().distinct().collect(Collectors.toList());
                }
                child.setValue(parentModelIds);
                child.setOp("in");
            }
        }
    }
}
