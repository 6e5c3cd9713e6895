/*
 * Holds RabbitMQ connection settings as platform records and manages one broker connection and
 * channel per record. init reads the record's fields into a ConnectionFactory, opens a connection
 * and channel, and stores both in static maps keyed by record id. publishMessage, createQueue,
 * consume_topic, getChannel and close all look up that channel or connection, so init must succeed
 * first. Connection success and each inbound message are passed to the onClientConnected and
 * onReceive hooks through rs.call, and both hooks do nothing in this class.
 */
package com.lanrilor.iiot.apps.rabbitmq.model;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ Utils
 */
@SDK.Model(name = "rabbitmq_utils", type = SDK.Model.ModelType.Data, displayName = "RabbitMQ模型", description = "RabbitMQ操作")
public class RabbitMQUtils extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQUtils.class);

    /**
     * These property names are the field names that getConnection reads with rs.getStr, getInt and
     * getBoolean, so renaming one means changing the matching string there.
     */
    static Property host = Property.String().displayName("ip").isRequired();
    static Property port = Property.Integer().displayName("连接端口").isRequired();
    static Property username = Property.String().displayName("用户名");
    static Property password = Property.String().displayName("密码");
    static Property net_recoverytime = Property.Integer().displayName("网络恢复间隔（ms）").isRequired();
    static Property virtual_host = Property.String().displayName("虚拟主机").isRequired();
    static Property channel_id = Property.String().displayName("通道ID").isRequired();
    static Property heartbeat = Property.Integer().displayName("心跳请求").isRequired();
    static Property request_overtime = Property.Integer().displayName("连接请求超时（ms）").isRequired();
    static Property is_topology_recovery = Property.Boolean().displayName("启用拓扑恢复").defaultValue(true);
    static Property is_automatic_recovery = Property.Boolean().displayName("启用自动恢复").defaultValue(true);
    /**
     * The default 0 is passed to setRequestedChannelMax (and to setRequestedFrameMax on the next
     * line), which leaves the limit to the broker's side of negotiation.
     */
    static Property max_request_passageway = Property.Integer().displayName("最大请求通道数").defaultValue(0).isRequired();
    static Property max_request_frame = Property.Integer().displayName("请求帧最大值").defaultValue(0).isRequired();

    /**
     * The maps are static, so every instance shares them, and each record id maps to at most one
     * entry; another init for the same id replaces the entries.
     */
    static final Map<String, Channel> channelMap = new HashMap<>();
    static final Map<String, Connection> connectionMap = new HashMap<>();

    /**
     * The entries are removed before the parent delete runs, so later lookups for this id find
     * nothing.
     */
    public boolean delete(RecordSet rs) {
        channelMap.remove(rs.getId());
        connectionMap.remove(rs.getId());
        return (Boolean) rs.callSuper(RabbitMQUtils.class, "delete");
    }

    /**
     * Returns false before any successful init and after delete, and also once close has run,
     * because the stored connection is then no longer open.
     */
    public boolean isConnected(RecordSet rs) {
        Connection conn = connectionMap.get(rs.getId());
        return conn != null && conn.isOpen();
    }

    /**
     * If either the connection or the channel fails, it returns false and stores nothing; the maps
     * change only after both succeed.
     */
    public boolean init(RecordSet rs) {
        Connection conn;
        try {
            conn = getConnection(rs);
        } catch (IOException | TimeoutException e) {
            logger.error("rabbitmq连接失败" + e.getMessage(), e);
            return false;
        }
        Channel channel;
        try {
            channel = conn.createChannel();
        } catch (IOException e) {
            logger.error("创建rabbitmq通道失败", e);
            return false;
        }
        connectionMap.put(rs.getId(), conn);
        channelMap.put(rs.getId(), channel);
        String channelId = rs.getStr("channel_id");
        // The hook runs after the maps are filled, so it can already use getChannel or
        // publishMessage.
        rs.call("onClientConnected", channelId);
        return true;
    }

    public void onClientConnected(RecordSet rs, String channelId) {
    }

    public boolean createQueue(RecordSet rs, String queueName) {
        Channel channel = channelMap.get(rs.getId());
        try {
            // The queue is declared durable, non-exclusive and not auto-deleted, with no
            // arguments; declaring an existing queue again with the same settings succeeds.
            channel.queueDeclare(queueName, true, false, false, null);
            return true;
        } catch (IOException e) {
            logger.error("创建队列【" + queueName + "】失败" + e.getMessage());
            return false;
        }
    }

    /**
     * 消息发送
     * @param rs
     * @param queue_name
     * @param msg
     */
    public Boolean publishMessage(RecordSet rs, String queue_name, String msg) {
        // A null channel means init never succeeded for this record.
        Channel channel = channelMap.get(rs.getId());
        if (channel == null) {
            return false;
        }
        try {
            // The queue is declared before publishing because the default exchange "" routes by
            // queue name, and a message to a queue that does not exist would not be stored.
            channel.queueDeclare(queue_name, true, false, false, null);
            // getBytes uses the platform default charset, as does new String(body) on the
            // consuming side.
            channel.basicPublish("", queue_name, null, msg.getBytes());
            logger.debug("rabbitmq->队列【" + queue_name + "】发送消息【" + msg + "】成功");
            return true;
        } catch (IOException e) {
            logger.error("rabbitmq消息发送失败" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 关闭
     * @param rs
     * @throws IOException
     * @throws TimeoutException
     */
    public void close(RecordSet rs) throws IOException, TimeoutException {
        // The channel is closed before the connection, and the map entries stay in place.
        Connection conn = connectionMap.get(rs.getId());
        Channel channel = channelMap.get(rs.getId());
        if (channel != null) {
            channel.close();
        }
        if (conn != null) {
            conn.close();
        }
    }

    public RecordSet getRecordSetByChannelId(RecordSet rs, String channel_id) {
       // Limit 1 and offset 0 return at most the first record whose channel_id matches.
       return rs.find(Filter.equal("channel_id", channel_id), 1, 0, "");
}

    /**
     * 获取连接
     * @param rs
     * @return
     * @throws IOException
     * @throws TimeoutException
     */
    private Connection getConnection(RecordSet rs) throws IOException, TimeoutException {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        //设置虚拟主机
        connectionFactory.setVirtualHost(rs.getStr("virtual_host"));
        //设置连接主机
        connectionFactory.setHost(rs.getStr("host"));
        connectionFactory.setPort(rs.getInt("port"));
        connectionFactory.setUsername(rs.getStr("username"));
        connectionFactory.setPassword(rs.getStr("password"));
        //心跳请求
        connectionFactory.setRequestedHeartbeat(rs.getInt("heartbeat"));
        connectionFactory.setConnectionTimeout(rs.getInt("request_overtime"));
        connectionFactory.setNetworkRecoveryInterval(rs.getInt("net_recoverytime"));
        connectionFactory.setTopologyRecoveryEnabled(rs.getBoolean("is_topology_recovery"));
        connectionFactory.setAutomaticRecoveryEnabled(rs.getBoolean("is_automatic_recovery"));
        connectionFactory.setRequestedChannelMax(rs.getInt("max_request_passageway"));
        connectionFactory.setRequestedFrameMax(rs.getInt("max_request_frame"));
        // Failures surface as IOException or TimeoutException, which init catches and logs.
        return connectionFactory.newConnection();
    }

    /**
     * Builds its own factory from the arguments rather than from record fields, using the client's
     * default virtual host; try-with-resources closes the connection right away, so only whether
     * it could open is reported.
     */
    public Boolean testConnect(RecordSet rs, String ip, Integer port, String userName, String password, Integer requestOverTime) {
        boolean canConnect = false;
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(ip);
        factory.setPort(port);
        factory.setUsername(userName);
        factory.setPassword(password);
        factory.setConnectionTimeout(requestOverTime);
        try (Connection ignored = factory.newConnection()) {
            canConnect = true;
        } catch (IOException e) {
            logger.warn("Connection failed for " + ip + ": " + e.getMessage());
        } catch (TimeoutException e) {
            logger.warn(e.getMessage());
        }
        return canConnect;
    }

    public void consume_topic(RecordSet rs, String bussId, String topic) throws IOException {
        // A RecordSet with other than exactly one record is rejected, because rs.getId and the
        // later rs.call act on a single record.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("RecordSet参数不正确");
        }
        Channel channel = channelMap.get(rs.getId());
        if (Objects.isNull(channel)) {
            throw new UserException("Channel未初始化");
        }
        // The topic is used as the queue name, and autoAck is true, so messages are acknowledged
        // when delivered and are not redelivered if onReceive fails.
        channel.basicConsume(topic, true, new DefaultConsumer(channel) {
            // Runs on the client's consumer thread; exceptions from the hook are logged and
            // swallowed so that later deliveries keep being handled.
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties basicProperties, byte[] body) {
                logger.debug("Rabbitmq接收到topic【{}】的消息：{}", topic, new String(body));
                try {
                    rs.call("onReceive", bussId, topic, body);
                } catch (Exception e) {
                    logger.error("RabbitMQ消费失败：" + e.getMessage());
                }
            }
        });
    }

    public void onReceive(RecordSet rs, String bussId, String topic, byte[] buffer) {
    }

    public Channel getChannel(RecordSet rs) {
        return channelMap.get(rs.getId());
    }
}
