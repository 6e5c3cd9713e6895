/*
 * Keeps a connection flow (model iiot_dataflow) in step with a draft twin in iiot_dataflow_draft
 * that shares its id, and with the iiot_ruleengine record it binds. create and delete add and
 * remove the draft together with the flow. saveDraftFlow writes edits only to the draft, and
 * release then copies the draft onto the rule engine (creating one if needed) and onto the live
 * flow, marking it running. startUsing and stopUsing change is_enable and pass the change on to
 * the bound rule engine unless the rule engine made the call. getFlow and searchRuleEngine serve
 * the editor: the first returns a flow with ids turned into value/label pairs, the second lists
 * rule engines no other flow or draft has bound.
 */
package com.lanrilor.iiot.apps.flow.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.Dict;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The draft model declares the same field names as this one, which is what lets create hand the
 * same value maps to both models.
 */
@Model(name = "iiot_dataflow", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "连接流管理")
public class Dataflow extends BaseModel<Dataflow> {

    @Property(displayName = "连接流名称", length = 128)
    @Validate.NotBlank
    private String name;

    @Property(displayName = "描述", length = 500)
    private String description;

    /**
     * Starts as not_running; stopUsing resets it to not_running and release sets it to running.
     */
    @Property(displayName = "运行状态", dataType = DataType.SELECTION)
    @Dict(defaultValue = "not_running", typeCode = "iiot_flow_run_status")
    private String run_status;

    /**
     * Stored as a string defaulting to "1", while startUsing and stopUsing write the integers 1
     * and 0 through update.
     */
    @Property(displayName = "启用状态", dataType = DataType.STRING, defaultValue = "1")
    @Validate.NotBlank
    private String is_enable;

    @Property(displayName = "标签", length = 2580)
    private String label;

    @Property(displayName = "分组", length = 2048, dataType = DataType.LIST)
    @Validate.NotBlank
    private String group_id;

    /**
     * Filled by release; saveDraftFlow and searchRuleEngine keep each rule engine bound to at most
     * one flow.
     */
    @Property(displayName = "规则引擎id", length = 100, dataType = DataType.STRING)
    private String rule_engine_id;

    @Property(displayName = "规则类型", length = 100, dataType = DataType.STRING)
    private String rule_engine_type;

    @Property(displayName = "规则名称", length = 100, dataType = DataType.STRING)
    private String rule_engine_name;

    /**
     * getFlow resolves this id only when rule_engine_type is "mqtt".
     */
    @Property(displayName = "同步配置名称", dataType = DataType.STRING)
    private String mqtt_forward_config_id;

    /**
     * getFlow resolves this id only when rule_engine_type is "rabbitmq".
     */
    @Property(displayName = "同步配置名称", dataType = DataType.STRING)
    private String rabbitmq_forward_config_id;

    // Each created flow gets a draft record with the same id.
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Base create first, so the new flow ids exist before the drafts are made.
        RecordSet recordSet = (RecordSet)rs.callSuper(Dataflow.class, "create", valuesList);
        String[] ids = recordSet.getIds();
        for(int i=0;i<valuesList.size();i++){
            // Relies on getIds returning ids in the order of valuesList; the caller's maps are
            // modified in place to carry the id.
            valuesList.get(i).put("id", ids[i]);
        }
        // The same maps, now with ids, create the drafts, so flow and draft share each key.
        rs.getMeta().get("iiot_dataflow_draft").create(valuesList);


        return recordSet;
    }

    public boolean delete(RecordSet rs) {
        // Drafts with these ids go first, then the base delete runs and its Boolean is returned.
        rs.getMeta().get("iiot_dataflow_draft").browse(rs.getIds()).delete();
        return (Boolean) rs.callSuper(Dataflow.class, "delete");
    }

    @MethodService(name = "startUsing", description = "启用")
    public Boolean startUsing(RecordSet rs, Boolean fromRuleEngine) {
        // Double-brace initialisation: an anonymous HashMap subclass whose initializer block fills
        // the values; the update applies to every record in rs.
        rs.update(new HashMap<String, Object>() { {
            this.put("is_enable", 1);
        } });
        // Only a call with fromRuleEngine null or false reaches the rule engine; when the rule
        // engine calls with true, this flag stops the call going back to it.
        if(fromRuleEngine==null || fromRuleEngine==false){
            // Reads rule_engine_id for the single record rs.getId() names, limit 1, offset 0.
            List<Map<String, Object>> dataflowList = rs.search(Filter.equal("id", rs.getId()),
                    Arrays.asList("rule_engine_id"), 1, 0, null);
            if(dataflowList.size()>0){
                String rule_engine_id = (String)dataflowList.get(0).get("rule_engine_id");
                Boolean fromDataflow = true;
                // Passing true marks the rule engine call as coming from a flow.
                rs.getMeta().get("iiot_ruleengine").browse(rule_engine_id).call("startUsing", fromDataflow);
            }
        }
        return true;
    }

    @MethodService(name = "stopUsing", description = "停用")
    public Boolean stopUsing(RecordSet rs, Boolean fromRuleEngine) {
        // Disabling also resets run_status, so a stopped flow never stays marked running.
        rs.update(new HashMap<String, Object>() { {
            this.put("is_enable", 0);
            this.put("run_status", "not_running");
        } });
        // Same guard as in startUsing, here for stopUsing.
        if(fromRuleEngine==null || fromRuleEngine==false){
            List<Map<String, Object>> dataflowList = rs.search(Filter.equal("id", rs.getId()),
                    Arrays.asList("rule_engine_id"), 1, 0, null);
            if(dataflowList.size()>0){
                String rule_engine_id = (String)dataflowList.get(0).get("rule_engine_id");
                Boolean fromDataflow = true;
                rs.getMeta().get("iiot_ruleengine").browse(rule_engine_id).call("stopUsing", fromDataflow);
            }
        }
        return true;
    }

    @MethodService(name="saveDraftFlow",description = "连接流编辑保存")
    public Boolean saveDraftFlow(RecordSet rs,Map<String,Object> values){
        String ruleEngineId =  (String)values.get("rule_engine_id");
        String id = rs.getId();
        Filter filter = Filter.equal("rule_engine_id", ruleEngineId);
        // Another draft, not this one, bound to the same rule engine blocks the save; e.g. saving
        // draft B with rule_engine_id r1 while draft A holds r1 throws with A's name.
        filter.and(Filter.notEqual("id", id));
        List<Map<String,Object>> dataflowDraftList = rs.getMeta().get("iiot_dataflow_draft").search(filter,
                Arrays.asList("name"), 1, 0, null);
        if(dataflowDraftList.size()>0){
            throw new AppException("该规则引擎 '"+values.get("rule_engine_name")+"' 已被连接流'"+dataflowDraftList.get(0).get("name")+"'绑定, 请修改关联的规则引擎");
        }
        // Only the draft changes; the live flow and rule engine stay as they are until release.
        rs.getMeta().get("iiot_dataflow_draft").browse(rs.getId()).update(values);
        return true;
    }

    @MethodService(name="getFlow",description = "连接流详情")
    public List<Map<String,Object>>  getFlow(RecordSet rs,String type){
        String id = rs.getId();
        List<Map<String,Object>> flowList = null;
        // The flag goes into the meta's arguments before any search below, so those searches run
        // with it set.
        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", true);
        rs.getMeta().setArguments(arguments);
        // "draft" reads the draft record; any other type, null included, reads the live flow.
        if("draft".equals(type)){
            flowList = rs.getMeta().get("iiot_dataflow_draft").search(Filter.equal("id", id), Arrays.asList("*"), 1, 0, null);
            // A null or blank main_program in the draft is shown as "1", the draft field's
            // default.
            if(flowList.get(0).get("main_program")==null||StringUtils.isBlank(flowList.get(0).get("main_program").toString())){
                flowList.get(0).put("main_program","1");
            }
        }else{
            flowList = rs.search(Filter.equal("id", id),Arrays.asList("*"),1,0,null);
        }
        Map<String,Object> flowItem = flowList.get(0);
        String ruleEngineId = (String)flowItem.get("rule_engine_id");
        // When the bound engine is found, rule_engine_id becomes a map {value: id, label: engine
        // name}; when it is not found, the plain id string is left in place.
        if(StringUtils.isNotBlank(ruleEngineId)){
            String rule_engine_id = (String)flowItem.get("rule_engine_id");
            List<String> properties = Arrays.asList("name", "main_program", "main_program_expression", "main_program_script");
            List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", rule_engine_id), properties, 1, 0, null);
            Map<String, Object> ruleEngineIdMap = new HashMap<>();
            ruleEngineIdMap.put("value", rule_engine_id);
            if(ruleEngineList.size()>0){
                Map<String, Object> ruleEngineItem = ruleEngineList.get(0);
                if(ruleEngineList.size()>0){
                    ruleEngineIdMap.put("label", ruleEngineList.get(0).get("name"));
                }else{
                    ruleEngineIdMap.put("label", flowItem.get("rule_engine_name"));
                }
                flowItem.put("rule_engine_id", ruleEngineIdMap);
                // The live flow model has no main program fields, so for the live view they are
                // copied from the rule engine.
                if(!"draft".equals(type)){
                    flowItem.put("main_program", ruleEngineItem.get("main_program"));
                    flowItem.put("main_program_expression", ruleEngineItem.get("main_program_expression"));
                    flowItem.put("main_program_script", ruleEngineItem.get("main_program_script"));
                }
            }
        }
        // The forward config id for the flow's type becomes {value, label}; if the config record
        // is missing the label falls back to the id, e.g. mqtt id c7 gives {value: c7, label: c7}.
        if("mqtt".equals(flowItem.get("rule_engine_type"))&&StringUtils.isNotBlank((String)flowItem.get("mqtt_forward_config_id"))){
            String mqtt_forward_config_id = (String)flowItem.get("mqtt_forward_config_id");
            List<Map<String,Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_mqtt").search(Filter.equal("id", mqtt_forward_config_id), Arrays.asList("name"), 1, 0, null);
            Map<String,Object> ruleEngineMap = new HashMap<>();
            ruleEngineMap.put("value", mqtt_forward_config_id);
            if(forwardConfigList.size()>0){
                ruleEngineMap.put("label", forwardConfigList.get(0).get("name"));
            }else{
                ruleEngineMap.put("label", mqtt_forward_config_id);
            }
            flowItem.put("mqtt_forward_config_id", ruleEngineMap);
        } else if("rabbitmq".equals(flowItem.get("rule_engine_type"))&&StringUtils.isNotBlank((String)flowItem.get("rabbitmq_forward_config_id"))){
            String forward_config_id = (String)flowItem.get("rabbitmq_forward_config_id");
            List<Map<String,Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_rabbitmq").search(Filter.equal("id", forward_config_id), Arrays.asList("name"), 1, 0, null);
            Map<String,Object> ruleEngineMap = new HashMap<>();
            ruleEngineMap.put("value", forward_config_id);
            if(forwardConfigList.size()>0){
                ruleEngineMap.put("label", forwardConfigList.get(0).get("name"));
            }else{
                ruleEngineMap.put("label", forward_config_id);
            }
            flowItem.put("rabbitmq_forward_config_id", ruleEngineMap);
        }
        // The list holds the one flow record, changed in place above.
        return flowList;
    }
    @MethodService(name="release",description = "发布")
    public Boolean release(RecordSet rs,Map<String,Object> values){
        // Saves through saveDraftFlow first, so the binding check runs and may throw before
        // anything is published.
        saveDraftFlow(rs, values);
        String id = rs.getId();
        List<String> properties = Arrays.asList("rule_engine_id", "rule_engine_name", "main_program", "main_program_expression", "main_program_script", "forward_config_id", "rule_engine_type",
                "mqtt_forward_config_id", "rabbitmq_forward_config_id");
        List<Map<String, Object>> dataflowDraftList = rs.getMeta().get("iiot_dataflow_draft").search(Filter.equal("id", id), properties, 1, 0, null);
        if(dataflowDraftList.size()==0){
            throw new AppException("找不到该连接流，请刷新重试");
        }
        Map<String,Object> dataflowDraft = dataflowDraftList.get(0);
        // The check reads rule_engine_id from the submitted values, not from the draft just read
        // back.
        if(StringUtils.isBlank((String)values.get("rule_engine_id"))){
            throw new AppException("请先进行流程配置和保存");
        }
        String rule_engine_id = (String)dataflowDraft.get("rule_engine_id");
        String rule_engine_name = (String)dataflowDraft.get("rule_engine_name");
        // A blank engine name falls back to the engine id.
        if(StringUtils.isBlank(rule_engine_name)){
            rule_engine_name = rule_engine_id;
        }
        Map<String,Object> ruleEngineValues = new HashMap<>();
        ruleEngineValues.put("main_program", dataflowDraft.get("main_program"));
        ruleEngineValues.put("main_program_expression", dataflowDraft.get("main_program_expression"));
        ruleEngineValues.put("main_program_script", dataflowDraft.get("main_program_script"));

        ruleEngineValues.put("mqtt_forward_config_id", dataflowDraft.get("mqtt_forward_config_id"));
        ruleEngineValues.put("rabbitmq_forward_config_id", dataflowDraft.get("rabbitmq_forward_config_id"));

        // The flow's rule_engine_type is published to the engine as trigger_type.
        ruleEngineValues.put("trigger_type", dataflowDraft.get("rule_engine_type"));
        Boolean existRuleEngine = false;
        // A blank id or an id with no iiot_ruleengine record both lead to the create branch.
        if(StringUtils.isNotBlank(rule_engine_id)){
            List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", rule_engine_id), Arrays.asList("id"), 1, 0, null);
            if(ruleEngineList.size()>0){
                existRuleEngine = true;
            }
        }
        if(existRuleEngine){
            rs.getMeta().get("iiot_ruleengine").browse(rule_engine_id).call("update", ruleEngineValues);
        }else{
            // A new engine is named after the draft's rule_engine_id, which may be blank here.
            rule_engine_name = rule_engine_id;
            ruleEngineValues.put("name", rule_engine_name);
            List<Map<String, Object>> ruleValueList = new ArrayList<>();
            ruleValueList.add(ruleEngineValues);
            RecordSet ruleEngineRs = (RecordSet)rs.getMeta().get("iiot_ruleengine").call("create", ruleValueList);
            // The created engine's id is written back to the draft, so later releases find it and
            // update it instead of creating another.
            rule_engine_id = ruleEngineRs.getId();
            Map<String, Object> updateFlowDraft = new HashMap<>();
            updateFlowDraft.put("rule_engine_id", rule_engine_id);
            rs.getMeta().get("iiot_dataflow_draft").browse(id).update(updateFlowDraft);
        }
        // The live flow receives the binding, type, forward configs and running status; the main
        // program fields stay on the draft and engine only.
        Map<String,Object> flowValues = new HashMap<>();
        flowValues.put("rule_engine_id", rule_engine_id);
        flowValues.put("rule_engine_name", rule_engine_name);
        flowValues.put("rule_engine_type", dataflowDraft.get("rule_engine_type"));
        flowValues.put("mqtt_forward_config_id", dataflowDraft.get("mqtt_forward_config_id"));
        flowValues.put("rabbitmq_forward_config_id", dataflowDraft.get("rabbitmq_forward_config_id"));
        flowValues.put("run_status", "running");
        rs.update(flowValues);
        return true;
    }
    @MethodService(name="searchRuleEngine",description = "连接流查询规则引擎")
    public List<Map<String,Object>>  searchRuleEngine(RecordSet rs,Filter filter,List<String> properties,Integer limit,Integer offset,String order){
        String flowId = rs.getId();
        // The limit of 10000000 stands for "all"; excluding this flow's own id keeps its current
        // engine selectable.
        List<Map<String,Object>> flowList = rs.search(Filter.notEqual("id", flowId),Arrays.asList("rule_engine_id"),10000000,0,null);
        List<Map<String,Object>> flowDraftList = rs.getMeta().get("iiot_dataflow_draft").search(Filter.notEqual("id", flowId),Arrays.asList("rule_engine_id"),10000000,0,null);
        flowList.addAll(flowDraftList);
        // Flows and drafts are merged, records without a binding dropped, and repeated ids
        // removed.
        List<String> existRuleEngineIds = flowList.stream().filter(bean -> bean.get("rule_engine_id") != null).map(bean -> (String)bean.get("rule_engine_id")).distinct().collect(Collectors.toList());
        // The exclusion is added only when at least one id exists, and it is added to the caller's
        // filter object itself.
        if(existRuleEngineIds.size()>0) {
            filter.and(Filter.notIn("id", existRuleEngineIds));
        }
        return rs.getMeta().get("iiot_ruleengine").search(filter, properties, limit, offset, order);
    }

    // Replaces a "category like" condition by a condition on the matching thing model ids.
    private Filter convertFilter(RecordSet rs, Filter filter) {
        // A null filter is returned as null.
        if (filter == null) {
            return null;
        }
        Boolean isOfflineStatus = false;
        Filter.FilterOp should_remove = null;
        Filter should_add = null;
        // Only top-level FilterOp entries are checked; nested entries are skipped.
        for (int j = 0; j < filter.size(); j++) {
            Object filterOp = filter.get(j);
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp)filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("category".equals(field) && child.getOp().equals("like")) {
                // Only the first element of the like value is used; e.g. ["c1"] searches thing
                // models with category like c1.
                String categroy_id = (String)((List)value).get(0);
                List<Map<String, Object>> modelMapList = rs.getMeta().get("iiot_thing_model").search(Filter.like("category", categroy_id), Arrays.asList("id"), 100000, 0, "");
                if (Objects.isNull(modelMapList) || modelMapList.isEmpty()) {
                    // With no matching thing models, a condition on id equal to the string "null"
                    // takes the place of the category condition.
                    should_add = Filter.equal("id", "null");
                } else {
                    List<String> model_ids = modelMapList.stream().map(map -> (String)map.get("id")).collect(Collectors.toList());
                    // Matching thing model ids become a model_id in condition, for up to 100000
                    // models.
                    should_add = Filter.in("model_id", model_ids);
                }
                // If several category-like entries exist, only the last one found is replaced.
                should_remove = child;
            }
        }
        if (!Objects.isNull(should_add) && should_add.size() > 0) {
            // Changes are applied after the loop so the filter is not altered while being indexed;
            // only the first entry of should_add is added.
            filter.add(should_add.get(0));
        }
        if (!Objects.isNull(should_remove)) {
            filter.remove(should_remove);
        }
        if (isOfflineStatus) {
            filter.and(Filter.equal("is_enable", "1"));
        }
        return filter;
    }

}
