/*
 * Dispatches an order to one thing entity in three ways: a checked run of a user program, a
 * property write sent to the device, and a custom order. execute_order_with_params checks that the
 * order and the entity are enabled and whether the entity is online or set for offline dispatch.
 * It then type-checks the parameters against the entity model, confirms the order is defined on
 * the entity's model or one of its ancestors, and runs a user program with reserved $-prefixed
 * arguments. propertyUpdateOrderWithParams only queues the request through Redis, while
 * executePropertyUpdateOrderWithParams builds the device message, records history, commits and
 * schedules a timeout check. Custom orders skip the online check and run either a user program or
 * the attached rule engines.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

@SDK.Model(name = "iiot_thing_order", parent = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令执行模型")
public class ThingOrderExecute extends Model {
    /**
     * Declares a boolean field on the order model; the methods below decide how parameters are
     * passed from order_type, not from this field.
     */
    static Property is_dynamic_parameter = Property.Boolean().displayName("是否动态传参");
    private final static Logger logger = LoggerFactory.getLogger(ThingOrderExecute.class);

    /**
     * Returns true on success; every failed check is reported by throwing, never by returning
     * false.
     */
    @SDK.MethodService(name = "execute_order_with_params", description = "指令执行,带参数")
    public boolean execute_order_with_params(RecordSet rs, String entity_id, Map<String, Object> parameterMap) {
        // The record set must hold exactly one order, because its single id is used for every
        // lookup below.
        if (rs.size() != 1) throw new MetaException("指令信息有误，当前获取到的指令数量为" + rs.size());
        if (StringUtils.isBlank(entity_id)) throw new MetaException("实体ID不能为空");
        // Display values are turned off on the shared meta before the raw entity search, and
        // turned off again before the order search further down.
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Raw search on the entity by id with all fields, a limit of 1 and offset 0, so at most
        // one row comes back.
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity")
                .call("search_origin", Filter.equal("id", entity_id), Collections.singletonList("*"),1, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()){
            throw new MetaException("没有相关实体信息："+entity_id);
        }
        Map<String, Object> entityMap = entityMapList.get(0);
        String modelId = (String) entityMap.get("model_id");
        String isEnable = (String) entityMap.get("is_enable");
        // Only the exact string "0" counts as disabled; null or any other value lets execution go
        // on.
        if ("0".equals(isEnable)) throw new MetaException("物实体停用的状态下，不能执行指令");
        String orderIsEnable = rs.getStr("is_enable");
        if ("0".equals(orderIsEnable)) throw new MetaException("指令停用的状态下，不能执行指令");

        // The entity-order binding supplies extend_info and the default program_id; only its first
        // row is used.
        List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order")
                .call("getOrderByEntity", rs.getId(), entity_id);
        if(CollectionUtils.isEmpty(entityOrderMapList)){
           throw new UserException("未找到相关实体的指令信息");
        }
        Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
        String sieOnline = (String) entityMap.get("sie_online"); //实体在线状态
        //先看看是不是离线下发
        if(!"1".equals(sieOnline)) {
            logger.info("指令下发-->当前实体不在线，当前在线状态：" + sieOnline);
            ThingOrder.AdvancedSetting advancedSetting = null;
            String extendInfo = (String) entityOrderMap.get("extend_info");
            if (StringUtils.isNotBlank(extendInfo)) {
                advancedSetting = JSON.parseObject(extendInfo, ThingOrder.AdvancedSetting.class);
            }
            if (Objects.isNull(advancedSetting) || !advancedSetting.is_offline_dispatch) throw new MetaException("设备未连接，执行结束");
            rs.call("saveOrderCache", rs.getId(), entity_id, advancedSetting);
            logger.info("指令下发-->指令缓存（高级设置配置了离线下发）");
        }
        // Parameter types are checked only for a non-empty map; a null or empty map skips every
        // check.
        if(MapUtils.isNotEmpty(parameterMap)){
            checkParameterMap(rs, entity_id,  parameterMap,modelId);
        }

        // 判断 实体指令是否支持该指令
        List<String> model_ids = new ArrayList<>();
        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        //判断实体所属模型在不在指令模型树上
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            model_ids.add(modelId);
            modelId = model_rs.browse(modelId).getStr("parents");
        }
        // Finds orders defined on any collected model, then looks for this order's id among them;
        // if it is absent, the order does not belong to the entity's model tree.
        RecordSet check_rs = rs.find(Filter.in("model_id", model_ids), 0, 0, "order_type");
        if (!check_rs.browse(rs.getId()).any())
            throw new MetaException("当前实体没有执行该指令权限");
        //默认不使用实体展示
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id",rs.getId()),
                Arrays.asList("model_id","name","order_type","program_id"),1,0,"");
        if(Objects.isNull(orderMapList) || orderMapList.isEmpty()){
            throw new MetaException("设备服务-->指令下发失败，未找到相关指令信息，ID："+rs.getId());
        }
        Map<String, Object> orderMap = orderMapList.get(0);
        String orderType = (String) orderMap.get("order_type");
        // The program defaults to the entity binding's program_id; order type "3" replaces it with
        // the order's own program_id.
        String programId = (String) entityOrderMap.get("program_id");
        Map<String, Object> args = new HashMap<>();
        switch (orderType) {
            // Type "2" nests the whole map under one $parameterMap$ argument. Type "3" spreads the
            // entries as top-level arguments, so a parameter named like a reserved key is
            // overwritten by the puts below.
            case "2":  //动态传参
                if (MapUtils.isNotEmpty(parameterMap)) {
                    args.put("$parameterMap$", parameterMap);
                }
                break;
            case "3":   //使用代码
                programId = (String) orderMap.get("program_id");
                if (MapUtils.isNotEmpty(parameterMap)) {
                    args.putAll(parameterMap);
                }
                break;
            default:
                break;
        }
        RecordSet userProgram = rs.getMeta().get("iiot_program_user_program").browse(programId);
        // Reserved arguments are added last, so they always win over spread parameters.
        args.put("$orderId$", rs.getId());
        args.put("$entityIds$", Collections.singletonList(entity_id));
        args.put("$triggerPolicy$","");
        logger.info("指令下发-->即将执行用户编程，ID：{}",programId);
        userProgram.call("execute", args);
        logger.info("指令下发-->用户编程执行完成，ID：{}",programId);
        return true;
    }

    /**
     * Returns without checking when the model or its property list cannot be found. Otherwise each
     * parameter is matched to a property by custom_property_id, and keys with no matching property
     * are not checked. A null value is rejected before the lookup, so even an unknown key fails
     * when its value is null.
     */
    private void checkParameterMap(RecordSet rs, String entity_id,  Map<String, Object> parameterMap, String modelId) {
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if(modelMeta==null){
            return ;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if(propertyMetas==null||propertyMetas.isEmpty()){
            return ;
        }
        List<Map<String, Object>> modelProperties = propertyMetas.stream()
                .map(BaseMeta::getAttrs).collect(Collectors.toList());
        Iterator it = parameterMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> map = (Map.Entry)it.next();
            String key = map.getKey();
            Object value = map.getValue();
            if(Objects.isNull(value)){
                throw new AppException(String.format("%s数据类型异常或为空，请检查", key));
            }
            Optional<Map<String, Object>> optionalMap = modelProperties.stream().
                    filter(u -> u.get("custom_property_id").equals(key)).findFirst();
            //模型属性存在
            if(optionalMap.isPresent()){
                Map<String, Object> modelPropertyMap = optionalMap.get();
                String dataType = (String)modelPropertyMap.get("data_type");
                //数据类型为字符串或者时间
                if("String".equals(dataType)||"DateTime".equals(dataType)||"JSON".equals(dataType) ){
                    if(!(value instanceof String)){
                        throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s", key,dataType));
                    }else{
                        //如果为字符串类型
                        if("String".equals(dataType)){
                            // A length of 0 (or none) means unlimited.
                            int length = modelPropertyMap.get("length") == null ? 0 : (Integer)modelPropertyMap.get("length");
                            if (length==0){
                                //不作限制
                            }else{
                                // Length is counted in chars; with a length of 5, "abcdef" (6) is
                                // rejected and "abcde" passes.
                                if(value.toString().length()>length){
                                    String msg = String.format("数据长度异常【%s】：%s.%s", value, entity_id, key);
                                    throw new AppException(msg);
                                }
                            }
                        }
                        if("DateTime".equals(dataType)){
                            try {
                                // 判断当前数据是否时间格式
                                DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                                // The text must match the whole pattern, including the time part,
                                // or parsing fails; only the date is kept, and the result is
                                // discarded since this is only a check.
                                LocalDate.parse(value.toString(), timeFormatter);
                            } catch (DateTimeParseException e) {
                                throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s", key,dataType));
                            }
                        }
                    }

                }else{
                    //其他类型,进行数值范围校验
                    if(value instanceof String){
                        throw new AppException(String.format("属性【%s】数据填写错误，数据类型应为%s", key,dataType));
                    }else{
                        // Either bound may be missing and is then skipped. The bounds are
                        // inclusive: with min 0 and max 100, a value of 100 passes and 100.5
                        // fails.
                        Double minValue = (Double) modelPropertyMap.get("min_value");
                        Double maxValue = (Double) modelPropertyMap.get("max_value");
                        if(Objects.isNull(minValue)&&Objects.isNull(maxValue)){
                            //继续
                        }else{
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
            }else{
                //模型中不存在该属性，不做校验
            }

        }
    }

    /**
     * Widens Integer, Double and Long, and parses a String with Double.parseDouble, which throws
     * on non-numeric text; any other type, such as Float, yields 0.0.
     */
    private <T> double toDouble(T nums) {
        if (nums instanceof Integer) {
            return Integer.class.cast(nums).doubleValue();
        } else if (nums instanceof Double) {
            return (Double) nums;
        } else if (nums instanceof Long) {
            return ((Long) nums).doubleValue();
        }
        else if (nums instanceof String) {
            return Double.parseDouble(nums.toString());
        }
        return 0.00;
    }

    /**
     * Does not contact the device itself. It publishes
     * "executeOrderWithParams|orderId|entityId|paramsJson" on the execute_order channel and caches
     * the same parameters under a key per entity and order, with an expiry argument of 650.
     */
    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrderWithParams(RecordSet rs, String entityId, Map parameterMap) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String message = String.format("executeOrderWithParams|%s|%s|%s",rs.getId(),entityId,JSON.toJSONString(parameterMap));
        redis.call("publish", "iiot:queue:data:execute_order", message);
        String parameterCacheKey = String.format("iiot:data:order:parameter:%s:%s",entityId,rs.getId());
        redis.call("setString", parameterCacheKey,JSON.toJSONString(parameterMap),650L);
        return true;
    }

    /**
     * Sends a property-write order to the device and records it as an "in progress" history row
     * that a delayed task later checks for timeout.
     */
    public boolean executePropertyUpdateOrderWithParams(RecordSet rs, String entityId, Map parameterMap){
        try{
            RecordSet entity =  rs.getMeta().get("iiot_thing_entity").browse(entityId);
            // Reads the order fields needed for the message, the deadline and the history row; a
            // missing order is reported as a user error.
            List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id",rs.getId()),
                    Arrays.asList("property_map","order_timeout","name","order_type"),1,0,"");
            if(Objects.isNull(orderMapList) || orderMapList.isEmpty()){
                throw new UserException(String.format("设备服务-->未找到ID为【%s】的指令信息",rs.getId()));
            }
            Map<String, Object> orderMap = orderMapList.get(0);
            //发送指令到设备
            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();
            // The request id is the current millisecond timestamp as text, and the history row
            // stores it as its seq.
            msg.requestId = String.valueOf(currentTimeMillis);
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            // Double-brace initialisation creates an anonymous OrderData subclass, so params
            // exists before the entries below are added.
            msg.data = new OrderData(){{
                dataType = "Request";
                params = new HashMap<String, Object>();
            }};
            msg.data.params.put("id",entityId);
            // A "directConn" entity is its own client, and its mark is the sn. Otherwise the
            // client id and sn come from the gateway entity named in its gateway field.
            String clientId = entity.getStr("networkmode").equals("directConn")?entity.getId():rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
            String sn = entity.getStr("networkmode").equals("directConn")?entity.getStr("mark"):rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
            msg.data.params.put("client_id",clientId);
            msg.data.params.put("sn",sn);
            msg.data.params.put("ordertype","propertyupdate");
            msg.data.params.put("ps",parameterMap);
            // order_timeout is in seconds: 30 gives a stored deadline 30 seconds from now and a
            // delay of 30000 ms for the timeout task.
            Integer timeout = (Integer) orderMap.get("order_timeout");
            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
            rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice",
                    clientId,sn,msg);

            //存储指令记录
            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>(){{
                put("seq",msg.requestId);
                put("order_id" , rs.getId());
                put("trigger_policy" ,"动态写值");
                put("entity_id" , entityId);
                put("trigger_time",new Date());
                put("order_name",orderMap.get("name"));
                put("trigger_mode","console");
                put("order_type",orderMap.get("order_type"));
                put("operation","指令下发");
                put("execute_result","执行中");
                put("timeout",plusTime.format(formatter));
                put("send_message",JSON.toJSONString(msg));
            }});
            // Commits the history row before scheduling the delayed task, so the row created above
            // is persisted before that task refers to it.
            rs.getMeta().commit();
            //延时任务处理超时问题
            rs.getMeta().get("iiot_task_scheduler").call("delay_with_args",
                    "thing_order.updateResultTimeout","iiot_thing_order_history",
                            "updateResultTimeout",rs.getMeta().get("iiot_thing_order_history").
                            browse(create_result.getId()),timeout*1000,null);
            return true;
        }catch (MetaException e){
            throw new MetaException(String.format("执行失败:%s",e.getMessage()));
        }

    }
    /**
     * Service entry point that delegates straight to executeCustomOrderWithParams.
     */
    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrderWithParams(RecordSet rs, String entityId, Map parameterMap){
        return executeCustomOrderWithParams(rs,entityId,parameterMap);
    }

    //自定义指令不做在线校验
    public boolean executeCustomOrderWithParams(RecordSet rs, String entityId, Map<String, Object> parameterMap) {
        // The first entity-order binding is used without an emptiness check; its rule engine list
        // decides which branch runs.
        List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order")
                .call("getOrderByEntity", rs.getId(), entityId);
        Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
        String programId = (String) entityOrderMap.get("program_id");
        List<String> ruleengine_ids = (List<String>) entityOrderMap.get("ruleengine_ids");
        // With no rule engines, the program gets a single $entityId$ rather than the $entityIds$
        // list used elsewhere. Parameters are added after the reserved keys here, so a parameter
        // with the same name replaces them.
        if(Objects.isNull(ruleengine_ids) || ruleengine_ids.isEmpty()) {
            Map<String, Object> args = new HashMap<>();
            RecordSet userProgram = rs.getMeta().get("iiot_program_user_program").browse(programId);
            args.put("$orderId$", rs.getId());
            args.put("$entityId$", entityId);
            if (MapUtils.isNotEmpty(parameterMap)) {
                args.putAll(parameterMap);
            }
            userProgram.call("execute", args);
        }else{
            RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
            // Each attached rule engine is started, then given a JSON context holding the entity
            // list and order id; parameterMap is not passed in this branch.
            for (String ruleEngineId : ruleengine_ids) {
                ruleengine_rs.browse(ruleEngineId).call("startUsing",false);
                Map ruleContextValue = new HashMap<String, Object>() {
                    {
                        put("$entityIds$", Collections.singletonList(entityId));
                        put("$orderId$", rs.getId());
                    }
                };
                ruleengine_rs.call("addRuleContext",ruleEngineId,JSON.toJSONString(ruleContextValue));
            }
        }
        return true;
    }
}
