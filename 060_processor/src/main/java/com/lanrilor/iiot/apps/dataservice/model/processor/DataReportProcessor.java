/*
 * Buffers incoming data and alarm reports in three static unbounded queues and forwards them to
 * every matching forward configuration. The process methods only enqueue; the consume loops, each
 * meant to run on its own thread, take from one queue and dispatch each message through rs.call to
 * processMessage or processAlarmMessage. Those ask each config model listed in ForwardCache for
 * matching configs, let each match handle the message, then bump its forward count. All loops
 * share one stop flag, so cancelConsume halts every loop, and starting any loop clears the flag
 * for all.
 */
package com.lanrilor.iiot.apps.dataservice.model.processor;

import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 数据上报处理
 */
@SDK.Model(name = "iiot_dataservice_datareport_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class DataReportProcessor extends Model {
    /**
     * Shared by all three consume loops and read only at the top of each iteration, so a loop
     * blocked in take() sees it only after its next message arrives or its thread is interrupted.
     */
    private static volatile boolean isStop = false;
    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);
    /**
     * 上报消息队列
     */
    public static LinkedBlockingQueue<Map<String, Map<String, Map<String,Object>>>> messageQueue = new LinkedBlockingQueue<>();
    /**
     * 周期上报数据
     */
    public static LinkedBlockingQueue<Object> cycleDataReportMessageQueue = new LinkedBlockingQueue<>();
    /**
     * 周期上报报警
     */
    public static LinkedBlockingQueue<Object> cycleAlarmMessageQueue = new LinkedBlockingQueue<>();

    /**
     * Reports how many real-time messages are waiting, not the cycle queues.
     */
    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量",auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return messageQueue.size();
    }

    /**
     * Returns the same pending count of messageQueue as getQueueSize.
     */
    public int getConsumerCount(RecordSet rs) {
        return messageQueue.size();
    }

    /**
     * 接收数据转发
     * @param rs
     * @param value 格式如{"entity_b":{"point_1":[],"point_2":[]},"entity_a":{"point_3":[],"point_4":[],"point_5":[]}}
     * @throws InterruptedException
     */
    public void process(RecordSet rs, Object value) throws InterruptedException {
        logger.debug("转发服务收到消息:" + value);
        // A null value is logged and dropped; it is never queued.
        Map<String, Map<String, Map<String,Object>>> entities = (Map<String, Map<String, Map<String, Object>>>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        // The queue is unbounded, so put() effectively never blocks; it only declares
        // InterruptedException.
        messageQueue.put(entities);
    }

    /**
     * 接收数据转发 周期处理任务
     * @param rs
     * @param value 格式如{"entity_b":{"point_1":[],"point_2":[]},"entity_a":{}}
     * @throws InterruptedException
     */
    public void processDataReportCycle(RecordSet rs, Object value) throws InterruptedException {
        Map<String, Map<String, Map<String, Object>>> entities = (Map<String, Map<String, Map<String, Object>>>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        // The raw value is queued after only a null check; consumeDataReportCycle passes it on
        // with the cycle flag set.
        cycleDataReportMessageQueue.put(value);
    }

    /**
     * 接收报警转发 周期处理任务
     * @param rs
     * @param value
     * @throws InterruptedException
     */
    public void processAlarmCycle(RecordSet rs, Object value) throws InterruptedException {
        Map<String, Object> entities = (Map<String, Object>) value;
        if (Objects.isNull(entities)) {
            String errMsg = "转发接收消息异常，请检查消息体格式";
            logger.warn(errMsg);
            return;
        }
        // Queued for consumeAlarmCycle, which sends it to processAlarmMessage.
        cycleAlarmMessageQueue.put(value);
    }

    /**
     * 数据上报消费转发
     * @param rs
     */
    public void consume(RecordSet rs) {
        logger.info("转发服务-->上报消息消费任务启动完成");
        // Resets the shared flag, so calling this after cancelConsume restarts consumption.
        isStop = false;
        Map<String, Map<String, Map<String,Object>>> message = null;
        while (!isStop) {
            try {
                // Blocks until a message is available; interrupting the thread is the prompt way
                // to end the loop.
                message = messageQueue.take();
                // false marks a real-time forward; the cycle loop passes true for the same message
                // shape.
                rs.call("processMessage", new Object[]{message,false});
            } catch (InterruptedException ex) {
                logger.info("转发服务-->上报消息消费任务已取消");
                break;
            } catch (Exception ex) {
                // A failure on one message is logged and the loop moves on to the next, so one bad
                // message does not stop consumption.
                logger.error("转发服务-->上报消息消费【{}】发生异常：{}",message, ex);
                ex.printStackTrace();
            }
        }
        logger.info("转发服务-->上报消息消费任务已结束");
    }

    /**
     * 周期数据上报消费转发
     * @param rs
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
                // Same dispatch as consume but with isCycleForward true, which config matching
                // receives.
                rs.call("processMessage", new Object[]{message,true});
            } catch (InterruptedException ex) {
                logger.info("转发服务-->周期转发上报数据任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("转发服务-->周期转发上报数据任务消费【{}】发生异常：{}",message, ex.toString());
            }
        }
        logger.info("转发服务-->周期转发上报数据任务已结束");
    }

    /**
     * 报警信息转发 周期处理
     * @param rs
     */
    public void consumeAlarmCycle(RecordSet rs) {
        logger.info("转发服务-->周期转发报警数据任务启动完成");
        isStop = false;
        Object message = null;
        while (!isStop) {
            try {
                message = cycleAlarmMessageQueue.take();
                // Alarms go to processAlarmMessage, which matches on the whole alarm map rather
                // than entity/point keys.
                rs.call("processAlarmMessage", new Object[]{message,true});
            } catch (InterruptedException ex) {
                logger.info("转发服务-->周期转发报警数据任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("转发服务-->周期转发报警数据消费【{}】发生异常：{}",message, ex);
                ex.printStackTrace();
            }
        }
        logger.info("转发服务-->周期转发报警数据任务已结束");
    }

    public void cancelConsume(RecordSet rs) {
        // Clears the real-time and cycle data queues; cycleAlarmMessageQueue keeps its pending
        // entries.
        isStop = true;
        messageQueue.clear();
        cycleDataReportMessageQueue.clear();
    }

    /**
     * 消费消息，并进行转发
     * @param rs
     * @param message
     */
    public void processMessage(RecordSet rs, Map<String, Map<String, Map<String,Object>>> message, boolean isCycleForward) {
        // An empty message forwards nothing and leaves counters untouched.
        if (message.isEmpty()) {return;}
        // 组装实体code
        Map<String, Set<String>> reportDataMap = new HashMap<>();
        // Reduces the message to entity code to point-name set; for
        // {"entity_a":{"point_3":..,"point_4":..}} this gives {"entity_a":{"point_3","point_4"}},
        // which matching uses instead of values.
        message.forEach((entityMap, stringMapMap) ->{
            Set<String> set = reportDataMap.put(entityMap, stringMapMap.keySet());
        });
        // 从缓存获取转发配置类型对应的模型
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        // An empty type-to-model map means the cache was never loaded, so this throws; the consume
        // loop logs it and continues.
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
            String configModelName = configEntry.getValue();
            // Each config model picks its own configs matching these entities and points; model
            // names come from the map's values.
            RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get(configModelName).call("matchingConfigByReportData", new Object[]{reportDataMap, isCycleForward});
            // A null or empty result means no config of this type applies.
            if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                continue;
            }
            // Every matched config receives the full original message, not just its matching
            // points, and its forward count is incremented by config id after handling.
            for (RecordSet configRs : matchingConfigRs) {
                // inbound处理转发
                configRs.call("handlerMatchReportMessage", new Object[]{message});
                // 缓存累计转发数量
                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", new Object[]{configRs.getId()});
            }
        }
    }

    /**
     * 处理报警消息转发
     * @param rs
     * @param message
     */
    public void processAlarmMessage(RecordSet rs, Map<String, Object> message, boolean isCycleForward) {
        logger.debug("processAlarmMessage接受到报警信息：" + message);
        // An empty alarm map forwards nothing.
        if (message.isEmpty()) {return;}
        // 从缓存获取转发配置类型对应的模型
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        // Same cache check as processMessage; the failure surfaces through consumeAlarmCycle's
        // logging.
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        for (Map.Entry<String, String> configEntry : configTypeMap.entrySet()) {
            String configModelName = configEntry.getValue();
            // Matching is done on the alarm map itself together with the cycle flag.
            RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get(configModelName).call("matchingConfigByAlarmData", new Object[]{message,isCycleForward});
            if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
                continue;
            }
            // Each matched config handles the alarm and then its forward count in
            // iiot_forwardconfig_cache is incremented.
            for (RecordSet configRs : matchingConfigRs) {
                // inbound处理转发
                configRs.call("handlerMatchAlarmMessage", new Object[]{message});
                // 缓存累计转发数量
                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatTotal", new Object[]{configRs.getId()});
            }
        }
    }

}
