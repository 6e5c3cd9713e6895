/*
 * Takes device messages as JSON strings, works out which forwarding configurations each one
 * matches, and queues the payloads those configurations produce for sending. Producers call
 * putMessages and consume drains the queue in batches. consume splits alarm reports from model
 * property reports, asks every config model listed in ForwardCache's type map for matching
 * configs, and collects their send messages by forward_id and then by config id. After the batch
 * it encodes each group, gzips it if needed and passes it to ClientAbstract. A second path buffers
 * periodic data and alarm maps in two public queues, which long-running loops take from and route
 * back into processMessage and processAlarmMessage.
 */
package com.lanrilor.iiot.apps.dataservice.model.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.dataservice.common.CacheMapUtils;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.common.GzipHelper;
import com.lanrilor.iiot.apps.dataservice.common.message.ByteSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.Data2;
import com.lanrilor.iiot.apps.dataservice.common.message.Entity2;
import com.lanrilor.iiot.apps.dataservice.common.message.Message2;
import com.lanrilor.iiot.apps.dataservice.model.client.ClientAbstract;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_dataservice_datareport_processor",
        displayName = "数据上报处理",
        type = SDK.Model.ModelType.Data
)
public class DataReportProcessor extends Model {
    /**
     * Both cycle loops read this one stop flag, and each loop sets it back to false when it
     * starts. Only cancelConsume sets it to true. The flag is checked only between takes, so a
     * loop blocked in take keeps waiting until a message arrives or its thread is interrupted.
     */
    private static volatile boolean isStop = false;
    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);
    /**
     * One shared mapper is used only to parse incoming strings into Message2.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * This unbounded queue of raw JSON messages is filled by putMessages and drained only by
     * consume.
     */
    private static final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();

    /**
     * These two queues are filled by processDataReportCycle and processAlarmCycle and are taken
     * from by the matching consume loop.
     */
    public static LinkedBlockingQueue<Object> cycleDataReportMessageQueue = new LinkedBlockingQueue<>();
    public static LinkedBlockingQueue<Object> cycleAlarmMessageQueue = new LinkedBlockingQueue<>();

    @SDK.MethodService(description = "获取消息数量")
    public int getQueueSize(RecordSet rs) {
        // The result is only a snapshot, because producers and consume can change the queue at the
        // same time.
        return messageQueue.size();
    }

    /**
     * The queue is unbounded, so put never waits for free capacity.
     */
    public static void putMessages(String message) throws InterruptedException {
        messageQueue.put(message);
    }

    /**
     * The batch size is fixed when the call starts. If three messages are queued, exactly three
     * are taken, and messages that arrive later wait for the next call. If another thread drains
     * the queue in between, take blocks until new input arrives. The message parameter is only
     * reused as a holder for each taken string.
     */
    public void consume(RecordSet rs, String message) throws IOException {
        int size = messageQueue.size();
        // Output is grouped first by forward_id and then by config id. For example, two configs
        // under forward f1 become two separate lists, and later two separate ByteSendMsg entries
        // for f1.
        Map<String, Map<String, List<String>>> messages = new HashMap<>();
        for (int i = 0; i < size; i++) {
            try {
                message = messageQueue.take();
                Message2 msg = objectMapper.readValue(message, Message2.class);

                String type = msg.type;
                if (StringUtils.isBlank(type)) {
                    logger.info("【转发服务-->协议格式错误】{}", message);
                    // Only this message is skipped; the rest of the counted batch is still
                    // drained and messages already collected in this call are still sent.
                    continue;
                }

                Data2 data = msg.data;
                // A message with a type other than DataReport is still taken off the queue, but it
                // is dropped without being logged.
                if ("DataReport".equals(type)) {
                    if ("ReportAlarm".equals(data.dataType)) {
                        try {
                            // The message timestamp is replaced with the time it was received
                            // here.
                            msg.ts = System.currentTimeMillis();
                            if(msg.data.value == null || org.apache.commons.lang3.StringUtils.isBlank(msg.data.value)){
                                logger.warn("报警转发服务-->接收到的上报数据【{}】为空，处理结束", JSON.toJSONString(message));
                                // Only this message is skipped; buffered messages from earlier
                                // iterations are kept and the remaining count is still drained.
                                continue;
                            }
                            if ("ReportAlarm".equals(msg.data.dataType)) {
                                String alarmMsg = msg.data.value;
                                // The alarm body is itself a JSON string, and it is parsed once
                                // and shared by every matching step. The false flag marks this as
                                // the non-periodic path.
                                JSONObject object = JSONObject.parseObject(alarmMsg);
                                Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
                                // This exception is caught by the surrounding catch, so only this
                                // message is lost and the batch goes on.
                                if (configTypeMap.isEmpty()) {
                                    throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
                                }
                                for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
                                    String configModelName = configEntry.getValue();
                                    RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get(configModelName).call("matchingConfigByAlarmData", new Object[]{object, false});
                                    if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                                        continue;
                                    }
                                    for (RecordSet configRs : matchingConfigRs) {
                                        String configId = configRs.getId();
                                        // The cache record for the config supplies the forward_id
                                        // that groups the output. Configs that have no cache
                                        // record are skipped.
                                        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", configId), 1, 0, "");
                                        if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
                                            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", configId);
                                            continue;
                                        }
                                        List<String> sendMsgs = (List<String>) configRs.call("getAlarmSendMsg", new Object[]{object});
                                        if (CollectionUtils.isEmpty(sendMsgs)) {
                                            continue;
                                        }
                                        String forward_id = configCacheRs.getStr("forward_id");
                                        messages
                                                .computeIfAbsent(forward_id, k -> new HashMap<>())
                                                .computeIfAbsent(configId, k -> new ArrayList<>()).addAll(sendMsgs);
                                        //记录最后一次数据上报时间
                                        ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());
                                        // The counter goes up once per message for each config
                                        // that produced send messages, before anything is actually
                                        // sent.
                                        rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", new Object[]{configId});
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("处理消息发生异常：消息{}，异常：{}", message, e.toString());
                            e.printStackTrace();
                        }
                        // This continue makes sure an alarm report never falls through into the
                        // model-data branch below.
                        continue;
                    }
                    //处理上报模型数据
                    Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(msg.data.models.size());
                    for (Entity2 model : data.models) {
                        // id 实体id
                        String entityId = model.id;
                        Map<String, Map<String, Object>> entity = result.computeIfAbsent(entityId, k -> new HashMap<>());
                        for (Map.Entry<String, LinkedHashMap<String, Object>> propertyEntry : model.ps.entrySet()) {
                            String ts = propertyEntry.getKey();
                            Map<String, Object> property = propertyEntry.getValue();
                            for (Map.Entry<String, Object> propertyValueEntry : property.entrySet()) {
                                String propertyId = propertyValueEntry.getKey();
                                // The incoming quality key is not stored as a property, and every
                                // property gets the quality good instead.
                                if ("qs".equals(propertyId)) {
                                    continue;
                                }
                                Object value = propertyValueEntry.getValue();
                                // If the same property appears under several ts keys,
                                // computeIfAbsent returns the same map each time, so the last ts
                                // in ps iteration order wins.
                                Map<String, Object> propertyValue = entity.computeIfAbsent(propertyId, k -> new HashMap<>());
                                propertyValue.put("value", value);
                                propertyValue.put("ts", ts);
                                propertyValue.put("qs", "good");
                                // This stores the new value in the shared cache and returns the
                                // one it replaces. With two ts entries for one property, the
                                // second entry's old_value is the first entry's value.
                                Object oldValue = CacheMapUtils.putAndGetOldValue(entityId, propertyId, value);
                                propertyValue.put("old_value", oldValue);
                                entity.put(propertyId, propertyValue);
                            }
                        }
                        result.put(entityId, entity);
                    }

                    try {
                        // For each entity, only the set of reported property ids is given to
                        // config matching.
                        Map<String, Set<String>> reportDataMap = new HashMap<>();
                        result.forEach((entityId, properties) -> {
                            Set<String> previousKeys = reportDataMap.put(entityId, properties.keySet());
                        });

                        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
                        if (configTypeMap.isEmpty()) {
                            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
                        }
                        for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
                            String configModelName = configEntry.getValue();
                            RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get(configModelName).call("matchingConfigByReportData", new Object[]{reportDataMap, false});
                            if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                                continue;
                            }
                            for (RecordSet configRs : matchingConfigRs) {
                                // Each matching config gets its own copy made by a fastjson round
                                // trip. Changes one config's getReportSendMsg makes to its map are
                                // therefore not seen by the next config.
                                Map<String, Map<String, Map<String, Object>>> messageCopy = JSON.parseObject(JSON.toJSONString(result), Map.class);
                                String configId = configRs.getId();
                                RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", configId), 1, 0, "");
                                if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
                                    logger.warn("转发服务-->mqtt转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", configId);
                                    continue;
                                }
                                List<String> sendMsgs = (List<String>) configRs.call("getReportSendMsg", new Object[]{messageCopy});
                                if (CollectionUtils.isEmpty(sendMsgs)) {
                                    continue;
                                }
                                String forward_id = configCacheRs.getStr("forward_id");
                                messages
                                        .computeIfAbsent(forward_id, k -> new HashMap<>())
                                        .computeIfAbsent(configId, k -> new ArrayList<>()).addAll(sendMsgs);
                                //记录最后一次数据上报时间
                                ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());
                                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", new Object[]{configId});
                            }
                        }
                    } catch (Exception e) {
                        logger.error("处理消息发生异常：消息{}，异常：{}", message, e.toString());
                        e.printStackTrace();
                    }
                }
            } catch (JsonProcessingException e) {
                logger.warn("转发服务-->接收到的上报数据【{}】json解析异常，处理结束", message, e);
            } catch (InterruptedException e) {
                // An interrupt ends the whole call before the sending phase, so messages already
                // collected in this batch are not sent.
                throw new RuntimeException(e);
            }
        }
        // Sending starts only after the whole batch has been drained, so each forward/config pair
        // gets one payload per consume call.
        for (Map.Entry<String, Map<String, List<String>>> forwardEntry : messages.entrySet()) {
            String forward_id = forwardEntry.getKey();
            for (Map.Entry<String, List<String>> configEntry : forwardEntry.getValue().entrySet()) {
                String config_id = configEntry.getKey();
                List<String> msgs = configEntry.getValue();
                // The count is taken before encoding, so it is the number of send messages in the
                // payload.
                int msgSize = msgs.size();
                // The list is encoded as a single JSON array string in UTF-8.
                byte[] msg = JSON.toJSONString(msgs).getBytes(StandardCharsets.UTF_8);
                RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", config_id), 1, 0, "");
                Boolean is_compress = configCacheRs.getBoolean("is_compress");
                // A null or false is_compress means the payload is sent uncompressed.
                if (Boolean.TRUE.equals(is_compress)) {
                    // 启用压缩
                    msg = GzipHelper.compressGzipData(msg);
                }
                ByteSendMsg byteSendMsg = new ByteSendMsg(msg, msgSize);
                // The payload is handed over keyed by forward id and config id.
                ClientAbstract.putMessage(forward_id, config_id, byteSendMsg);
            }
        }
    }

    /**
     * Null input is logged and dropped. Any other value is queued as it is for
     * consumeDataReportCycle to handle, and the cast does not check the inner types.
     */
    public void processDataReportCycle(RecordSet rs, Object value) throws InterruptedException {
        Map<String, Map<String, Map<String, Object>>> entities = (Map<String, Map<String, Map<String, Object>>>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        cycleDataReportMessageQueue.put(value);
    }

    /**
     * Null input is logged and dropped. Anything else is queued for consumeAlarmCycle.
     */
    public void processAlarmCycle(RecordSet rs, Object value) throws InterruptedException {
        Map<String, Object> entities = (Map<String, Object>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        cycleAlarmMessageQueue.put(value);
    }

    /**
     * Runs until the stop flag is set or the thread is interrupted. Any other failure is logged
     * and the loop moves on to the next message.
     */
    public void consumeDataReportCycle(RecordSet rs) {
        logger.info("转发服务-->周期转发上报数据任务启动完成");
        isStop = false;
        Object message = null;
        while (!isStop) {
            try {
                message = cycleDataReportMessageQueue.take();
                if (message instanceof Map) {

                }
                // The call goes through the record set by method name, and true selects the
                // periodic matching mode.
                rs.call("processMessage", new Object[]{message, true});
            } catch (InterruptedException ex) {
                logger.info("转发服务-->周期转发上报数据任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("转发服务-->周期转发上报数据任务消费【{}】发生异常：{}", message, ex.toString());
            } finally {
                try {
                    // The meta is closed after every message, whether or not processing succeeded,
                    // and errors from closing are ignored.
                    rs.getMeta().close();
                } catch (Exception ignored) {

                }
            }
        }
        logger.info("转发服务-->周期转发上报数据任务已结束");
    }

    /**
     * Mirrors the data loop, but for alarm maps and processAlarmMessage, and it also prints the
     * stack trace of failures.
     */
    public void consumeAlarmCycle(RecordSet rs) {
        logger.info("转发服务-->周期转发报警数据任务启动完成");
        isStop = false;
        Object message = null;
        while (!isStop) {
            try {
                message = cycleAlarmMessageQueue.take();
                rs.call("processAlarmMessage", new Object[]{message, true});
            } catch (InterruptedException ex) {
                logger.info("转发服务-->周期转发报警数据任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("转发服务-->周期转发报警数据消费【{}】发生异常：{}", message, ex);
                ex.printStackTrace();
            } finally {
                try {
                    rs.getMeta().close();
                } catch (Exception ignored) {

                }
            }
        }
        logger.info("转发服务-->周期转发报警数据任务已结束");
    }


    /**
     * Pending raw messages and pending periodic data reports are discarded. The loops stop only
     * after their next take returns or is interrupted.
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        messageQueue.clear();
        cycleDataReportMessageQueue.clear();
    }

    /**
     * Unlike consume, each matching config handles the report itself through
     * handlerMatchReportMessage, and no cache lookup or grouping by forward_id happens here. An
     * empty type map throws to the caller, and the cycle loop logs it.
     */
    public void processMessage(RecordSet rs, Map<String, Map<String, Map<String, Object>>> message, boolean isCycleForward) {
        if (message.isEmpty()) {
            return;
        }
        Map<String, Set<String>> reportDataMap = new HashMap<>();
        message.forEach((entityId, properties) -> {
            Set<String> previousKeys = reportDataMap.put(entityId, properties.keySet());
        });

        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
            String configModelName = configEntry.getValue();
            RecordSet matchingConfigRs = (RecordSet) rs.getMeta()
                    .get(configModelName)
                    .call("matchingConfigByReportData", new Object[]{reportDataMap, isCycleForward});
            if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                continue;
            }
            for (RecordSet configRs : matchingConfigRs) {
                // Each config gets a separate deep copy, in the same way as in consume.
                Map<String, Map<String, Map<String, Object>>> messageCopy = JSON.parseObject(JSON.toJSONString(message), Map.class);
                configRs.call("handlerMatchReportMessage", new Object[]{messageCopy});
                // The counter goes up for every matching config, whatever its handler did.
                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", new Object[]{configRs.getId()});
            }
        }
    }

    /**
     * Each matching config receives the same alarm map object with no copy, so changes made by one
     * handler are seen by the next.
     */
    public void processAlarmMessage(RecordSet rs, Map<String, Object> message, boolean isCycleForward) {
        logger.debug("processAlarmMessage接受到报警信息：" + message);
        if (message.isEmpty()) {
            return;
        }
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
            String configModelName = configEntry.getValue();
            RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get(configModelName)
                    .call("matchingConfigByAlarmData", new Object[]{message, isCycleForward});
            if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                continue;
            }
            for (RecordSet configRs : matchingConfigRs) {
                configRs.call("handlerMatchAlarmMessage", new Object[]{message});
                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", new Object[]{configRs.getId()});
            }
        }
    }

}
