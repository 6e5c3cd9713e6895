/*
 * Stores per-entity settings for a model order, one row per entity and order pair, and builds each
 * entity's view of that order by layering its own row over the shared iiot_thing_order record. The
 * search override maps the unstored extend_info and running_status onto stored and related data,
 * taking each rule engine's state and context from iiot_ruleengine. The getOrderBy methods take
 * the model order, then overlay program, rule engine, retry and extend data from the entity row
 * when one exists. The update override either rewrites an existing entity row or creates one,
 * rebuilding the program and rule engine through iiot_thing_order whenever extend_info is
 * supplied.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(
        name = "iiot_entity_order",
        parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "物实体指令"
)
public class ThingEntityOrder extends Model {
    /**
     * entity_id and order_id are both required and indexed, because every lookup below filters on
     * this pair, as in getOrderByEntity and getOrderByEntities.
     */
    static Property entity_id = ((StringProperty) ((StringProperty) Property.String()
            .displayName("物实体ID")).isDbIndex()).isRequired();
    static Property order_id = ((StringProperty) ((StringProperty) Property.String()
            .displayName("指令主键ID")).isDbIndex()).isRequired();
    /**
     * Holds the entity's own extend JSON; the unstored extend_info property is read from and
     * written to this column by search and update.
     */
    static Property order_extend_info = Property.Text()
            .displayName("扩展信息");
    static Property program_id = Property.String()
            .displayName("脚本ID");
    /**
     * Rule engines created for this entity's copy of the order; search judges running status from
     * the first id only.
     */
    static Property ruleengine_ids = Property.List()
            .displayName("规则引擎ID列表");
    /**
     * Reported as retry count in the getOrderBy results, and given as 0 when no entity row exists.
     */
    static Property current_retry_count = ((IntegerProperty) Property.Integer()
            .displayName("已经重试次数")).defaultValue(0);
    /**
     * extend_info and running_status are not stored; they exist only as computed output of search
     * and as input accepted by update.
     */
    static Property extend_info = ((StringProperty) Property.String()
            .isStore(Bool.False))
            .displayName("扩展信息");
    static Property running_status = ((StringProperty) Property.String()
            .isStore(Bool.False))
            .displayName("运行状态");

    /**
     * Rejects an empty field list, then swaps each computed field for the stored fields it needs,
     * runs the parent search, and fills the computed values into the returned rows in place.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (CollectionUtils.isEmpty(properties)) {
            throw new AppException("请指定查询字段");
        }
        // Copies the list so the caller's list is not changed by the removes and adds below, and
        // so an immutable list can still be edited.
        properties = new ArrayList<>(properties);
        boolean needExtendInfo = false;
        boolean needRunningStatus = false;
        // A "*" request stays in the list and also triggers both computed fields, so those rows
        // get extend_info and running_status as well.
        if (properties.contains("*") || properties.contains("extend_info")) {
            properties.remove("extend_info");
            properties.add("order_extend_info");
            needExtendInfo = true;
        }
        if (properties.contains("*") || properties.contains("running_status")) {
            properties.remove("running_status");
            properties.add("ruleengine_ids");
            properties.add("entity_id");
            needRunningStatus = true;
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)rs.callSuper(
                ThingEntityOrder.class,
                "search",
                new Object[]{filter, properties, limit, offset, order}
        );
        // Rows whose own order_extend_info is blank fall back to the model order's extend_info;
        // only their order ids are looked up, in one batch capped at 1000 rows.
        List<String> orderIds = resultList.stream().filter(row -> StringUtils.isBlank((String) row.get("order_extend_info"))).map(entry -> (String) entry.get("order_id")).collect(Collectors.toList());
        List<Map<String, Object>> modelOrderMapList = null;
        if (CollectionUtils.isNotEmpty(orderIds)) {
            modelOrderMapList = rs.getMeta().get("iiot_thing_order").search(Filter.in("id", orderIds), Arrays.asList("id", "extend_info"), 1000, 0, "");
        }
        RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
        List<Map<String, Object>> ruleEngineMapList = null;
        if (needRunningStatus) {
            // Collects the distinct rule engine ids across all rows so that a single search serves
            // every row; rows with null ruleengine_ids add nothing.
            Set<String> ruleEngineIds = resultList.stream()
                    .filter(row -> !Objects.isNull(row.get("ruleengine_ids")))
                    .flatMap(row -> ((List<String>) row.get("ruleengine_ids")).stream())
                    .collect(Collectors.toSet());

            // Only enabled engines are returned, so a row whose engine is disabled finds no match
            // below and keeps status "0".
            ruleEngineMapList = ruleengine_rs.search(
                    Filter.AND(Filter.in("id", ruleEngineIds), Filter.equal("is_enable", "1")),
                    Arrays.asList("id", "is_enable", "execution_status"),
                    1000,
                    0,
                    ""
            );
        }
        if (needExtendInfo || needRunningStatus) {
            for (Map<String, Object> map : resultList) {
                // Own extend info wins over the model order's; if neither exists the row gets no
                // extend_info key at all.
                if (needExtendInfo) {
                    String info = (String) map.get("order_extend_info");
                    if (StringUtils.isNotBlank(info)) {
                        map.put("extend_info", info);
                    } else {
                        String orderId = (String) map.get("order_id");
                        Optional<Map<String, Object>> orderOptional = modelOrderMapList.stream().filter(u -> orderId.equals(u.get("id"))).findFirst();
                        if (orderOptional.isPresent()) {
                            map.put("extend_info", orderOptional.get().get("extend_info"));
                        }
                    }
                }

                if (needRunningStatus) {
                    // Status starts at "0" and becomes "1" only when the engine is enabled,
                    // executing and has this entity in its context.
                    String runningStatus = "0";
                    List<String> ruleEngineIds = (List<String>) map.get("ruleengine_ids");
                    if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) {
                        map.put("running_status", runningStatus);
                        continue;
                    }
                    // Only the first listed engine is checked; for ruleengine_ids [r1, r2], r2
                    // never affects the status.
                    String orderRuleEngineId = ruleEngineIds.get(0);
                    Optional<Map<String, Object>> optionalMap = ruleEngineMapList.stream().filter(u -> orderRuleEngineId.equals(u.get("id"))).findFirst();
                    if (optionalMap.isPresent()) {
                        Map<String, Object> ruleEngineMap = optionalMap.get();
                        String isEnable = (String) ruleEngineMap.getOrDefault("is_enable", "0");
                        String executionStatus = (String) ruleEngineMap.getOrDefault("execution_status", "end");
                        boolean inRuleContext = false;
                        String entityId = (String) map.get("entity_id");
                        // The rule context is fetched per row, one call each, and its $entityIds$
                        // list must contain this row's entity_id; an engine that is executing for
                        // other entities still yields "0" here.
                        Map<Object,Object> ruleContextMap = (Map<Object,Object>)ruleengine_rs.call("getRuleContext", ruleEngineMap.get("id"));
                        if (!Objects.isNull(ruleContextMap) && ruleContextMap.containsKey("$entityIds$")) {
                            List<String> entityIds = (List<String>) ruleContextMap.get("$entityIds$");
                            if (!Objects.isNull(entityIds) && entityIds.contains(entityId)) {
                                inRuleContext = true;
                            }
                        }
                        if ("1".equals(isEnable) && "executing".equals(executionStatus) && inRuleContext) {
                            runningStatus = "1";
                        }
                    }
                    map.put("running_status", runningStatus);
                }
            }
        }
        return resultList;
    }
    /**
     * Returns a one-element list holding the model order map, changed in place to show this
     * entity's settings; throws when either id is blank or the order does not exist.
     */
    @SDK.MethodService(
            description = "获取指令在指定实体下的配置信息"
    )
    public List<Map<String, Object>> getOrderByEntity(RecordSet rs, String orderId, String entityId) {
        if (StringUtils.isBlank(orderId)) {
            throw new AppException("指令ID不能为空");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("实体ID不能为空");
        }
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
        List<Map<String, Object>> orderMapList = orderRs.search(Filter.equal("id", orderId), Collections.singletonList("*"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            throw new AppException("没有相关指令信息，指令ID：" + orderId);
        }
        Map<String, Object> orderMap = orderMapList.get(0);
        String orderType = (String) orderMap.get("order_type");
        // Orders of type "1" have no per-entity state, so the model order comes back with none of
        // the entity keys added.
        if ("1".equals(orderType)) {
            return orderMapList;
        }
        List<Map<String, Object>> entityOrderMapList = rs.search(
                Filter.AND(
                        Filter.equal("entity_id", entityId),
                        Filter.equal("order_id", orderId)),
                Collections.singletonList("*"),
                1,
                0,
                ""
        );
        // An entity row exists: its id, status and retry count replace the model's values.
        if (!Objects.isNull(entityOrderMapList) && !entityOrderMapList.isEmpty()) {
            Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
            orderMap.put("entity_order_id", entityOrderMap.get("id"));
            orderMap.put("running_status", entityOrderMap.get("running_status"));
            orderMap.put("current_retry_count", entityOrderMap.get("current_retry_count"));
            String entityOrderProgramId = (String) entityOrderMap.get("program_id");
            // Program and rule engine ids are copied together, and only when the entity has its
            // own program, so a row without one keeps the model order's program and engines.
            if (StringUtils.isNotBlank(entityOrderProgramId)) {
                orderMap.put("program_id", entityOrderMap.get("program_id"));
                orderMap.put("ruleengine_ids", entityOrderMap.get("ruleengine_ids"));
            }
            String entityExtendInfo = (String) entityOrderMap.get("order_extend_info");
            // Merges the two JSONs: the entity's object is kept, but its combination_orders is
            // overwritten by the model's; model {"combination_orders":[A],"x":1} with entity
            // {"x":2} gives {"x":2,"combination_orders":[A]}.
            if (StringUtils.isNotBlank(entityExtendInfo)) {
                String modelExtendInfo = (String) orderMap.get("extend_info");
                if (StringUtils.isNotBlank(modelExtendInfo)) {
                    JSONObject modelJsonObject = JSON.parseObject(modelExtendInfo);
                    JSONArray modelCombinationOrders = modelJsonObject.getJSONArray("combination_orders");
                    JSONObject entityJsonObject = JSON.parseObject(entityExtendInfo);
                    entityJsonObject.put("combination_orders", modelCombinationOrders);
                    orderMap.put("extend_info", entityJsonObject.toJSONString());
                } else {
                    orderMap.put("extend_info", entityExtendInfo);
                }
            }
        } else {
            // No entity row: status is "1" when at least one of the model order's rule engines is
            // enabled, and the order's own id stands in as entity_order_id.
            String status = "0";
            List<String> ruleEngineIds = (List<String>) orderMap.get("ruleengine_ids");
            if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) {
            } else {
                RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");

                List<Map<String, Object>> ruleEngineMapList = ruleengine_rs.search(
                        Filter.AND(Filter.in("id", ruleEngineIds), Filter.equal("is_enable", "1")),
                        Arrays.asList("id"),
                        1,
                        0,
                        ""
                );
                if (!Objects.isNull(ruleEngineMapList) && !ruleEngineMapList.isEmpty()) {
                    status = "1";
                }
            }
            orderMap.put("entity_order_id", orderId);
            orderMap.put("running_status", status);
            orderMap.put("current_retry_count", 0);
        }
        return orderMapList;
    }
    @SDK.MethodService(
            description = "获取指令在实体下的配置信息"
    )
    public Map<String,Map<String,Object>> getOrderByEntities(RecordSet rs, String orderId, List<String> entityIds) {
        if (StringUtils.isBlank(orderId)) {
            throw new AppException("指令ID不能为空");
        }
        if (CollectionUtils.isEmpty(entityIds)) {
            throw new AppException("实体ID不能为空");
        }
        Map<String,Map<String,Object>> resultMap = new HashMap<>();
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
        List<Map<String, Object>> orderMapList = orderRs.search(Filter.equal("id", orderId), Collections.singletonList("*"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            throw new AppException("没有相关指令信息，指令ID：" + orderId);
        }
        Map<String, Object> orderMap = orderMapList.get(0);
        String orderType = (String) orderMap.get("order_type");
        // For type "1" every entity maps to the same map instance, not a copy.
        if ("1".equals(orderType)) {
            for (String entityId : entityIds) {
                resultMap.put(entityId,orderMap);
            }
            return resultMap;
        }
        // Fetches all matching entity rows in one query, capped at 1000000, and then pairs them
        // with entities in memory.
        List<Map<String, Object>> entityOrderMapList = rs.search(
                Filter.AND(
                        Filter.in("entity_id", entityIds),
                        Filter.equal("order_id", orderId)),
                Collections.singletonList("*"),
                1000000,
                0,
                ""
        );
        // The default status is worked out once, from whether any of the model order's rule
        // engines is enabled, and written into orderMap before the per-entity loop. This way
        // entities without a row, and the copies made for those with one, start from these
        // defaults.
        String status = "0";
        List<String> ruleEngineIds = (List<String>) orderMap.get("ruleengine_ids");
        if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) {
        } else {
            RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");

            List<Map<String, Object>> ruleEngineMapList = ruleengine_rs.search(
                    Filter.AND(Filter.in("id", ruleEngineIds), Filter.equal("is_enable", "1")),
                    Arrays.asList("id"),
                    1,
                    0,
                    ""
            );
            if (!Objects.isNull(ruleEngineMapList) && !ruleEngineMapList.isEmpty()) {
                status = "1";
            }
        }
        orderMap.put("entity_order_id", orderId);
        orderMap.put("running_status", status);
        orderMap.put("current_retry_count", 0);
        if (!Objects.isNull(entityOrderMapList) && !entityOrderMapList.isEmpty()) {
            for (String entityId : entityIds) {
                // If several rows share an entity id, only the first returned is used.
                Optional<Map<String, Object>> optionalMap = entityOrderMapList.stream().filter(u -> entityId.equals(u.get("entity_id"))).findFirst();
                if(optionalMap.isPresent()){
                    Map<String, Object> entityOrderMap = optionalMap.get();
                    // each entity gets its own copy of the order settings
                    Map<String, Object> entityResultMap = new HashMap<>(orderMap);
                    entityResultMap.put("entity_order_id", entityOrderMap.get("id"));
                    entityResultMap.put("running_status", entityOrderMap.get("running_status"));
                    entityResultMap.put("current_retry_count", entityOrderMap.get("current_retry_count"));
                    String entityOrderProgramId = (String) entityOrderMap.get("program_id");
                    if (StringUtils.isNotBlank(entityOrderProgramId)) {
                        entityResultMap.put("program_id", entityOrderMap.get("program_id"));
                        entityResultMap.put("ruleengine_ids", entityOrderMap.get("ruleengine_ids"));
                    }
                    // Unlike getOrderByEntity, this reads extend_info from the entity row rather
                    // than order_extend_info, then merges combination_orders from the model in the
                    // same way.
                    String entityExtendInfo = (String) entityOrderMap.get("extend_info");
                    if (StringUtils.isNotBlank(entityExtendInfo)) {
                        String modelExtendInfo = (String) entityResultMap.get("extend_info");
                        if (StringUtils.isNotBlank(modelExtendInfo)) {
                            JSONObject modelJsonObject = JSON.parseObject(modelExtendInfo);
                            JSONArray modelCombinationOrders = modelJsonObject.getJSONArray("combination_orders");
                            JSONObject entityJsonObject = JSON.parseObject(entityExtendInfo);
                            entityJsonObject.put("combination_orders", modelCombinationOrders);
                            entityResultMap.put("extend_info", entityJsonObject.toJSONString());
                        } else {
                            entityResultMap.put("extend_info", entityExtendInfo);
                        }
                    }
                    resultMap.put(entityId, entityResultMap);
                }else {
                    // Entities without a row share the one orderMap instance, so changing one
                    // entry's map changes them all.
                    resultMap.put(entityId,orderMap);
                }
            }
            return resultMap;
        }else {
            for (String entityId : entityIds) {
                resultMap.put(entityId,orderMap);
            }
            return resultMap;
        }
    }
    @SDK.MethodService(
            description = "获取指令在指定实体下的配置信息"
    )
    public List<Map<String, Object>> getOrderInfo(RecordSet rs, String customOrderId, String entityId) {
        // customOrderId is matched against the model order's order_id field, and the id of the
        // first hit is then passed as the order id.
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order").find(Filter.equal("order_id", customOrderId), 1, 0, "");
        // Both blank-id checks happen inside getOrderByEntity, so this wrapper adds none of its
        // own.
        return getOrderByEntity(rs, orderRs.getId(), entityId);
    }
    /**
     * Needs a single-record set. If a row with that id exists it is updated, otherwise a new one
     * is created with the given values. Either way a non-blank extend_info causes a fresh program
     * and rule engine to be built for this one entity.
     */
    public RecordSet update(RecordSet rs, Map<String,Object> values) {
        String id = rs.getId();
        if (StringUtils.isBlank(id)) {
            throw new AppException("rs期望单一记录");
        }
        String entityId = (String) values.get("entity_id");
        String orderId = (String) values.get("order_id");
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("实体ID不能为空");
        }
        if (StringUtils.isBlank(orderId)) {
            throw new AppException("指令ID不能为空");
        }
        RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
        // Whether this row already exists decides the update branch versus the create branch
        // below.
        List<Map<String, Object>> existsMapList = rs.search(Filter.equal("id", id), Arrays.asList("id", "order_text"), 1, 0, "");
        String extendInfo = (String) values.get("extend_info");
        if (StringUtils.isNotBlank(extendInfo)) {
            ThingOrder.AdvancedSetting setting = JSON.parseObject(extendInfo,ThingOrder.AdvancedSetting.class);
            // Only periodic dispatch with an end date is checked, and the date must be strictly
            // later than today, so an end date equal to today is rejected.
            if (setting.is_periodic_dispatch && StringUtils.isNotBlank(setting.end_date)) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                // 将给定的字符串日期转换为LocalDate对象
                LocalDate givenDate = LocalDate.parse(setting.end_date, formatter);

                // 获取当前日期
                LocalDate currentDate = LocalDate.now();

                // 比较给定的日期与当前日期
                if (!givenDate.isAfter(currentDate)) {
                    throw new AppException("结束日期不能小于或等于当天");
                }
            }
        }
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        if (!Objects.isNull(existsMapList) && !existsMapList.isEmpty()) {
            // New extend info replaces the whole setup: the old rule engines leave the context and
            // are deleted, and the old user program is deleted, before new ones are created.
            if (StringUtils.isNotBlank(extendInfo)) {
                values.put("order_extend_info",extendInfo);
                RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
                List<String> ruleEngineIds = (List<String>) rs.get("ruleengine_ids");
                if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) {

                } else {
                    // The context is removed before the engines are deleted, while their ids can
                    // still be resolved.
                    ruleEngineRs.call("removeRuleContext", ruleEngineIds);
                    ruleEngineRs.browse(ruleEngineIds).delete();
                }
                String programId = rs.getStr("program_id");
                if (StringUtils.isNotBlank(programId)) {
                    userProgramRs.browse(programId).delete();
                }

                // The model order is looked up by the order_id from values, and its type picks the
                // script template.
                List<Map<String, Object>> modelOrderMapList = thingOrderRs.search(Filter.equal("id", orderId), Arrays.asList("order_type", "order_text","is_dynamic_parameter"), 1, 0, "");
                if (Objects.isNull(modelOrderMapList) || modelOrderMapList.isEmpty()){
                    throw new AppException(String.format("未找到ID为【%s】的指令信息",orderId));
                }
                Map<String, Object> modelOrderMap = modelOrderMapList.get(0);
                String orderType = (String) modelOrderMap.get("order_type");
                Boolean isDynamicParameter = (Boolean) modelOrderMap.get("is_dynamic_parameter");
                String programScript = null;
                String orderDesc = null;
                // Type "2" writes properties, with a parameter-map variant when
                // is_dynamic_parameter is true; type "3" uses the order's own order_text; type "5"
                // runs a combination order. Any other type leaves the script null.
                switch (orderType) {
                    case "2":
                        if (!Objects.isNull(isDynamicParameter) && isDynamicParameter) {
                            programScript = "$entityIds$.each { entityId ->\n" +
                                    "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrderWithParams\",entityId,$parameterMap$) \n" +
                                    "}";
                        } else {
                            programScript = "$entityIds$.each { entityId ->\n" +
                                    "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrder\",entityId,$triggerPolicy$) \n" +
                                    "}";
                        }
                        orderDesc = "属性点写值指令";
                        break;
                    case"3":
                        programScript = (String) modelOrderMap.get("order_text");
                        orderDesc = "自定义指令";
                        break;
                    case"5":
                        programScript = "$entityIds$.each { entityId ->\n" +
                                "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"combinationOrder\",entityId,$triggerPolicy$) \n" +
                                "}";
                        orderDesc = "组合指令";
                        break;
                    default:
                        break;
                }
                // The values map now carries the model order id under "id" when passed to
                // createProgramAndRuleEngine, and that same map goes on to the parent update.
                values.put("id", values.get("order_id"));
                thingOrderRs.call("createProgramAndRuleEngine", values,programScript, orderDesc, Collections.singletonList(entityId));
            }
            // extend_info is not stored, so it is dropped before the parent update; its content
            // was already copied to order_extend_info above when present.
            values.remove("extend_info");
            RecordSet result = (RecordSet)rs.callSuper(ThingEntityOrder.class, "update", new Object[]{values});
            return result;
        }else {
            if(StringUtils.isNotBlank(extendInfo)){
                // The model order is looked up by this record set's own id, rather than the
                // order_id from values as in the update branch.
                List<Map<String, Object>> modelOrderMapList = thingOrderRs.search(Filter.equal("id", id), Arrays.asList("order_text", "ruleengine_ids", "is_dynamic_parameter"), 1, 0, "");
                if (Objects.isNull(modelOrderMapList) || modelOrderMapList.isEmpty()){
                    throw new AppException(String.format("未找到ID为【%s】的指令信息",id));
                }
                Map<String, Object> modelOrderMap = modelOrderMapList.get(0);

                List<String> ruleengineIds = (List<String>)modelOrderMap.get("ruleengine_ids");
                // Takes this entity out of every model-level rule engine's $entityIds$ context and
                // saves each changed context back as JSON. After that the shared rule no longer
                // acts on the entity, which gets its own engine below.
                if(!Objects.isNull(ruleengineIds) && !ruleengineIds.isEmpty()){
                    for(String ruleengineId : ruleengineIds) {
                        Map<Object,Object> ruleContext = (Map<Object, Object>)ruleEngineRs.call("getRuleContext", ruleengineId);
                        if (!Objects.isNull(ruleContext) && ruleContext.containsKey("$entityIds$")) {
                            List<String> entityIds = (List<String>) ruleContext.get("$entityIds$");
                            if (entityIds.contains(entityId)) {
                                entityIds.remove(entityId);
                                ruleContext.put("$entityIds$", entityIds);
                                ruleEngineRs.call("addRuleContext", ruleengineId,JSON.toJSONString(ruleContext));
                            }
                        }
                    }
                }
                // The description names the entity, not the order type as in the update branch.
                String desc = "实体" + entityId;
                String programScript = null;
                String orderType = thingOrderRs.browse(id).getStr("order_type");
                Boolean isDynamicParameter = (Boolean) modelOrderMap.get("is_dynamic_parameter");
                switch (orderType) {
                    case "2":
                        if (!Objects.isNull(isDynamicParameter) && isDynamicParameter) {
                            programScript = "$entityIds$.each { entityId ->\n" +
                                    "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrderWithParams\",entityId,$parameterMap$) \n" +
                                    "}";
                        } else {
                            programScript = "$entityIds$.each { entityId ->\n" +
                                    "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrder\",entityId,$triggerPolicy$) \n" +
                                    "}";
                        }
                        break;
                    case"3":
                        programScript = (String) modelOrderMap.get("order_text");
                        break;
                    case"5":
                        programScript = "$entityIds$.each { entityId ->\n" +
                                "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"combinationOrder\",entityId,$triggerPolicy$) \n" +
                                "}";
                        break;
                    default:
                        break;
                }
                values.put("id", values.get("order_id"));
                thingOrderRs.call("createProgramAndRuleEngine", values,programScript, desc, Collections.singletonList(entityId));
            }
            // The create path copies extend_info into order_extend_info and drops the
            // non-stored extend_info before creating.
            if (StringUtils.isNotBlank(extendInfo)) {
                values.put("order_extend_info", extendInfo);
            }
            values.remove("extend_info");
            // rs.create returns the new record, so callers receive a created set on this branch
            // and the parent update's result on the other.
            return rs.create(values);
        }
    }
}
