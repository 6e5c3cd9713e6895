/*
 * Writes an activation or online log entry for a thing entity when it connects, picking the kind
 * of entry from the old_value code. Both helpers look up the entity's gateway, treat a blank
 * gateway as a direct device, and gather keep-alive time, gateway mark and client IP, plus offline
 * duration and last report time for a direct device that reconnects. Each builds a JSON text by
 * string concatenation and passes it, with the connectTs timestamp from extendArgs and two labels,
 * to RS_LOG's infoWithTimestamp. A failed lookup is logged and the entry is still written with
 * default values, except when online_logging finds no entity info and returns early.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * thing_entity
 * 上下线日志记录
 * Model.
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForOnlineLog extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForOnlineLog.class);


    /**
     * 设备上下线日志和统计信息记录
     * old_value == 3   记录设备激活日志和统计信息
     * old_value == 2   记录设备上线日志
     * old_value == 1   记录设备上线日志
     */
    public void onLineLog(RecordSet rs, String entity_id, String old_value, Map<String, Object> extendArgs) {
        // Every exception from either helper ends here, so a failed entry never reaches the caller
        // and only shows in the error logs.
        try {
            CommonUtils.setMetaIfNull();
            // Codes "1" and "2" take the same online path; any other value writes no entry but
            // still reaches the online trace below.
            if ("3".equals(old_value)) {
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, String.format("激活日志，entity_id：%s,old_value:%s", entity_id, old_value));
                activation_logging(rs, entity_id, extendArgs);
            } else if ("2".equals(old_value)) {
                online_logging(rs, entity_id, extendArgs);
            } else if ("1".equals(old_value)) {
                online_logging(rs, entity_id, extendArgs);
            }
            // This trace runs after every branch, including after an activation or an unmatched
            // code.
            KeyLogUtils.info(ThingConstant.Rs.RS_LOG, String.format("上线日志，entity_id: %s, old_value: %s",entity_id,old_value));
        } catch (Exception e) {
            String msg = "上下线日志-->设备上线日志记录失败：" + e.getMessage();
            logger.error(msg, e);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
        }
    }

    private void activation_logging(RecordSet rs, String entity_id, Map<String, Object> extendArgs) {
        // The entity model is taken from the metadata of the incoming record set and used for both
        // the device and the gateway lookups.
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        rs.getMeta().addArgument("useDisplayForModel", false);
        // These defaults are what the entry carries when a lookup below fails or finds nothing:
        // keep-alive 0, an empty mark and an empty IP.
        int keep_alive = 0; // 保活时间
        String mark = "";
        String remote_ip = "";
        boolean isDirect = false; // 是否直连设备
        // connectTs is read before the try block, so it is sent as the entry's timestamp even when
        // every lookup fails.
        Long ts = (Long) extendArgs.get("connectTs");
        try {
            RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entity_id);
            String gatewayId = entityInfo.getStr("gateway");
            logger.info("激活日志1, 网关信息: {}", gatewayId);
            // A blank gateway marks a direct device; for a gateway device the gateway's own record
            // supplies keep-alive and mark.
            isDirect = StringUtils.isBlank(gatewayId);
            /*
            keep_alive，mark
            直连设备： 取自己设备offline_monitor字段
            网关设备： 取网关的offline_monitor字段、网关的mark
            */
            List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) entityRs.call("search_origin", new Object[]{Filter.equal("id", entity_id), Arrays.asList("gateway", "offline_monitor"), 1, 0, ""});
            // When the entity search finds no row, only an error is logged, and the entry below
            // still goes out with the defaults.
            if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
                logger.error("建模服务-->记录激活日志，根据实体ID【{}】查询物实体信息失败，未找到相关数据", entity_id);
            } else {
                Map<String, Object> entityMap = entityMapList.get(0);
                Map<String, Object> gatewayMap = null;
                // The gateway is looked up only for gateway devices; if it is not found,
                // gatewayMap stays null and keep-alive and mark keep their defaults.
                if (!isDirect) {
                    List<Map<String, Object>> gatewayMapList = entityRs.search(Filter.equal("id", gatewayId), Arrays.asList("offline_monitor", "mark"), 1, 0, "");
                    if (Objects.isNull(gatewayMapList) || gatewayMapList.isEmpty()) {
                        logger.error("设备服务，记录激活日志，根据网关ID【{}】查询物实体信息失败，未找到相关数据", gatewayId);
                    } else {
                        gatewayMap = gatewayMapList.get(0);
                    }
                }
                remote_ip = (String) extendArgs.get("remote_ip");
                if (isDirect) {
                    // A missing offline_monitor throws a NullPointerException and a non-numeric
                    // one a NumberFormatException; both land in the catch below.
                    keep_alive = Integer.parseInt(entityMap.get("offline_monitor").toString()); // 直连设备的offline_monitor为设备的保活时间
                } else if (!Objects.isNull(gatewayMap)) {
                    keep_alive = Integer.parseInt(gatewayMap.get("offline_monitor").toString()); // 网关的offline_monitor为网关的保活时间
                    mark = (String) gatewayMap.get("mark"); // 网关的mark
                }
            }
        } catch (Exception e) {
            String msg = "上下线日志-->激活日志获取统计信息失败：" + e.getMessage();
            logger.error(msg, e);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
        }

        logger.info("激活日志2, isDirect: {}", isDirect);
        String logInfo;
        // The direct entry carries client_ip and a keep-alive set to 130 just before it is built;
        // the gateway entry carries the gateway mark as gateway_id and the IP as gateway_ip.
        if (isDirect) {
            keep_alive = 130;
            logInfo = "{\n" +
                    "  \"sie_online\": 1,\n" +
                    "  \"keep_alive\": " + keep_alive + ",\n" +
                    "  \"client_ip\": \"" + remote_ip + "\",\n" +
                    "  \"service\": \"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"operation\": \"激活\"\n" +
                    "}";
        } else {
            logInfo = "{\n" +
                    "  \"sie_online\": 1,\n" +
                    "  \"keep_alive\": " + keep_alive + ",\n" +
                    "  \"gateway_id\": \"" + mark + "\",\n" +
                    "  \"gateway_ip\": \"" + remote_ip + "\",\n" +
                    "  \"service\": \"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"operation\": \"激活\"\n" +
                    "}";
        }

        // Both labels are required by the log service; the second tags every entry as an
        // on/offline record.
        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("entity_id", entity_id); // 必填
        // 必填
        labelMap.put("iiot_thing_entity", "onoffline");

        logger.info("激活日志, 实体ID：{}, logInfo: {}, labelMap: {}", entity_id, logInfo, JSON.toJSONString(labelMap));
        ThingConstant.Rs.RS_LOG.call("infoWithTimestamp", ts, logInfo, labelMap);
    }

    private void online_logging(RecordSet rs, String entityId, Map<String, Object> extendArgs) {
        // Only the direct-device branch assigns this, so a gateway device never takes the
        // reconnect entry below.
        Boolean isReconnectOnline = false;
        boolean isDirect = false; // 是否直连设备
        String lastTimeStr = ""; // 设备离线后，再次上线时要查询，记录断开时间
        long second = 0L; // 设备离线后，再次上线时要查询，记录断开时长
        String remote_ip = ""; // 设备IP
        int keep_alive = 0; // 设备的保活时间
        String mark = ""; // 网关标识,默认为空
        Long ts = (Long) extendArgs.get("connectTs");


        try {
            RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId);
            // Unlike activation, a missing entity record ends the method here and no entry is
            // written.
            if (Objects.isNull(entityInfo) || !entityInfo.any()) {
                String msg = String.format("上下线日志-->设备上线日志记录失败，iiot_entity_info未找到实体ID【%s】的信息", entityId);
                logger.error(msg);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
                return;
            }
            // 设备ip获取 参数上游已获取

            if (extendArgs.containsKey("remote_ip")) {
                remote_ip = (String) extendArgs.get("remote_ip");
            }

            String gatewayId = entityInfo.getStr("gateway");

            // clientId is the gateway ID for a gateway device and the entity ID otherwise, so in
            // the direct branch it always equals entityId.
            String clientId = StringUtils.isBlank(gatewayId) ? entityId : gatewayId;
            isDirect = StringUtils.isBlank(gatewayId);


            if (isDirect) {
                isReconnectOnline = (Boolean) extendArgs.get("isReconnectOnline");
                if (isReconnectOnline) {
                    // 设备宕机时间计算
                    List<Map<String, Object>> onlineSearchMapList = rs.getMeta().get("iiot_thing_entity_history_tagvalue").search(
                            Filter.AND(Filter.equal("custom_property_id", "sie_online"), Filter.equal("entity_id", clientId))
                            , Arrays.asList("current_value", "cloud_time")
                            , 10
                            , 0
                            , ""
                    );
                    // The history query selects "current_value" and "cloud_time", which are read
                    // below; a row without "current_value" throws a
                    // NullPointerException here, which the outer catch absorbs, so the log is
                    // still written with duration 0.
                    Optional<Map<String, Object>> current_value = onlineSearchMapList.stream().filter(u -> u.get("current_value").equals("1")).findFirst();
                    // Of at most ten history rows, the first whose current_value is "1" supplies
                    // the time the device was last marked online.
                    if (current_value.isPresent()) {
                        String cloudTime = (String) current_value.get().get("cloud_time");
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                        // cloud_time must match the pattern exactly, milliseconds included, or
                        // parse throws and the catch leaves the duration at 0.
                        LocalDateTime cloudDateTime = LocalDateTime.parse(cloudTime, formatter);
                        LocalDateTime currentDateTime = LocalDateTime.now();
                        // The duration runs from that cloud time to the local clock now, truncated
                        // to whole seconds; a cloud time 90.7 seconds ago gives 90.
                        Duration duration = Duration.between(cloudDateTime, currentDateTime);
                        second = duration.getSeconds();
                    }
                    // 获取设备离线时间
                    RecordSet lastTimeRs = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", clientId, "sie_last_report_time");
                    // lastTimeStr stays empty when the tag has no stored value.
                    if (!Objects.isNull(lastTimeRs) && lastTimeRs.any()) {
                        lastTimeStr = lastTimeRs.getStr("value");
                    }
                }
            } else {
                // 保活时间、 设备编码获取
                List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", new Object[]{Filter.equal("id", clientId), Arrays.asList("offline_monitor", "mark"), 1, 0, ""});
                // An empty search result makes get(0) throw; the catch absorbs it and the entry is
                // written with keep-alive 0 and an empty mark.
                Map<String, Object> entityMap = entityMapList.get(0);
                keep_alive = Integer.parseInt(entityMap.get("offline_monitor").toString());
                mark = (String) entityMap.get("mark");
            }
        } catch (Exception e) {
            logger.info("上下线日志-->设备上线日志记录失败，异常信息：", e);
            String msg = "上下线日志-->设备上线日志统计信息异常" + e;
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
        }


        String logInfo;
        // A reconnecting direct device gets an entry with reason offline_force, the offline
        // duration in seconds and the last report time instead of a keep-alive.
        if (isReconnectOnline) {
            logInfo = "{\n" +
                    "  \"sie_online\":1,\n" +
                    "  \"duration\":" + second + ",\n" +
                    "  \"client_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"reason\":\"offline_force\",\n" +
                    "  \"sie_last_report_time\":\"" + lastTimeStr + "\",\n" +
                    "  \"operation\":\"再上线\"\n" +
                    "}";
        } else if (isDirect) {
            // An ordinary direct connection logs a fixed keep-alive of 130 and no gateway fields.
            logInfo = "{\n" +
                    "  \"sie_online\":1,\n" +
                    "  \"keep_alive\":130,\n" +
                    "  \"client_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"operation\":\"上线\"\n" +
                    "}";
        } else {
            logInfo = "{\n" +
                    "  \"sie_online\":1,\n" +
                    "  \"keep_alive\":" + keep_alive + ",\n" +
                    "  \"gateway_id\":\"" + mark + "\",\n" +
                    "  \"gateway_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"operation\":\"上线\"\n" +
                    "}";
        }


        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("entity_id", entityId);
        // 必填
        labelMap.put("iiot_thing_entity", "onoffline");
        // The same labels as the activation entry are sent, so both kinds of entry can be found
        // under one tag.
        logger.info("onoffline:实体ID：{},cloud_ts:{},logInfo:{},labelMap:{}", entityId, ts, logInfo, JSON.toJSONString(labelMap));
        ThingConstant.Rs.RS_LOG.call("infoWithTimestamp", ts, logInfo, labelMap);
    }

}
