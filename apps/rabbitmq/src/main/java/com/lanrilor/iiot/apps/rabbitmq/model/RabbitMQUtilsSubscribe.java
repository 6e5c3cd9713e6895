/*
 * Publishes byte-array messages to RabbitMQ and subscribes named model services to queues, for one
 * forwarding-protocol record at a time. Each public method looks up the channel stored under the
 * record's id in RabbitMQUtils.channelMap, optionally declares an exchange, a queue and a binding,
 * then either publishes the message list or starts a consumer. Two static concurrent maps, shared
 * by every instance, track subscriptions: one maps an identify key to its consumer tags, the other
 * maps a record id to the identify keys subscribed under it. Before declaring a queue or consuming
 * from it, the code probes for the queue with a passive declare on a separate short-lived channel.
 * Each delivered message is passed to a model service through a Meta context.
 */
package com.lanrilor.iiot.apps.rabbitmq.model;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ操作工具类
 * 提供消息发布、消费者注册和订阅管理功能
 */
@Model(name = "rabbitmq_utils", parent = "rabbitmq_utils")
public class RabbitMQUtilsSubscribe extends BaseModel<RabbitMQUtilsSubscribe> {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQUtilsSubscribe.class);

    /**
     * 队列标识与消费者标签的映射
     * key: "bussFlag|queueName|modelName|serviceName"
     * value: 消费者标签集合
     */
    private static final Map<String, Set<String>> queueIndentify2ConsumerTagsMap = new ConcurrentHashMap<>();

    /**
     * 转发协议ID与订阅回调缓存的映射
     * key: 转发协议ID
     * value: 标识缓存集合
     */
    public static final Map<String, Set<String>> id2SubscribeCallbackMap = new ConcurrentHashMap<>();

    /**
     * 发布Work模式消息
     * Work模式：一条消息仅被一个消费者处理（负载均衡），通过默认Exchange("")发布到指定队列
     *
     * @param rs                       转发协议记录
     * @param declareQueue       是否创建queue
     * @param queueName                目标队列名称
     * @param batchMode                是否启用批量发布模式
     * @param messages                 要发布的消息列表
     * @param durable              是否持久化消息与队列（true: 消息持久化到磁盘，队列重启不丢失）
     * @param exclusive        是否独占队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete        是否自动删除（true: 无消费者时自动删除）
     * @param arguments         队列额外参数（如TTL、死信队列配置等）
     * @return 所有消息是否全部发布成功
     */
    public Boolean publishWorkModel(RecordSet rs,
                                    Boolean declareQueue,
                                    String queueName,
                                    Boolean batchMode,
                                    List<byte[]> messages,
                                    Boolean durable,
                                    Boolean exclusive,
                                    Boolean autoDelete,
                                    Map<String, Object> arguments) throws IOException {
        // Throws AppException when no channel is registered for the record id. If the stored
        // channel is closed and its connection is still open, a fresh channel is returned instead.
        Channel channel = getValidChannel(rs);

        // declareQueue is a boxed Boolean, so a null value throws NullPointerException on
        // unboxing. durable, exclusive and autoDelete are unboxed the same way when passed to
        // declareQueue.
        if (declareQueue) {
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
        }

        // Left null when durable is false or null, so messages are published with no properties
        // set.
        AMQP.BasicProperties finalProps = null;

        // 持久化作为独立开关，根据 durable 参数决定
        if (durable != null && durable) {
            // Only the delivery mode is set; content type, headers and every other property stay
            // unset.
            finalProps = new AMQP.BasicProperties.Builder()
                    .deliveryMode(2)  // 2表示持久化消息
                    .build();
        }

        // The default exchange "" routes by queue name, so queueName is the routing key. For
        // example, queueName "orders" delivers each message straight into the queue "orders".
        return publishMessages(channel, "", queueName, batchMode, messages, finalProps);
    }

    /**
     * 发布Fanout模式消息
     * Fanout模式：消息广播到所有绑定到该Exchange的队列
     *
     * @param rs                       转发协议记录
     * @param declareQueue       是否创建queue
     * @param declareExchange       是否创建exchange
     * @param exchangeName             Exchange名称
     * @param queueName                目标队列名称
     * @param batchMode                是否启用批量发布模式
     * @param messages                 要发布的消息列表
     * @param durable              是否持久化消息与队列（true: 消息持久化到磁盘，队列重启不丢失）
     * @param exclusive           是否结绑队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete           是否自动删除（true: 无消费者时自动删除）
     * @param arguments           队列额外参数（如TTL、死信队列配置等）
     * @return 所有消息是否全部发布成功
     */
    public Boolean publishFanoutModel(RecordSet rs,
                                      boolean declareQueue,
                                      boolean declareExchange,
                                      String exchangeName,
                                      String queueName,
                                      boolean batchMode,
                                      List<byte[]> messages,
                                      Boolean durable,
                                      boolean exclusive,
                                      boolean autoDelete,
                                      Map<String, Object> arguments) throws IOException {
        // Same channel lookup as the other publish methods, with the same exception when the
        // record id has no channel.
        Channel channel = getValidChannel(rs);

        // The exchange is declared before the queue because queueBind needs both to exist. If
        // declareExchange is false, the exchange must already exist on the broker.
        if (declareExchange) {
            declareExchange(channel, exchangeName, BuiltinExchangeType.FANOUT, durable, autoDelete, arguments);
        }
        if (declareQueue) {
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
            // The binding key is empty because a fanout exchange ignores routing keys and copies
            // each message to every bound queue.
            channel.queueBind(queueName, exchangeName,"");
        }

        AMQP.BasicProperties finalProps = null;

        // The same durable flag controls the exchange, the queue and message persistence. Here a
        // null durable means non-persistent messages.
        if (durable != null && durable) {
            finalProps = new AMQP.BasicProperties.Builder()
                    .deliveryMode(2)
                    .build();
        }

        // queueName only matters for the optional declare and bind. Publishing goes to the
        // exchange with an empty routing key, which fanout ignores.
        return publishMessages(channel, exchangeName, "", batchMode, messages, finalProps);
    }

    /**
     * 发布Direct模式消息
     * Direct模式：消息根据RoutingKey精确匹配路由到队列
     *
     * @param rs                       转发协议记录
     * @param declareQueue       是否创建queue
     * @param declareExchange       是否创建exchange
     * @param exchangeName             Exchange名称
     * @param queueName                目标队列名称
     * @param routingKey               路由键（必须完全匹配队列绑定时的RoutingKey）
     * @param batchMode                是否启用批量发布模式
     * @param messages                 要发布的消息列表
     * @param durable              是否持久化消息与队列（true: 消息持久化到磁盘，队列重启不丢失）
     * @param exclusive           是否结绑队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete           是否自动删除（true: 无消费者时自动删除）
     * @param arguments           队列额外参数（如TTL、死信队列配置等）
     * @return 所有消息是否全部发布成功
     */
    public Boolean publishDirectModel(RecordSet rs,
                                      boolean declareQueue,
                                      boolean declareExchange,
                                      String exchangeName,
                                      String queueName,
                                      String routingKey,
                                      boolean batchMode,
                                      List<byte[]> messages,
                                      Boolean durable,
                                      boolean exclusive,
                                      boolean autoDelete,
                                      Map<String, Object> arguments) throws IOException {
        // Same channel lookup as the other publish methods.
        Channel channel = getValidChannel(rs);

        if (declareExchange) {
            // The exchange, and the queue below, receive the same arguments map, so its entries
            // are sent with both declarations.
            declareExchange(channel, exchangeName, BuiltinExchangeType.DIRECT, durable, autoDelete, arguments);
        }
        if (declareQueue) {
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
            // The queue is bound with the same routingKey that is published below, so the queue it
            // just declared receives these messages. For example, binding and publishing with
            // "alarm" routes into that queue.
            channel.queueBind(queueName, exchangeName, routingKey);
        }

        AMQP.BasicProperties finalProps = null;

        if (durable != null && durable) {
            finalProps = new AMQP.BasicProperties.Builder()
                    .deliveryMode(2)
                    .build();
        }

        // On a direct exchange, a message whose routing key matches no binding is not delivered to
        // any queue.
        return publishMessages(channel, exchangeName, routingKey, batchMode, messages, finalProps);
    }

    /**
     * 发布Topic模式消息
     * Topic模式：消息根据RoutingKey通配符匹配路由到队列
     * - RoutingKey中的"*"匹配一个单词（如：order.*.created 匹配 order.123.created）
     * - RoutingKey中的"#"匹配一个或多个单词（如：order.# 匹配 order.123.created）
     *
     * @param rs                       转发协议记录
     * @param declareQueue       是否创建queue
     * @param declareExchange       是否创建exchange
     * @param exchangeName             Exchange名称
     * @param queueName                目标队列名称
     * @param routingKey               路由键（支持*和#通配符）
     * @param batchMode                是否启用批量发布模式
     * @param messages                 要发布的消息列表
     * @param durable              是否持久化消息与队列（true: 消息持久化到磁盘，队列重启不丢失）
     * @param exclusive           是否结绑队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete           是否自动删除（true: 无消费者时自动删除）
     * @param arguments            队列额外参数（如TTL、死信队列配置等）
     * @return 所有消息是否全部发布成功
     */
    public Boolean publishTopicModel(RecordSet rs,
                                     boolean declareQueue,
                                     boolean declareExchange,
                                     String exchangeName,
                                     String queueName,
                                     String routingKey,
                                     boolean batchMode,
                                     List<byte[]> messages,
                                     Boolean durable,
                                     boolean exclusive,
                                     boolean autoDelete,
                                     Map<String, Object> arguments) throws IOException {
        // Same channel lookup as the other publish methods.
        Channel channel = getValidChannel(rs);

        if (declareExchange) {
            declareExchange(channel, exchangeName, BuiltinExchangeType.TOPIC, durable, autoDelete, arguments);
        }
        if (declareQueue) {
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
            // The same string serves as the binding pattern and the publish key. A plain key such
            // as "order.created" therefore binds the queue and routes these messages into it.
            channel.queueBind(queueName, exchangeName, routingKey);
        }

        AMQP.BasicProperties finalProps = null;

        if (durable != null && durable) {
            finalProps = new AMQP.BasicProperties.Builder()
                    .deliveryMode(2)
                    .build();
        }

        // Messages go to every queue whose binding pattern matches routingKey, including queues
        // bound by other code.
        return publishMessages(channel, exchangeName, routingKey, batchMode, messages, finalProps);
    }

    /**
     * 订阅Work模式消息
     * Work模式：一条消息仅被一个消费者处理（负载均衡）
     *
     * @param rs        转发协议记录
     * @param bussFlag            业务标识
     * @param modelName           目标模型名称
     * @param serviceName         目标服务名称
     * @param declareQueue  是否创建queue
     * @param queueName           目标队列名称
     * @param prefetchCount       预取数量（每个消费者同时处理的消息数，用于流量控制）
     * @param durable         是否持久化队列（true: 队列重启不丢失）
     * @param exclusive       是否排它队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete       是否自动删除（true: 无消费者时自动删除）
     * @param arguments        队列额外参数（如TTL、死信队列配置等）
     */
    public void subscribeWorkModel(RecordSet rs,
                                   String bussFlag,
                                   String modelName,
                                   String serviceName,
                                   boolean declareQueue,
                                   String queueName,
                                   int prefetchCount,
                                   boolean durable,
                                   boolean exclusive,
                                   boolean autoDelete,
                                   Map<String, Object> arguments)  throws IOException {
        // The QoS setting below applies to the shared channel stored for this record, not to a
        // dedicated consumer channel.
        Channel channel = getValidChannel(rs);

        // 配置QoS（消息预取控制）
        configureQoS(channel, prefetchCount);

        // The queue is declared only on request. registerConsumer probes it anyway and does not
        // start a consumer when the queue is absent.
        if(declareQueue){
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
        }

        // 注册消费者
        registerConsumer(rs, bussFlag, queueName, modelName, serviceName, channel, queueName, null);
    }

    /**
     * 订阅Fanout模式消息
     * Fanout模式：消息广播到所有绑定到该Exchange的队列
     *
     * @param rs        转发协议记录
     * @param bussFlag            业务标识
     * @param modelName           目标模型名称
     * @param serviceName         目标服务名称
     * @param declareQueue  是否创建queue
     * @param declareExchange  是否创建exchange
     * @param exchangeName        Exchange名称
     * @param queueName           目标队列名称
     * @param prefetchCount       预取数量（每个消费者同时处理的消息数，用于流量控制）
     * @param durable         是否持久化队列（true: 队列重启不丢失）
     * @param exclusive       是否排它队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete       是否自动删除（true: 无消费者时自动删除）
     * @param arguments        队列额外参数（如TTL、死信队列配置等）
     */
    public void subscribeFanoutModel(RecordSet rs,
                                     String bussFlag,
                                     String modelName,
                                     String serviceName,
                                     boolean declareQueue,
                                     boolean declareExchange,
                                     String exchangeName,
                                     String queueName,
                                     int prefetchCount,
                                     boolean durable,
                                     boolean exclusive,
                                     boolean autoDelete,
                                     Map<String, Object> arguments)  throws IOException {
        // Every subscribe method uses the record's shared channel, so consumers for different
        // queues of one record run on the same channel.
        Channel channel = getValidChannel(rs);
        // A prefetchCount of zero or less leaves the channel's current QoS setting untouched.
        configureQoS(channel, prefetchCount);

        // The exchange is declared before the queue and the binding. Without declareExchange, the
        // exchange must already exist for the bind to succeed.
        if (declareExchange) {
            declareExchange(channel, exchangeName, BuiltinExchangeType.FANOUT, durable, autoDelete, arguments);
        }

        // The queue is declared with the same arguments map that was sent to the exchange
        // declaration.
        if (declareQueue) {
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
        }

        // Unlike the publish side, the binding is made even when nothing was declared here, so
        // both the queue and the exchange must already exist. The binding key is empty because
        // fanout ignores it.
        channel.queueBind(queueName,exchangeName, "");
        // The empty routing key is passed only as the routingKey value given to the callback and
        // written to the logs.
        registerConsumer(rs, bussFlag, queueName, modelName, serviceName, channel, queueName, "");
    }

    /**
     * 订阅Direct模式消息
     * Direct模式：消息根据RoutingKey精确匹配路由到队列
     *
     * @param rs        转发协议记录
     * @param bussFlag            业务标识
     * @param modelName           目标模型名称
     * @param serviceName         目标服务名称
     * @param declareQueue  是否创建queue
     * @param declareExchange  是否创建exchange
     * @param exchangeName        Exchange名称
     * @param queueName           目标队列名称
     * @param routingKey          路由键（必须完全匹配）
     * @param prefetchCount       预取数量（每个消费者同时处理的消息数，用于流量控制）
     * @param durable         是否持久化队列（true: 队列重启不丢失）
     * @param exclusive       是否排它队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete       是否自动删除（true: 无消费者时自动删除）
     * @param arguments        队列额外参数（如TTL、死信队列配置等）
     */
    public void subscribeDirectModel(RecordSet rs,
                                     String bussFlag,
                                     String modelName,
                                     String serviceName,
                                     boolean declareQueue,
                                     boolean declareExchange,
                                     String exchangeName,
                                     String queueName,
                                     String routingKey,
                                     int prefetchCount,
                                     boolean durable,
                                     boolean exclusive,
                                     boolean autoDelete,
                                     Map<String, Object> arguments)  throws IOException {
        // Channel lookup and QoS follow the same rules as the fanout subscription.
        Channel channel = getValidChannel(rs);
        configureQoS(channel, prefetchCount);

        // The declared exchange type is DIRECT. If an existing exchange has a different type, the
        // broker rejects the declaration.
        if (declareExchange) {
            declareExchange(channel, exchangeName, BuiltinExchangeType.DIRECT, durable, autoDelete, arguments);
        }

        // The queue is declared only on request. The bind below still needs the queue to exist.
        if (declareQueue) {
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
        }

        // Only messages published with exactly this routing key reach the queue through this
        // binding.
        channel.queueBind(queueName,exchangeName, routingKey);
        // routingKey is stored in the consumer and handed to the callback with each message.
        registerConsumer(rs, bussFlag, queueName, modelName, serviceName, channel, queueName, routingKey);
    }

    /**
     * 订阅Topic模式消息
     * Topic模式：消息根据RoutingKey通配符匹配路由到队列
     *
     * @param rs        转发协议记录
     * @param bussFlag            业务标识
     * @param modelName           目标模型名称
     * @param serviceName         目标服务名称
     * @param declareQueue  是否创建queue
     * @param declareExchange  是否创建exchange
     * @param exchangeName        Exchange名称
     * @param queueName           目标队列名称
     * @param routingKey           绑定键，支持*通配符一个单词，#通配符多个单词
     * @param prefetchCount       预取数量（每个消费者同时处理的消息数，用于流量控制）
     * @param durable         是否持久化队列（true: 队列重启不丢失）
     * @param exclusive       是否排它队列（true: 仅当前连接可用，连接关闭自动删除）
     * @param autoDelete       是否自动删除（true: 无消费者时自动删除）
     * @param arguments        队列额外参数（如TTL、死信队列配置等）
     */
    public void subscribeTopicModel(RecordSet rs,
                                    String bussFlag,
                                    String modelName,
                                    String serviceName,
                                    boolean declareQueue,
                                    boolean declareExchange,
                                    String exchangeName,
                                    String queueName,
                                    String routingKey,
                                    int prefetchCount,
                                    boolean durable,
                                    boolean exclusive,
                                    boolean autoDelete,
                                    Map<String, Object> arguments)  throws IOException {
        // Channel lookup and QoS follow the same rules as the other subscriptions.
        Channel channel = getValidChannel(rs);
        configureQoS(channel, prefetchCount);

        // The declared exchange type is TOPIC, which enables "*" and "#" matching in the binding
        // key.
        if (declareExchange) {
            declareExchange(channel, exchangeName, BuiltinExchangeType.TOPIC, durable, autoDelete, arguments);
        }

        // The queue is declared only on request. The bind below still needs the queue to exist.
        if (declareQueue) {
            declareQueue(channel, queueName, durable, exclusive, autoDelete, arguments);
        }

        // Here routingKey is a pattern. For example, "order.#" receives messages published as
        // "order.123.created".
        channel.queueBind(queueName,exchangeName, routingKey);
        // The callback receives the binding pattern, not the actual routing key of each delivered
        // message.
        registerConsumer(rs, bussFlag, queueName, modelName, serviceName, channel, queueName, routingKey);
    }

    /**
     * 取消队列订阅
     * 根据标识取消所有关联的消费者
     *
     * @param rs       转发协议记录
     * @param bussFlag           业务标识
     * @param queueName          目标队列名称
     * @param modelName          目标模型名称
     * @param serviceName        目标服务名称
     */
    public void unsubscribe(RecordSet rs,
                            String bussFlag,
                            String queueName,
                            String modelName,
                            String serviceName) throws IOException {
        // Exactly one record is required, because its id keys both the channel and the
        // subscription cache.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数不正确");
        }

        // Must be built from the same four values used at subscribe time to match. For example,
        // ("b1","q1","m1","s1") gives "b1|q1|m1|s1".
        String identifyFlag = getIdentify(bussFlag, queueName, modelName, serviceName);

        // 取消所有关联的消费者（无连接时跳过basicCancel，仅清理内存缓存）
        Channel channel = RabbitMQUtils.channelMap.get(rs.getId());
        // No new channel is created here. A missing or closed channel can't send basicCancel, so
        // only the two caches are cleared. Consumers on a closed channel already ended when it
        // closed.
        if (channel == null || !channel.isOpen()) {
            logger.warn("RabbitMQ通道未初始化或已关闭，跳过basicCancel，直接清理订阅缓存 identify:{}", identifyFlag);
            // Removes every consumer tag for this key at once, not just those on one channel.
            queueIndentify2ConsumerTagsMap.remove(identifyFlag);
            String id = rs.getId();
            // If the id's set becomes empty, the id entry is dropped. A later registerConsumer
            // recreates it through computeIfAbsent.
            if (id2SubscribeCallbackMap.containsKey(id)) {
                Set<String> callbackCacheSet = id2SubscribeCallbackMap.get(id);
                callbackCacheSet.remove(identifyFlag);
                if (callbackCacheSet.isEmpty()) {
                    id2SubscribeCallbackMap.remove(id);
                }
            }
            // Returns here so the cancel loop never runs against a closed channel.
            return;
        }

        // Null when nothing is registered for the key. isNotEmpty treats null and an empty set
        // alike, so the loop is skipped.
        Set<String> consumerTags = getConsumerTags(identifyFlag);

        if (CollectionUtils.isNotEmpty(consumerTags)) {
            // Each failed cancel is logged and the loop continues, so one bad tag does not stop
            // the others from being cancelled.
            for (String consumerTag : consumerTags) {
                try {
                    channel.basicCancel(consumerTag);
                } catch (Exception e) {
                    logger.error("取消订阅失败，转发协议id【{}】, 业务标记【{}】，消费模型【{}】，消费服务【{}】，异常信息：",
                            bussFlag,queueName,modelName,serviceName,e);
                }
            }
        }

        // The tag cache is cleared even if some cancels failed, so those tags are no longer
        // tracked.
        queueIndentify2ConsumerTagsMap.remove(identifyFlag);
        String id = rs.getId();
        // Same cleanup as the closed-channel branch. The contains check means a key that was never
        // recorded for this id changes nothing.
        if (id2SubscribeCallbackMap.containsKey(id)) {
            Set<String> callbackCacheSet = id2SubscribeCallbackMap.get(id);
            if (callbackCacheSet.contains(identifyFlag)) {
                callbackCacheSet.remove(identifyFlag);
                // Removing the empty set keeps record ids without subscriptions out of the map.
                if (callbackCacheSet.isEmpty()) {
                    id2SubscribeCallbackMap.remove(id);
                }
            }
        }
    }

    // ==================== 消费者标签管理 ====================

    /**
     * 根据标识获取消费者标签集合
     *
     * @param bussFlag          业务标识
     * @param queueName         目标队列名称
     * @param modelName         目标模型名称
     * @param serviceName       目标服务名称
     * @return 消费者标签集合
     */
    public static Set<String> getConsumerTags(String bussFlag,
                                              String queueName,
                                              String modelName,
                                              String serviceName) {
        // The key is derived exactly as registerConsumer and unsubscribe derive it, so lookups
        // match registrations.
        String identify = getIdentify(bussFlag, queueName, modelName, serviceName);
        return getConsumerTags(identify);
    }

    /**
     * 根据标识获取消费者标签集合
     *
     * @param identify          标识
     * @return 消费者标签集合
     */
    public static Set<String> getConsumerTags(String identify) {
        // Returns the set stored in the map itself, or null if the key was never registered or has
        // been unsubscribed.
        return queueIndentify2ConsumerTagsMap.get(identify);
    }

    /**
     * 添加消费者标签到映射
     *
     * @param bussFlag                  业务标签
     * @param queueName                 队列名称
     * @param modelName                 消费模型
     * @param serviceName               消费服务
     * @param consumerTag               消费者标签
     */
    public static void addConsumerTag(String bussFlag, String queueName, String modelName, String serviceName, String consumerTag) {
        // The set is created on the first tag for a key. Later tags for the same key are added to
        // it, and a repeated tag is kept once.
        String identify = getIdentify(bussFlag, queueName, modelName, serviceName);
        if (!queueIndentify2ConsumerTagsMap.containsKey(identify)) {
            queueIndentify2ConsumerTagsMap.put(identify, new HashSet<>());
        }
        // get is called right after the containsKey/put step, relying on nothing removing the key
        // in between.
        queueIndentify2ConsumerTagsMap.get(identify).add(consumerTag);
    }

    /**
     * 添加消费者标签到映射
     *
     * @param queueIdentify             队列标识
     * @param consumerTag               消费者标签
     */
    public static void addConsumerTag(String queueIdentify, String consumerTag) {
        // Same logic as the four-part overload, for callers that already hold the identify key.
        if (!queueIndentify2ConsumerTagsMap.containsKey(queueIdentify)) {
            queueIndentify2ConsumerTagsMap.put(queueIdentify, new HashSet<>());
        }
        queueIndentify2ConsumerTagsMap.get(queueIdentify).add(consumerTag);
    }

    /**
     * 生成队列标识Key
     *
     * @param bussFlag                  业务标识
     * @param queueName                 队列名称
     * @param modelName                 模型名称
     * @param serviceName               服务名称
     * @return                          返回标识Key（格式: bussFlag|queueName|modelName|serviceName）
     */
    public static String getIdentify(String bussFlag, String queueName, String modelName, String serviceName) {
        // Null parts are formatted as "null". For example, ("b", null, "m", "s") gives
        // "b|null|m|s".
        return String.format("%s|%s|%s|%s", bussFlag, queueName, modelName, serviceName);
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 声明Exchange
     */
    private void declareExchange(Channel channel, String exchangeName,
                               BuiltinExchangeType type, boolean durable,
                               boolean autoDelete, Map<String, Object> arguments) throws IOException {
        // This is an active declare. An existing exchange with a different type or flags is not
        // probed first, and the broker answers with a channel error.
        channel.exchangeDeclare(exchangeName, type.getType(), durable, autoDelete, arguments);
        logger.debug("声明交换机: {} 类型: {}", exchangeName, type);
    }

    /**
     * 声明Queue
     * 通过 queueDeclarePassive 探测队列是否存在，避免 "inequivalent arg" 导致通道被关闭
     */
    private void declareQueue(Channel channel, String queueName,
                             boolean durable, boolean exclusive,
                             boolean autoDelete, Map<String, Object> arguments) throws IOException {
        // exists stays false when no probe channel is available, so the code falls through to an
        // active declare.
        boolean exists = false;
        Channel probeChannel = null;
        try {
            // A failed passive declare closes the channel it ran on. Using a separate probe
            // channel keeps the business channel open when the queue is missing.
            probeChannel = openProbeChannel(channel);
            if (probeChannel != null) {
                // Succeeds only if the queue exists; the queue's settings are not compared.
                probeChannel.queueDeclarePassive(queueName);
                exists = true;
            } else {
                logger.warn("无法创建探测通道，declareQueue 将直接尝试声明 queue:{}", queueName);
            }
        } catch (IOException passiveEx) {
            // A 404 channel close means the queue is missing. Any other close reason or I/O
            // failure is rethrown to the caller.
            if (isNotFound(passiveEx)) {
                exists = false;
            } else {
                throw passiveEx;
            }
        } finally {
            // After a 404 the broker has already closed the probe channel. closeQuietly checks
            // isOpen and swallows errors, so this stays harmless.
            closeQuietly(probeChannel);
        }

        // An existing queue is kept as it is, even if durable, exclusive, autoDelete or the
        // arguments differ from the requested values.
        if (exists) {
            logger.debug("队列已存在，跳过声明以避免参数不一致导致通道关闭 queue:{}", queueName);
            return;
        }

        logger.info("即将创建队列: {}， durable: {}, exclusive: {}, autoDelete: {}, arguments: {}", queueName, durable, exclusive, autoDelete, arguments);

        try {
            // The TTL is converted in the caller's own map, so the caller afterward sees an
            // Integer. For example, "60000" becomes 60000. The map must be mutable. A non-numeric
            // string throws NumberFormatException, which is logged and rethrown below.
            if(arguments!=null&&arguments.get("x-message-ttl")!=null&&arguments.get("x-message-ttl") instanceof String){
                //消息过期字符类型 调整下
                arguments.put("x-message-ttl",Integer.parseInt((String)arguments.get("x-message-ttl")));
            }
            // The same arguments map, with the converted TTL, is what the broker receives.
            channel.queueDeclare(queueName, durable, exclusive, autoDelete, arguments);
            logger.info("队列创建成功: {}", queueName);
        } catch (Exception e) {
            // Every failure, including the TTL parse, is logged with all parameters and then
            // rethrown unchanged.
            logger.error("创建队列失败: {}， durable: {}, exclusive: {}, autoDelete: {}, arguments: {}", queueName, durable, exclusive, autoDelete, arguments, e);
            throw e;
        }
    }

    /**
     * 创建探测通道（用于被动声明检测）
     */
    private Channel openProbeChannel(Channel businessChannel) {
        // Returns null rather than throwing whenever a probe can't be made: null channel, closed
        // or missing connection, or a createChannel failure. Callers treat null as "skip the
        // probe".
        if (businessChannel == null) {
            return null;
        }
        try {
            Connection conn = businessChannel.getConnection();
            if (conn == null || !conn.isOpen()) {
                return null;
            }
            // The probe opens a channel on the same connection as the business channel, not on a
            // new connection.
            return conn.createChannel();
        } catch (Exception e) {
            logger.warn("创建探测通道失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 静默关闭通道
     */
    private void closeQuietly(Channel ch) {
        // Accepts null and already-closed channels, and swallows any error from close, so a
        // finally block can call it safely.
        if (ch == null) {
            return;
        }
        try {
            if (ch.isOpen()) {
                ch.close();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 判断是否 404 未找到（通道级异常）
     */
    private boolean isNotFound(IOException ex) {
        // The Java client reports a channel-level error from a synchronous call as an IOException
        // whose cause is a ShutdownSignalException. That exception's reason holds the broker's
        // close method.
        Throwable cause = ex.getCause();
        if (cause instanceof ShutdownSignalException) {
            ShutdownSignalException sse = (ShutdownSignalException) cause;
            Object reason = sse.getReason();
            // A connection-level close carries Connection.Close instead, so it is not treated as
            // "not found".
            if (reason instanceof AMQP.Channel.Close) {
                AMQP.Channel.Close close = (AMQP.Channel.Close) reason;
                // 404 is the AMQP NOT_FOUND reply code, which the broker sends when a passive
                // declare names a missing queue.
                return close.getReplyCode() == 404;
            }
        }
        return false;
    }

    /**
     * 配置消费者QoS（消息预取控制）
     */
    private void configureQoS(Channel channel, int prefetchCount) throws IOException {
        // basicQos is set only for a positive value. It applies to consumers started on this
        // channel from now on.
        if (prefetchCount > 0) {
            channel.basicQos(prefetchCount);
            logger.debug("设置预取数量: {}", prefetchCount);
        }
    }

    /**
     * 获取有效的Channel（带重连逻辑）
     */
    private Channel getValidChannel(RecordSet rs) {
        // Throws only when no channel was ever stored for the record id. A closed channel takes
        // the branch below instead.
        Channel channel = RabbitMQUtils.channelMap.get(rs.getId());
        if (channel == null) {
            throw new AppException("RabbitMQ通道未初始化");
        }

        // Only a new channel on the existing connection is tried; the connection itself is not
        // reopened. If the connection is missing or closed, or createChannel fails, the original
        // closed channel is returned.
        if (!channel.isOpen()) {
            try {
                Connection connection = RabbitMQUtils.connectionMap.get(rs.getId());
                if (connection != null && connection.isOpen()) {
                    Channel channelNew = connection.createChannel();
                    // The map entry is replaced so later publishes, subscribes and unsubscribe all
                    // use the new channel.
                    RabbitMQUtils.channelMap.put(rs.getId(), channelNew);
                    // 安全关闭旧的无效通道
                    try {
                        // The old channel is already closed, so close may throw. That exception is
                        // ignored.
                        channel.close();
                    } catch (Exception ignore) {
                        // 忽略关闭异常
                    }
                    // Consumers that were on the old channel are not moved to the new one.
                    channel = channelNew;
                }
            } catch (Exception e) {
                logger.error("RabbitMQ通道已关闭， 重连发生异常", e);
            }
        }

        return channel;
    }

    /**
     * 注册消费者
     */
    private void registerConsumer(RecordSet rs,
                                  String bussFlag,
                                  String queueName,
                                  String modelName,
                                  String serviceName,
                                  Channel channel,
                                  String queue,
                                  String routingKey) throws IOException {
        // The key is built from the same four values that unsubscribe will use to find these tags.
        String identifyFlag = getIdentify(bussFlag, queueName, modelName, serviceName);
        String id = rs.getId();
        // forwardId is read from the record's channel_id field and passed to each callback.
        String forwardId = rs.getStr("channel_id");

        // 注意：这是 check-then-act，在高并发场景下存在极小概率重复注册
        if (id2SubscribeCallbackMap.computeIfAbsent(id, k -> new HashSet<>()).contains(identifyFlag)) {
            // A key already recorded under this record id is treated as registered, so no second
            // consumer is started for it.
            logger.warn("重复的消费者注册: {}", identifyFlag);
            return;
        }

        // Same passive probe as in declareQueue, here to confirm the queue exists before consuming
        // from it.
        boolean exists = false;
        Channel probeChannel = null;
        try {
            probeChannel = openProbeChannel(channel);
            if (probeChannel != null) {
                probeChannel.queueDeclarePassive(queueName);
                exists = true;
            } else {
                // Without a probe channel, exists stays false and the method returns below without
                // starting a consumer.
                logger.warn("无法创建探测通道，declareQueue 将直接尝试声明 queue:{}", queueName);
            }
        } catch (IOException passiveEx) {
            if (isNotFound(passiveEx)) {
                exists = false;
            } else {
                throw passiveEx;
            }
        } finally {
            closeQuietly(probeChannel);
        }

        // A missing queue is logged and the method returns normally. The subscribe call then
        // completes without a consumer or any cache entry.
        if (!exists) {
            logger.error("注册消费者异常: 队列[{}] 不存在无法订阅",
                    queue);
            return;
        }

        String consumerTag = null;
        try {
            // autoAck is true, so the broker counts each message as delivered once it is sent.
            // Errors inside handleDelivery do not cause redelivery.
            consumerTag = channel.basicConsume(queue, true, new MessageConsumer(
                    channel, modelName, serviceName, forwardId, bussFlag, queueName, routingKey));
            // The caches are updated only after basicConsume has returned a tag. The set fetched
            // by get was created by computeIfAbsent earlier in this method.
            addConsumerTag(identifyFlag,consumerTag);
            id2SubscribeCallbackMap.get(id).add(identifyFlag);
        } catch (Exception e) {
            // The exception is logged without its stack trace and not rethrown. consumerTag is
            // still null in this message.
            logger.error("注册消费者异常: 队列[{}] 路由[{}] 消费者[{}] 回调服务[{}.{}]",
                    queue, routingKey, consumerTag, modelName, serviceName);
            return;
        }

        logger.info("注册消费者: 队列[{}] 路由[{}] 消费者[{}] 回调服务[{}.{}]", queue,routingKey, consumerTag, modelName, serviceName);
    }

    /**
     * 发布消息列表（内部辅助方法）
     *
     * @param channel      业务通道
     * @param exchange     Exchange 名称（空字符串表示默认 Exchange）
     * @param routingKey   路由键（默认 Exchange 下为队列名）
     * @param batchMode    是否启用批量模式
     * @param messages     消息列表
     * @param props        消息属性
     * @return true 发布成功，false 未提供消息或发布异常
     */
    private boolean publishMessages(Channel channel,
                                     String exchange,
                                     String routingKey,
                                     boolean batchMode,
                                     List<byte[]> messages,
                                     AMQP.BasicProperties props) {
        // messages must not be null; an empty list is handled below.
        int messageCount = messages.size();

        // An empty list is reported as failure, with nothing published.
        if (messageCount == 0) {
            logger.warn("未提供要发布的消息");
            return false;
        }

        try {
            // The loop runs only in batch mode with more than one message. Messages go out in list
            // order and only the total time is logged.
            if (batchMode && messageCount > 1) {
                // 批量发布，统计总耗时
                long startTime = System.currentTimeMillis();

                for (byte[] body : messages) {
                    // Publisher confirms are not used, so true below only means that every
                    // basicPublish call returned without an exception.
                    channel.basicPublish(exchange, routingKey, props, body);
                }

                long elapsed = System.currentTimeMillis() - startTime;
                logger.debug("批量发布 {} 条消息到 {}[{}] 耗时: {}ms", messageCount, exchange, routingKey, elapsed);
                return true;
            }

            // 单条发布
            byte[] body = messages.get(0);
            // Outside true batching, only the first message is sent. For example, with batchMode
            // false and three messages, one is published and the other two are dropped with a
            // warning.
            channel.basicPublish(exchange, routingKey, props, body);

            // The body is decoded as UTF-8 only for logging. For example, an 80-character body is
            // logged as its first 50 characters plus "...".
            String content = new String(body, StandardCharsets.UTF_8);
            String preview = content.length() > 50 ? content.substring(0, 50) + "..." : content;

            // The branch chooses only the log level and text; the same single message has already
            // been published.
            if (batchMode && messageCount == 1) {
                logger.debug("批量模式但只有1条消息: {}[{}] -> {}", exchange, routingKey, preview);
            } else if (!batchMode && messageCount > 1) {
                logger.warn("单条模式提供多条消息({}条)，仅发布第一条: {}[{}] -> {}", messageCount, exchange, routingKey, preview);
            } else {
                logger.debug("发布消息: {}[{}] -> {}", exchange, routingKey, preview);
            }

            return true;

        } catch (Exception e) {
            // Any exception returns false. In batch mode, messages sent before the failure are not
            // taken back.
            logger.error("消息发布失败: {}/{} - {}", exchange, routingKey, e.getMessage());
            return false;
        }
    }

    /**
     * 消息消费者实现
     */
    private static class MessageConsumer extends DefaultConsumer {

        /**
         * These values are fixed at registration and passed unchanged to every callback, whatever
         * routing key each message actually carried.
         */
        private final String modelName;
        private final String serviceName;
        private final String forwardId;
        private final String bussFlag;
        private final String queueName;
        private final String routingKey;
        public MessageConsumer(Channel channel, String modelName, String serviceName, String forwardId, String bussFlag, String queueName, String routingKey) {
            // The channel is handed to DefaultConsumer, which ties this consumer to the channel it
            // was started on.
            super(channel);
            this.modelName = modelName;
            this.serviceName = serviceName;
            this.forwardId = forwardId;
            this.bussFlag = bussFlag;
            this.queueName = queueName;
            this.routingKey = routingKey;
        }

        @Override
        public void handleDelivery(String consumerTag,
                                  Envelope envelope,
                                  AMQP.BasicProperties properties,
                                  byte[] body) {
            // Every body is decoded as UTF-8 text before being passed on, so the callback always
            // receives a String.
            String msg = new String(body, StandardCharsets.UTF_8);
            logger.info("rabbitmq接收订阅消息: forwardId：【{}】,bussFlag:【{}】,queueName:【{}】,routingKey:【{}】, 内容预览: {}", forwardId,bussFlag, queueName,routingKey,
                    msg.length() > 50 ? msg.substring(0, 50) + "..." : msg);
            // The Meta is opened in try-with-resources, so it is closed after each delivery
            // whether or not the call succeeds. It is set as the current context before the model
            // service is called.
            try (Meta meta = new Meta("rbac_user_superuser", null)) {
                BaseContextHandler.setMeta(meta);
                // 回调到指定的模型服务
                meta.get(modelName).call(serviceName, forwardId,bussFlag,routingKey,queueName,msg);
            } catch (Exception e) {
                // Exceptions are logged and swallowed. With autoAck the message is already
                // acknowledged, so a failure means it is not processed again.
                logger.error("rabbitmq-->handleDelivery-->消息处理失败 模型:{} 服务:{} 异常:", modelName, serviceName, e);
            } finally {
                // The context is cleared on both success and failure, so the Meta set for this
                // delivery does not carry over to the next one.
                BaseContextHandler.remove();
            }
        }
    }

}
