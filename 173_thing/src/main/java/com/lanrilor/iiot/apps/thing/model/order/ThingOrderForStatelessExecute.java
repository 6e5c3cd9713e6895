/*
 * Provides the order-execution services of the iiot_thing_order model. Single-entity execution
 * checks the entity and order state, the entity-order binding, online status, parameters and model
 * ancestry. It then either adds the entity to a rule-engine context or runs a user program. Batch
 * execution runs asynchronously: entities bound to the order run the single path one by one, and
 * for order type "2" the rest are published to Redis in one message. Several lighter services only
 * publish pipe-delimited messages on the "iiot:queue:data:execute_order" channel, and two private
 * validators check supplied values against the property metadata of the entity's model.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name and parent are the same model, so these services belong to iiot_thing_order and every rs
 * passed in is a set of order records, whose id is used as the order id throughout.
 */
@SDK.Model(name = "iiot_thing_order",
        parent = "iiot_thing_order"
)
public class ThingOrderForStatelessExecute extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingOrder.class);


    /**
     * Delegates with a null parameter map, so checkParameterMap is skipped and type "2" or "3"
     * orders get no caller-supplied arguments.
     */
    @SDK.MethodService(name = "execute_order", description = "指令执行")
    public boolean execute_order(RecordSet rs, String entity_id) {

        return (boolean) rs.call("execute_order_with_params", entity_id, null);
    }

    /**
     * Returns true as soon as callAsync has been invoked, regardless of how
     * execute_order_batch_async later ends, so validation errors in the batch never reach this
     * caller's return value.
     */
    @SDK.MethodService(name = "execute_order_batch")
    public boolean execute_order_batch(RecordSet rs, List<String> entity_ids, Map<String, Object> parameterMap) {
        rs.callAsync("execute_order_batch_async", rs, entity_ids, parameterMap);
        return true;
    }


    /*
     * 批量执行指令：已绑定实体指令的实体逐个执行，其余实体对模块指令发布批量执行消息
     * @param rs
     * @param entity_ids 实体列表
     * @param parameterMap 下发参数
     */
    public void execute_order_batch_async(RecordSet rs, List<String> entity_ids, Map<String, Object> parameterMap) {
        // Exactly one order record is required because rs.getId() and rs.getStr("is_enable") below
        // read a single order.
        if (rs.size() != 1) {
            throw new AppException("指令信息有误，当前获取到的指令数量为" + rs.size());
        }
        if (CollectionUtils.isEmpty(entity_ids)) {
            throw new AppException("实体ID不能为空");
        }

        String orderIsEnable = rs.getStr("is_enable");
        if ("0".equals(orderIsEnable)) {
            throw new AppException("指令停用的状态下，不能执行指令");
        }
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Reads up to 100000 entity rows with only the columns needed here; each row is also read
        // for "id" further down.
        List<Map<String, Object>> entityMapList = (List) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", entity_ids), Arrays.asList("is_enable", "model_id", "sie_online"), 100000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            throw new AppException("没有相关实体信息：" + entity_ids);
        }
        // Only the first returned entity's model is used to validate parameterMap, so every entity
        // in the batch is checked against that one model.
        Map<String, Object> tempEntityMap = entityMapList.get(0);
        String modelId = (String) tempEntityMap.get("model_id");
        if (MapUtils.isNotEmpty(parameterMap)) {
            checkParameterMap(rs, (String)tempEntityMap.get("id"), parameterMap, modelId);
        }
        // The set drops duplicate ids; an entity is skipped only when is_enable is exactly "0", so
        // a null or any other value counts as enabled. Example: A "1", B "0", C null gives {A, C}.
        Set<String> executeEntityIds =  new HashSet<>();
        for(Map<String, Object> map :entityMapList){
            String isEnable = (String)map.get("is_enable");
            if(!"0".equals(isEnable)){
                executeEntityIds.add((String)map.get("id"));
            }
        }
        if(executeEntityIds.isEmpty()){
            throw new AppException("当前所有实体已停用，不能执行指令");
        }

        // Entities bound to this order in iiot_entity_order run through the full single-entity path, and an
        // exception from any one of them stops the whole batch.
        List<Map<String, Object>> entityOrderMapList = rs.getMeta().get("iiot_entity_order").search(Filter.in("entity_id", executeEntityIds).and(Filter.equal("order_id", rs.getId())), Collections.singletonList("entity_id"),100000, 0, "");
        // Each bound entity repeats every check of execute_order_with_params, and removing it from
        // the set leaves only entities without a binding for the publish step below.
        for(Map<String, Object> entityOrderMap : entityOrderMapList){
            String entityId = (String)entityOrderMap.get("entity_id");
            execute_order_with_params(rs, entityId, parameterMap);
            executeEntityIds.remove(entityId);
        }

        // When every enabled entity had a binding, nothing is left to publish.
        if(CollectionUtils.isEmpty(executeEntityIds)){
            logger.info("executeEntityIds为空指令执行完毕");
            return;
        }

        //以下处理没有实体指令记录的剩余实体
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Re-reads the order row only to get order_type for the remaining entities.
        List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("model_id", "name", "order_type", "program_id"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            throw new AppException("建模服务-->指令下发失败，未找到相关指令信息，ID：" + rs.getId());
        }

        Map<String, Object> orderMap = orderMapList.get(0);
        String orderType = (String) orderMap.get("order_type");
        // Only order type "2" is published; for any other type the unbound entities get neither a
        // message nor an error.
        if("2".equals(orderType)){//模块指令，通知模块服务
            // Produces e.g. "executeOrderWithParamsBatch|O1|A,C|{\"p\":1}"; fastjson serializes a
            // null parameterMap as "null".
            String message = String.format("executeOrderWithParamsBatch|%s|%s|%s", rs.getId(), String.join(",", executeEntityIds), JSON.toJSONString(parameterMap));
            ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        }
        return;
    }


    /**
     * Validates in a fixed order: one order, non-blank entity id, existing and enabled entity,
     * enabled order, an existing entity-order binding, online state or offline caching,
     * parameters, and model ancestry. Only after all of these pass does it dispatch to a rule
     * engine or a user program, and each failure throws AppException.
     */
    @SDK.MethodService(description = "指令执行,带参数")
    public boolean execute_order_with_params(RecordSet rs, String entity_id, Map<String, Object> parameterMap) {
        if (rs.size() != 1) {
            throw new AppException("指令信息有误，当前获取到的指令数量为" + rs.size());
        }
        if (StringUtils.isBlank(entity_id)) {
            throw new AppException("实体ID不能为空");
        }

        rs.getMeta().addArgument("useDisplayForModel", false);
        // Fetches all columns of the single entity, so model_id, is_enable and sie_online are all
        // available below.
        List<Map<String, Object>> entityMapList = (List) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.equal("id", entity_id), Collections.singletonList("*"),1, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            throw new AppException("没有相关实体信息：" + entity_id);
        }
        Map<String, Object> entityMap = entityMapList.get(0);
        String modelId = (String) entityMap.get("model_id");
        String isEnable = (String) entityMap.get("is_enable");
        if ("0".equals(isEnable)) {
            throw new AppException("物实体停用的状态下，不能执行指令");
        }

        // Checked after the entity, so a disabled entity is reported before a disabled order.
        String orderIsEnable = rs.getStr("is_enable");
        if ("0".equals(orderIsEnable)) {
            throw new AppException("指令停用的状态下，不能执行指令");
        }

        // Only the first binding row is used; it supplies extend_info, property_map, program_id
        // and ruleengine_ids for the rest of the method.
        List<Map<String, Object>> entityOrderMapList = (List) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", rs.getId(), entity_id);
        if (CollectionUtils.isEmpty(entityOrderMapList)) {
            throw new AppException("未找到相关实体的指令信息");
        }

        /*
        * 离线情况下，高级设置配置了离线下发时缓存指令
        * */
        Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
        String sieOnline = (String) entityMap.get("sie_online");
        // Any sie_online other than "1", including null, is treated as offline.
        if(!"1".equals(sieOnline)){
            logger.info("指令下发-->当前实体[{}]不在线，当前在线状态：{}", entity_id, sieOnline);
            ThingOrder.AdvancedSetting advancedSetting = null;
            String extendInfo = (String) entityOrderMap.get("extend_info");
            if(StringUtils.isNotBlank(extendInfo)){
                advancedSetting = JSON.parseObject(extendInfo, ThingOrder.AdvancedSetting.class);
            }

            // A missing or blank extend_info, or one without is_offline_dispatch set, makes an
            // offline entity fail here.
            if(Objects.isNull(advancedSetting) || !advancedSetting.is_offline_dispatch){
                logger.warn("离线设备[{}]无法执行指令", entity_id);
                throw new AppException("离线设备无法执行指令");
            }
            // After caching, execution is not stopped: the method goes on to validate and dispatch
            // the order for the offline entity as well.
            rs.call("saveOrderCache", rs.getId(), entity_id, advancedSetting);
            logger.info("指令下发-->设备[{}]指令缓存（高级设置配置了离线下发）", entity_id);
        }



        // Caller parameters are validated against this entity's own model.
        if (MapUtils.isNotEmpty(parameterMap)) {
            checkParameterMap(rs, entity_id, parameterMap, modelId);
        }
        // property_map is a JSON array of objects, each handed whole to checkUpdateParameterMap,
        // which reads property_id, value and is_dynamic_parameter.
        String propertyMapStr = (String) entityOrderMap.get("property_map");
        if (StringUtils.isNotBlank(propertyMapStr)) {
            List<Map> propertyMapList = JSON.parseArray(propertyMapStr, Map.class);
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                for (Map<String, Object> map : propertyMapList) {
                    checkUpdateParameterMap(rs, map, modelId);
                }
            }
        }


        // Builds the entity's model chain up to, but not including, "thing_model"; e.g. M3 with
        // parent M2 whose parent is thing_model gives [M3, M2]. The parents chain has to end in a
        // blank value or "thing_model" for the loop to stop.
        List<String> model_ids = new ArrayList<>();
        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");

        // 迭代所有的物模型
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            model_ids.add(modelId);
            modelId = model_rs.browse(modelId).getStr("parents");
        }

        // Selects the orders declared on any model in the chain; the current order must be one of
        // them, so an entity may only run orders of its model or an ancestor.
        RecordSet check_rs = rs.find(Filter.in("model_id", model_ids), 0, 0, "order_type");


        if (!check_rs.browse(rs.getId()).any()) {
            throw new AppException("当前实体没有执行该指令权限");
        }


        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("model_id", "name", "order_type", "program_id"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            throw new AppException("建模服务-->指令下发失败，未找到相关指令信息，ID：" + rs.getId());
        }

        Map<String, Object> orderMap = orderMapList.get(0);
        String orderType = (String) orderMap.get("order_type");
        // The binding's program_id is the default; type "3" replaces it with the order's own
        // program_id.
        String programId = (String) entityOrderMap.get("program_id");

        List<String> ruleengineIds = (List) entityOrderMap.get("ruleengine_ids");
        Map<String, Object> args = new HashMap<>();
        // Type "2" nests the parameters under "$parameterMap$", type "3" spreads them as top-level
        // arguments, and other types pass none; a null order_type throws NullPointerException at
        // the switch.
        switch (orderType) {
            // 模块指令通知模块服务
            case "2":
                if (MapUtils.isNotEmpty(parameterMap)) {
                    args.put("$parameterMap$", parameterMap);
                }
                break;
            // 自定义指令运行程序
            case "3":
                programId = (String) orderMap.get("program_id");
                if (MapUtils.isNotEmpty(parameterMap)) {
                    args.putAll(parameterMap);
                }
                break;
        }

        // With rule engines bound, only the first engine is used and args is not passed anywhere
        // in this branch.
        if (CollectionUtils.isNotEmpty(ruleengineIds)) {
            String ruleEngineId = ruleengineIds.get(0);
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            Map ruleContextMap = (Map) ruleEngineRs.call("getRuleContext", ruleEngineId);
            // The context is updated only if it already has a "$entityIds$" key; e.g. ["E1"] plus
            // entity E2 becomes ["E1","E2"] and is written back as JSON, while an existing E2 is
            // not added twice.
            if(!Objects.isNull(ruleContextMap) && ruleContextMap.containsKey("$entityIds$")){
                List<String> entityIds = (List) ruleContextMap.get("$entityIds$");
                if(CollectionUtils.isEmpty(entityIds)){
                    entityIds = new ArrayList<>();
                }
                if(!entityIds.contains(entity_id)){
                    entityIds.add(entity_id);
                }
                ruleContextMap.put("$entityIds$", entityIds);
                ruleEngineRs.call("addRuleContext", ruleEngineId, JSON.toJSONString(ruleContextMap));
            }
        } else {
            // Without rule engines the user program runs synchronously with args plus the order
            // id, a one-element entity list and an empty trigger policy, which overwrite
            // same-named keys from type "3" parameters.
            RecordSet userProgram = rs.getMeta().get("iiot_program_user_program").browse(programId);
            args.put("$orderId$", rs.getId());
            args.put("$entityIds$", Collections.singletonList(entity_id));
            args.put("$triggerPolicy$", "");
            logger.info("指令下发-->即将执行用户编程，ID：{}", programId);
            userProgram.call("execute", args);
            logger.info("指令下发-->用户编程执行完成，ID：{}", programId);
        }

        return true;
    }


    /**
     * For each entity, finds the order record matching orderId on the entity's model or an
     * ancestor and runs execute_order on it. Missing entities are logged and skipped, and entities
     * with no matching order are skipped without notice. The first AppException stops the loop and
     * is rethrown with a prefixed message, while entities already executed stay executed.
     */
    @SDK.MethodService(description = "物实体批量执行指令")
    public Boolean executeOrderBatch(RecordSet rs, List<String> entityIds, String orderId) {
        if (entityIds == null || entityIds.size() == 0) {
            throw new AppException("实体ID不能为空");
        }
        if (StringUtils.isBlank(orderId)) {
            throw new AppException("指令ID不能为空");
        }

        for (String entityId : entityIds) {
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            // A null or empty browse result is treated the same way: logged, then the next entity.
            if (entity == null || !entity.any()) {
                logger.error("没有相关实体信息：" + entityId);
                continue;
            }
            String modelId = entity.getStr("model_id");
            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            List<String> model_ids = new ArrayList<>();

            // 迭代所有的物模型
            while (StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                model_ids.add(modelId);
                modelId = model_rs.browse(modelId).getStr("parents");
            }
            // Searches only within rs, matching order_id and the model chain, and keeps at most
            // one record.
            RecordSet orderRs = rs.find(Filter.in("model_id", model_ids).and(Filter.equal("order_id", orderId)), 1, 0, null);
            if (orderRs != null && orderRs.any())
                try {
                    execute_order(orderRs, entityId);
                } catch (AppException e) {
                    throw new AppException(String.format("执行失败:%s", e.getMessage()));
                }
        }
        return true;
    }


    /**
     * Narrows rs to the records whose order_id equals orderId, then reuses executeOrderBatch on
     * that subset.
     */
    @SDK.MethodService(description = "执行批量物实体的指定指令")
    public Boolean executeOrderForEntities(RecordSet rs, List<String> entityIds, String orderId) {
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        return executeOrderBatch(orderRs, entityIds, orderId);
    }

    @SDK.MethodService(description = "标准指令执行服务")
    public boolean standardOrder(RecordSet rs, String entityId) {
        // Publishes "add|<orderId>|<entityId>" and returns true without checking the entity or the
        // order.
        String message = String.format("add|%s|%s", rs.getId(), entityId);
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrder(RecordSet rs, String entityId, String triggerPolicy) {
        // Message layout is "add|<orderId>|<entityId>|<triggerPolicy>", the same layout
        // combinationOrder uses.
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }


    /**
     * Publishes the parameters with the order and keeps them in Redis, so both the message and the
     * cached copy carry the same JSON.
     */
    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrderWithParams(RecordSet rs, String entityId, Map parameterMap) {
        //发布带参数的指令执行消息
        String message = String.format("executeOrderWithParams|%s|%s|%s", rs.getId(), entityId, JSON.toJSONString(parameterMap));
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        //将下发参数在缓存中存储一段时间
        String parameterCacheKey = String.format("iiot:data:order:parameter:%s:%s", entityId, rs.getId());
        // The key is scoped by entity and order, so a later call for the same pair replaces the
        // earlier parameters; 650L is passed to setString as the time the value is kept.
        ThingConstant.Rs.RS_REDIS.call("setString", parameterCacheKey, JSON.toJSONString(parameterMap), 650L);
        return true;
    }

    /**
     * Same as customOrderWithParams with no parameters.
     */
    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrder(RecordSet rs, String entityId) {
        return customOrderWithParams(rs, entityId, null);
    }

    /**
     * Requires at least one binding for the order and entity, because get(0) on an empty list
     * throws IndexOutOfBoundsException. Without rule engines it runs the bound program once.
     * Otherwise each bound engine is started and given a fresh context, and parameterMap is
     * ignored on that path.
     */
    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrderWithParams(RecordSet rs, String entityId, Map parameterMap) {
        List<Map<String, Object>> entityOrderMapList = (List) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", rs.getId(), entityId);
        Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
        String programId = (String) entityOrderMap.get("program_id");
        List<String> ruleengine_ids = (List) entityOrderMap.get("ruleengine_ids");
        if (Objects.isNull(ruleengine_ids) || ruleengine_ids.isEmpty()) {
            // Unlike execute_order_with_params, the entity is passed as a single "$entityId$"
            // string, and the parameters are added last so they can overwrite "$orderId$" or
            // "$entityId$".
            Map<String, Object> args = new HashMap<>();
            RecordSet userProgram = rs.getMeta().get("iiot_program_user_program").browse(programId);
            args.put("$orderId$", rs.getId());
            args.put("$entityId$", entityId);
            if (MapUtils.isNotEmpty(parameterMap)) {
                args.putAll(parameterMap);
            }
            userProgram.call("execute", args);
        } else {
            RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");

            for (String ruleEngineId : ruleengine_ids) {
                // Every bound engine is handled, not just the first, and each is started with
                // false before its context is set.
                ruleengine_rs.browse(ruleEngineId).call("startUsing", false);
                // Builds a new context holding only this entity and order rather than merging with
                // an existing one.
                Map ruleContextValue = new HashMap() {{
                    put("$entityIds$", Collections.singletonList(entityId));
                    put("$orderId$", rs.getId());
                }};
                ruleengine_rs.call("addRuleContext", ruleEngineId, JSON.toJSONString(ruleContextValue));
            }
        }
        return true;
    }

    @SDK.MethodService(description = "webapi指令下发服务")
    public boolean webapiOrder(RecordSet rs, String entityId, String url, Map<String, Object> args) {
        // Message layout is "add|<orderId>|<entityId>|<url>|<args JSON>"; a url containing "|"
        // would shift the fields for whoever splits the message.
        String message = String.format("add|%s|%s|%s|%s", rs.getId(), entityId, url, JSON.toJSONString(args));
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    @SDK.MethodService(description = "组合指令服务")
    public boolean combinationOrder(RecordSet rs, String entityId, String triggerPolicy) {
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    /**
     * Checks caller parameters against the property metadata of modelId, and returns silently when
     * the model has no meta or no properties. Every value must be non-null, and keys that match no
     * property's custom_property_id are accepted unchecked. String, DateTime and JSON properties
     * need String values; other types are range-checked only when a min or max is configured. For
     * example, with min 0, max 100 and value 120, the max check throws.
     */
    private void checkParameterMap(RecordSet rs, String entity_id, Map<String, Object> parameterMap, String modelId) {

        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta == null) {
            return;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (propertyMetas == null || propertyMetas.isEmpty()) {
            return;
        }

        // 属性相关参数
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(u -> u.getAttrs()).collect(Collectors.toList());
        // 遍历parameterMap的数据
        for (Map.Entry<String, Object> map : parameterMap.entrySet()) {
            String key = map.getKey();
            Object value = map.getValue();
            if (Objects.isNull(value)) {
                throw new AppException(String.format("%s数据类型异常或为空，请检查", key));
            }

            // Each property's attributes must hold custom_property_id, since equals is called on
            // it for every parameter key.
            Optional<Map<String, Object>> optionalMap = modelProperties.stream().filter(u -> u.get("custom_property_id").equals(key)).findFirst();
            if (optionalMap.isPresent()) {
                Map<String, Object> modelPropertyMap = optionalMap.get();
                String dataType = (String) modelPropertyMap.get("data_type");

                // 先判断类型是否正确
                if ("String".equals(dataType) || "DateTime".equals(dataType) || "JSON".equals(dataType)) {
                    if (!(value instanceof String)) {
                        throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s",
                                key,
                                dataType));
                    }
                    // 数据长度限制
                    if ("String".equals(dataType)) {
                        // A null or 0 length means no length limit; e.g. length 5 rejects
                        // "abcdef".
                        Integer length = (Integer) modelPropertyMap.get("length");
                        if (length != null && length != 0 && value.toString().length() > length) {
                            String msg = String.format("数据长度异常【%s】：%s.%s", value, entity_id, key);
                            throw new AppException(msg);
                        }
                    }

                    if ("DateTime".equals(dataType)) {
                        try {
                            DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            LocalDate.parse((String) value, timeFormatter);
                        } catch (DateTimeParseException e) {
                            throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s",
                                    key,
                                    dataType));
                        }
                    }
                } else {
                    try {
                        Double minValue = (Double) modelPropertyMap.get("min_value");
                        Double maxValue = (Double) modelPropertyMap.get("max_value");
                        // 如果没有就无需判断
                        if (Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                            // With neither bound configured the value is not converted at all and
                            // the loop moves to the next parameter.
                            continue;
                        }

                        double doubleValue = DoubleFormatUtils.toDouble(value);
                        if (!Objects.isNull(minValue)) {
                            if (doubleValue < minValue) {
                                String msg = String.format("数据当前值【%s】低于设置的最小值【%s】，属性：%s.%s", doubleValue, minValue, entity_id, key);
                                throw new AppException(msg);
                            }
                        }

                        if (!Objects.isNull(maxValue)) {
                            if (doubleValue > maxValue) {
                                String msg = String.format("数据当前值【%s】大于设置的最大值【%s】，属性：%s.%s", doubleValue, maxValue, entity_id, key);
                                throw new AppException(msg);
                            }
                        }
                    } catch (DateTimeParseException e) {
                        throw new AppException(String.format("属性【%s】数据填写错误，数据当前值【%s】,数据类型应为%s",
                                key,
                                value,
                                dataType));
                    }


                }
            }
        }
    }

    /*
    检验写值参数
     */
    private void checkUpdateParameterMap(RecordSet rs, Map<String, Object> parameterMap, String modelId) {
        // Validates one property_map entry: property_id names the property and value holds the
        // text to write. When is_dynamic_parameter is false, a null value is rejected and format
        // checks always run. When it is true, a blank value skips the DateTime and numeric checks.
        // When the flag is absent, those checks are skipped, but the String length limit applies
        // in every case.
        if (MapUtils.isEmpty(parameterMap)) {
            return;
        }
        Boolean is_dynamic_parameter = MapUtils.getBoolean(parameterMap, "is_dynamic_parameter");
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta == null) {
            return;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (propertyMetas == null || propertyMetas.isEmpty()) {
            return;
        }

        // 属性相关参数
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(u -> u.getAttrs()).collect(Collectors.toList());
        String key = (String) parameterMap.get("property_id");
        // value is cast to String, so every written value in property_map is expected as text,
        // including numbers.
        String value = (String) parameterMap.get("value");
        if (Boolean.FALSE.equals(is_dynamic_parameter) && Objects.isNull(value)) {
            throw new AppException(String.format("%s数据类型异常或为空，请检查", key));
        }
        Optional<Map<String, Object>> optionalMap = modelProperties.stream().filter(u -> u.get("custom_property_id").equals(key)).findFirst();
        if (optionalMap.isPresent()) {
            Map<String, Object> modelPropertyMap = optionalMap.get();
            String dataType = (String) modelPropertyMap.get("data_type");
            if ("String".equals(dataType) || "DateTime".equals(dataType) || "JSON".equals(dataType)) {
                // The length attribute is cast to int, so it must be stored as an Integer; 0 means
                // unlimited.
                if ("String".equals(dataType) && modelPropertyMap.containsKey("length") && modelPropertyMap.get("length") != null) {
                    int length = (int) modelPropertyMap.get("length");
                    if (!(length == 0) && value != null && value.length() > length) {
                        String msg = String.format("属性【%s】数据【%s】填写错误，其数据长度限制是【%s】", key, value, length);
                        throw new AppException(msg);
                    }
                } else if ("DateTime".equals(dataType)) {
                    // Same condition as in the numeric branches: an explicit false always checks,
                    // true checks only a non-blank value, and a missing flag never checks.
                    if (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))) {
                        try {
                            DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            // Requires both date and time, e.g. "2020-01-01 08:00:00"; a date
                            // alone fails and is reported as a DateTime error.
                            LocalDateTime.parse(value, timeFormatter);
                        } catch (DateTimeParseException e) {
                            throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                        }
                    }

                }
            } else {
                if ("Double".equals(dataType)) {
                    if (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))) {
                        try {
                            // Example: value "12.5" with max 10 parses to 12.5, fails the max
                            // check and throws; "abc" throws NumberFormatException and is reported
                            // as a type error.
                            double doubleValue = Double.parseDouble(value);
                            Double minValue = (Double) modelPropertyMap.get("min_value");
                            Double maxValue = (Double) modelPropertyMap.get("max_value");
                            if (!Objects.isNull(minValue) || !Objects.isNull(maxValue)) {
                                if (!Objects.isNull(minValue)) {
                                    if (doubleValue < minValue) {
                                        String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, doubleValue, minValue);
                                        throw new AppException(msg);
                                    }
                                }

                                if (!Objects.isNull(maxValue)) {
                                    if (doubleValue > maxValue) {
                                        String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, doubleValue, maxValue);
                                        throw new AppException(msg);
                                    }
                                }
                            }

                        } catch (NumberFormatException e) {
                            throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                        }
                    }
                } else if ("Integer".equals(dataType)) {
                    if (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))) {
                        try {
                            // parseInt rejects decimals such as "3.0" and values beyond the int
                            // range, and both are reported as type errors; the int is widened to
                            // double for the comparison with the bounds.
                            int intValue = Integer.parseInt(value);
                            Double minValue = (Double) modelPropertyMap.get("min_value");
                            Double maxValue = (Double) modelPropertyMap.get("max_value");
                            if (!Objects.isNull(minValue) || !Objects.isNull(maxValue)) {
                                if (!Objects.isNull(minValue)) {
                                    if (intValue < minValue) {
                                        String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, intValue, minValue);
                                        throw new AppException(msg);
                                    }
                                }

                                if (!Objects.isNull(maxValue)) {
                                    if (intValue > maxValue) {
                                        String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, intValue, maxValue);
                                        throw new AppException(msg);
                                    }
                                }
                            }

                        } catch (NumberFormatException e) {
                            throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                        }
                    }


                } else if ("Long".equals(dataType)) {
                    if (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))) {
                        try {
                            // Same as the Integer branch, but accepting the whole long range, and
                            // the bounds are again compared as doubles.
                            long longValue = Long.parseLong(value);
                            Double minValue = (Double) modelPropertyMap.get("min_value");
                            Double maxValue = (Double) modelPropertyMap.get("max_value");
                            if (!Objects.isNull(minValue) || !Objects.isNull(maxValue)) {
                                if (!Objects.isNull(minValue)) {
                                    if (longValue < minValue) {
                                        String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, longValue, minValue);
                                        throw new AppException(msg);
                                    }
                                }

                                if (!Objects.isNull(maxValue)) {
                                    if (longValue > maxValue) {
                                        String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, longValue, maxValue);
                                        throw new AppException(msg);
                                    }
                                }
                            }

                        } catch (NumberFormatException e) {
                            throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                        }
                    }

                }
            }

        }
    }
}
