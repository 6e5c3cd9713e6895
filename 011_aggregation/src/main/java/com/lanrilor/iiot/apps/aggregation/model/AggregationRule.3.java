package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Model(
        name = "iiot_aggregation_rule",
        displayName = "聚合规则",
        displayFormat = "{name}",
        isAutoLog = Bool.True,
        type = Model.ModelType.Buss
)
public class AggregationRule extends BaseModel<AggregationRule> {

    @Property(
            displayName = "规则名称",
            dataType = DataType.STRING,
            length = 128,
            toolTips = "请输入规则名称",
            displayForModel = true
    )
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(
            displayName = "规则ID",
            dataType = DataType.STRING,
            length = 64,
            toolTips = "请输入规则ID",
            dbIndex = true
    )
    @Validate.Pattern(regexp = "^[a-zA-Z0-9_]+$")
    private String aggregation_rule_id;

    /**
     * 物实体id
     */
    @Property(displayName = "物实体id")
    private String entity_id;

    @Property(
            displayName = "描述",
            toolTips = "请输入描述",
            length = 500
    )
    private String description;

    /**
     * 聚合策略的属性
     */
    @Property(
            displayName = "聚合策略的属性-时序存储",
            dataType = DataType.LIST,
            length = 50000
    )
    private List agg_strategy_sequence;

    @Property(
            displayName = "聚合策略的属性-结构化存储",
            dataType = DataType.LIST,
            length = 50000
    )
    private List agg_strategy_struct;

    /**
     * Applies a batch of rule edits. Each entry in valueList must carry a non-null "id", otherwise
     * AppException is thrown before anything is read. Rule rows are written with batchUpdate,
     * flushed and committed before the program and rule-engine records are created or updated, so
     * a failure in those later calls leaves the rule rows already committed.
     */
    public RecordSet batchUpdateAgg(RecordSet rs, List<Map<String, Object>> valueList) {
        // 规则
        List<Map<String, Object>> updateAggList = new ArrayList<>();

        // 新增的数据
        List<Map<String, Object>> addProgramList = new ArrayList<>();
        List<Map<String, Object>> updateProgramList = new ArrayList<>();
        List<Map<String, Object>> addOrUpdateProgramList = new ArrayList<>();
        List<Map<String, Object>> addOrUpdateRuleEngineList = new ArrayList<>();
        List<Map<String, Object>> addRuleEngineList = new ArrayList<>();
        List<Map<String, Object>> updateRuleEngineList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> valueItem : valueList) {
            if (!valueItem.containsKey("id") || valueItem.get("id") == null) {
                throw new AppException("批量更新方法batchUpdate必须携带id");
            }
            ids.add(valueItem.get("id").toString());
        }
        // Loads the current rows with the parent search so this model's own search override is
        // bypassed. The limit equals the number of ids, so each listed id can return at most one
        // row.
        List<Map<String, Object>> oldAggList = (List<Map<String, Object>>) rs.callSuper(
                AggregationRule.class,
                "search",
                new Object[]{Filter.in("id", ids), Arrays.asList("*"), ids.size(), 0, null}
        );
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.containsKey("history_database_exec") && valueItem.get("history_database_exec") == null) {
                valueItem.put("history_database_exec", false);
            }
            // Every entry in the loop is compared against the first loaded row, not against the
            // row whose id matches the entry. With more than one id, later entries are checked
            // against the first rule's values.
            Map<String, Object> oldAggRule = oldAggList.get(0);

            // 操作修改规则ID name
            String modelId = oldAggRule.get("model_id").toString();
            // The old entity id is read from the stored row, while the entity id used below comes
            // from the incoming values and may be null when the caller leaves it out.
            String oldEntityId = (String) oldAggRule.get("entity_id");
            String entityId = (String) valueItem.get("entity_id");
            String aggregationRuleId = (String) oldAggRule.get("aggregation_rule_id");
            // The name and rule id are checked only when the caller sends aggregation_rule_id. The
            // id passed to the check is the stored one, and a missing is_extended_type counts as
            // false.
            if (valueItem.containsKey("aggregation_rule_id")) {
                Boolean isExtendedType = (Boolean) oldAggRule.get("is_extended_type");
                if (isExtendedType == null) {
                    isExtendedType = false;
                }
                checkNameAndRuleId(
                        rs,
                        valueItem.get("id").toString(),
                        modelId,
                        (String) valueItem.get("name"),
                        aggregationRuleId,
                        oldEntityId,
                        isExtendedType
                );
            }
            // 切换聚合模式 判断目标源 源数据类型
            if (valueItem.containsKey("agg_mode") && !valueItem.get("agg_mode").equals(oldAggRule.get("agg_mode"))) {
                // When agg_mode changes, agg_dest_table is compared with the stored table name,
                // and an equal name is rejected. This assumes the caller sends agg_dest_table
                // together with agg_mode; if it is missing, the equals call throws a
                // NullPointerException.
                if (valueItem.get("agg_dest_table").equals(oldAggRule.get("agg_dest_table"))) {
                    throw new AppException("切换聚合模式，当前目标数据源已存在相同的表名，请修改表名后重试");
                }
            }

            // 更新规则引擎的实物id
            if (valueItem.containsKey("auto_exec")
                    && valueItem.get("auto_exec") != oldAggRule.get("auto_exec")
                    && StringUtils.isNotBlank(aggregationRuleId)) {
                // auto_exec is compared with != on boxed values, which checks object identity
                // rather than value. The rule engine is touched only when the rule has a rule id,
                // and rule_engine_id must be non-null here or toString throws.
                Boolean autoExec = (Boolean) valueItem.get("auto_exec");
                String ruleEngineId = oldAggRule.get("rule_engine_id").toString();
                if (autoExec) {
                    // Turning auto execution on adds the enabled entity ids to the rule-engine
                    // context. Turning it off removes every entity id currently held in that
                    // context, not only this rule's.
                    List<String> entityIds = getEnableEntityId(rs, modelId, entityId, aggregationRuleId);
                    if (entityIds.size() > 0) {
                        rs.getMeta().get("iiot_ruleengine").call(
                                "addRuleContextEntityIds",
                                new Object[]{ruleEngineId, entityIds}
                        );
                    }
                } else {
                    Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine")
                            .call("getRuleContext", new Object[]{ruleEngineId});
                    if (ruleContext.containsKey("entityIds")) {
                        List<String> entityIds = (List<String>) ruleContext.get("entityIds");
                        if (entityIds != null && entityIds.size() > 0) {
                            rs.getMeta().get("iiot_ruleengine").call(
                                    "removeAggRuleContextEntityId",
                                    new Object[]{ruleEngineId, entityIds}
                            );
                        }
                    }
                }
            }

            // 修改聚合规则需要更改ruleengine聚合程序
            if (valueItem.containsKey("agg_mode") && valueItem.containsKey("condition_easy")) {
                // The program id also comes from the first loaded row. condition_easy is passed
                // through when it is a String and serialized to JSON otherwise, so null stays
                // null.
                String programId = (String) oldAggList.get(0).get("program_id");
                String programContent = null;
                String condition = null;
                if (valueItem.get("condition_easy") != null) {
                    if (valueItem.get("condition_easy") instanceof String) {
                        condition = valueItem.get("condition_easy").toString();
                    } else {
                        condition = JSONObject.toJSONString(valueItem.get("condition_easy"));
                    }
                }
                if (StringUtils.isNotBlank(programId)) {
                    String aggMode = valueItem.get("agg_mode").toString();
                    if ("sequence".equals(aggMode)) {
                        List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>) valueItem.get(
                                "agg_strategy_sequence"
                        );
                        programContent = getAggProgramSequence(
                                rs,
                                condition,
                                agg_strategy_sequence,
                                modelId,
                                (String) valueItem.get("entity_id")
                        );
                    } else {
                        List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>) valueItem.get(
                                "agg_strategy_struct"
                        );
                        programContent = getAggProgramStruct(
                                rs,
                                condition,
                                agg_strategy_struct,
                                modelId,
                                (String) valueItem.get("entity_id")
                        );
                    }
                    Map<String, Object> programData = new HashMap<>();
                    // A blank generated program is stored as "1" so the program update always
                    // receives non-empty content.
                    if (StringUtils.isBlank(programContent)) {
                        programContent = "1";
                    }
                    programData.put("content", programContent);
                    programData.put("id", programId);
                    updateProgramList.add(programData);
                } else {
                    // 如果programId不存在 需要创建程序
                    Map<String, Object> programMap = getAddProgram(rs, valueItem, modelId, (String) valueItem.get("entity_id"));
                    valueItem.put("program_id", programMap.get("id"));
                    addOrUpdateProgramList.add(programMap);
                }
            }

            // 批量操作 entity_id为空 一对多
            if (!valueItem.containsKey("entity_id") && !valueItem.containsKey("is_enable")) {
                Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
                aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
                // The filter is built as entity_id not null OR entity_id = "". Each row is updated
                // one by one through browse, not through the batch at the end.
                aggEntityIdFilter.and(Filter.notEqualNull("entity_id").or(Filter.equal("entity_id", "")));
                List<Map<String, Object>> aggEntityList = (List<Map<String, Object>>) rs.callSuper(
                        AggregationRule.class,
                        "search",
                        new Object[]{aggEntityIdFilter, Arrays.asList("model_id", "program_id", "entity_id"), 100000, 0, null}
                );
                if (aggEntityList != null && aggEntityList.size() > 0) {
                    for (Map<String, Object> aggEntity : aggEntityList) {
                        Map<String, Object> aggUpdateMap = new HashMap(valueItem);
                        aggUpdateMap.remove("id");
                        aggUpdateMap.remove("exec_strategy");
                        aggUpdateMap.remove("dest_store");
                        aggUpdateMap.put("entity_id", aggEntity.get("entity_id"));
                        rs.browse(new String[]{aggEntity.get("id").toString()}).update(aggUpdateMap);
                    }
                }
            }
            // 处理history_database_exec的变化
            updateHistoryDatabaseExec(rs, valueItem, oldAggRule);
            // entity_id存在
            if (valueItem.containsKey("entity_id")
                    && StringUtils.isNotBlank((String) valueItem.get("entity_id"))
                    && StringUtils.isBlank((String) oldAggRule.get("entity_id"))
            ) {
                Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
                aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
                aggEntityIdFilter.and(Filter.equal("entity_id", valueItem.get("entity_id")));
                List<Map<String, Object>> ruleByEntity = (List<Map<String, Object>>) rs.callSuper(
                        AggregationRule.class,
                        "search",
                        new Object[]{aggEntityIdFilter, Arrays.asList("id"), 1, 0, null}
                );
                // A row for that entity already exists. It is updated only if dest_store or
                // exec_strategy was sent, because entity_id and model_id are always present, so a
                // size of 2 means nothing changed.
                if (ruleByEntity != null && ruleByEntity.size() != 0) {
                    // 历史数据源存在 更新
                    Map<String, Object> updateEntityValue = new HashMap<>();
                    if (valueItem.containsKey("dest_store")) {
                        updateEntityValue.put("dest_store", valueItem.get("dest_store"));
                    }
                    if (valueItem.containsKey("exec_strategy")) {
                        updateEntityValue.put("exec_strategy", valueItem.get("exec_strategy"));
                    }
                    updateEntityValue.put("entity_id", valueItem.get("entity_id"));
                    updateEntityValue.put("model_id", modelId);
                    // 如果value增加了新的属性，则说明有变化，否则没有任何属性发生了变化不需要更新
                    if (updateEntityValue.size() > 2) {
                        rs.browse(new String[]{ruleByEntity.get(0).get("id").toString()}).update(updateEntityValue);
                    }
                    return rs;
                }
                // 传入新的数据源创建 删除当前数据源
                String ruleEngineId = (String) oldAggRule.get("rule_engine_id");
                oldAggRule.putAll(valueItem);
                oldAggRule.remove("id");
                rs.create(Arrays.asList(oldAggRule));
                if (StringUtils.isNotBlank(ruleEngineId)) {
                    rs.getMeta().get("iiot_ruleengine").call(
                            "removeAggRuleContextEntityId",
                            new Object[]{ruleEngineId, Arrays.asList(valueItem.get("entity_id").toString())}
                    );
                }
                return rs;
            }
            // 操作原有聚合规则 ruleengine中增加数据源EntityIds
            oldAggRule.putAll(valueItem);
            // A rule engine is built only when none is linked and is_enable is not the string "0".
            // Its id is known before saving, so it can go into the merged row and later be sorted
            // into create or update.
            if (StringUtils.isBlank((String) oldAggRule.get("rule_engine_id")) && !"0".equals(valueItem.get("is_enable"))) {
                // 不存在则增加ruleEngine
                Map<String, Object> ruleEngineMap = getCreateAggRuleEngineMap(rs, valueItem);
                addOrUpdateRuleEngineList.add(ruleEngineMap);
                String ruleEngineIdNew = ruleEngineMap.get("id").toString();
                oldAggRule.put("rule_engine_id", ruleEngineIdNew);
            } else {
                // 存在更新rule_engine
                Map<String, Object> ruleEngineValues = new HashMap<>();
                if (valueItem.containsKey("exec_strategy")) {
                    // 设置更新参数 执行策略
                    ruleEngineValues.put("exec_strategy", oldAggRule.get("exec_strategy"));
                    // exec_strategy must be a Map when it is sent. Only the exec_time_rule value
                    // "cron" sets execution_mode to "4"; any other rule leaves the mode unchanged.
                    Map<String, Object> execStrategyMap = (Map<String, Object>) valueItem.get("exec_strategy");
                    ruleEngineValues.put("cron", execStrategyMap.get("cron"));
                    String execTimeRule = (String) execStrategyMap.get("exec_time_rule");
                    if ("cron".equals(execTimeRule)) {
                        ruleEngineValues.put("execution_mode", "4");
                    }
                }
                if (valueItem.containsKey("dest_store")) {
                    // 设置更新参数 执存储目标
                    ruleEngineValues.put("dest_store", oldAggRule.get("dest_store"));
                }
                // The rule engine is updated only when at least one engine field was sent.
                // rule_engine_id must be non-null at this point.
                if (ruleEngineValues.size() > 0) {
                    ruleEngineValues.put("id", oldAggRule.get("rule_engine_id").toString());
                    updateRuleEngineList.add(ruleEngineValues);
                }
            }
            // The original value map is queued, not the merged one, so only the fields the caller
            // sent are written, plus program_id when one was added above.
            updateAggList.add(valueItem);
        }
        // Generated program ids are checked against existing iiot_program rows. Ids that already
        // exist are updated and the others are created.
        if (addOrUpdateProgramList.size() > 0) {
            List<String> programIds = addOrUpdateProgramList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            List<Map<String, Object>> existProgramList = rs.getMeta().get("iiot_program").search(
                    Filter.in("id", programIds),
                    Arrays.asList("id"),
                    programIds.size(),
                    0,
                    null
            );
            List<String> existProgramIds = new ArrayList<>();
            if (existProgramList.size() > 0) {
                existProgramIds = existProgramList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            }
            for (Map<String, Object> programItem : addOrUpdateProgramList) {
                String programId = programItem.get("id").toString();
                if (existProgramIds.contains(programId)) {
                    updateProgramList.add(programItem);
                } else {
                    addProgramList.add(programItem);
                }
            }
        }
        // New rule-engine maps are sorted the same way against existing iiot_ruleengine ids.
        if (addOrUpdateRuleEngineList.size() > 0) {
            List<String> ruleEngineIds = addOrUpdateRuleEngineList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            List<Map<String, Object>> existRuleEngineList = rs.getMeta().get("iiot_ruleengine").search(
                    Filter.in("id", ruleEngineIds),
                    Arrays.asList("id"),
                    ruleEngineIds.size(),
                    0,
                    null
            );
            List<String> existRuleEngineIds = new ArrayList<>();
            if (existRuleEngineList.size() > 0) {
                existRuleEngineIds = existRuleEngineList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            }
            for (Map<String, Object> ruleEngineItem : addOrUpdateRuleEngineList) {
                String ruleEngineId = ruleEngineItem.get("id").toString();
                if (existRuleEngineIds.contains(ruleEngineId)) {
                    updateRuleEngineList.add(ruleEngineItem);
                } else {
                    addRuleEngineList.add(ruleEngineItem);
                }
            }
        }
        if (updateAggList.size() > 0) {
            // Rule rows are committed before the publish so that a consumer of the
            // "update|id1,id2" message reads the new values.
            rs.batchUpdate(updateAggList);

            rs.getMeta().flush();
            rs.getMeta().commit();

            RecordSet redis = (RecordSet) rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(ids, ",");
            String message = String.format("update|%s", idStr);
            redis.call("publish", new Object[]{"iiot:queue:data:agg_rule", message});
        }

        if (addProgramList.size() > 0) {
            rs.getMeta().get("iiot_program_user_program").create(addProgramList);
        }
        if (updateProgramList.size() > 0) {
            rs.getMeta().get("iiot_program_user_program").call("batchUpdateProgram", new Object[]{updateProgramList});
        }
        if (addRuleEngineList.size() > 0) {
            rs.getMeta().get("iiot_ruleengine").create(addRuleEngineList);
        }
        if (updateRuleEngineList.size() > 0) {
            rs.getMeta().get("iiot_ruleengine").call("batchUpdateRuleEngine", new Object[]{updateRuleEngineList});
        }
        return rs;
    }
    /**
     * Deletes the selected rules together with every sibling row that shares the first rule's
     * model id and the rule ids of the selection. When the first rule has an entity id, the
     * deletion is narrowed to that entity. Returns false when nothing matches and throws when none
     * of the given ids exist.
     */
    @MethodService(description = "删除")
    public boolean delete(RecordSet rs) {
        List<Map<String, Object>> aggRules = rs.search(
                Filter.in("id", rs.getIds()),
                Arrays.asList("model_id", "entity_id", "rule_engine_id", "program_id", "aggregation_rule_id"),
                rs.getIds().length,
                0,
                null
        );
        if (aggRules.size() == 0) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }
        String modelId = aggRules.get(0).get("model_id").toString();
        String entityId = (String) aggRules.get(0).get("entity_id");
        // Blank rule ids are dropped. If all are blank, the in-filter is empty, so no row should
        // match and the method returns false.
        List<String> aggregationRuleIds = aggRules.stream().map(bean -> MapUtils.getString(bean, "aggregation_rule_id")).filter(StringUtils::isNotBlank).collect(Collectors.toList());

        Filter filter = Filter.equal("model_id", modelId);
        filter.and(Filter.in("aggregation_rule_id", aggregationRuleIds));
        if (StringUtils.isNotBlank(entityId)) {
            filter.and(Filter.equal("entity_id", entityId));
        }
        // The requested columns do not include entity_id, so aggItem.get("entity_id") below is
        // read from a row that may not contain it.
        List<Map<String, Object>> needDeleteRules = (List<Map<String, Object>>) rs.callSuper(
                AggregationRule.class,
                "search",
                new Object[]{filter, Arrays.asList("model_id", "rule_engine_id", "program_id", "agg_dest_table", "aggregation_rule_id"), 1000000, 0, null}
        );

        if (needDeleteRules == null || needDeleteRules.size() == 0) {
            return false;
        } else {
            // 删除数据
            List<String> deleteIds = needDeleteRules.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            ((Boolean) rs.browse(deleteIds).callSuper(AggregationRule.class, "delete", new Object[0])).booleanValue();

            rs.getMeta().flush();
            rs.getMeta().commit();

            // 删除ruleengine 程序
            List<String> deleteRuleEngineIds = needDeleteRules.stream().map(bean -> bean.get("rule_engine_id").toString()).collect(Collectors.toList());
            rs.getMeta().get("iiot_ruleengine").browse(deleteRuleEngineIds).delete();
            List<String> deleteProgramIds = needDeleteRules.stream().map(bean -> bean.get("program_id").toString()).collect(Collectors.toList());
            rs.getMeta().get("iiot_program_user_program").browse(deleteProgramIds).delete();
            // These id lists are filled but not read afterwards.
            List<String> ruleEngineIds = new ArrayList<>();
            List<String> programIds = new ArrayList<>();
            List<String> aggModelIdList = new ArrayList<>();
            for (Map<String, Object> aggItem : needDeleteRules) {
                if (StringUtils.isNotBlank((String) aggItem.get("rule_engine_id"))) {
                    ruleEngineIds.add(aggItem.get("rule_engine_id").toString());
                }
                if (StringUtils.isNotBlank((String) aggItem.get("program_id"))) {
                    programIds.add(aggItem.get("program_id").toString());
                }
                String modelIdByItem = (String) aggItem.get("model_id");
                String aggregation_rule_id = (String) aggItem.get("aggregation_rule_id");
                String entity_id = (String) aggItem.get("entity_id");
                // The aggregate model id is derived from model id, rule id and entity id. The ids
                // are published as "delete|a,b" so consumers drop their cached models.
                String aggModelId = AggModelUtil.getAggModelId(modelIdByItem, aggregation_rule_id, entity_id);
                aggModelIdList.add(aggModelId);
                dropDestTable(rs, aggItem, deleteIds, aggModelId);
            }
            // 发布删除的聚合模型id
            RecordSet redis = (RecordSet) rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(aggModelIdList, ",");
            String message = String.format("delete|%s", idStr);
            redis.call("publish", new Object[]{"iiot:queue:data:agg_rule", message});
            return true;
        }
    }

    /**
     * Returns the single rule with exec_strategy and dest_store taken from its linked rule engine.
     * When no engine is found, the stored values are kept. A missing rule throws AppException.
     */
    @MethodService(description = "查询聚合规则详情")
    public List<Map<String, Object>> getDetail(RecordSet rs) {
        List<Map<String, Object>> aggList = rs.search(
                Filter.equal("id", rs.getId()),
                Arrays.asList("*"),
                1,
                0,
                null
        );
        if (aggList == null || aggList.size() == 0) {
            throw new AppException("找不到该聚合规则, 请检查参数");
        }
        Map<String, Object> aggItem = aggList.get(0);
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(
                Filter.equal("id", aggItem.get("rule_engine_id")),
                Arrays.asList("exec_strategy", "dest_store"),
                1,
                0,
                null
        );
        if (ruleEngineList != null && ruleEngineList.size() > 0) {
            Map<String, Object> ruleEngine = ruleEngineList.get(0);
            aggItem.put("exec_strategy", ruleEngine.get("exec_strategy"));
            aggItem.put("dest_store", ruleEngine.get("dest_store"));
        }
        return Arrays.asList(aggItem);
    }

}
