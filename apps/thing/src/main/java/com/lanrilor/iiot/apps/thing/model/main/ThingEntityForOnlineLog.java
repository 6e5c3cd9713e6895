/*
 * Writes a JSON log entry when a thing entity is activated or comes online. onLineLog builds a
 * fresh Meta, installs it through BaseContextHandler and picks a branch from the previous status
 * value: "3" goes to activation_logging, while "2" and "1" go to online_logging. Each branch reads
 * the entity's gateway to tell a direct connection from a gateway-mediated one. It then builds the
 * JSON text by string concatenation and sends it to RS_LOG with the "connectTs" timestamp and the
 * same two labels. Exceptions inside the lookups are logged, and the entry is still written with
 * whatever defaults were reached; online_logging alone returns early, writing nothing, when the
 * entity info is missing.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForOnlineLog extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForOnlineLog.class);

    public void onLineLog(RecordSet rs, String entity_id, String old_value, Map<String, Object> extendArgs) {
        // The new Meta is created before the try, so the finally block closes it whether logging
        // succeeds or throws.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            // Constant-first equals makes a null old_value safe; any value other than "3", "2" or
            // "1" writes no log at all.
            if ("3".equals(old_value)) { // 激活
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, String.format("激活日志，entity_id：%s,old_value:%s", entity_id, old_value));
                this.activation_logging(meta, entity_id, extendArgs);
            } else if ("2".equals(old_value)) {
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, String.format("上线日志，entity_id: %s, old_value: %s", entity_id, old_value));
                this.online_logging(meta, entity_id, extendArgs);
            } else if ("1".equals(old_value)) {
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, String.format("上线日志，entity_id: %s, old_value: %s", entity_id, old_value));
                this.online_logging(meta, entity_id, extendArgs);
            }
        } catch (Exception e) {
            String msg = "上下线日志-->设备上线日志记录失败：" + e.getMessage();
            logger.error(msg, e);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
        } finally {
            if (meta != null) {
                meta.close();
            }
        }
    }

    /**
     * Overload that delegates to the Meta version using the record set's own meta rather than a
     * fresh one.
     */
    private void activation_logging(RecordSet rs, String entity_id, Map<String, Object> extendArgs) {
        activation_logging(rs.getMeta(), entity_id, extendArgs);

    }

    private void activation_logging(Meta meta, String entity_id, Map<String, Object> extendArgs) {
        RecordSet entityRs = meta.get("iiot_thing_entity");
        // Set on the shared meta before the searches below so that they run with this argument.
        meta.addArgument("useDisplayForModel", false);

        int keep_alive = 0;
        String mark = "";
        String remote_ip = "";
        boolean isDirect = false;
        // Read outside the try, so a non-Long value throws ClassCastException up to onLineLog's
        // catch and no entry is written; a missing key leaves ts null.
        Long ts = (Long) extendArgs.get("connectTs");
        try {
            RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entity_id);
            String gatewayId = entityInfo.getStr("gateway");
            logger.info("上下线日志-->记录激活日志1, 网关信息: {}", gatewayId);
            // Decided before any search, so the direct or gateway layout of the entry stands even
            // if a later lookup throws.
            isDirect = StringUtils.isBlank(gatewayId);
            // 设备信息
            List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) entityRs.call("search_origin", Filter.equal("id", entity_id), Arrays.asList("gateway", "offline_monitor"), 1, 0, "");
            // With no entity row, keep_alive stays 0 and mark and remote_ip stay empty, but the
            // entry is still written below.
            if (CollectionUtils.isEmpty(entityMapList)) {
                logger.error("上下线日志-->记录激活日志，根据实体ID【{}】查询物实体信息失败，未找到相关数据", entity_id);
            } else {
                Map<String, Object> entityMap = entityMapList.get(0);
                Map<String, Object> gatewayMap = null;
                // 非直连设备时，查询网关信息
                if (!isDirect) {
                    // 网关信息
                    List<Map<String, Object>> gatewayMapList = entityRs.search(Filter.equal("id", gatewayId), Arrays.asList("offline_monitor", "mark"), 1, 0, "");
                    if (Objects.isNull(gatewayMapList) || gatewayMapList.isEmpty()) {
                        logger.error("上下线日志-->记录激活日志，根据网关ID【{}】查询物实体信息失败，未找到相关数据", gatewayId);
                    } else {
                        gatewayMap = gatewayMapList.get(0);
                    }
                }

                remote_ip = (String) extendArgs.get("remote_ip");

                if (isDirect) {
                    // A null or non-numeric offline_monitor throws here; the catch leaves
                    // keep_alive at 0. In the direct case the value is replaced by 130 further
                    // down anyway.
                    keep_alive = Integer.parseInt(entityMap.get("offline_monitor").toString()); // 心跳周期
                } else if (!Objects.isNull(gatewayMap)) {
                    // In the gateway case both the keep-alive period and the mark come from the
                    // gateway's row, not from the device's own row.
                    keep_alive = Integer.parseInt(gatewayMap.get("offline_monitor").toString());
                    mark = (String) gatewayMap.get("mark");

                }

            }
        } catch (Exception e) {
            String msg = "上下线日志-->记录激活日志失败：" + e.getMessage();
            logger.error(msg, e);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
        }
        logger.info("上下线日志-->记录激活日志2, isDirect: {}", isDirect);
        String logInfo;
        if (isDirect) {
            // Direct entries always report 130, whatever offline_monitor held; for example, a
            // stored 60 still logs 130.
            keep_alive = 130;
            logInfo = "{\n" +
                    "  \"sie_online\": 1,\n" +
                    "  \"keep_alive\": " + keep_alive + ",\n" +
                    "  \"client_ip\": \"" + remote_ip + "\",\n" +
                    "  \"service\": \"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"operation\": \"激活\"\n" +
                    "}";
        } else {
            // The gateway_id field carries the gateway's mark value, and gateway_ip carries the
            // remote_ip passed in extendArgs.
            logInfo = "{\n" +
                    "  \"sie_online\": 1,\n" +
                    "  \"keep_alive\": " + keep_alive + ",\n" +
                    "  \"gateway_id\": \"" + mark + "\",\n" +
                    "  \"gateway_ip\": \"" + remote_ip + "\",\n" +
                    "  \"service\": \"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"operation\": \"激活\"\n" +
                    "}";
        }
        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("entity_id", entity_id);
        // The same two labels are used by online_logging, so activation and online entries share
        // one label set.
        labelMap.put("iiot_thing_entity", "onoffline");

        logger.info("上下线日志-->记录激活日志, 实体ID：{}, logInfo: {}, labelMap: {}", entity_id, logInfo, JSON.toJSONString(labelMap));

        // Activation entries go through infoWithTimestamp, while online entries use
        // infoWithTimestampReal.
        ThingConstant.Rs.RS_LOG.call("infoWithTimestamp", ts, logInfo, labelMap);
    }

    private void online_logging(RecordSet rs, String entityId, Map<String, Object> extendArgs) {
        online_logging(rs.getMeta(), entityId, extendArgs);
    }

    private void online_logging(Meta meta, String entityId, Map<String, Object> extendArgs) {

        // Kept as a Boolean because it is read from extendArgs only for direct entities. If the
        // key is absent, the unboxing at the next if throws NullPointerException and the catch
        // takes over. The later Boolean.TRUE.equals check then treats null as false, so a plain
        // direct-online entry is written.
        Boolean isReconnectOnline = false;
        boolean isDirect = false;

        String lastTimeStr = "";
        long seconds = 0;

        String remote_ip = "";
        int keep_alive = 0;
        String mark = "";

        Long ts = (Long) extendArgs.get("connectTs");

        try {
            // 物实体信息
            RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId);

            // This is the only early return: no entry is written when the entity info is missing.
            if (Objects.isNull(entityInfo) || !entityInfo.any()) {
                String msg = String.format("上下线日志-->记录上线日志失败，根据iiot_entity_info未找到实体ID【%s】的信息", entityId);
                logger.error(msg);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
                return;
            }
            if (extendArgs.containsKey("remote_ip")) {
                remote_ip = (String) extendArgs.get("remote_ip");
            }
            String gatewayId = entityInfo.getStr("gateway");
            // For a direct entity clientId is the entity itself; otherwise it is the gateway,
            // whose offline settings apply.
            String clientId = StringUtils.isBlank(gatewayId) ? entityId : gatewayId;

            isDirect = StringUtils.isBlank(gatewayId);
            if (isDirect) {
                isReconnectOnline = (Boolean) extendArgs.get("isReconnectOnline");

                if (isReconnectOnline) {
                    //再上线需记录离线时长，以及离线原因
                    List<Map<String, Object>> onlineSearchMapList = meta.get("iiot_thing_entity_history_tagvalue").search(
                            Filter.AND(
                                    Filter.equal("custom_property_id", "sie_online"),
                                    Filter.equal("entity_id", clientId)), Arrays.asList("current_value", "cloud_time"), 10, 0, "");
                    //找到第一个值为1的记录，以其云端时间计算离线时长
                    Optional<Map<String, Object>> current_value = onlineSearchMapList.stream().filter(u -> u.get("current_value").equals("1")).findFirst();
                    // Takes the first row with current_value "1" among at most 10 history rows, in
                    // the order the search returns them. getSeconds truncates: a cloud_time of
                    // 08:00:00.000 against a current time of 08:05:30.500 on the same day gives
                    // 330. With no such row, seconds stays 0.
                    if (current_value.isPresent()) {
                        String cloudTime = (String) current_value.get().get("cloud_time");
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                        // cloud_time is passed through padZero before parsing so that it fits the
                        // pattern with three millisecond digits.
                        LocalDateTime cloudDateTime = LocalDateTime.parse(CommonUtils.padZero(cloudTime), formatter);
                        LocalDateTime currentDateTime = LocalDateTime.now();
                        Duration duration = Duration.between(cloudDateTime, currentDateTime);
                        seconds = duration.getSeconds();
                    }
                    // The last-report time is read from the tag store; if the result is null or
                    // empty, lastTimeStr stays empty.
                    RecordSet lastTimeRs = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", clientId, "sie_last_report_time");
                    if (!Objects.isNull(lastTimeRs) && lastTimeRs.any()) {
                        lastTimeStr = lastTimeRs.getStr("value");
                    }

                }

            } else {
                // 根据网关ID查询离线判定时间
                List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) meta.get("iiot_thing_entity").call("search_origin", Filter.equal("id", clientId), Arrays.asList("offline_monitor", "mark"), 1, 0, "");
                // 离线判定时间（从模型中获取）
                Map<String, Object> entityMap = entityMapList.get(0);
                // get(0) throws on an empty result and parseInt throws on a bad value; the catch
                // then leaves keep_alive at 0 and mark empty.
                keep_alive = Integer.parseInt(entityMap.get("offline_monitor").toString());
                mark = (String) entityMap.get("mark");
            }
        } catch (Exception e) {
            String msg = "上下线日志-->记录上线日志失败: " + e.getMessage();
            logger.error(msg, e);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
        }

        // 拼接日志内容
        String logInfo;
        //再度上线
        if (Boolean.TRUE.equals(isReconnectOnline)) {
            // Checked first, and reachable only for direct entities, since isReconnectOnline is
            // set only there. It records the computed offline seconds, the fixed reason
            // "offline_force" and the last report time.
            logInfo = "{\n" +
                    "  \"sie_online\":1,\n" +
                    "  \"duration\":" + seconds + ",\n" +
                    "  \"client_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"reason\":\"offline_force\",\n" +
                    "  \"sie_last_report_time\":\"" + lastTimeStr + "\",\n" +
                    "  \"operation\":\"再上线\"\n" +
                    "}";
        } else if (isDirect) {//直连
            // The keep-alive of 130 is written here as literal text, matching the value
            // activation_logging forces for direct entities.
            logInfo = "{\n" +
                    "  \"sie_online\":1,\n" +
                    "  \"keep_alive\":130,\n" +
                    "  \"client_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n" +
                    "  \"operation\":\"上线\"\n" +
                    "}";

        } else {//间连
            // Gateway entries carry the gateway's offline_monitor and mark, with remote_ip written
            // as the gateway IP.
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
        labelMap.put("iiot_thing_entity", "onoffline");

        logger.info("上下线日志-->记录上线日志: 实体ID：{}, cloud_ts: {}, logInfo: {}, labelMap: {}", entityId, ts, logInfo, JSON.toJSONString(labelMap));

        // ts may be null when extendArgs lacks connectTs; it is passed on unchanged to
        // infoWithTimestampReal.
        ThingConstant.Rs.RS_LOG.call("infoWithTimestampReal", ts, logInfo, labelMap);
    }
}
