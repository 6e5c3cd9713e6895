package com.lanrilor.iiot.apps.dataservice.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.common.message.Entity2;
import com.lanrilor.iiot.apps.dataservice.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_dataservice_datareport_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class DataReportProcessor extends Model {
    /**
     * One stop flag shared by all three consumer loops. It is volatile so a stop set by
     * cancelConsume is seen by the loop threads. Starting any loop resets it to false, which also
     * clears a stop that is still pending for the other loops.
     */
    private static volatile boolean isStop = false;
    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);
    public static LinkedBlockingQueue<Map<String, Map<String, Map<String, Object>>>> messageQueue = new LinkedBlockingQueue<>();
    public static LinkedBlockingQueue<Object> cycleDataReportMessageQueue = new LinkedBlockingQueue<>();
    public static LinkedBlockingQueue<Object> cycleAlarmMessageQueue = new LinkedBlockingQueue<>();
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return messageQueue.size();
    }

    public int getConsumerCount(RecordSet rs) {
        return consumers.size();
    }

    /**
     * 添加上报消息的消费者
     */
    public int addConsumer(RecordSet rs, int num) {
        for (int i = 0; i < num; i++) {
            consumers.add(rs.callAsync("consume"));
        }
        return consumers.size();
    }

    /**
     * 移除上报消息的消费者
     */
    public int removeConsumer(RecordSet rs, int num) {
        for (int i = 0; i < num; i++) {
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    public void process(RecordSet rs, Object value) throws InterruptedException {
        logger.debug("转发服务收到消息:" + value);
        // This is an unchecked cast. A null value is logged and dropped, but a value that is not a
        // Map fails with ClassCastException before the null check runs.
        Map<String, Map<String, Map<String, Object>>> entities = (Map<String, Map<String, Map<String, Object>>>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        // The queue has no capacity bound, so put does not wait for space here.
        messageQueue.put(entities);
    }

    /**
     * 节点websocket订阅收到的上报消息（DataReport）转为 实体ID -> 属性ID -> {value, ts, qs} 后加入转发队列
     */
    public static void putMessages(String message) throws InterruptedException {
        Message2 msg = JSON.parseObject(message, Message2.class);
        if (msg == null || !"DataReport".equals(msg.type) || msg.data == null || msg.data.models == null) {
            logger.debug("转发服务-->websocket消息非数据上报，不处理：{}", message);
            return;
        }
        Map<String, Map<String, Map<String, Object>>> entities = new HashMap<>();
        for (Entity2 model : msg.data.models) {
            if (model.ps == null) {
                continue;
            }
            Map<String, Map<String, Object>> entity = entities.computeIfAbsent(model.id, k -> new HashMap<>());
            for (Map.Entry<String, LinkedHashMap<String, Object>> tsEntry : model.ps.entrySet()) {
                for (Map.Entry<String, Object> propertyEntry : tsEntry.getValue().entrySet()) {
                    if ("qs".equals(propertyEntry.getKey())) {
                        continue;
                    }
                    Map<String, Object> propertyValue = new HashMap<>();
                    propertyValue.put("value", propertyEntry.getValue());
                    propertyValue.put("ts", tsEntry.getKey());
                    propertyValue.put("qs", "good");
                    entity.put(propertyEntry.getKey(), propertyValue);
                }
            }
        }
        if (!entities.isEmpty()) {
            messageQueue.put(entities);
        }
    }

    public void processDataReportCycle(RecordSet rs, Object value) throws InterruptedException {
        Map<String, Map<String, Map<String, Object>>> entities = (Map<String, Map<String, Map<String, Object>>>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        cycleDataReportMessageQueue.put(value);
    }

    public void processAlarmCycle(RecordSet rs, Object value) throws InterruptedException {
        Map<String, Object> entities = (Map<String, Object>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        cycleAlarmMessageQueue.put(value);
    }

    public void consume(RecordSet rs) {
        logger.info("转发服务-->上报消息消费任务启动完成");
        isStop = false;
        Map<String, Map<String, Map<String, Object>>> message = null;
        while (true) {
            // The flag is only checked between messages. A loop blocked in take() does not see it
            // until a message arrives or its thread is interrupted.
            if (isStop) {
                break;
            }
            try {
                message = messageQueue.take();
                // false marks a direct report, as opposed to the cycle forward path.
                rs.call("processMessage", message, false);
            } catch (InterruptedException ex) {
                logger.info("转发服务-->上报消息消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("转发服务-->上报消息消费【{}】发生异常：{}", message, ex);
                ex.printStackTrace();
            } finally {
                try {
                    // The meta is closed after every message, whether processing succeeded or
                    // failed. A failure to close is ignored so that it cannot stop the loop.
                    rs.getMeta().close();
                } catch (Exception ignored) {

                }
            }
        }
        logger.info("转发服务-->上报消息消费任务已结束");
    }

    public void consumeDataReportCycle(RecordSet rs) {
        logger.info("转发服务-->周期转发上报数据任务启动完成");
        isStop = false;
        Object message = null;
        while (true) {
            if (isStop) {
                break;
            }
            try {
                message = cycleDataReportMessageQueue.take();
                if(message instanceof Map){

                }
                // true marks cycle forwarding for the same processMessage path.
                rs.call("processMessage", message, true);
            } catch (InterruptedException ex) {
                logger.info("转发服务-->周期转发上报数据任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("转发服务-->周期转发上报数据任务消费【{}】发生异常：{}", message, ex.toString());
            } finally {
                try {
                    rs.getMeta().close();
                } catch (Exception ignored) {

                }
            }
        }
        logger.info("转发服务-->周期转发上报数据任务已结束");
    }
    public void consumeAlarmCycle(RecordSet rs) {
        logger.info("转发服务-->周期转发报警数据任务启动完成");
        isStop = false;
        Object message = null;
        while (true) {
            if (isStop) {
                break;
            }
            try {
                message = cycleAlarmMessageQueue.take();
                // Alarm messages go to a separate handler with the same cycle flag.
                rs.call("processAlarmMessage", message, true);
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

    public void cancelConsume(RecordSet rs) {
        isStop = true;
        messageQueue.clear();
        cycleDataReportMessageQueue.clear();
    }

    public void processMessage(RecordSet rs, Map<String, Map<String, Map<String, Object>>> message, boolean isCycleForward) {
        // An empty message returns before the cache lookup, so it never raises the uninitialised
        // cache error.
        if (message.isEmpty()) {
            return;
        }

        /* 1、组装上报数据Map*/
        Map<String, Set<String>> reportDataMap = new HashMap<>();
        // This builds a map from each entity key to its inner key set. For example,
        // {"e1":{"d1":{..},"d2":{..}}} becomes {"e1":[d1,d2]}. The set is a live keySet view of
        // the message.
        message.forEach((entityMap, stringMapMap) -> {
            Set<String> set = reportDataMap.put(entityMap, stringMapMap.keySet());
        });
        /* 2.获取已启用的详细类型*/
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        // An empty type cache is treated as a startup fault and aborts this message. The consumer
        // loop logs the error and keeps running.
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        // Every enabled config type model is queried. One message can match configs of several
        // types, and each match is handled and counted separately.
        for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
            /* 3.根据模型名查询模型的具体实例行 */
            String configModelName = configEntry.getValue();
            RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get(configModelName).call("matchingConfigByReportData", reportDataMap, isCycleForward);
            // A model that returns null or no rows has no matching config and is skipped.
            if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                continue;
            }
            for (RecordSet configRs : matchingConfigRs) {
                //执行对消息的处理
                configRs.call("handlerMatchReportMessage", message);
                //增加捕获总量
                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", configRs.getId());
            }
        }
    }

    public void processAlarmMessage(RecordSet rs, Map<String, Object> message, boolean isCycleForward) {
        logger.debug("processAlarmMessage接受到报警信息："+message);
        if (message.isEmpty()) {
            return;
        }

        /* 2.获取已启用的详细类型*/
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
            /* 3.根据模型名查询模型的具体实例行 */
            String configModelName = configEntry.getValue();
            // The alarm path passes the raw message to the matcher instead of an entity key
            // summary.
            RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get(configModelName).call("matchingConfigByAlarmData", message, isCycleForward);
            if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                continue;
            }
            for (RecordSet configRs : matchingConfigRs) {
                //执行对消息的处理
                configRs.call("handlerMatchAlarmMessage", message);
                //增加捕获总量
                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", configRs.getId());
            }
        }
    }
}
