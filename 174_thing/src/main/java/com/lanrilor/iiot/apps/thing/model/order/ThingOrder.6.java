package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.iiot.apps.thing.common.program.ProgramConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, displayName = "指令模型", isAutoLog = Bool.True)
public class ThingOrder extends Model {
    
    static Property name = ((StringProperty) ((StringProperty) ((StringProperty) Property.String().displayName("指令名称")).length(128)).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired()).tooltips("请输入指令名称");
    static Property description = ((StringProperty) ((StringProperty) Property.String().length(500)).displayName("描述")).tooltips("请输入内容");
    
    private final static Logger logger = LoggerFactory.getLogger(ThingOrder.class);
    
    @SDK.MethodService(description = "物实体批量执行指令")
    public Boolean executeOrderBatch(RecordSet rs, List<String> entityIds,String orderId){
        if(entityIds == null || entityIds.size() == 0) throw new MetaException("实体ID不能为空");
        if(StringUtils.isBlank(orderId)) throw new MetaException("指令ID不能为空");
        for(String entityId : entityIds){
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            // Unknown entity ids are logged and skipped rather than failing the whole batch.
            if(entity == null || entity.any() == false) {
                logger.error("没有相关实体信息："+entityId);
                continue;
            }
            String modelId = entity.getStr("model_id");
            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            List<String> model_ids = new ArrayList<>();
            // Walks up the model hierarchy through "parents", collecting each model id until the
            // id is blank or equals the system root model, so an order defined on any ancestor
            // model also matches; the root model itself is never added.
            while (StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                model_ids.add(modelId);
                RecordSet model = model_rs.browse(modelId);
                modelId = model.getStr("parents");
            }
            // Fetches at most one order whose model_id is in the collected chain; if the chain is
            // empty, no order is expected to match and the entity is skipped.
            RecordSet orderRs = rs.find(Filter.in("model_id",model_ids).and(Filter.equal("order_id",orderId)),1,0,null);
            if(orderRs != null && orderRs.any()){
                try {
                    execute_order(orderRs,entityId);
                } catch(MetaException e){
                    throw new MetaException(String.format("执行失败:%s",e.getMessage()));
                }
            }
        }
        // Returns true even if every entity was skipped or had no matching order.
        return true;
    }
    
    
    public void sendOrderWhenSMDCConnected(RecordSet rs, String clientId)
    {
        try {
            // Only entities with entity_type "3" receive the standard sie_NTP order on connect;
            // any other client id returns before the redis compensation steps below, and then also
            // skips the final data access close.
            RecordSet mdc_entity = rs.getMeta().get("iiot_thing_entity").find(
                    Filter.AND(Filter.equal("id", clientId), Filter.equal("entity_type", "3")), 1, 0, "");
            if (Objects.isNull(mdc_entity) || !mdc_entity.any()) {
                return;
            }
            RecordSet model_rs = (RecordSet) mdc_entity.get("model_id");
            RecordSet standard_order = rs.find(
                    Filter.AND(Filter.equal("model_id", model_rs.getId()), Filter.equal("order_id", "sie_NTP")), 1, 0, "");
            if (Objects.isNull(standard_order) || !standard_order.any()) {
                // The sie_NTP order is created on demand for the model when it does not exist yet,
                // with a 15 second timeout.
                standard_order = rs.create(new HashMap<String, Object>() {
                    {
                        put("model_id", model_rs.getId());
                        put("name", "校时");
                        put("order_id", "sie_NTP");
                        put("order_timeout", 15);
                        put("order_type", "1");
                    }
                });
            }
            standard_order.call("execute_order", clientId);
            // Commits so that the created order and the execution side effects are persisted
            // before the compensation steps run.
            rs.getMeta().commit();
        } catch (Exception e) {
            logger.error("thing服务，时钟同步指令异常，客户端id:{}", clientId, e);
        }
        
        // 发送服务跟进指令
        RecordSet redis = rs.getMeta().get("redis_utils");
        try {
            String orderCache = (String) redis.call("hget", "iiot:data:order:offline", clientId);
            if (StringUtils.isNotBlank(orderCache)) {
                Map map = JSON.parseObject(orderCache, Map.class);
                String entityId = (String) map.get("entity_id");
                String orderId = (String) map.get("order_id");
                // The cached "overtime" is compared with System.currentTimeMillis(), so it is
                // treated as epoch milliseconds; an expired entry returns immediately and also
                // skips the edge config compensation and the close below.
                long overtime = (long) map.get("overtime");
                long currentTs = System.currentTimeMillis();
                if (currentTs > overtime) {
                    logger.info("设备服务-->mqtt客户端上线检测，已超过指令过期时间：" + overtime);
                    return;
                }
                // Replays the cached order against the cached entity id, which may differ from the
                // connecting client id.
                rs.getMeta().get("iiot_thing_order").browse(orderId).call("execute_order", entityId);
            }
        } catch (Exception e) {
            logger.error("设备服务-->mqtt客户端上线，获取指令缓存转化Map异常，客户端id:{},异常信息：{}", clientId, e.toString());
        }
        
        // 发送服务跟进下发工程配置
        String optEntityIdRequestId = (String) redis.call("hget", "iiot:data:edgeConfig:offline", clientId);
        try {
            if (StringUtils.isNotBlank(optEntityIdRequestId)) {
                RecordSet edgeConfigRs = rs.getMeta().get("iiot_config_file_processor");
                // The config processor model may be absent; the compensation is then silently
                // skipped.
                if (edgeConfigRs != null && edgeConfigRs.getModel() != null) {
                    logger.info("开始发送工程配置离线补偿。smdc：{}, 操作实体:{}", clientId, optEntityIdRequestId);
                    edgeConfigRs.call("executeConfigSendSmdc", clientId, optEntityIdRequestId);
                }
            } else {
                logger.info("工程配置， 上线补偿下发，该smdc：{}没有需要补偿下发的工程配置", clientId);
            }
        } catch (Exception e) {
            logger.error("设备服务-->mqtt客户端上线，离线下发工程配置异常，客户端id:{},操作:{}, 异常信息：{}", clientId, optEntityIdRequestId, e.toString());
        }
        // Releases the business data access for this meta once all compensation steps are done.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
    
    public void sendOrderToDevice(RecordSet rs, String clientId,String sn, Object msg) {
        RecordSet netManager = rs.getMeta().get("net_manager");
        //模块服务ID对应MQTT接入模块的服务ID
        String app_name = "iiot_access";
        
        //根据mqtt服务标识和MQTT客户端id返回保存解码器队列的所有会话信息
        RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel",app_name,"1",clientId);
        // Throws when no session exists for the client, so callers see the device as not
        // connected.
        if (sessions != null && sessions.any()) {
            String message;
            // A String message is sent unchanged; any other object is serialized to JSON first.
            if(msg instanceof String){
                message = (String) msg;
            } else{
                message = JSONHelper.toJSONString(msg, true);
            }
            //发送消息主题为：SIIOT/ORDER/sn
            String topic=String.format("SIIOT/ORDER/%s",sn);
            for(RecordSet session : sessions){
                // Publishes to every matching session with QoS 1 and retain false.
                session.call("publish", message.getBytes(StandardCharsets.UTF_8), topic,1,false);
                logger.info("【实体服务发送指令下发消息】" + "【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
            // The message is saved only after publishing to all sessions succeeds.
            saveOriginalMessage(rs, msg);
        } else {
            throw new MetaException("设备未连接，执行结束");
        }
    }
    
    @SDK.MethodService(description = "获取待执行指令报文列表")
    public List<Object> getExecutableOrder(RecordSet rs, String entityId){
        List<Object> result = new ArrayList<>();
        RecordSet mdc_entity = rs.getMeta().get("iiot_thing_entity").find(
                Filter.AND(Filter.equal("id", entityId), Filter.equal("entity_type", "3")),1,0,"");
        // Returns an empty list unless the entity exists with entity_type "3".
        if (!Objects.isNull(mdc_entity) && mdc_entity.any()) {
            RecordSet model_rs = (RecordSet) mdc_entity.get("model_id");
            RecordSet standard_order = rs.find(
                    Filter.AND(Filter.equal("model_id",model_rs.getId()),Filter.equal("order_id","sie_NTP")),1,0,"");
            if(Objects.isNull(standard_order) || !standard_order.any()) {
                standard_order = rs.create(new HashMap<String, Object>() {{ put("model_id",model_rs.getId());put("name","校时");put("order_id","sie_NTP");put("order_timeout",15);put("order_type","1");}});
            }
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();
            // The current millisecond timestamp serves as both request id and history seq, linking
            // the message to its history record.
            msg.requestId = String.valueOf(currentTimeMillis);
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            msg.data = new OrderData() {{
                dataType = "Request";
                params = new HashMap<>();
            }};
            msg.data.params.put("id",entityId);
            // Directly connected entities use their own id and mark; others use those of their
            // gateway entity.
            String clientId = entity.getStr("networkmode").equals("directConn")?entity.getId():rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
            String sn = entity.getStr("networkmode").equals("directConn")?entity.getStr("mark"):rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
            msg.data.params.put("client_id",clientId);
            msg.data.params.put("sn",sn);
            msg.data.params.put("ordertype", "standard");
            msg.data.params.put("order", "sie_NTP");
            result.add(msg);
            
            Integer timeout = standard_order.getInt("order_timeout");
            // The deadline stored in history is now plus order_timeout seconds, e.g. 15 gives a
            // time 15 seconds ahead formatted as yyyy-MM-dd HH:mm:ss.
            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
            RecordSet finalStandard_order = standard_order;
            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {
                {
                    put("seq", msg.requestId);
                    put("order_id", finalStandard_order.getId());
                    put("entity_id",entityId);
                    put("trigger_time", new Date());
                    put("order_name", "校时");
                    put("trigger_mode","console");
                    put("order_type","1");
                    put("operation","指令下发");
                    put("execute_result", "执行中");
                    put("trigger_policy", "触发离线下发策略");
                    put("timeout", plusTime.format(formatter));
                }
            });
            // Commits before scheduling so the history record exists when the delayed task reads
            // it.
            rs.getMeta().commit();
            // Schedules updateResultTimeout after timeout seconds, converted to milliseconds: 15
            // becomes 15000.
            rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", "thing_order.updateResultTimeout", "iiot_thing_order_history",
                "updateResultTimeout", rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId()),1000 * timeout, null);
        }
        return result;
    }
    
    @SDK.MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfig(RecordSet rs,String modelId,Filter property_filter){
        // Starts from the model's program config and adds the IO, Tag and Recipe API groups,
        // replacing any entries under those keys.
        ProgramConfig config=(ProgramConfig)rs.getMeta().get("iiot_thing_model").call("getProgramConfig",modelId,"",property_filter);
        List<Map<String, Object>> ipMapList=new ArrayList<>();
        //IO接口开放给指令
        installIOApis( ipMapList);
        config.apis.put("IO",ipMapList);
        List<Map<String, Object>> tagMapList=new ArrayList<>();
        //标签接口开放给指令
        installTagApis( tagMapList);
        config.apis.put("Tag",tagMapList);
        //配方接口开放给指令
        List<Map<String, Object>> recipeMapList=new ArrayList<>();
        installRecipeApis(recipeMapList);
        config.apis.put("Recipe",recipeMapList);
        return config;
    }
}
