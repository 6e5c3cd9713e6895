/*
 * Marks a directly connected device online on a connect event. It requires extendArgs, takes
 * connectTs from it, and writes "1" to the device's online tag. Only if that write returns a
 * record does it call the entity's onLineLog, push the change to the Redis hash queue, store it in
 * the time-series store and send a report message to each subscribed websocket session. It returns
 * true after that path, and false when the tag is missing or the write returns nothing.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接事件
 */
@SDK.Model
(
    name = "iiot_device_ping_processor",
    displayName = "连接事件",
    description = "只有直连设备会有连接事件",
    type = SDK.Model.ModelType.Data
)
public class DevicePingProcessor extends Model
{
    private static final Logger logger = LoggerFactory.getLogger(DevicePingProcessor.class);

    public Object execute(RecordSet rs, String clientId, String sessionId,Map<String,Object> extendArgs)
    {
        // extendArgs is required. A missing connectTs key still passes, leaving ts null for every
        // write below.
        if(Objects.isNull(extendArgs)){
            throw new AppException("extendArgs不能为空");
        }
        // The cast requires a Long; any other numeric type raises ClassCastException.
        Long ts  = (Long)extendArgs.get("connectTs");

        // 获取设备在线状态测点
        RecordSet tagRs = rs.getMeta().get("iiot_thing_entity_tagvalue");
        RecordSet tag = (RecordSet) tagRs.call("getTagValue", clientId, "sie_online");
        // Only null is checked here, while the write result below must also be non-empty.
        if(tag == null){
            logger.error("找不到设备{}的在线状态测点", clientId);
            return false;
        }

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        String model_id = (String) entityRs.call("getModelId", clientId);
        // Writes "1" with connectTs as both timestamps and quality "good". The returned record
        // supplies old_value, old_basic_ts and custom_property_id.
        RecordSet sie_online = (RecordSet) tagRs.call("writeValue", ModelUtil.getModelById(rs,model_id).getProperty("在线状态"), clientId, "sie_online", "1",ts,ts, "good");
        if(sie_online != null && sie_online.any()){
            //设备上下线Lok日志记录
            logger.info("开始调用onLineLog,clientId:{},value:{}",clientId,sie_online.get("old_value"),ts);
            // Called before the Redis and time-series updates, with the tag's previous value and
            // the full extendArgs.
            entityRs.call("onLineLog",clientId,sie_online.get("old_value"),extendArgs);

            // 更新
            RecordSet redis = rs.getMeta().get("redis_utils");

            redis.call("putToHashQueue", clientId, "sie_online", new HashMap<String,Object>(){{
                put("old_value",sie_online.get("old_value"));
                put("value",sie_online.get("value"));
                put("ts",ts);
                put("old_basic_ts",sie_online.get("old_basic_ts"));
                put("cloud_ts",ts);
                put("qs","good");
            }});

            rs.getMeta().get("time_series_store").call("storeTagValue", ts, ts, clientId, "sie_online", ts,"good","1");
            String property_id = sie_online.getStr("custom_property_id");
            Entity entity = new Entity(){{
                id = clientId;
                ps = new HashMap<String,Map<String,Object>>(){{
                    // Keyed by the current millis as a string, while the stored values use ts.
                    put(String.valueOf(System.currentTimeMillis()),new HashMap<String,Object>(){{
                        put("qs",null);
                        put(property_id,"1");
                    }});
                }};
            }};
            //查询订阅状态
            Filter filter = Filter.equal("entity_id",clientId).and(Filter.equal("property_id", property_id));
            RecordSet subs = rs.getMeta().get("iiot_thing_subscribe").find(filter,null,null,null);
            // Serialized once, then the same UTF-8 bytes go to each matching session; a failing
            // channel write propagates and skips the rest.
            if(subs != null && subs.any()){
                Message result = MessageHelper.getReportDataMessage(new ArrayList<>(Collections.singletonList(entity)));
                String responseStr = JSONHelper.toJSONString(result,true);
                byte[] responseBytes = responseStr.getBytes(StandardCharsets.UTF_8);
                for(RecordSet sub:subs){
                    String subSessionId = sub.getStr("session_id");
                    rs.getMeta().get("netty_channel").browse(subSessionId).call("write", responseBytes);
                    logger.debug("【设备服务-->发送消息】【{}】{}",subSessionId,responseStr);
                }
            }
            // Reached only on the success path; both false returns exit before the close.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());

            return true;

        }

        return false;
    }
}
