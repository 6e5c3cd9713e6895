/*
 * Sends forward payloads to Kafka, one topic per protocol type, through a producer obtained from
 * the shared KafkaClientManager. doStart schedules a config-update listener, reads the broker
 * address from system configuration and creates a producer named after this replica, reusing it
 * when that id already exists. doStop closes the producer and clears the references.
 * doBuildForwardPayload groups entries by protocol and tags each group with its topic. doForward
 * sends every forward config in a group as its own Kafka record, and reconfigureProducer rebuilds
 * the producer config or falls back to doStart when none was set up.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.ForwardPayload;
import com.lanrilor.iiot.apps.common.kafka.KafkaClientManager;
import com.lanrilor.iiot.apps.common.kafka.KafkaConfig;
import com.lanrilor.iiot.apps.common.kafka.KafkaProducerWrapper;
import com.lanrilor.iiot.apps.dataforwardsender.common.DataForwardSenderConstant;
import com.lanrilor.iiot.apps.dataforwardsender.utils.TraceUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka转发模型
 * 
 */
@Model(
        name = "iiot_dataforward_kafka_forwarder",
        parent = "iiot_dataforward_forwarder",
        type = Model.ModelType.Data,
        displayName = "Kafka转发模型"
)
public class KafkaForwarder extends AbstractForwarder {
    private static final Logger logger = LoggerFactory.getLogger(KafkaForwarder.class);

    // 主题前缀
    private static final String TOPIC_PREFIX = "iiot.forward.";

    // 使用公共Kafka客户端管理器
    @Ignore
    private volatile KafkaClientManager kafkaClientManager;

    /**
     * The volatile fields are written by doStart, doStop and reconfigureProducer and read by
     * forwarding threads, so a producer set or cleared there is seen by later sends.
     */
    @Ignore
    private volatile KafkaProducerWrapper kafkaProducer;

    private volatile String producerId;

    @Override
    public void doStart(RecordSet rs) {
        try {
            // 启动时立即开始监听配置更新
            startKafkaConfigListener(rs);
            
            // 获取Kafka服务地址
            String bootstrapServers = getKafkaBootstrapServers(rs);
            // A missing or blank address leaves kafkaProducer null, so forwards fail in
            // doSendByKafkaTool until a later start succeeds; the listener scheduled above is not
            // undone.
            if (bootstrapServers == null || bootstrapServers.trim().isEmpty()) {
                logger.warn("Kafka转发器启动跳过：未配置kafkaBootstrapServers");
                return;
            }

            // 构建Kafka配置
            KafkaConfig kafkaConfig = KafkaConfig.builder()
                .bootstrapServers(bootstrapServers)
                .clientId(getKafkaClientId(rs))
                .build();

            // 获取公共Kafka客户端管理器初始化
            kafkaClientManager = KafkaClientManager.getInstance();
            producerId = buildProducerId(rs);
            // producerId is assigned before this call, which lets the IllegalStateException
            // handler below look the existing producer up by it.
            kafkaProducer = kafkaClientManager.createProducer(producerId, kafkaConfig);

            logger.info("Kafka转发器启动成功，生产者ID：{}，服务地址：{}", producerId, bootstrapServers);

        } catch (IllegalStateException exists) {
            // 生产者已存在时，复用现有生产者，避免抛出异常
            if (kafkaClientManager != null && producerId != null) {
                // Any IllegalStateException lands here; the producer is fetched only when manager
                // and id were already assigned, and the method returns normally either way.
                this.kafkaProducer = kafkaClientManager.getProducer(producerId);
            }
            logger.warn("Kafka转发器检测到同ID生产者已存在，已复用，生产者ID：{}", producerId);
        } catch (Exception e) {
            logger.error("Kafka转发器启动失败", e);
            // Other failures are logged and rethrown to doStart's caller.
            throw e;
        }
    }

    @Override
    public void doStop(RecordSet rs) {
        try {
            // 关闭Kafka生产者
            if (kafkaClientManager != null && producerId != null) {
                kafkaClientManager.closeProducer(producerId);
                logger.info("Kafka转发器停止成功，生产者ID：{}", producerId);
            }

        } catch (Exception e) {
            logger.error("Kafka转发器停止失败，生产者ID：{}", producerId, e);
        } finally {
            // 清理资源引用
            this.kafkaProducer = null;
            // Runs even when closing throws, so afterwards sends fail with the "not initialized"
            // error and reconfigureProducer goes through doStart again.
            this.producerId = null;
            this.kafkaClientManager = null;
        }
    }

    /**
     * Kafka发送数据
     *
     * @return
     */
    @Override
    public boolean doForward(RecordSet rs, Map<String, ForwardPayload> forwardPayloads) {
        // A failing protocol sets false without stopping the others; records already sent for that
        // protocol before its failure stay sent.
        boolean allSuccess = true;
        for (Map.Entry<String, ForwardPayload> forwardEntry : forwardPayloads.entrySet()) {
            String protocolType = forwardEntry.getKey();
            ForwardPayload payloads = forwardEntry.getValue();


            try {
                // 根据不同的协议类型，使用不同的topic
                String topic = buildTopic(protocolType);

                // Payloads from doBuildForwardPayload already carry this topic tag; this covers
                // payloads with no tags map and rewrites the topic from the map key.
                if (payloads.tags == null) {
                    payloads.tags = new HashMap<>();
                }
                payloads.tags.put("topic", topic);

                TraceUtil.traceLog(() -> String.format("doForward->Kafka转发数据，topic[%s]，protocol[%s]，数据[%s]", topic, protocolType, JSONObject.toJSONString(payloads)));

                //Kafka发送
                doSendByKafkaTool(rs, topic, payloads);

            } catch (Exception e) {
                logger.error("Kafka转发器数据转发异常，协议类型：{}，数据：{}", protocolType, JSONObject.toJSONString(payloads), e);
                TraceUtil.traceLog(() -> String.format("doForward->Kafka转发数据异常，protocol[%s]，异常[%s]", protocolType, e.getMessage()));
                allSuccess = false;
            }
        }
        return allSuccess;
    }


    /**
     * 过滤匹配规则,返回null就是不转发给改forward
     *
     * @param matchRules
     * @return
     */
    @Override
    public Map<String, Set<String>> doFilterMatchRule(RecordSet rs, Map<String, Set<String>> matchRules) {
        // Unlike the embedded forwarder, no match ids are removed; only a null or empty map is
        // rejected.
        if (MapUtils.isEmpty(matchRules)) {
            return null;
        }
        return matchRules;
    }

    @Override
    public Map<String, ForwardPayload> doBuildForwardPayload(RecordSet rs, String dataType, Map<String, Object> forwardData) {


        // 按照转发类型，进行分组
        Map<String, ForwardPayload> forwardPayloads = new HashMap<>();
        for (Map.Entry<String, Object> subEntry : forwardData.entrySet()) {
            String forwardKeyString = subEntry.getKey();
            Object data = subEntry.getValue();

            Pair<String, String> forwardKey = getForwardKey(forwardKeyString);
            // type: 为forward时，协议类型由转发配置决定，否则type即协议类型
            String type = forwardKey.getKey();
            String forwardConfigId = forwardKey.getValue();

            HashMap<String, String> tags = new HashMap<>();
            tags.put("dataType", dataType);
            String protocolType = null;

            if ("forward".equals(type)) {
                // 根据转发配置获取协议类型
                protocolType = ForwardRuleEngine.getTypeByForwardConfigId(forwardConfigId);
                tags.put("protocolType", protocolType);
            } else {
                protocolType = type;
                tags.put("protocolType", type);
            }

            // 根据不同的协议类型，使用不同的topic
            String topic = buildTopic(protocolType);
            tags.put("topic", topic);

            Object processData;
            if (data instanceof String || data instanceof byte[]) {
                // String 和 byte[] 类型直接使用
                processData = data;
            } else {
                // 其他类型，转换为 JSON 字符串
                processData = JSONObject.toJSONString(data);
            }

            // Entries resolving to one protocol share one payload, which keeps the tags, topic
            // included, of its first entry.
            ForwardPayload forwardPayload = forwardPayloads.computeIfAbsent(protocolType,
                    k -> ForwardPayload.builder()
                            .data(new HashMap<String, Object>() {{
                                put(forwardConfigId, processData);
                            }})
                            .sourceNode(DataForwardSenderConstant.CURRENT_REPLICA_NAME)
                            .traceId(TraceUtil.getTraceId())
                            .tags(tags)
                            .build()
            );
            forwardPayload.data.put(forwardConfigId, processData);
        }
        return forwardPayloads;
    }

    private Pair<String, String> getForwardKey(String forwardKey) {
        String[] split = forwardKey.split("_");
        // Only the first two underscore-separated parts count, and a key without an underscore
        // throws ArrayIndexOutOfBoundsException.
        return Pair.of(split[0], split[1]);
    }

    /**
     * 构建Kafka主题
     */
    private String buildTopic(String protocolType) {
        return TOPIC_PREFIX + protocolType;
    }

    /**
     * 使用Kafka工具发送数据
     */
    private void doSendByKafkaTool(RecordSet rs, String topic, ForwardPayload payload) {
        // 验证Kafka生产者是否已初始化
        if (kafkaProducer == null) {
            // Hit before doStart created a producer, after doStop, or when doStart skipped for
            // lack of an address; doForward catches it and marks that protocol failed.
            throw new IllegalStateException("Kafka转发器生产者未初始化，请先执行doStart");
        }

        // 构建消息头
        RecordHeaders headers = new RecordHeaders();
        // One header set with the group's trace id, encoded in the platform default charset, is
        // shared by every record sent for this payload.
        headers.add(new RecordHeader("traceId", payload.traceId.getBytes()));

        // 发送消息
        payload.data.forEach((forwardConfigId, data) -> {
            // Each forward config becomes its own message holding only its own entry, so data {1:
            // a, 2: b} yields two records keyed "1" and "2" carrying the group's tags, metrics and
            // source node.
            Map<String, Object> dataMap = new HashMap<String, Object>() {{
                put(forwardConfigId, data);
            }};
            ForwardPayload payloadBuild = ForwardPayload.builder()
                    .traceId(payload.traceId)
                    .tags(payload.tags)
                    .metrics(payload.metrics)
                    .sourceNode(payload.sourceNode)
                    .data(dataMap)
                    .build();

            String payloadStr = JSONObject.toJSONString(payloadBuild);
            // 使用统一的生产者包装类发送消息
            kafkaProducer.send(
                topic,
                forwardConfigId,
                payloadStr,
                headers
            );
            TraceUtil.traceLog(() -> String.format("doSendByKafkaTool->Kafka发送成功，topic[%s]，key[%s]", topic, forwardConfigId));
        });
    }

    /**
     * 获取Kafka服务地址
     */
    private String getKafkaBootstrapServers(RecordSet rs) {
        // 从系统配置中获取Kafka服务地址
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // The address is read from the system configuration model under the key "kafka_servers";
        // both doStart and reconfigureProducer use this lookup.
        String bootstrapServers = (String) configRs.call("getByKey", "kafka_servers");

        logger.info("Kafka转发器获取Kafka服务地址：{}", bootstrapServers);
        return bootstrapServers;
    }

    /**
     * 获取Kafka客户端ID
     */
    private String getKafkaClientId(RecordSet rs) {
        return DataForwardSenderConstant.CURRENT_REPLICA_NAME;
    }
    
    /**
     * 构建生产者ID
     */
    private String buildProducerId(RecordSet rs) {
        // Fixed per replica, so a second start on the same replica asks for an existing id, which
        // doStart's IllegalStateException path handles.
        return "iiot-dataforward-kafka-producer-" + DataForwardSenderConstant.CURRENT_REPLICA_NAME;
    }
    
    /**
     * 动态重新配置Kafka生产者
     */
    public boolean reconfigureProducer(RecordSet rs) {
        try {
            // With no manager, before any start or after doStop, a full doStart runs instead, and
            // true is returned even when it skipped for lack of an address.
            if (kafkaClientManager == null) {
                doStart(rs);
                return true;
            }
            // 1. 构建新的Kafka配置
            KafkaConfig newConfig = KafkaConfig.builder()
                    .bootstrapServers(getKafkaBootstrapServers(rs))
                    .clientId(getKafkaClientId(rs))
                    .build();

            // 2. 调用公共客户端管理器的方法进行重新配置
            kafkaClientManager.reconfigureProducer(producerId, newConfig);
            logger.info("Kafka转发器重新配置成功，生产者ID：{}", producerId);
            return true;
        } catch (Exception e) {
            logger.error("Kafka转发器重新配置异常", e);
            // Failures, including ones from the fallback doStart, are reported as false instead of
            // thrown.
            return false;
        }
    }

    /**
     * 启动Kafka配置监听
     */
    private void startKafkaConfigListener(RecordSet rs) {
        try {
            // 通过任务调度器启动配置监听任务
            RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
            // Asks the task scheduler to run "init" on the "iiot_dataforward_sender_config_async"
            // model with the config-update channel name as its argument list.
            taskRs.call("realTimeTaskWithArgs",
                "iiot_dataforward_sender_config_async",
                "init",
                null,
                Collections.singletonList("iiot:queue:data:config_update"));
        } catch (Exception e) {
            // Only logged, so doStart still goes on to set up the producer when the listener
            // cannot be scheduled.
            logger.error("Kafka转发器启动配置监听异常", e);
        }
    }


}
