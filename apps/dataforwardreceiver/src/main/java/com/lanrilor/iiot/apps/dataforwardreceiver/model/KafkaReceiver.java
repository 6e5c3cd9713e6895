/*
 * Runs a Kafka-backed receiver for one protocol type. doInitialize registers a consumer with the
 * shared KafkaClientManager under the id {replica}_{protocol}. doStart subscribes it to the
 * protocol's topic and schedules worker tasks, and doStop signals those workers and closes the
 * consumer, so calls are expected in that order. Each worker runs consume1, which loops while the
 * record's status is RUNNING: it polls batches, passes each value through receive to a handler
 * model and service named on the record, and commits offsets per batch. Two static maps keyed by
 * client id hold the worker futures and their cancel flags at matching indexes.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.ForwardPayload;
import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.common.kafka.KafkaClientManager;
import com.lanrilor.iiot.apps.common.kafka.KafkaConfig;
import com.lanrilor.iiot.apps.common.kafka.KafkaConsumerWrapper;
import com.lanrilor.iiot.apps.dataforwardreceiver.common.DataForwardReceiverConstant;
import com.lanrilor.iiot.apps.dataforwardreceiver.utils.TraceUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.MapUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataforward_kafka_receiver", parent = "iiot_dataforward_receiver", type = Model.ModelType.Data, displayName = "kafka 接收器")
public class KafkaReceiver extends BaseModel<KafkaReceiver> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaReceiver.class);
    // 默认消费频率 1s
    private static final long DEFAULT_CONSUMER_INTERVAL_MS = 1000;
    // 默认消费者个数 1
    private static final int DEFAULT_CONSUMER_COUNT = 1;
    // 监听配置变更消息，热更新
    private static AtomicBoolean startConfigListener = new AtomicBoolean(false);
    /**
     * 消费者容器：按 clientId 存储消费者（Key：clientId，Value：该 clientId 下的所有Consumer）
     */
    private static final ConcurrentHashMap<String, List<CompletableFuture<Object>>> consumers = new ConcurrentHashMap<>();
    /**
     * Cancel flags per client id, kept index-aligned with the futures list in consumers: flag i
     * belongs to the worker whose consumerCode is i. closeConsumer sets them and each worker reads
     * its own in consume, which is how a running loop learns it should stop.
     */
    private static final ConcurrentHashMap<String, List<Boolean>> consumerCancelTagMap = new ConcurrentHashMap<>();

    /**
     * 生成 Kafka 客户端 ID：{副本名}_{协议类型}
     */
    private String getClientId(RecordSet rs) {
        // Example: replica name R and protocol_type P give "R_P". The same id is the Kafka client
        // id and the key in both static maps and in KafkaClientManager, so every method here
        // derives it the same way.
        return String.format("%s_%s", DataForwardReceiverConstant.CURRENT_REPLICA_NAME, rs.getStr("protocol_type"));
    }

    public void doInitialize(RecordSet rs) {
        String protocolType = rs.getStr("protocol_type");
        logger.info("KafkaReceiver--> {} doInitialize", protocolType);

        String clientId = getClientId(rs);
        try {
            // The static flag makes later initializations skip this step once a listener task has
            // been scheduled; a failed attempt leaves the flag false so the next doInitialize
            // tries again.
            startKafkaConfigListener(rs);

            // 从系统配置获取 Kafka 地址
            String bootstrapServers = getKafkaBootstrapServers(rs);

            Properties props = new Properties();
            // The consumer group is the protocol type, so consumers of the same protocol on
            // different replicas join one group and Kafka divides the topic's partitions among
            // them instead of each receiving every message.
            props.put("group.id", protocolType);

            // 构建 Kafka 配置并创建客户端
            KafkaConfig kafkaConfig = KafkaConfig.builder()
                    .bootstrapServers(bootstrapServers)
                    .clientId(clientId)
                    .consumerProps(props)
                    .build();

            // 创建 kafka 消费者
            KafkaClientManager.getInstance().createConsumer(clientId, kafkaConfig);
            logger.info("KafkaReceiver--> 启动成功，clientId：{}，bootstrapServers：{}", clientId, bootstrapServers);

        } catch (IllegalStateException exists) {
            // An IllegalStateException from any step is treated as a consumer already registered
            // under this id. It is logged and not rethrown, so a repeated initialize keeps the
            // existing consumer.
            logger.warn("KafkaReceiver-->检测到同 ID 消费者已存在，已复用，clientId：{}", clientId);
        } catch (Exception e) {
            logger.error("KafkaReceiver--> 启动失败，clientId: {}", clientId, e);
            // Any other failure propagates, so the caller sees that initialization did not
            // succeed.
            throw e;
        }
    }

    /**
     * Needs doInitialize first, because subscribeTopic and the workers look the consumer up in
     * KafkaClientManager by client id.
     */
    public void doStart(RecordSet rs) {
        String protocolType = rs.getStr("protocol_type");
        logger.info("KafkaReceiver--> {} doStart", protocolType);

        // 订阅topic
        subscribeTopic(rs);

        // 获取 KafkaReceiver, 消费者 的消费间隔和个数
        long interval = getConsumerIntervalFromConfig(rs);
        int consumerCount = getConsumerCountFromConfig(rs);

        // 根据消费间隔和个数，添加消费者并发消费
        addConsumer(rs, interval, consumerCount);
    }

    /**
     * 订阅topic
     */
    public void subscribeTopic(RecordSet rs) {
        String protocolType = rs.getStr("protocol_type");
        String clientId = getClientId(rs);
        // Topic is the fixed prefix plus the protocol type, e.g. protocol_type P gives
        // "iiot.forward.P"; updateConsumer calls this service again after reconfiguring.
        String topic = String.format("%s%s", "iiot.forward.", rs.getStr("protocol_type"));
        KafkaClientManager.getInstance().getConsumer(clientId).subscribe(Arrays.asList(topic));
        logger.info("KafkaReceiver--> subscribeTopic 订阅topic: [{}, {}] {}", clientId, protocolType, topic);
    }

    /**
     * 停止接收并关闭当前协议类型的消费者
     */
    public void doStop(RecordSet rs) {
        String protocolType = rs.getStr("protocol_type");
        logger.info("KafkaReceiver--> {} doStop", protocolType);
        // 关闭当前协议类型的消费者
        String clientId = getClientId(rs);
        // Workers are signalled first and the consumer is closed only after the pause below,
        // giving loops in consume time to see the signal before the consumer they poll goes away.
        closeConsumer(clientId);
        try {
            Thread.sleep(500); // 等待 500ms 后关闭其它内容
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the stop carries on, so the consumer is still
            // closed.
            Thread.currentThread().interrupt();
            logger.warn("KafkaReceiver--> 停止消费者线程时被中断", e);
        }
        KafkaClientManager.getInstance().getConsumer(clientId).close();
        logger.info("KafkaReceiver--> [{}, {}] close 消费者", clientId, protocolType);
    }

    /**
     * 关闭当前协议类型的消费者
     */
    public void closeConsumer(String clientId) {
        // Removing the entries means a later addConsumer for this id starts from fresh, empty
        // lists; with no entry nothing else happens.
        List<CompletableFuture<Object>> futures = consumers.remove(clientId);
        if (null != futures) {
            for (int i = 0; i < futures.size(); i++) {
                CompletableFuture<Object> future = futures.get(i);
                // Besides cancelling the future, flag i is set to true, which the matching consume
                // loop checks on its next iteration.
                future.cancel(true);
                List<Boolean> consumerStatus = consumerCancelTagMap.get(clientId);
                consumerStatus.set(i, true);
            }
            logger.info("KafkaReceiver--> close Consumer [{}, {}] ", clientId, futures.size());
            // Once the flag list is removed, a worker that has not yet seen its TRUE flag finds no
            // list for this id in consume and exits as well.
            consumerCancelTagMap.remove(clientId);
        }
    }

    /**
     * 添加num个消费者开始消费,可多次调用增加消费者
     */
    public int addConsumer(RecordSet rs, long interval, int num) {
        // Workers are scheduled through the task scheduler model, not started as threads here;
        // each runs consume1 on this receiver with the args built below.
        RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
        String clientId = getClientId(rs);
        if (interval > 0 && num > 0) {
            // computeIfAbsent lets repeated calls append to the same lists. Each new consumerCode
            // is the next free flag index, so it never shares one with an existing worker.
            List<CompletableFuture<Object>> futures = consumers.computeIfAbsent(clientId, k -> new ArrayList<>());
            List<Boolean> cancelFlags = consumerCancelTagMap.computeIfAbsent(clientId, k -> new ArrayList<>());
            for (int i = 0; i < num; i++) {
                try {
                    Map<String, Object> args = new HashMap<>();
                    args.put("interval", interval);
                    // With one worker already present and num = 2, the new workers get codes 1 and
                    // 2, and the method returns 3 if both schedules succeed.
                    args.put("consumerCode", cancelFlags.size());
                    // The flag is added before the task starts, as a worker that finds no flag
                    // exits; a failed schedule takes it out again, so futures and flags keep
                    // their shared indexes.
                    cancelFlags.add(false);

                    CompletableFuture<Object> consumer = (CompletableFuture<Object>) taskRs.call("realTimeTaskWithArgs", "iiot_dataforward_kafka_receiver", "consume1", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                        // browseIds directs the scheduled call at this receiver record, so
                        // consume1 reads this record's protocol_type and status.
                        put("browseIds", Arrays.asList(rs.getId()));
                    }}, args);
                    futures.add(consumer);
                } catch (Exception e) {
                    if (cancelFlags.size() > futures.size()) cancelFlags.remove(cancelFlags.size() - 1);
                    logger.error("KafkaReceiver-->clientId[{}] 添加第{}个数据存储消费者异常", clientId, i, e);
                }
            }
            int currentSize = futures.size();
            logger.info("KafkaReceiver-->clientId[{}] 添加{}个数据存储消费者，当前总消费者{}个",  clientId, num, currentSize);
            // The total includes earlier workers for this client id, not only those added by this
            // call.
            return currentSize;
        } else {
            logger.warn("KafkaReceiver-->clientId[{}] 添加消费者参数错误：interval={}, num={}", clientId, interval, num);
        }
        // Zero means the interval or count was not positive and nothing was scheduled.
        return 0;
    }

    /**
     * 由任务调度调用消费
     */
    public void consume1(RecordSet rs, Map<String, Object> args) {
        // Without args there is no interval or flag index, so the task ends without consuming.
        if (MapUtils.isEmpty(args)) {
            return;
        }
        // The casts match what addConsumer stores: interval is boxed as a Long, and consumerCode,
        // taken from List.size(), as an Integer; any other boxed type here would throw
        // ClassCastException.
        long interval = (long) args.get("interval");
        int consumerCode = (int) args.get("consumerCode");
        consume(rs, interval, consumerCode);
    }

    public void consume(RecordSet rs, long interval, int consumerCode) {
        // Status is read before the loop and again after each batch, so a receiver not RUNNING
        // does no work and a change away from RUNNING ends the loop after the current poll.
        String status = rs.getStr("status");
        String clientId = getClientId(rs);
        while (ForwardEnums.ReceiverStatus.RUNNING.getKey().equals(status)) {
            try {
                // 从消费者容器中，获取当前消费者的取消标志
                List<Boolean> cancelFlags = consumerCancelTagMap.get(clientId);
                if (cancelFlags == null || cancelFlags.size() <= consumerCode) {
                    logger.warn("KafkaReceiver--> consumerCode[{}] 的取消标志不存在，退出消费线程", consumerCode);
                    return;
                }
                // 校验取消标志
                if (Boolean.TRUE.equals(cancelFlags.get(consumerCode))) {
                    cancelFlags.remove(consumerCode);
                    logger.debug("KafkaReceiver--> consumerCode[{}] 收到取消信号，退出消费线程", consumerCode);
                    return;
                }
                // One call polls for up to interval milliseconds, so interval is both the poll
                // timeout and, when nothing arrives, the pace of this loop.
                consumeRecords(rs, clientId, interval);
            } catch (Exception e) {
                // Any exception ends this worker; nothing here reschedules it, so replacing it
                // takes another addConsumer call.
                logger.info("KafkaReceiver--> consume 消费任务异常取消，clientId: {}, consumerCode: {}", clientId, consumerCode, e);
                break;
            }
            status = rs.getStr("status");   // 获取最新状态值
        }
        logger.debug("KafkaReceiver--> consume 循环结束，clientId: {}, consumerCode: {}, status: {}", clientId, consumerCode, status);
    }

    /**
     * 消费一批次消息
     */
    private void consumeRecords(RecordSet rs, String clientId, long interval) throws InterruptedException {
        KafkaConsumerWrapper consumer = KafkaClientManager.getInstance().getConsumer(clientId);
        // With no registered consumer the worker sleeps for interval instead of spinning, and the
        // outer loop tries again.
        if (consumer == null) {
            logger.error("KafkaReceiver--> clientId[{}] 的消费者不存在", clientId);
            Thread.sleep(interval);
            return;
        }
        
        try {
            ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(interval));
            if (!records.isEmpty()) {
                logger.debug("KafkaReceiver--> Received {} records from Kafka, {}", records.count(), clientId);
                // Counters on the wrapper change only for non-empty batches, so an idle poll
                // leaves the statistics untouched.
                consumer.messagesReceived.addAndGet(records.count());
                consumer.lastMessageTime.set(System.currentTimeMillis());
                
                processRecords(rs, consumer, records);
                // Offsets are committed after the whole batch is handed on; processRecords catches
                // failures per record, so one failing record does not hold back the batch commit.
                consumer.commitSync();
                logger.debug("KafkaReceiver--> Committed offsets successfully, {}", clientId);
            }
        } catch (Exception ex) {
            logger.error("KafkaReceiver-> consumeRecords发生异常，clientId: {}", clientId, ex);
            consumer.processingErrors.incrementAndGet();
            String status = rs.getStr("status"); // 检查是否应该停止消费
            if (ForwardEnums.ReceiverStatus.RUNNING.getKey().equals(status)) {
                // The one-second pause happens only while the receiver is RUNNING, so a failing
                // poll is not retried at once. Otherwise the worker leaves its loop.
                Thread.sleep(1000);
            }
        }
    }
    
    private void processRecords(RecordSet rs, KafkaConsumerWrapper consumer, ConsumerRecords<String, String> records) {
        for (ConsumerRecord<String, String> record : records) {
            try {
                validateRecord(record);
                // traceId 重新置为后续处理使用
                Headers headers = record.headers();
                if (null != headers) {
                    // lastHeader picks the final traceId header when several exist, and new
                    // String(byte[]) decodes it with the platform default charset.
                    Header traceHeader = headers.lastHeader("traceId");
                    if (traceHeader != null) {
                        // receive sets the trace id again from the payload's own traceId field, so
                        // that value wins for the later handler call.
                        TraceUtil.setTraceId(new String(traceHeader.value()));
                    }
                }

                long startTime = System.currentTimeMillis();
                handleRecord(rs, record);
                long processingTime = System.currentTimeMillis() - startTime;
                consumer.messagesProcessed.incrementAndGet();
                // Handling above 100 ms picks the slow-message log line: 150 ms logs the slow
                // line, 40 ms the success line.
                if (processingTime > 100) {
                    TraceUtil.traceLog(() -> String.format("KafkaReceiver--> Message processing took too long: {%s}ms for topic: {%s}, partition: {%s}, offset: {%s}", processingTime, record.topic(), record.partition(), record.offset()));
                } else {
                    TraceUtil.traceLog(() -> String.format("KafkaReceiver--> Message processed successfully - Topic: {%s}, partition: {%s}, offset: {%s}", record.topic(), record.partition(), record.offset()));
                }
            } catch (Exception e) {
                // The error is logged and the loop goes on to the next record; the failed record
                // is still covered by the batch commit.
                logger.error("KafkaReceiver--> Error processing message - Topic: {}, Partition: {}, Offset: {}, Key: {}", record.topic(), record.partition(), record.offset(), record.key(), e);
            }
        }
    }

    private void validateRecord(ConsumerRecord<String, String> record) {
        if (record == null) {
            throw new IllegalArgumentException("ConsumerRecord cannot be null");
        }
        // A null value is only logged here; receive then rejects it as an empty payload and
        // returns false.
        if (record.value() == null) {
            logger.error("KafkaReceiver--> Received message with null value - Topic: {}, Partition: {}, Offset: {}", record.topic(), record.partition(), record.offset());
        }
    }

    /**
     * 处理拉取到一条记录
     */
    private void handleRecord(RecordSet rs, ConsumerRecord<String, String> record) {
        String key = record.key();
        String value = record.value();
        TraceUtil.traceLog(() -> String.format("KafkaReceiver--> handleRecord - Topic: {%s}, partition: {%s}, offset: {%s}, key: {%s}, value: {%s}",
                record.topic(), record.partition(), record.offset(), key, value));
        // The boolean from receive is ignored, so a rejected payload is still counted as processed
        // by processRecords.
        receive(rs, value);
    }

    /**
     * Returns true only after the handler call returns; any parse, lookup or handler exception is
     * caught and turns into false.
     */
    public boolean receive(RecordSet rs, String payload) {
        String protocolType = rs.getStr("protocol_type");
        String handlerModelName = rs.getStr("handler_model_name");
        String handlerServiceName = rs.getStr("handler_service_name");

        if (payload == null || payload.trim().isEmpty()) {
            logger.error("KafkaReceiver--> {}-> receive payload 为空", protocolType);
            return false;
        }

        try {
            // Malformed JSON makes the parse throw, which lands in the catch below.
            ForwardPayload forwardPayload = JSONObject.parseObject(payload, ForwardPayload.class);
            if (forwardPayload == null) {
                logger.error("KafkaReceiver--> {}-> 解析 payload 失败：{}", protocolType, payload);
                return false;
            }

            // 设置 traceId
            String traceId = forwardPayload.traceId;
            TraceUtil.setTraceId(traceId);
            TraceUtil.traceLog(() -> String.format("KafkaReceiver--> receive payload: [%s]-> %s", protocolType, payload));

            Map<String, String> tags = forwardPayload.tags;
            if (tags == null) {
                logger.error("KafkaReceiver--> {}-> payload tags 为空", protocolType);
                return false;
            }
            // 获取 payload 数据类型
            String dataType = tags.get("dataType");
            if (dataType == null) {
                logger.error("KafkaReceiver--> {}-> payload dataType 为空", protocolType);
                return false;
            }

            // 实际待处理数据
            Map<String, Object> data = null;
            // Should fromKey return null for an unknown key, the switch would throw
            // NullPointerException, which the catch turns into false.
            ForwardEnums.PayloadDataType payloadDataType = ForwardEnums.PayloadDataType.fromKey(dataType);
            // Only these three data types pass their data on to the handler; every other type is
            // rejected with false.
            switch (payloadDataType) {
                case DATAREPORT:
                case REPORTALARM:
                case WEBSOCKET_WRITE:
                    data = forwardPayload.data;
                    break;
                default:
                    logger.error("KafkaReceiver--> 暂未支持的 payload 数据类型：{}, payload: {}", dataType, payload);
                    return false;
            }
            
            // A null data map is only logged; the handler is still called with null.
            if (Objects.isNull(data)) {
                logger.error("KafkaReceiver--> {}-> receive 数据为空", protocolType);
            }
            // 调用配置的处理模型服务
            rs.getMeta().get(handlerModelName).call(handlerServiceName, data);
            return true;

        } catch (Exception e) {
            logger.error("KafkaReceiver--> {}-> receive payload:{} 异常", protocolType, payload, e);
            logger.info("KafkaReceiver-->templog handlerModelName: {}, handlerServiceName: {}", handlerModelName, handlerServiceName);
            return false;
        }
    }

    /**
     * 更新链接
     */
    public void updateConsumer(RecordSet rs) {
        // Only an existing consumer is reconfigured; a receiver that was never initialized on this
        // replica is logged and skipped.
        String clientId = getClientId(rs);
        KafkaConsumerWrapper consumer = KafkaClientManager.getInstance().getConsumer(clientId);
        if (consumer != null) {
            try {
                String kafkaBootstrapServers = getKafkaBootstrapServers(rs);
                if (kafkaBootstrapServers == null || kafkaBootstrapServers.trim().isEmpty()) {
                    logger.error("KafkaReceiver--> updateConsumer 获取 Kafka 地址为空，clientId: {}", clientId);
                    return;
                }
                // The new config carries only the servers and the client id, and the manager
                // applies it to the consumer registered under this id.
                KafkaConfig kafkaConfig = KafkaConfig.builder().bootstrapServers(kafkaBootstrapServers).clientId(clientId).build();
                // 直接更新消费者链接
                KafkaClientManager.getInstance().reconfigureConsumer(clientId, kafkaConfig);
                logger.info("KafkaReceiver--> updateConsumer 重新配置成功，clientId:{}, servers:{}", clientId, kafkaBootstrapServers);
                // 重新订阅topic
                rs.call("subscribeTopic");
            } catch (Exception e) {
                // Failures are only logged, so reconfigureConsumer goes on to the next receiver.
                logger.error("KafkaReceiver--> updateConsumer 重新配置失败，clientId: {}", clientId, e);
            }
        } else {
            logger.warn("KafkaReceiver--> updateConsumer 消费者不存在，clientId: {}", clientId);
        }
    }

    /**
     * 遍历 kafkaReceiver 重新配置
     */
    public boolean reconfigureConsumer(RecordSet rs) {
        try {
            // Loads receiver records through find and calls updateConsumer on each of them.
            RecordSet consumerRs = rs.getMeta().get("iiot_dataforward_kafka_receiver").find(null, 999, 0, null);
            if (consumerRs.any()) {
                for (RecordSet consumer : consumerRs) {
                    logger.info("KafkaReceiver--> 配置消费者：[{},{}]", consumer.getId(), consumer.get("protocol_type"));
                    consumer.call("updateConsumer");
                }
            }
            // True even when some updateConsumer calls failed, since those failures are caught
            // inside updateConsumer.
            return true;
        } catch (Exception e) {
            logger.error("KafkaReceiver--> 重新配置异常", e);
            return false;
        }
    }

    /**
     * 启动 Kafka 配置变更监听
     */
    private void startKafkaConfigListener(RecordSet rs) {
        if (startConfigListener.get()) {
            return;
        }
        // 监听通道
        try {
            RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
            // Schedules the init service of the config-async model with the single queue name as
            // its argument.
            taskRs.call("realTimeTaskWithArgs",
                    "iiot_dataforward_receiver_config_async",
                    "init",
                    null,
                    Collections.singletonList("iiot:queue:data:config_update"));
            startConfigListener.set(true);
            logger.info("KafkaReceiver--> 启动Kafka配置监听");
        } catch (Exception e) {
            logger.error("KafkaReceiver--> 启动配置监听异常", e);
        }
    }

    /**
     * 从全局系统配置表中获取 kafka 的服务地址
     */
    private String getKafkaBootstrapServers(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // The value is returned as stored and may be null; updateConsumer checks it for blank,
        // while doInitialize passes it to the builder unchecked.
        String bootstrapServers = (String) configRs.call("getByKey", "kafka_servers");
        logger.info("KafkaReceiver--> Kafka转发器获取Kafka服务地址：{}", bootstrapServers);
        return bootstrapServers;
    }

    /**
     * 配置的间隔
     */
    private long getConsumerIntervalFromConfig(RecordSet rs) {
        // The record argument is not read, so every receiver gets the same interval regardless of
        // protocol.
        return DEFAULT_CONSUMER_INTERVAL_MS;
    }

    /**
     * 配置的消费者个数
     */
    private int getConsumerCountFromConfig(RecordSet rs) {
        // The record argument is not read, so doStart schedules the same worker count for every
        // receiver.
        return DEFAULT_CONSUMER_COUNT;
    }
}
