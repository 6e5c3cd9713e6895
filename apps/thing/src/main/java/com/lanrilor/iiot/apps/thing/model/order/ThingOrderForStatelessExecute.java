/*
 * Executes a thing order against a thing entity on the platform's record-set engine. The central
 * path is execute_order_with_params. It validates the single order record, the entity, their
 * enable flags and the entity-order link, and handles offline entities. It then checks parameters
 * against the entity model's property metadata and confirms the order is defined on the entity's
 * model chain. Finally it either extends a rule engine context or runs a user program. The batch
 * services resolve the order per entity and funnel into execute_order. Several small services only
 * publish a message to a shared Redis channel. The two private checks both look up a property by
 * custom_property_id and test type, length, date format and min/max bounds.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于处理指令执行
 */
@SDK.Model(name = "iiot_thing_order", parent="iiot_thing_order")
public class ThingOrderForStatelessExecute extends Model {

    /**
     * Log output from every service here is recorded under the ThingOrder logger category, because
     * the logger is created for that class rather than this one.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingOrder.class);

    /**
     * Entry point without dynamic parameters. It dispatches through rs.call rather than a direct
     * Java call, passes null so that no dynamic-parameter check runs, and casts the service result
     * to Boolean.
     */
    @SDK.MethodService(name = "execute_order", description = "指令执行")
    public boolean execute_order(RecordSet rs, String entity_id) {
        return (Boolean) rs.call("execute_order_with_params", entity_id, null);
    }

    /**
     * Throws AppException for every validation failure. It returns false only when the entity is
     * offline and offline dispatch is not configured, and true after the rule engine context
     * update or user program run.
     */
    @SDK.MethodService(description = "指令执行,带参数")
    public boolean execute_order_with_params(RecordSet rs, String entity_id, Map<String, Object> parameterMap) {
        // 1、判断rs，是否为单条数据
        if (rs.size() != 1) {
            // The record set must hold exactly one order; an empty set and a set of two are both
            // rejected with the count in the message.
            throw new AppException("指令信息有误，当前获取到的指令数量为" + rs.size());
        }

        if (StringUtils.isBlank(entity_id)) {
            throw new AppException("实体ID不能为空");
        }
        // 避免字典翻译时的 model_id 查询时被转换为 model_name
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Reads the raw entity row with all fields, limit 1 and offset 0. The useDisplayForModel
        // argument set just above keeps model_id as an id, which the property checks and the
        // model-chain walk below depend on.
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.equal("id", entity_id),
                Collections.singletonList("*"), 1, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            throw new AppException("没有相关实体信息：" + entity_id);
        }
        Map<String, Object> entityMap = entityMapList.get(0);
        // modelId is used by the parameter checks first and is then overwritten while walking the
        // parent chain, so the checks must stay before that loop.
        String modelId = (String) entityMap.get("model_id");
        // 检查实体的“是否启用”状态
        String isEnable = (String) entityMap.get("is_enable");
        // Only the exact string "0" blocks execution; a null or any other value lets it continue.
        // The order's own flag below follows the same rule.
        if ("0".equals(isEnable)) {
            throw new AppException("物实体停用的状态下，不能执行指令");
        }

        // 检查该指令的“是否启用”状态
        String orderIsEnable = rs.getStr("is_enable");
        if ("0".equals(orderIsEnable)) {
            throw new AppException("指令停用的状态下，不能执行指令");
        }

        // 找到关联关系表中的配置关系
        List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", rs.getId(), entity_id);
        if (CollectionUtils.isEmpty(entityOrderMapList)) {
            throw new AppException("未找到相关实体的指令信息");
        }
        Map<String, Object> entityOrderMap = entityOrderMapList.get(0);

        String sieOnline = (String) entityMap.get("sie_online");
        // 判断是否在线
        if (!"1".equals(sieOnline)) {
            // Any value other than "1", including null, is treated as offline.
            logger.info("指令下发-->当前实体不在线，当前在线状态：" + sieOnline);
            ThingOrder.AdvancedSetting advancedSetting = null;
            String extend_info = (String) entityOrderMap.get("extend_info");
            if (StringUtils.isNotBlank(extend_info)) {
                advancedSetting = JSON.parseObject(extend_info, ThingOrder.AdvancedSetting.class);
            }
            // With no extend_info, or with offline dispatch off, the method ends with false and no
            // exception, so callers learn of it only from the return value. When offline dispatch
            // is on, the order is cached through saveOrderCache and execution still continues down
            // the normal path.
            if (Objects.isNull(advancedSetting) || !advancedSetting.is_offline_dispatch) {
                logger.warn("设备未连接，执行结束");
                return false;
            }
            // 指令缓存
            rs.call("saveOrderCache", rs.getId(), entity_id, advancedSetting);
            logger.info("指令下发-->指令缓存（高级设置配置了离线下发）");
        }
        // 校验动态参数
        if (MapUtils.isNotEmpty(parameterMap)) {
            // Dynamic parameters are checked only when some are supplied; a null or empty map
            // skips this check entirely.
            checkParameterMap(rs, entity_id, parameterMap, modelId);
        }

        // 是否是把属性设置，也需要检查参数
        String propertyMapStr  = (String) entityOrderMap.get("property_map");
        if (StringUtils.isNotBlank(propertyMapStr)) {
            // property_map is a JSON array of objects carrying property_id, value and
            // is_dynamic_parameter. Each object is checked on its own, and the first failure
            // aborts the order before anything is dispatched.
            List<Map> propertyMapList = JSON.parseArray(propertyMapStr, Map.class);
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                for (Map<String,Object> map : propertyMapList) {
                    checkUpdateParameterMap(rs, map, modelId);
                }
            }
        }

        // Collects the entity's model and its ancestors, stopping at a blank parent or the root
        // "thing_model", which is left out. For example, model A whose parent is B, whose parent
        // is thing_model, yields [A, B].
        List<String> model_ids = new ArrayList<>();
        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            model_ids.add(modelId);
            modelId = model_rs.browse(modelId).getStr("parents");
        }
        // Finds orders defined on any model in the chain, then requires that the current order id
        // is among them. An order that belongs to an unrelated model fails here as a permission
        // error.
        RecordSet check_rs = rs.find(Filter.in("model_id", model_ids), 0, 0, "order_type");
        if (!check_rs.browse(rs.getId()).any()) {
            throw new AppException("当前实体没有执行该指令权限");
        }

        // 避免字典翻译时的 model_id 查询时被转换为 model_name
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Re-reads the order's type and program, again with display translation off so that
        // model_id stays an id.
        List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("model_id", "name", "order_type", "program_id"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            throw new AppException("建模服务-->指令下发失败，未找到相关指令信息，ID：" + rs.getId());
        }
        Map<String, Object> orderMap = orderMapList.get(0);
        // 指令功能配置
        String orderType = (String) orderMap.get("order_type");
        // 用户编程ID
        String programId = (String) entityOrderMap.get("program_id");
        // 规则引擎ID
        List<String> ruleengineIds = (List<String>) entityOrderMap.get("ruleengine_ids");

        // 用户编程参数
        Map<String, Object> args = new HashMap<>();
        // Type "0" or "1" adds no arguments. Type "2" nests the whole parameter map under
        // $parameterMap$. Type "3" takes program_id from the order record instead of the link and
        // copies the parameters as top-level arguments. Any other type adds nothing.
        switch (orderType) {
            case "0":
            case "1":
                break;
            case "2":
                if (MapUtils.isNotEmpty(parameterMap)) {
                    args.put("$parameterMap$", parameterMap);
                }
                break;
            case "3":
                programId = (String) orderMap.get("program_id");
                if (MapUtils.isNotEmpty(parameterMap)) {
                    args.putAll(parameterMap);
                }
                break;
            default:
        }

        // When the link lists rule engines, only the first one is used, and only if its context
        // already has an $entityIds$ key. The entity id is appended once, and the whole context is
        // written back as JSON. The arguments prepared by the switch are used only by the
        // user-program branch.
        if (CollectionUtils.isNotEmpty(ruleengineIds)) {
            String ruleEngineId = ruleengineIds.get(0);
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            Map<Object, Object> ruleContextMap = (Map<Object, Object>) ruleEngineRs.call("getRuleContext", ruleEngineId);
            if (!Objects.isNull(ruleContextMap) && ruleContextMap.containsKey("$entityIds$")) {
                List<String> entityIds = (List<String>) ruleContextMap.get("$entityIds$");
                if (CollectionUtils.isEmpty(entityIds)) {
                    entityIds = new ArrayList<>();
                }
                if (!entityIds.contains(entity_id)) entityIds.add(entity_id);
                ruleContextMap.put("$entityIds$", entityIds);
                ruleEngineRs.call("addRuleContext", ruleEngineId, JSON.toJSONString(ruleContextMap));
            }
        } else {
            // The reserved keys are put after the switch, so for type "3" they override any
            // parameter of the same name. For example, a caller's $entityIds$ is replaced by a
            // one-element list holding entity_id.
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
     * Runs execute_order for each entity in turn. A missing entity is logged and skipped. The
     * first AppException aborts the remaining entities with a wrapped message, while entities
     * already processed stay executed. The boolean from execute_order, such as false for an
     * offline entity, is discarded, so this returns true whenever nothing throws.
     */
    @SDK.MethodService(description = "物实体批量执行指令")
    public Boolean executeOrderBatch(RecordSet rs, List<String> entityIds, String orderId) {
        if(entityIds==null || entityIds.size()==0) {
            throw new AppException("实体ID不能为空");
        }
        if(StringUtils.isBlank(orderId)) {
            throw new AppException("指令ID不能为空");
        }
        for (String entityId : entityIds) {
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            if(entity==null || !entity.any()) {
                logger.error("没有相关实体信息："+entityId);
                continue;
            }
            String modelId = entity.getStr("model_id");
            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            List<String> model_ids = new ArrayList<>();
            // Walks the same parent chain as execute_order_with_params, but takes the root id from
            // SysModelEnums rather than a literal.
            while (StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                model_ids.add(modelId);
                modelId = model_rs.browse(modelId).getStr("parents");
            }
            // Looks up, at most one, the order record with this order_id defined on the entity's
            // model chain. An entity with no such order is skipped without any log entry.
            RecordSet orderRs = rs.find(Filter.in("model_id", model_ids).and(Filter.equal("order_id", orderId)), 1, 0 ,null);
            if(orderRs!=null && orderRs.any()) {
                try {
                    execute_order(orderRs, entityId);
                }catch (AppException e) {
                    throw new AppException(String.format("执行失败:%s", e.getMessage()));
                }
            }
        }
        return true;
    }

    @SDK.MethodService(description = "执行批量物实体的指定指令")
    public Boolean executeOrderForEntities(RecordSet rs, List<String> entityIds, String orderId) {
        // Pre-filters orders by order_id, then passes the found set as the record set that
        // executeOrderBatch searches from.
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        return executeOrderBatch(orderRs, entityIds, orderId);
    }

    @SDK.MethodService(description = "标准指令执行服务")
    public boolean standardOrder(RecordSet rs, String entityId) {
        // Only publishes "add|orderId|entityId" to the execute_order channel and returns true once
        // the publish call returns; nothing here confirms that the order was executed.
        String message = String.format("add|%s|%s", rs.getId(), entityId);
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrder(RecordSet rs, String entityId, String triggerPolicy) {
        // Uses the same message shape as standardOrder, with the trigger policy appended as a
        // third field.
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrderWithParams(RecordSet rs, String entityId, Map parameterMap) {
        // Publishes with the executeOrderWithParams verb and the parameters as JSON. It then also
        // stores the same JSON as a string under a key built from the entity id and the order id,
        // passing 650L as the last argument to setString.
        String message = String.format("executeOrderWithParams|%s|%s|%s", rs.getId(), entityId, JSON.toJSONString(parameterMap));
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);

        String parameterCacheKey = String.format("iiot:data:order:parameter:%s:%s", entityId, rs.getId());
        ThingConstant.Rs.RS_REDIS.call("setString", parameterCacheKey, JSON.toJSONString(parameterMap), 650L);
        return true;
    }

    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrder(RecordSet rs, String entityId) {
        // Delegates with null parameters, so the user program receives only $orderId$ and
        // $entityId$.
        return customOrderWithParams(rs, entityId, null);
    }

    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrderWithParams(RecordSet rs, String entityId, Map parameterMap) {
        List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", rs.getId(), entityId);
        Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
        String programId = (String) entityOrderMap.get("program_id");
        List<String> ruleengine_ids = (List<String>) entityOrderMap.get("ruleengine_ids");
        // With no rule engines linked, the user program runs with a singular $entityId$ rather
        // than the $entityIds$ list used above. The parameters are added after the reserved keys,
        // so a parameter named $orderId$ overrides the order id.
        if (Objects.isNull(ruleengine_ids) || ruleengine_ids.isEmpty()) {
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
            // Each linked rule engine is first called with startUsing(false). Then it is sent a
            // fresh context holding only this entity and order, rather than merging into its
            // existing context. Dynamic parameters are not passed to rule engines.
            for (String ruleEngineId : ruleengine_ids) {
                ruleengine_rs.browse(ruleEngineId).call("startUsing", false);
                Map ruleContextValue = new HashMap<String, Object>() {{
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
        // The message carries the url and the args map serialized as JSON after the order and
        // entity ids.
        String message = String.format("add|%s|%s|%s|%s", rs.getId(), entityId, url, JSON.toJSONString(args));
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    @SDK.MethodService(description = "组合指令服务")
    public boolean combinationOrder(RecordSet rs, String entityId, String triggerPolicy) {
        // Uses the same message shape as propertyUpdateOrder.
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    /**
     * Checks caller-supplied parameters against the entity model's properties. If the model is
     * unknown or has no properties, every parameter passes. A null value is rejected whatever its
     * key. Keys that match no custom_property_id are ignored.
     */
    private void checkParameterMap(RecordSet rs, String entity_id, Map<String, Object> parameterMap, String modelId) {
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (propertyMetas == null || propertyMetas.isEmpty()) {
            return;
        }
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        for (Map.Entry<String, Object> map : parameterMap.entrySet()) {
            String key = map.getKey();
            Object value = map.getValue();
            if (Objects.isNull(value)) {
                throw new AppException(String.format("%s数据类型异常或为空，请检查", key));
            }
            Optional<Map<String, Object>> optionalMap = modelProperties.stream()
                    .filter(u -> u.get("custom_property_id").equals(key))
                    .findFirst();
            if (!optionalMap.isPresent()) {
                continue;
            }
            Map<String, Object> modelPropertyMap = optionalMap.get();
            String dataType = (String) modelPropertyMap.get("data_type");
            if ("String".equals(dataType) || "DateTime".equals(dataType) || "JSON".equals(dataType)) {
                if (value instanceof String) {
                    if ("String".equals(dataType)) {
                        // A missing length or a length of 0 means no limit. With length 5,
                        // "abcdef" (6 characters) is rejected and "abcde" passes.
                        int length = modelPropertyMap.get("length") == null ? 0 : (int) modelPropertyMap.get("length");
                        if (length != 0 && value.toString().length() > length) {
                            String msg = String.format("数据长度异常【%s】：%s.%s", value, entity_id, key);
                            throw new AppException(msg);
                        }
                    }
                    if ("DateTime".equals(dataType)) {
                        try {
                            DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            // The text must match the full "yyyy-MM-dd HH:mm:ss" pattern. Only
                            // whether parsing succeeds matters; the parsed value is discarded.
                            LocalDate.parse(value.toString(), timeFormatter);
                        } catch (DateTimeParseException e) {
                            throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s", key, dataType));
                        }
                    }
                } else {
                    throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s", key, dataType));
                }
            } else {
                // Every type other than String, DateTime and JSON is treated as numeric here. A
                // String value is rejected even if it holds digits, so "12" for a Double property
                // fails.
                if (value instanceof String) {
                    throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s", key, dataType));
                }
                Double minValue = (Double) modelPropertyMap.get("min_value");
                Double maxValue = (Double) modelPropertyMap.get("max_value");
                if (Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                    continue;
                }
                // Bounds are inclusive. With min 0 and max 100, a value of 100 passes and 100.5 is
                // rejected.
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
            }
        }
    }

    /**
     * 对指令写值的属性参数进行检查
     */
    private void checkUpdateParameterMap(RecordSet rs, Map<String, Object> parameterMap, String modelId) {
        // Checks one property_map entry. is_dynamic_parameter is null when the key is absent. A
        // static entry (false) must carry a value. A dynamic entry (true) with a blank value skips
        // parsing. With a null flag, neither condition holds, so only the String length rule below
        // can apply.
        if (MapUtils.isEmpty(parameterMap)) {
            return;
        }
        // Model lookup happens after the empty-map check, so an empty entry costs no metadata
        // read.
        Boolean is_dynamic_parameter = MapUtils.getBoolean(parameterMap, "is_dynamic_parameter");

        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (propertyMetas == null || propertyMetas.isEmpty()) {
            return;
        }
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());

        String key = (String) parameterMap.get("property_id");
        String value = (String) parameterMap.get("value");
        if (Boolean.FALSE.equals(is_dynamic_parameter) && Objects.isNull(value)) {
            throw new AppException(String.format("%s数据类型异常或为空，请检查", key));
        }
        Optional<Map<String, Object>> optionalMap = modelProperties.stream()
                .filter(u -> u.get("custom_property_id").equals(key))
                .findFirst();
        // A property_id that matches no model property is not validated at all.
        if (!optionalMap.isPresent()) {
            return;
        }
        Map<String, Object> modelPropertyMap = optionalMap.get();
        String dataType = (String) modelPropertyMap.get("data_type");
        // Only Double reaches this branch, since "Double".equals excludes the three text types.
        // The value is parsed from its string form.
        if (!"String".equals(dataType) && !"DateTime".equals(dataType) && !"JSON".equals(dataType) && "Double".equals(dataType)
                && (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value)))) {
            try {
                // Bounds are inclusive. With max 3, "3" passes and "3.5" fails. Text such as "abc"
                // raises NumberFormatException, which is reported as a type error.
                double doubleValue = Double.parseDouble(value);
                Double minValue = (Double) modelPropertyMap.get("min_value");
                Double maxValue = (Double) modelPropertyMap.get("max_value");
                if (Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                    return;
                }
                if (!Objects.isNull(minValue)) {
                    // 最小值
                    if (doubleValue < minValue) {
                        String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, doubleValue, minValue);
                        throw new AppException(msg);
                    }
                }
                if (!Objects.isNull(maxValue)) {
                    // 最大值
                    if (doubleValue > maxValue) {
                        String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, doubleValue, maxValue);
                        throw new AppException(msg);
                    }
                }
            } catch (NumberFormatException e) {
                throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
            }
        } else if ("Integer".equals(dataType) && (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value)))) {
            try {
                // Integer values must parse as whole numbers, so "3.5" fails as a type error even
                // when it lies within the bounds. The int is widened to double for the comparison.
                int intValue = Integer.parseInt(value);
                Double minValue = (Double) modelPropertyMap.get("min_value");
                Double maxValue = (Double) modelPropertyMap.get("max_value");
                if (Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                    return;
                }
                if (!Objects.isNull(minValue)) {
                    // 最小值
                    if (intValue < minValue) {
                        String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, intValue, minValue);
                        throw new AppException(msg);
                    }
                }
                if (!Objects.isNull(maxValue)) {
                    // 最大值
                    if (intValue > maxValue) {
                        String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, intValue, maxValue);
                        throw new AppException(msg);
                    }
                }
            } catch (NumberFormatException e) {
                throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
            }
        } else if ("Long".equals(dataType) && (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value)))) {
            try {
                // Same checks as the Integer branch, over the long range; the value is widened to
                // double to compare with the Double bounds.
                long longValue = Long.parseLong(value);
                Double minValue = (Double) modelPropertyMap.get("min_value");
                Double maxValue = (Double) modelPropertyMap.get("max_value");
                if (Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                    return;
                }
                if (!Objects.isNull(minValue)) {
                    // 最小值
                    if (longValue < minValue) {
                        String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, longValue, minValue);
                        throw new AppException(msg);
                    }
                }
                if (!Objects.isNull(maxValue)) {
                    // 最大值
                    if (longValue > maxValue) {
                        String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, longValue, maxValue);
                        throw new AppException(msg);
                    }
                }
            } catch (NumberFormatException e) {
                throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
            }
        } else if ((("String".equals(dataType) || "DateTime".equals(dataType) || "JSON".equals(dataType)))) {
            if ("String".equals(dataType)) {
                // The length limit applies whatever the dynamic flag is. A null value is skipped,
                // and a length of 0 means no limit.
                if (modelPropertyMap.containsKey("length") && modelPropertyMap.get("length") != null) {
                    int length = (int) modelPropertyMap.get("length");
                    if (length != 0 && value != null && value.length() > length) {
                        String msg = String.format("属性【%s】数据【%s】填写错误，其数据长度限制是【%s】", key, value, length);
                        throw new AppException(msg);
                    }
                }
            }
            // DateTime is parsed only for static entries, or dynamic ones with a non-blank value.
            // JSON values pass without any check.
            if ("DateTime".equals(dataType) && (Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value)))) {
                try {
                    DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    // Unlike checkParameterMap, this parses a full LocalDateTime, so a value with
                    // only a date fails the pattern.
                    LocalDateTime.parse(value, timeFormatter);
                } catch (DateTimeParseException e) {
                    throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                }
            }
        }
    }
}
