package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {

    /**
     * Names are up to 128 characters and may contain only CJK ideographs, letters, digits and
     * underscores.
     */
    static Property name = ((StringProperty) ((StringProperty) ((StringProperty) Property.String()
            .displayName("指令名称")).length(128)).validationType("^[\\u4e00-\\u9fa5\\w]+$")
            .isRequired()).tooltips("请输入指令名称");
    static Property description = ((StringProperty) ((StringProperty) Property.String().length(500))
            .displayName("描述")).tooltips("请输入内容");

    public static class OrderDefine {
        public String property_id;
        public String value;
        public String data_type;
    }

    public static class combinationOrder {
        public String order_id;
        public String requestId;    //通过requestID映射下发指令
        public String pre_order_id;//前命令的ID
        /**
         * Delay in seconds, counted from when the preceding order identified by pre_order_id is
         * issued.
         */
        public Integer delay_second;//延迟几秒下发
    }

    public static class AdvancedSetting {

        public List<combinationOrder> combination_orders;//组合指令

        public boolean need_feedback_result;//是否需要反馈执行结果
        public boolean need_retryon_failure;//是否需要执行失败重试策略

        public Integer retry_count;//重试次数
        public Integer retry_interval;//重试间隔(秒)


        public boolean is_periodic_dispatch;//是否周期下发
        public RepetitionFrequency repetition_frequency;//重复频率
        public String end_date;//结束日期
        public Integer dayofweek;//每周的第几天 "repetition_frequency"="week"


        public String dispatch_time;//周期下发的时间

        public boolean is_offline_dispatch;//是否支持离线下发
        public Integer command_expiration_time;
        public TimeUnit time_unit;//minutes hours days,指令过期时间的单位

    }

    public enum TimeUnit {
        MINUTES,HOURS,DAYS
    }




    private static final Logger logger = LoggerFactory.getLogger(ThingOrder.class);




    /**
     * 保存指令缓存（高级设置配置了离线下发时）
     */
    public void saveOrderCache(RecordSet rs, String order_id, String entity_id, AdvancedSetting advancedSetting) {
        // Caching is best-effort. Any failure is only logged and never reaches the caller.
        try {
            if (Objects.isNull(advancedSetting)) {
                return;
            }
            if (!advancedSetting.is_offline_dispatch) {
                return;
            }

            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(new String[]{entity_id});

            Integer expirationTime = advancedSetting.command_expiration_time;
            TimeUnit timeUnit = advancedSetting.time_unit;

            Integer expirationSecond = 0;
            // timeUnit must be set when offline dispatch is on. A null value throws here, and the
            // outer catch turns that into a log line with no cache entry. command_expiration_time
            // must also be non-null for the multiplication to unbox.
            switch (timeUnit) {
                case MINUTES:
                    expirationSecond = expirationTime * 60;
                    break;
                case HOURS:
                    expirationSecond = expirationTime * 60 * 60;
                    break;
                case DAYS:
                    expirationSecond = expirationTime * 60 * 60 * 24;
                    break;
                default:
                    break;
            }

            // Directly connected entities receive orders under their own ID. Otherwise the order
            // goes through the entity's gateway record.
            String gatawayId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(new String[]{entity.getStr("gateway")}).getId();

            /*保存指令缓存到redis中*/

            RecordSet redis = rs.getMeta().get("redis_utils");
            Map<String, Object> cacheMap = new HashMap<>();
            cacheMap.put("entity_id", entity_id);
            cacheMap.put("order_id", order_id);
            // Overtime is an absolute epoch-millisecond deadline. For example, 2 HOURS gives 7200
            // seconds, so the deadline is now plus 7,200,000 ms. The 1000L makes this
            // multiplication long, but the seconds value itself is int arithmetic.
            cacheMap.put("overtime", System.currentTimeMillis() + expirationSecond * 1000L);
            // Keyed by gateway (or by the entity itself when directly connected) in a single hash.
            // Each hset replaces the previous cached order for that gateway, so only the latest
            // order per gateway is kept.
            redis.call("hset", new Object[]{"iiot:data:order:offline", gatawayId, JSON.toJSONString(cacheMap)});
        } catch (Exception e) {
            logger.error("指令缓存（高级设置配置了离线下发）失败：实体ID：【{}】，指令ID：【{}】", entity_id, order_id);
        }
    }

    /**
     * 指令重试策略
     *
     * @param args 执行参数
     * @return 结果
     */
    public boolean retryExecuteOrderAction(RecordSet rs, Map<String, Object> args) {

        String id = (String) args.get("id");
        String entityId = (String) args.get("entityId");

        Integer delaySecond = (Integer) args.get("delaySecond");
        if (!Objects.isNull(delaySecond) && delaySecond > 0) {
            // 延迟超过180秒时分段调度，每次最多延迟180秒
            if (delaySecond > 180) {
                // Chunked delay: a request for 400 seconds runs after 180 seconds with 220 left,
                // then after 180 seconds with 40 left, then after 40 seconds it runs the retry.
                // Each hop re-enters this method with the reduced value in args.
                args.put("delaySecond", delaySecond - 180);
                rs.getMeta().get("iiot_task_scheduler").call(
                        "delay_with_args",
                        new Object[]{
                                "iiot_thing_order.retryExecuteOrderAction",
                                "iiot_thing_order",
                                "retryExecuteOrderAction",
                                args,
                                1000 * 60 * 3,
                                null
                        }
                );
            } else {
                // Remove the key so that when the final delayed call arrives, it takes the
                // execution branch below instead of rescheduling again.
                args.remove("delaySecond");
                rs.getMeta().get("iiot_task_scheduler").call(
                        "delay_with_args",
                        new Object[]{
                                "iiot_thing_order.retryExecuteOrderAction",
                                "iiot_thing_order",
                                "retryExecuteOrderAction",
                                args,
                                1000 * delaySecond,
                                null
                        }
                );
            }
            return true;
        } else {
            boolean result = false;

            try {
                RecordSet orderRs = rs.browse(new String[]{id});
                Boolean isDynamicParameter = orderRs.getBoolean("is_dynamic_parameter");
                // Dynamic-parameter orders replay the parameters stored in redis for this entity
                // and order. If the key is missing or blank, result stays false and the attempt
                // still counts toward the retry count below.
                if (isDynamicParameter) {
                    // 如果是动态参数属性点下发类型，从redis中获取参数
                    RecordSet redis = rs.getMeta().get("redis_utils");
                    String parameterCacheKey = String.format("iiot:data:order:parameter:%s:%s", entityId, id);
                    String parameterStr = (String)redis.call("getString", new Object[]{parameterCacheKey});

                    if (StringUtils.isNotBlank(parameterStr)) {
                        Map map = JSON.parseObject(parameterStr, Map.class);
                        result = (boolean) orderRs.call("executePropertyUpdateOrderWithParams", new Object[]{entityId, map});
                    }
                } else {
                    result = (boolean) orderRs.call("executeOrderAction", new Object[]{entityId, null, null, "触发失败重试策略"});
                }
            } catch (Exception e) {
                logger.error("设备服务-->指令重试失败,指令ID：【{}】，实体ID：【{}】：，异常信息：{}", id, entityId, e);
                result = false;
            }

            RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
            List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) entityOrderRs.call("getOrderByEntity", new Object[]{id, entityId});
            // Reaching this point without a matching entity-order row is an error, even when the
            // execution itself succeeded.
            if (Objects.isNull(entityOrderMapList) || entityOrderMapList.isEmpty()) {
                throw new UserException("设备服务-->指令重试，获取实体指令失败，数据为空");
            }

            Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
            String entityOrderId = (String) entityOrderMap.get("entity_order_id");
            Integer currentRetryCount = (Integer) entityOrderMap.get("current_retry_count");
            // Unboxing fails if current_retry_count is null in the stored row.
            currentRetryCount += 1;

            Integer finalCurrentRetryCount = currentRetryCount;
            // The incremented count is written back, together with entity and order IDs, on the
            // first matching entity-order row only.
            entityOrderRs.browse(new String[]{entityOrderId}).update(new HashMap<String, Object>() {
                {
                    put("current_retry_count", finalCurrentRetryCount);
                    put("entity_id", entityId);
                    put("order_id", id);
                }
            });

            return result;
        }
    }

    @SDK.MethodService(description = "标准指令执行服务")
    public boolean standardOrder(RecordSet rs, String entityId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Queue message format "add|orderId|entityId". A consumer on the channel is expected to
        // run the actual execution, and this method returns true before anything is sent.
        String message = String.format("add|%s|%s", rs.getId(), entityId);
        redis.call("publish", new Object[]{"iiot:queue:data:execute_order", message});
        return true;
    }

    public boolean executeStandardOrder(RecordSet rs, String entityId) {
        try {
            executeOrderHandler(rs, entityId);
            return true;
        } catch (MetaException e) {
            // Rewraps only MetaException with a prefix. Other runtime exceptions propagate
            // unchanged.
            throw new MetaException(String.format("执行失败:%s", e.getMessage()));
        }
    }


    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrder(RecordSet rs, String entityId, String triggerPolicy) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Same channel as standardOrder, with a fourth pipe-separated field carrying
        // triggerPolicy.
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        redis.call("publish", new Object[]{"iiot:queue:data:execute_order", message});
        return true;
    }

    public boolean executePropertyUpdateOrder(RecordSet rs, String entityId, String requestId, String parentRequestId, String triggerPolicy) {
        try {
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(new String[]{entityId});
            List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("property_map", "order_timeout", "name", "order_type"), 1, 0, "");
            if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
                throw new UserException(String.format("设备服务-->未找到ID为【%s】的指令信息", rs.getId()));
            }

            Map<String, Object> orderMap = orderMapList.get(0);

            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();
            // A caller-supplied requestId, such as one mapped from a combination order, is kept.
            // Otherwise the send timestamp in milliseconds becomes the request ID, which is also
            // the history seq.
            if (StringUtils.isNotBlank(requestId)) {
                msg.requestId = requestId;
            } else {
                msg.requestId = String.valueOf(currentTimeMillis);

            }
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            msg.data = new OrderData() {{
                dataType = "Request";
                params = new HashMap<>();
            }};
            msg.data.params.put("id", entityId);


            String clientId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(new String[]{entity.getStr("gateway")}).getId();

            String sn = entity.getStr("networkmode").equals("directConn") ? entity.getStr("mark") : rs.getMeta().get("iiot_thing_entity").browse(new String[]{entity.getStr("gateway")}).getStr("mark");
            msg.data.params.put("client_id", clientId);
            msg.data.params.put("sn", sn);
            msg.data.params.put("ordertype", "propertyupdate");

            // A LinkedHashMap keeps the properties in the same order as property_map in the sent
            // payload.
            Map<String, Object> map_temp = new LinkedHashMap<>();

            Object propertyMap = orderMap.get("property_map");
            String propertyMapStr = null;
            // property_map may arrive either as a JSON string or as a structured value. Both are
            // normalised to a string before parsing into OrderDefine entries.
            if (propertyMap instanceof String) {
                // 如果属性点是字符串化的字符串 则直接解析
                propertyMapStr = (String) propertyMap;
            } else {
                propertyMapStr = JSONObject.toJSONString(propertyMap);
            }

            List<OrderDefine> property_map1 = JSON.parseArray(propertyMapStr, OrderDefine.class);
            for (OrderDefine orderDefine : property_map1) {
                // Model lookup is repeated for every property entry, although it depends only on
                // entityId.
                String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(rs, modelMeta, orderDefine.property_id);
                String dataType = (String) currentPropertyMeta.getAttr("data_type");
                if (StringUtils.isNotBlank(dataType)) {
                    try {
                        // Values are typed by the model's data_type, not by the data_type stored
                        // in the order. Unlisted types are sent as the raw string.
                        switch (dataType) {
                            case "Boolean":
                                map_temp.put(orderDefine.property_id, Boolean.parseBoolean(orderDefine.value));
                                break;
                            case "Long":
                                map_temp.put(orderDefine.property_id, Long.parseLong(orderDefine.value));
                                break;
                            case "Integer":
                                map_temp.put(orderDefine.property_id, Integer.parseInt(orderDefine.value));
                                break;
                            case "Double":
                                map_temp.put(orderDefine.property_id, Double.parseDouble(orderDefine.value));
                                break;
                            default:
                                map_temp.put(orderDefine.property_id, orderDefine.value);
                                break;
                        }
                    } catch (Exception e) {
                        logger.error("属性点写值数据转换异常：" + e);
                        map_temp.put(orderDefine.property_id, orderDefine.value);
                    }
                } else {
                    map_temp.put(orderDefine.property_id, orderDefine.value);
                }
            }
            msg.data.params.put("ps", map_temp);

            // order_timeout is in seconds and must be non-null. The same value sets both the
            // timeout text stored in history and the delay in milliseconds of the timeout task.
            Integer timeout = (Integer) orderMap.get("order_timeout");
            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");

            // The message is sent before the history row is created, so a failure while creating
            // the row leaves a sent order with no record.
            rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", new Object[]{clientId, sn, msg});


            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {
                {
                    put("seq", msg.requestId);
                    put("parent_seq", parentRequestId);
                    put("order_id", rs.getId());
                    put("trigger_policy", triggerPolicy);
                    put("entity_id", entityId);
                    put("trigger_time", new Date());
                    put("order_name", orderMap.get("name"));
                    put("trigger_mode", "console");
                    put("order_type", orderMap.get("order_type"));
                    put("operation", "指令下发");
                    // Initial state is "in progress". Either a device result or the timeout task
                    // later replaces it.
                    put("execute_result", "执行中");
                    put("timeout", plusTime.format(formatter));
                    put("send_message", JSON.toJSONString(msg));
                }
            });

            // Commit the history row before registering the timeout task, so the delayed
            // updateResultTimeout call can find the committed record by its ID when it fires.
            rs.getMeta().commit();//先提交下发记录，再登记超时任务

            //超时后由延时任务更新未上报执行结果的下发记录
            rs.getMeta().get("iiot_task_scheduler").call(
                    "delay_with_args",
                    new Object[]{
                            "thing_order.updateResultTimeout",
                            "iiot_thing_order_history",
                            "updateResultTimeout",
                            rs.getMeta().get("iiot_thing_order_history").browse(new String[]{create_result.getId()}), 1000 * timeout,
                            null
                    }
            );
            return true;
        } catch (MetaException e) {
            throw new MetaException(String.format("执行失败:%s", e.getMessage()));
        }
    }

    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrder(RecordSet rs, String entityId) {
        return executeCustomOrder(rs, entityId);
    }

    public boolean executeCustomOrder(RecordSet rs, String entityId) {
        // Passing null parameters means the custom order runs without caller-supplied values.
        return (boolean) rs.call("executeCustomOrderWithParams", new Object[]{entityId, null});
    }

    @SDK.MethodService(description = "组合指令服务")
    public boolean combinationOrder(RecordSet rs, String entityId, String triggerPolicy) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Shares the execute_order channel and message layout with propertyUpdateOrder.
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        redis.call("publish", new Object[]{"iiot:queue:data:execute_order", message});
        return true;
    }
}
