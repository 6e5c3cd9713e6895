/*
 * Keeps one RabbitMQ connection and channel per record, stored in two static maps keyed by record
 * id. init builds a connection from the record's fields through getConnection, closes any earlier
 * connection for that id, opens a channel, stores both, and then calls onClientConnected with the
 * record's channel_id. createQueue, the publish methods, subscribe and getChannel all look up the
 * stored channel, so init must have succeeded first. A shutdown not started by the application
 * makes getConnection's listener sleep and re-run init until it succeeds or the record set is
 * empty. testConnect opens and closes a throwaway connection without touching the maps.
 */
package com.lanrilor.iiot.apps.rabbitmq.model;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ客户端基础model，包括测试连接、初始化模块以及连接关闭销毁模块;
 */
@SDK.Model(name = "rabbitmq_utils", type = SDK.Model.ModelType.Data,
        displayName = "RabbitMQ模型", description = "RabbitMQ操作")
public class RabbitMQUtils extends Model {

    private final static Logger logger = LoggerFactory.getLogger(RabbitMQUtils.class);

    static Property host = Property.String().displayName("ip").isRequired();

    static Property port = Property.Integer().displayName("连接端口").isRequired();

    static Property username = Property.String().displayName("用户名");

    static Property password = Property.String().displayName("密码");

    static Property net_recoverytime = Property.Integer().displayName("网络恢复间隔（ms）").isRequired();

    static Property virtual_host = Property.String().displayName("虚拟主机").isRequired();

    static Property channel_id = Property.String().displayName("通道ID").isRequired();

    static Property heartbeat = Property.Integer().displayName("心跳请求").isRequired();

    static Property request_overtime = Property.Integer().displayName("连接请求超时（ms）").isRequired();

    /**
     * This flag and the next are passed straight to the factory's topology-recovery and
     * automatic-recovery settings, and both default to enabled.
     */
    static Property is_topology_recovery = Property.Boolean().displayName("启用拓扑恢复").defaultValue(true);

    static Property is_automatic_recovery = Property.Boolean().displayName("启用自动恢复").defaultValue(true);

    /**
     * These two limits go to setRequestedChannelMax and setRequestedFrameMax, where the default of
     * 0 requests no limit from the broker.
     */
    static Property max_request_passageway = Property.Integer().displayName("最大请求通道数").defaultValue(0).isRequired();

    static Property max_request_frame = Property.Integer().displayName("请求帧最大值").defaultValue(0).isRequired();

    /**
     * Both maps are static, so every record of this model and the reconnect listener's thread
     * share them, with the record id as the key.
     */
    final static Map<String, Channel> channelMap = new HashMap<>();

    final static Map<String, Connection> connectionMap = new HashMap<>();

    /**
     * Drops the stored channel and connection for this id, then delegates to the parent delete and
     * returns its result.
     */
    public boolean delete(RecordSet rs) {
        channelMap.remove(rs.getId());
        connectionMap.remove(rs.getId());
        return (boolean) rs.callSuper(RabbitMQUtils.class, "delete");
    }

    /**
     * 判断当前模型是否已与rabbitmq服务器连接
     */
    public boolean isConnected(RecordSet rs) {
        Connection conn = connectionMap.get(rs.getId());
        // Returns false both when init never stored a connection and when a stored one has since
        // been closed.
        return conn != null && conn.isOpen();
    }

    /**
     * 初始化rabbitmq连接信息
     */
    public boolean init(RecordSet rs) {
        // Host and port are read here only for the log messages, because getConnection reads its
        // own values.
        String host = rs.getStr("host");
        String port = rs.getStr("port");

        Connection conn;
        try {
            // The new connection is opened before the old one is closed, so a failed attempt
            // returns false and leaves the earlier entry untouched.
            conn = getConnection(rs);
            //用于重新连接时旧的连接内存管理
            Connection oldConn = connectionMap.get(rs.getId());
            if (oldConn != null) {
                try {
                    // This close is application-initiated, so the old connection's shutdown
                    // listener does not start another reconnect loop.
                    oldConn.close();
                } catch (Exception e) {
                    logger.error("关闭rabbitmq连接失败", e);
                }
            }
        } catch (IOException | TimeoutException e) {
            logger.warn("rabbitmq({}:{})连接失败:{}", host, port, e.getMessage());
            return false;
        }

        Channel channel;
        try {
            channel = conn.createChannel();
        } catch (IOException e) {
            logger.error("创建rabbitmq通道失败", e);
            return false;
        }
        // The maps are updated only after both the connection and the channel exist, and this
        // overwrites any previous entries for the same id.
        connectionMap.put(rs.getId(), conn);
        channelMap.put(rs.getId(), channel);
        String channelId = rs.getStr("channel_id");
        // The hook is dispatched by name through the record set, so a model overriding
        // onClientConnected receives the channel_id once the channel is ready.
        rs.call("onClientConnected", channelId);
        logger.info("rabbitmq({}:{}) 连接成功", host, port);
        return true;
    }

    public void onClientConnected(RecordSet rs, String channelId) {
    }

    /**
     * 链接建立后创建队列
     *
     * @param queueName 队列名称
     */
    public boolean createQueue(RecordSet rs, String queueName) {
        // The queue is declared durable, not exclusive and not auto-deleted, with no arguments;
        // redeclaring with the same settings succeeds, while different settings make the broker
        // reject it with an IOException.
        Channel channel = channelMap.get(rs.getId());
        try {
            channel.queueDeclare(queueName, true, false, false, null);
            return true;
        } catch (IOException e) {
            logger.error("创建队列【" + queueName + "】失败" + e.getMessage());
            return false;
        }

    }

    /**
     * 调用client发送消息
     *
     * @param queue_name 队列名称
     * @param msg        报文
     */
    public Boolean publishMessage(RecordSet rs, String queue_name, String msg) {
        // A missing channel, meaning init has not succeeded for this record, gives false instead
        // of an exception.
        Channel channel = channelMap.get(rs.getId());
        if (channel == null) {
            return false;
        }
        // The empty exchange name selects the default exchange, which routes to the queue whose
        // name equals the routing key; msg.getBytes() encodes with the platform default charset.
        try {
            //生产者发送消息之前，需要声明一个队列，然后再将消息发送到该队列中
            channel.queueDeclare(queue_name, true, false, false, null);
            //对于消费者来说，队列既可以在生产者中创建，也可以在消费者去监听一个队列时创建
            //注意，这里没有指定exchange
            channel.basicPublish("", queue_name, null, msg.getBytes());
            logger.debug("rabbitmq->队列【" + queue_name + "】发送消息【" + msg + "】成功");
            return true;
        } catch (IOException e) {
            logger.error("rabbitmq消息发送失败" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Byte-array twin of publishMessage; the body is sent unchanged and decoded as UTF-8 only for
     * the debug log.
     */
    public Boolean publish(RecordSet rs, String queueName, byte[] body) {
        Channel channel = channelMap.get(rs.getId());
        if (channel == null) {
            return false;
        }
        try {
            //生产者发送消息之前，需要声明一个队列，然后再将消息发送到该队列中
            channel.queueDeclare(queueName, true, false, false, null);
            //对于消费者来说，队列既可以在生产者中创建，也可以在消费者去监听一个队列时创建
            //注意，这里没有指定exchange
            channel.basicPublish("", queueName, null, body);
            logger.debug("rabbitmq->队列【" + queueName + "】发送消息【" + new String(body, StandardCharsets.UTF_8) + "】成功");
            return true;
        } catch (IOException e) {
            logger.error("rabbitmq消息发送失败：" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 手动调用关闭客户端，主动关闭客户端
     */
    public void close(RecordSet rs) throws IOException, TimeoutException {
        // The channel is closed before its connection, and each failure is only logged so one
        // cannot stop the other; the map entries stay, so isConnected then reports false.
        Connection conn = connectionMap.get(rs.getId());
        Channel channel = channelMap.get(rs.getId());
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                logger.error("rabbitmq的客户端channel关闭异常", e);
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                logger.error("rabbitmq的客户端conn关闭异常", e);
            }
        }
    }

    public RecordSet getRecordSetByChannelId(RecordSet rs, String channel_id) {
        return rs.find(Filter.equal("channel_id", channel_id), 1, 0, "");
    }

    private Connection getConnection(RecordSet rs) throws IOException, TimeoutException {
        // A fresh factory is built on each call from the record's current fields, so edited
        // settings take effect at the next init.
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setVirtualHost(rs.getStr("virtual_host"));
        String host = rs.getStr("host");
        connectionFactory.setHost(host);
        // Port, heartbeat and the timeouts are unboxed into int setters, so a null value would
        // throw NullPointerException, which is why those properties are required.
        Integer port = rs.getInt("port");
        connectionFactory.setPort(port);
        Integer netRecoveryTime = rs.getInt("net_recoverytime");
        connectionFactory.setUsername(rs.getStr("username"));
        connectionFactory.setPassword(rs.getStr("password"));
        connectionFactory.setRequestedHeartbeat(rs.getInt("heartbeat"));
        connectionFactory.setConnectionTimeout(rs.getInt("request_overtime"));
        connectionFactory.setNetworkRecoveryInterval(netRecoveryTime);
        connectionFactory.setTopologyRecoveryEnabled(rs.getBoolean("is_topology_recovery"));
        connectionFactory.setAutomaticRecoveryEnabled(rs.getBoolean("is_automatic_recovery"));
        connectionFactory.setRequestedChannelMax(rs.getInt("max_request_passageway"));
        connectionFactory.setRequestedFrameMax(rs.getInt("max_request_frame"));
        Connection connection = connectionFactory.newConnection();
        // The listener captures this record set, so a reconnect re-runs init for the same record
        // and replaces both map entries.
        connection.addShutdownListener(cause -> {
            // Shutdowns started by close or by init replacing a connection are skipped, so only
            // broker or network losses trigger reconnection.
            if (!cause.isInitiatedByApplication()) {
                boolean success = false;
                while (!success && rs.any()) {
                    try {
                        logger.info("rabbitmq({}:{}) {}毫秒后将重连", host, port, netRecoveryTime);
                        // With net_recoverytime 5000 and the broker down, each pass waits 5
                        // seconds, init logs the failure and returns false, and the loop repeats
                        // until init returns true.
                        Thread.sleep(netRecoveryTime);
                        success = init(rs);
                    } catch (Exception e) {
                        logger.info("rabbitmq重连失败,{},{},{}", host, port, e.getMessage());
                    }
                }
            }
        });

        return connection;
    }


    /**
     * 测试rabbitmq连接
     *
     * @param requestOverTime 连接请求超时（ms）
     */
    public Boolean testConnect(RecordSet rs, String ip, Integer port, String userName, String password, Integer requestOverTime) {
        boolean canConnect = false;
        // Only the arguments are used, so no virtual host is set and the factory keeps its default
        // one.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(ip);
        factory.setPort(port);
        factory.setUsername(userName);
        factory.setPassword(password);
        factory.setConnectionTimeout(requestOverTime);
        // try-with-resources closes the connection at once; success depends only on it opening.
        try (Connection ignored = factory.newConnection()) {
            canConnect = true;
        } catch (IOException e) {
            logger.warn("Connection failed for " + ip + ": " + e.getMessage());
        } catch (TimeoutException e) {
            logger.warn(e.getMessage());
        }
        return canConnect;
    }

    public void subscribe(RecordSet rs, String bussFlag, String queueName, String modelName, String serviceName) throws IOException {
        // Exactly one record is required because the channel is looked up by that record's id.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数不正确");
        }
        Channel channel = getChannel(rs);
        if (Objects.isNull(channel)) {
            throw new AppException("Channel未初始化");
        }
        // The queue is declared first so consuming works even before any producer has created it.
        createQueue(rs,queueName);
        // With autoAck true each message is acknowledged on delivery, so a failing handler does
        // not cause redelivery.
        channel.basicConsume(queueName,true,new DefaultConsumer(channel){
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties basicProperties, byte[] body) {
                logger.debug("Rabbitmq接收到【{}】的消息：{}", queueName,new String(body, StandardCharsets.UTF_8));
                // Each delivery gets a fresh Meta set on the thread context and removed in
                // finally, so the next delivery on the consumer thread starts without it.
                try (Meta meta = new Meta("rbac_user_superuser", null)) {
                    BaseContextHandler.setMeta(meta);
                    // Calls serviceName on modelName with bussFlag and the raw body; any exception
                    // is logged and does not reach the consumer.
                    meta.get(modelName).call(serviceName, bussFlag, body);
                } catch (Exception e) {
                    logger.error("RabbitMQ消费失败，业务标记【{}】，消费模型【{}】，消费服务【{}】，异常信息：{}", bussFlag, modelName, serviceName, e.toString());
                } finally {
                    BaseContextHandler.remove();
                }
            }
        });
    }

    public Channel getChannel(RecordSet rs) {
        // Returns null when init has not stored a channel for this record.
        return channelMap.get(rs.getId());
    }
}
