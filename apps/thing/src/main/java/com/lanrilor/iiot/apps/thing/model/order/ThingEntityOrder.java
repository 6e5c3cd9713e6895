/*
 * Stores per-entity overrides of thing commands, each record tying one entity_id to one order_id
 * with its own extension info, user program and rule engines. Other models are reached through
 * rs.getMeta(): command definitions in iiot_thing_order, rule engines and their contexts in
 * iiot_ruleengine, and user programs in iiot_program_user_program. getOrderByEntity merges the
 * command definition with the entity record for reading. update saves the record. When extension
 * info is supplied, it first tears down the old rule engines and program, or detaches the entity
 * from the command's shared rule contexts, and then rebuilds them through
 * createProgramAndRuleEngine.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.OrderScriptConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_entity_order", displayName = "物实体指令", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True)
public class ThingEntityOrder extends Model {

    /**
     * 物实体ID
     */
    static Property entity_id = Property.String().displayName("物实体ID").isDbIndex().isRequired();

    /**
     * 指令ID
     */
    static Property order_id = Property.String().displayName("指令主键ID").isDbIndex().isRequired();

    /**
     * 指令高级扩展信息
     */
    static Property order_extend_info = Property.Text().displayName("扩展信息");
    /**
     * 脚本ID
     */

    static Property program_id = Property.String().displayName("脚本ID");

    /**
     * 指令高级扩展信息
     */
    static Property extend_info = Property.String().isStore(Bool.False).computeMethod("get_entity_extend_info").displayName("扩展信息");

    /**
     * 规则引擎ID列表
     */
    static Property ruleengine_ids = Property.List().displayName("规则引擎ID列表");

    /**
     * 运行状态
     */
    static Property running_status = Property.String().displayName("运行状态").isStore(Bool.False).computeMethod("get_running_status");

    /**
     * 已经重试次数
     */
    static Property current_retry_count = Property.Integer().displayName("已经重试次数").defaultValue(0);

    /**
     * Compute method for running_status. It returns "1" only when an enabled rule engine from this
     * record's ruleengine_ids is executing and that engine's context lists this record's entity_id
     * under $entityIds$, and "0" otherwise. For example, with ids [A,B] where only B is enabled, B
     * is executing and B's context holds [e1], a record for e1 yields "1" and a record for e2
     * yields "0".
     */
    public Object get_running_status(RecordSet rs, String propertyName) {
        String runningStatus = "0";
        List<String> ruleEngineIds = (List<String>) rs.get("ruleengine_ids");
        if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) {
            return runningStatus;
        }
        RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
        List<Map<String, Object>> ruleEngineMapList = ruleengine_rs.search(Filter.AND(Filter.in("id", ruleEngineIds),
                Filter.equal("is_enable", "1")), Arrays.asList("id", "is_enable", "execution_status"), 1, 0, "");
        if (Objects.isNull(ruleEngineMapList) || ruleEngineMapList.isEmpty()) {
            return runningStatus;
        }
        Map<String, Object> ruleEngineMap = ruleEngineMapList.get(0);
        String isEnable = (String) ruleEngineMap.getOrDefault("is_enable", "0");
        // A missing execution_status defaults to "end", so the record then counts as not running.
        String executionStatus = (String) ruleEngineMap.getOrDefault("execution_status", "end");
        boolean inRuleContext = false;

        String entityId = rs.getStr("entity_id");
        // The context is fetched for the single engine chosen above, and its $entityIds$ entry
        // lists the entities that engine serves.
        Map<Object, Object> ruleContextMap = (Map) ruleengine_rs.call("getRuleContext", ruleEngineMap.get("id"));
        if (!Objects.isNull(ruleContextMap) && ruleContextMap.containsKey("$entityIds$")) {
            List<String> entityIds = (List<String>) ruleContextMap.get("$entityIds$");
            if (!Objects.isNull(entityIds) && entityIds.contains(entityId)) {
                inRuleContext = true;
            }
        }
        if ("1".equals(isEnable) && "executing".equals(executionStatus) && inRuleContext) {
            runningStatus = "1";
        }
        return runningStatus;
    }

    /**
     * Compute method for extend_info. The record's own order_extend_info wins when it is not
     * blank. Otherwise it falls back to extend_info of the command with this order_id in
     * iiot_thing_order, and returns null if that command is not found.
     */
    public Object get_entity_extend_info(RecordSet rs, String propertyName) {
        String info = rs.getStr("order_extend_info");
        if (StringUtils.isNotBlank(info)) {
            return info;
        }
        String orderId = rs.getStr("order_id");
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
        List<Map<String, Object>> mapList = orderRs.search(Filter.equal("id", orderId), Arrays.asList("extend_info"), 1, 0, "");
        if (!Objects.isNull(mapList) && !mapList.isEmpty()) {
            return mapList.get(0).get("extend_info");
        }
        return null;

    }


    /**
     * Returns a one-element list holding the command row, changed in place with entity-level
     * values. Both ids must be non-blank, and an unknown orderId raises a UserException.
     */
    @SDK.MethodService(description = "获取指令在指定实体下的配置信息")
    public List<Map<String, Object>> getOrderByEntity(RecordSet rs, String orderId, String entityId) {
        if (StringUtils.isBlank(orderId)) {
            throw new UserException("指令ID不能为空");
        }

        if (StringUtils.isBlank(entityId)) {
            throw new UserException("实体ID不能为空");
        }
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
        List<Map<String, Object>> orderMapList = orderRs.search(Filter.equal("id", orderId), Collections.singletonList("*"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            throw new UserException("没有相关指令信息，指令ID：" + orderId);
        }

        Map<String, Object> orderMap = orderMapList.get(0);
        String orderType = (String) orderMap.get("order_type");
        // Commands of type "1" are returned exactly as stored, without entity_order_id,
        // running_status or current_retry_count.
        if ("1".equals(orderType)) {
            return orderMapList;
        }

        // Looks up this entity's own record for the command; running_status and extend_info in the
        // result are the computed values described above.
        List<Map<String, Object>> entityOrderMapList = rs.search(Filter.AND(Filter.equal("entity_id", entityId), Filter.equal("order_id", orderId)), Collections.singletonList("*"), 1, 0, "");
        if (!Objects.isNull(entityOrderMapList) && !entityOrderMapList.isEmpty()) {
            Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
            orderMap.put("entity_order_id", entityOrderMap.get("id"));
            orderMap.put("running_status", entityOrderMap.get("running_status"));

            orderMap.put("current_retry_count", entityOrderMap.get("current_retry_count"));

            // program_id and ruleengine_ids are overridden together, and only when the entity has
            // its own program; otherwise the command's shared ones stay in the map.
            String entityOrderProgramId = (String) entityOrderMap.get("program_id");
            if (StringUtils.isNotBlank(entityOrderProgramId)) {
                orderMap.put("program_id", entityOrderMap.get("program_id"));
                orderMap.put("ruleengine_ids", entityOrderMap.get("ruleengine_ids"));
            }

            // Because extend_info falls back to the command's text when order_extend_info is
            // blank, this branch can also run when the entity has no extension info of its own.
            String entityExtendInfo = (String) entityOrderMap.get("extend_info");
            if (StringUtils.isNotBlank(entityExtendInfo)) {
                String modelExtendInfo = (String) orderMap.get("extend_info");
                if (StringUtils.isNotBlank(modelExtendInfo)) {
                    // The merged JSON keeps the entity's settings but always takes
                    // combination_orders from the command. For example, command
                    // {"a":1,"combination_orders":[x]} and entity {"a":2,"combination_orders":[y]}
                    // give {"a":2,"combination_orders":[x]}.
                    JSONObject modelJsonObject = JSON.parseObject(modelExtendInfo);
                    JSONArray modelCombinationOrders = modelJsonObject.getJSONArray("combination_orders");
                    JSONObject entityJsonObject = JSON.parseObject(entityExtendInfo);
                    entityJsonObject.put("combination_orders", modelCombinationOrders);
                    orderMap.put("extend_info", entityJsonObject.toJSONString());
                } else {
                    orderMap.put("extend_info", entityExtendInfo);
                }
            }
            return orderMapList;
        } else {
            // Without an entity record, status is "1" if any of the command's rule engines is
            // enabled. Unlike get_running_status, execution state and entity context are not
            // checked here.
            String status = "0";
            List<String> ruleEngineIds = (List) orderMap.get("ruleengine_ids");
            if (!Objects.isNull(ruleEngineIds) && !ruleEngineIds.isEmpty()) {
                RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
                List<Map<String, Object>> ruleEngineMapList = ruleengine_rs.search(Filter.AND(Filter.in("id", ruleEngineIds),
                        Filter.equal("is_enable", "1")), Arrays.asList("id"), 1, 0, "");
                if (!Objects.isNull(ruleEngineMapList) && !ruleEngineMapList.isEmpty()) {
                    status = "1";
                }
            }
            // The command id is used as entity_order_id. update then sees no record with that id
            // and takes its create path, where it looks the command up by that same id.
            orderMap.put("entity_order_id", orderId);
            orderMap.put("running_status", status);
            orderMap.put("current_retry_count", 0);
            return orderMapList;
        }

    }

    /**
     * Requires rs to hold one record and values to carry non-blank entity_id and order_id. It
     * updates when a record with rs's id exists in this model and creates one otherwise.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String id = rs.getId();
        if (StringUtils.isBlank(id)) {
            throw new UserException("rs期望单一记录");
        }
        String entityId = (String) values.get("entity_id");
        String orderId = (String) values.get("order_id");

        if (StringUtils.isBlank(entityId)) {
            throw new UserException("实体ID不能为空");
        }
        if (StringUtils.isBlank(orderId)) {
            throw new UserException("指令ID不能为空");
        }
        RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
        List<Map<String, Object>> existsMapList = rs.search(Filter.equal("id", id), Arrays.asList("id","order_text"), 1, 0, "");

        String extendInfo = (String) values.get("extend_info");
        if  (StringUtils.isNotBlank(extendInfo)){
            ThingOrder.AdvancedSetting setting = JSON.parseObject(extendInfo, ThingOrder.AdvancedSetting.class);
            // For periodic dispatch the end date, in yyyy-MM-dd form, must be strictly after
            // today. If today is the 10th, the 10th is rejected and the 11th accepted. Text in
            // another format makes LocalDate.parse throw.
            if (setting.is_periodic_dispatch){
                if (StringUtils.isNotBlank(setting.end_date)){
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    // 将字符串转换为 LocalDate
                    LocalDate givenDate = LocalDate.parse(setting.end_date, formatter);
                    LocalDate currentDate = LocalDate.now();
                    if (!givenDate.isAfter(currentDate)) {
                        throw new UserException("结束日期不能小于或等于当天");
                    }
                }
            }

        }

        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        // Existing record: rules and the program are rebuilt only when new extension info arrives;
        // otherwise the values are simply saved.
        if (!Objects.isNull(existsMapList) && !existsMapList.isEmpty()) {
            if (StringUtils.isNotBlank(extendInfo)) {
                values.put("order_extend_info", extendInfo);
                RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
                //删除规则以及上下文
                List<String> ruleEngineIds = (List<String>) rs.get("ruleengine_ids");
                if (!Objects.isNull(ruleEngineIds) && !ruleEngineIds.isEmpty()) {
                    ruleEngineRs.call("removeRuleContext", ruleEngineIds);
                    ruleEngineRs.browse(ruleEngineIds).delete();
                }
                // 删除用户脚本
                String programId = rs.getStr("program_id");
                if (StringUtils.isNotBlank(programId)) {
                    userProgramRs.browse(programId).delete();
                }
                // 获取指令生成脚本
                List<Map<String, Object>> modelOrderMapList = thingOrderRs.search(Filter.equal("id", orderId), Arrays.asList("order_type", "order_text", "is_dynamic_parameter"), 1, 0, "");
                if (Objects.isNull(modelOrderMapList) || modelOrderMapList.isEmpty()) {
                    throw new UserException(String.format("未找到ID为【%s】的指令信息", orderId));
                }
                Map<String, Object> modelOrderMap = modelOrderMapList.get(0);
                String orderType = (String) modelOrderMap.get("order_type");
                Boolean isDynamicParameter = (Boolean) modelOrderMap.get("is_dynamic_parameter");

                String programScript = null;
                String orderDesc = null;

                switch (orderType) {
                    case "2" -> {
                        if (!Objects.isNull(isDynamicParameter) && isDynamicParameter) {
                            programScript = OrderScriptConstant.Propertyupdate_Order_Script_With_Params;
                        } else {

                            programScript = OrderScriptConstant.Propertyupdate_Order_Script;
                        }
                        orderDesc = "属性点写值指令";
                    }
                    case "3" -> {
                        programScript = (String) modelOrderMap.get("order_text");
                        orderDesc = "自定义指令";
                    }
                    case "5" -> {
                        programScript = OrderScriptConstant.CombinationOrder_Order_Script;
                        orderDesc = "组合指令";
                    }

                }

                // createProgramAndRuleEngine receives values as command data keyed by id, so id is
                // set to the command id, and the new program serves only this entity.
                values.put("id", values.get("order_id"));
                thingOrderRs.call("createProgramAndRuleEngine", values, programScript, orderDesc, Collections.singletonList(entityId));
            }
            values.remove("extend_info");
            // Saves through this model's parent update path; extend_info is taken out first
            // because it is computed and not stored here, and its text was already copied into
            // order_extend_info.
            return (RecordSet) rs.callSuper(ThingEntityOrder.class, "update", values);
        } else {
            // Create path: rs's id here is a command id, matching entity_order_id from
            // getOrderByEntity, so it is searched in iiot_thing_order rather than in this model.
            if (StringUtils.isNotBlank(extendInfo)) {
                values.put("order_extend_info", extendInfo);
                List<Map<String, Object>> modelOrderMapList = thingOrderRs.search(Filter.equal("id", id), Arrays.asList("order_text", "ruleengine_ids", "is_dynamic_parameter"), 1, 0, "");
                if (Objects.isNull(modelOrderMapList) || modelOrderMapList.isEmpty()) {
                    throw new UserException(String.format("未找到ID为【%s】的指令信息", id));
                }
                Map<String, Object> modelOrderMap = modelOrderMapList.get(0);
                List<String> ruleengineIds = (List<String>) modelOrderMap.get("ruleengine_ids");

                if (!Objects.isNull(ruleengineIds) && !ruleengineIds.isEmpty()) {
                    // Detaches the entity from the command's shared rule engines so they stop
                    // serving it once it has its own. For example, a context with $entityIds$
                    // [e1,e2] is rewritten as [e2] for entity e1 and saved back through
                    // addRuleContext as JSON.
                    for (String ruleengineId : ruleengineIds) {
                        Map<Object, Object> ruleContext = (Map) ruleEngineRs.call("getRuleContext", ruleengineId);
                        if (!Objects.isNull(ruleContext) && ruleContext.containsKey("$entityIds$")) {
                            List<String> entityIds = (List<String>) ruleContext.get("$entityIds$");
                            if (entityIds.contains(entityId)) {
                                entityIds.remove(entityId);
                                ruleContext.put("$entityIds$", entityIds);
                                ruleEngineRs.call("addRuleContext", ruleengineId, JSON.toJSONString(ruleContext));
                            }
                        }
                    }
                }
                // The description names the entity, unlike the update path, which uses a label for
                // the command type.
                String desc = "实体" + entityId;

                // 获取指令生成脚本
                String programScript = null;

                // order_type is read by browsing the command directly, and the other command
                // fields come from the search above.
                String orderType = thingOrderRs.browse(id).getStr("order_type");
                Boolean isDynamicParameter = (Boolean) modelOrderMap.get("is_dynamic_parameter");
                switch (orderType) {
                    // As in the update path, dynamic-parameter commands use
                    // propertyUpdateOrderWithParams.
                    case "2" -> {
                        if (!Objects.isNull(isDynamicParameter) && isDynamicParameter) {
                            programScript = OrderScriptConstant.Propertyupdate_Order_Script_With_Params;
                        } else {
                            programScript = OrderScriptConstant.Propertyupdate_Order_Script;
                        }
                    }
                    case "3" -> {
                        programScript = (String) modelOrderMap.get("order_text");
                    }
                    case "5" -> {
                        programScript = OrderScriptConstant.CombinationOrder_Order_Script;
                    }
                }
                values.put("id", values.get("order_id"));
                thingOrderRs.call("createProgramAndRuleEngine", values, programScript, desc, Collections.singletonList(entityId));
                values.remove("id");
            }
            // extend_info, copied into order_extend_info above, is not stored and is dropped
            // before creating.
            values.remove("extend_info");
            // Returns the newly created entity record, stored with order_extend_info when
            // extension info was supplied.
            return rs.create(values);
        }


    }
}
