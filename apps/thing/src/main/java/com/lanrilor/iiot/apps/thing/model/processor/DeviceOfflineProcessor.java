/*
 * Takes a device offline together with its child devices. execute first finds entity rows whose
 * gateway equals the given client id. For each child whose online tag reads "1", it runs
 * offlineDeviceHandler with a fresh timestamp and isDirectConn false, and only then runs it for
 * the client itself with the caller's arguments. offlineDeviceHandler writes "2" to the online
 * tag. Only if that write returns a record does it push the change to the Redis hash queue, the
 * Loki log, the time-series store and each subscribed websocket session. offlineDeviceLog builds
 * the Loki entry from tag history, the last report time and, for children, the gateway's mark.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备离线事件
 */
@SDK.Model
(
    name = "iiot_device_offline_processor",
    displayName = "离线处理",
    description = "所有设备都有可能需要发出离线请求",
    type = SDK.Model.ModelType.Data
)
public class DeviceOfflineProcessor extends Model
{
    private static final Logger logger = LoggerFactory.getLogger(DeviceOfflineProcessor.class);

    // Returns true once both passes finish without an exception, whether or not any tag was
    // actually written. extendArgs may be null; the handler then stamps the gateway's offline time
    // itself.
    public Object execute(RecordSet rs, String clientId, String sessionId,boolean isDirectConn,Map<String,Object> extendArgs)
    {
        //查询子设备，并下线
        List<Map<String, Object>> childDeviceList = rs.getMeta().get("iiot_entity_info").search(Filter.equal("gateway",clientId),Collections.singletonList("id"),null,null,null);
        // Looked up once and reused for every child's tag read.
        RecordSet tagRs = rs.getMeta().get("iiot_thing_entity_tagvalue");

        // 遍历子设备
        if(childDeviceList!=null&&childDeviceList.size()>0){

            for(Map<String,Object> childDevice:childDeviceList){
                // The id is read through toString, so a row without an id throws here, before the
                // remaining children or the gateway are handled.
                String deviceId= childDevice.get("id").toString();
                // A null or empty result means the child has no readable online tag, and it is
                // skipped.
                RecordSet tag = (RecordSet) tagRs.call("getTagValue", deviceId, "sie_online");

                // 检查子设备是否在线
                if(tag != null && tag.any() && "1".equals(tag.get("value"))){
                    // Each child gets its own map holding only disconnectTs. With isDirectConn
                    // false, the log path uses the reason "offline" and never reads the other
                    // keys.
                    Map<String,Object> childMapArgs= new HashMap<>();
                    childMapArgs.put("disconnectTs", System.currentTimeMillis());
                    // 如果子设备在线，则设置为下线状态
                    offlineDeviceHandler(rs,deviceId,false,childMapArgs);
                }
            }
        }
        // The gateway is handled last, with the caller's isDirectConn and extendArgs, so its
        // disconnect time and log reason come from the caller.
        offlineDeviceHandler(rs,clientId,isDirectConn,extendArgs);

        // Runs after both passes, so no write above comes after the close.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        return true;
    }

    /**
     * 设备离线handler方法
     */
    private void offlineDeviceHandler(RecordSet rs, String clientId, boolean isDirectConn, Map<String,Object> extendArgs){
        // Taken from extendArgs when present. The cast requires a Long there, so an Integer value
        // would raise ClassCastException.
        Long disconnectTs;
        //设置离线时间
        if(!Objects.isNull(extendArgs)&&extendArgs.containsKey("disconnectTs")){
            disconnectTs= (Long) extendArgs.get("disconnectTs");
        }else{
            disconnectTs=System.currentTimeMillis();
        }
        //获取model id，方便获取在线状态属性
        String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", clientId);
        // Writes "2" with disconnectTs as both timestamps and quality "good". The returned record
        // supplies old_value, value, old_basic_ts and custom_property_id below. A null or empty
        // result skips every later step, including the log and the subscriber push.
        RecordSet sie_online = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("writeValue", ModelUtil.getModelById(rs,model_id).getProperty("在线状态"), clientId, "sie_online", "2",disconnectTs,disconnectTs, "good");
        if(sie_online != null && sie_online.any()){
            // The double-brace map is an anonymous HashMap subclass that captures sie_online and
            // disconnectTs. It compiles only because both are effectively final; disconnectTs is
            // assigned exactly once on each branch.
            rs.getMeta().get("redis_utils").call("putToHashQueue", clientId, "sie_online", new HashMap<String,Object>(){{
                put("old_value",sie_online.get("old_value"));
                put("value",sie_online.get("value"));
                put("ts",disconnectTs);
                put("old_basic_ts",sie_online.get("old_basic_ts"));
                put("cloud_ts",disconnectTs);
                put("qs","good");
            }});
            //设备离线Loki日志记录
            try {
                // A logging failure is caught so that it cannot stop the time-series write and
                // subscriber notification that follow. The error goes both to slf4j and to the
                // Loki log model.
                offlineDeviceLog(rs,clientId,isDirectConn,extendArgs);
            } catch (Exception e) {
                String msg = "上下线日志-->设备下线Loki日志记录失败："+e;
                logger.error(msg);
                // 记录日志
                RecordSet logRs = rs.getMeta().get("iiot_log_loki");
                KeyLogUtils.error(logRs,msg);
            }

            // Stores the same "2" that was written to the tag, with disconnectTs filling all three
            // time arguments.
            rs.getMeta().get("time_series_store").call("storeTagValue", disconnectTs, disconnectTs, clientId, "sie_online", disconnectTs,"good","2");
            // This id keys both the pushed value and the subscription lookup below.
            String property_id = sie_online.getStr("custom_property_id");
            Entity entity = new Entity(){{
                id = clientId;
                ps = new HashMap<String,Map<String,Object>>(){{
                    // The sample is keyed by the current wall-clock millis as a string, while the
                    // stored values above use disconnectTs.
                    put(String.valueOf(System.currentTimeMillis()),new HashMap<String,Object>(){{
                        put("qs",null);
                        put(property_id,"2");
                    }});
                }};
            }};
            //查询订阅状态
            Filter filter = Filter.equal("entity_id",clientId).and(Filter.equal("property_id", property_id));
            // Matches subscriptions on both entity and property. Each match's session_id names a
            // netty channel.
            RecordSet subs = rs.getMeta().get("iiot_thing_subscribe").find(filter,null,null,null);
            if(subs != null && subs.any()){
                Message result = MessageHelper.getReportDataMessage(new ArrayList<>(Collections.singletonList(entity)));
                // Serialized and UTF-8 encoded once; the same bytes go to every subscriber.
                String responseStr = JSONHelper.toJSONString(result,true);
                byte[] responseBytes = responseStr.getBytes(StandardCharsets.UTF_8);
                for(RecordSet sub:subs){
                    String subSessionId = sub.getStr("session_id");
                    // An exception from one channel write propagates out of this handler and skips
                    // the remaining subscribers.
                    rs.getMeta().get("netty_channel").browse(subSessionId).call("write", responseBytes);
                    logger.debug("【设备服务-->发送消息】【{}】{}",subSessionId,responseStr);
                }
            }
        }
    }
    /**
     * @Description 设备离线Loki日志记录
     * @Param [rs, entityId, isDirectConn, extendArgs]
     **/
    private void offlineDeviceLog(RecordSet rs, String entityId, boolean isDirectConn, Map<String, Object> extendArgs) {
        // With no data found, the entry reports duration 0 and empty strings for mark, reason and
        // last report time.
        long seconds = 0;
        String mark ="";
        String lastTimeStr ="";
        String reasonCode ="";
        Long ts ;
        //设置下线时间
        if(!Objects.isNull(extendArgs)&&extendArgs.containsKey("disconnectTs")){
            // Chosen the same way as in offlineDeviceHandler, but used only as the Loki entry
            // timestamp.
            ts= (Long) extendArgs.get("disconnectTs");
        }else{
            ts=System.currentTimeMillis();
        }
        //设备最后在线时长统计数据
        try {
            //直连设备
            if(isDirectConn){
                //触发再上线不生成日志
                Boolean isDisconnectLogging = (Boolean) extendArgs.get("isDisconnectLogging") ;
                // Only an explicit false suppresses the entry; a missing key still logs.
                if(!Objects.isNull(isDisconnectLogging)&&!isDisconnectLogging){
                    logger.info("设备ID：【{}】离线，由于触发再上线，不记录下线日志",entityId);
                    return;
                }


                // Copied as is. A missing key leaves reasonCode null, which the concatenation
                // below renders as "null".
                reasonCode = (String)extendArgs.get("disconnectReason");
            }else{
                reasonCode = "offline";
            }
            // 查询最后在线时长
            List<Map<String, Object>> onlineSearchMapList = rs.getMeta().get("iiot_thing_entity_history_tagvalue").search
                    (
                            Filter.AND(Filter.equal("custom_property_id","sie_online"),Filter.equal("entity_id",entityId))
                            ,Arrays.asList("current_value","cloud_time")
                            ,10
                            ,0
                            ,""
                    );
            // Picks the first returned row whose current_value equals "1", so the row chosen
            // depends on the search's return order. A row with a null current_value throws and
            // lands in the catch.
            Optional<Map<String, Object>> current_value = onlineSearchMapList.stream().filter(u -> u.get("current_value").equals("1")).findFirst();
            if(current_value.isPresent()){
                // cloud_time must match yyyy-MM-dd HH:mm:ss.SSS. The gap is measured up to the
                // server's current local time, not up to ts. For a row 90.5 seconds old,
                // getSeconds gives 90.
                String cloudTime = (String) current_value.get().get("cloud_time"); // 获取云端时间字段的值

                // 定义日期时间格式
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

                // 将云端时间字符串转换为LocalDateTime对象
                LocalDateTime cloudDateTime = LocalDateTime.parse(cloudTime, formatter);

                // 获取当前系统时间
                LocalDateTime currentDateTime = LocalDateTime.now();
                // 计算时间差
                Duration duration = Duration.between(cloudDateTime, currentDateTime);

                // 获取时间差的总秒数
                seconds = duration.getSeconds();


            }

            // 查询最后在线时间
            RecordSet lastTimeRs = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "sie_last_report_time");
            // Left as an empty string when the tag is missing.
            if(!Objects.isNull(lastTimeRs)&&lastTimeRs.any()){
                lastTimeStr= lastTimeRs.getStr("value");
            }
            //子设备
            if(!isDirectConn){
                //查询子设备gateway获取网关id
                String gatewayId = rs.getMeta().get("iiot_thing_entity").browse(entityId).getStr("gateway");
                //查询网关id对应的远程管理编号
                List<Map<String, Object>> gatewayMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), Arrays.asList("mark"), 1, 0, "");
                // An empty result makes get(0) throw IndexOutOfBoundsException, which the catch
                // below handles. The entry is still written, with an empty mark.
                Map<String, Object> gatewayMap = gatewayMapList.get(0);
                mark = (String)gatewayMap.get("mark");
            }
        } catch (Exception e) {
            // Failures while gathering statistics go only to slf4j and don't stop the entry.
            // Fields set before the failure keep their values.
            String msg = String.format("上下线日志-->设备%s离线，获取统计信息失败：%s",entityId,e);
            logger.error(msg);
        }

        // The two layouts differ only by gateway_id, which carries the gateway's mark for child
        // devices.
        String logInfo;
        //直连设备
        if(isDirectConn){
            logInfo =
                "{\n" +
                        "  \"sie_online\":0,\n" +
                        "  \"duration\":"+seconds+",\n" +
                        "  \"service\":\""+ ThingConstant.CURRENT_SERVICE_NAME +"\",\n" +
                        "  \"reason\":\""+reasonCode+"\",\n" +
                        "  \"sie_last_report_time\":\""+lastTimeStr+"\",\n" +
                        "  \"operation\":\"下线\"\n" +
                        "}";
        }else{
            //非直连设备
            logInfo =
                "{\n" +
                        "  \"sie_online\":0,\n" +
                        "  \"duration\":"+seconds+",\n" +
                        "  \"gateway_id\":\""+ mark +"\",\n" +
                        "  \"service\":\""+ThingConstant.CURRENT_SERVICE_NAME+"\",\n" +
                        "  \"reason\":\""+reasonCode+"\",\n" +
                        "  \"sie_last_report_time\":\""+lastTimeStr+"\",\n" +
                        "  \"operation\":\"下线\"\n" +
                        "}";
        }
        // Labels the Loki stream with the entity id and a fixed onoffline label.
        Map<String,String> labelMap = new HashMap<>();
        labelMap.put("entity_id",entityId);
        labelMap.put("iiot_thing_entity","onoffline");
        logger.info("onoffline离线日志开始:"+"实体ID："+"{},ts:{},logInfo:{},labelMap:{}", entityId,ts,logInfo, JSON.toJSONString(labelMap));

        // Written with ts, so the entry carries the disconnect time rather than the time of this
        // call. An exception here propagates to the catch in offlineDeviceHandler.
        rs.getMeta().get("iiot_log_loki").call("infoWithTimestamp",ts,logInfo,labelMap);

    }
}
