/*
 * Keeps one RabbitMQ connection and one channel per model record. init opens the connection from
 * the record's stored settings, creates a channel, caches both in static maps keyed by record id
 * and then calls the onClientConnected hook. createQueue, the publish methods and getChannel all
 * read that cached channel, so they return false or null until init has succeeded for the same
 * record. A shutdown listener added in getConnection reacts to closes not started by the
 * application: it waits, clears the record's subscribe-callback entry and re-runs init until init
 * succeeds or the record is gone. close and delete shut the connection down from the application
 * side, which the listener only logs, and testConnect checks settings with a short-lived
 * connection that it does not keep.
 */
package com.lanrilor.iiot.apps.rabbitmq.model;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "rabbitmq_utils",
       type = Model.ModelType.Data,
       displayName = "RabbitMQ模型",
       description = "RabbitMQ操作")
public class RabbitMQUtils extends BaseModel<RabbitMQUtils> {
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQUtils.class);
    @Property(displayName = "ip", dataType = DataType.STRING, toolTips = "请输入 IP 地址")
    @Validate.NotBlank
    private String host;

    /**
     * Read as a string in init, only for log messages, and as an Integer in getConnection, where
     * it is unboxed for setPort.
     */
    @Property(displayName = "连接端口", dataType = DataType.INTEGER, toolTips = "请输入连接端口")
    @Validate.NotBlank
    private Integer port;

    @Property(displayName = "用户名", dataType = DataType.STRING, toolTips = "请输入用户名")
    private String username;

    @Property(displayName = "密码", dataType = DataType.STRING, toolTips = "请输入密码")
    private String password;

    /**
     * Used three ways: as the client's network recovery interval, as the sleep before each
     * reconnect attempt in the shutdown listener, and as init's retry delay when it is positive
     * (otherwise init waits 1000 ms).
     */
    @Property(displayName = "网络恢复间隔（ms）", dataType = DataType.INTEGER, toolTips = "请输入网络恢复间隔")
    @Validate.NotBlank
    private Integer net_recoverytime;

    @Property(displayName = "虚拟主机", dataType = DataType.STRING, toolTips = "请输入虚拟主机")
    @Validate.NotBlank
    private String virtual_host;

    @Property(displayName = "通道 ID", dataType = DataType.STRING, toolTips = "请输入通道 ID")
    @Validate.NotBlank
    private String channel_id;

    /**
     * Passed to setRequestedHeartbeat, which the Java client reads in seconds.
     */
    @Property(displayName = "心跳请求", dataType = DataType.INTEGER, toolTips = "请输入心跳请求")
    @Validate.NotBlank
    private Integer heartbeat;

    /**
     * Passed to setConnectionTimeout, in milliseconds, when connecting in getConnection.
     */
    @Property(displayName = "连接请求超时（ms）", dataType = DataType.INTEGER, toolTips = "请输入连接请求超时时间")
    @Validate.NotBlank
    private Integer request_overtime;

    @Property(displayName = "启用拓扑恢复", defaultValue = "true", toolTips = "是否启用拓扑恢复")
    private Boolean is_topology_recovery;

    @Property(displayName = "启用自动恢复", defaultValue = "true", toolTips = "是否启用自动恢复")
    private Boolean is_automatic_recovery;

    /**
     * Passed to setRequestedChannelMax; in AMQP negotiation a value of 0, the default here, asks
     * for no limit.
     */
    @Property(displayName = "最大请求通道数", dataType = DataType.INTEGER, defaultValue = "0", toolTips = "请输入最大请求通道数")
    @Validate.NotBlank
    private Integer max_request_passageway;

    /**
     * Passed to setRequestedFrameMax; 0, the default, asks for no limit in the same way.
     */
    @Property(displayName = "请求帧最大值", dataType = DataType.INTEGER, defaultValue = "0", toolTips = "请输入请求帧最大值")
    @Validate.NotBlank
    private Integer max_request_frame;

    /**
     * The methods of this class never read this flag or the next three fields; publishMessage1
     * takes the same queue settings as arguments instead.
     */
    @Property(displayName = "持久化设置", toolTips = "是否持久化")
    private Boolean is_persistence;

    @Property(displayName = "独占设置", toolTips = "是否独占")
    private Boolean is_monopoly;

    @Property(displayName = "自动删除设置", toolTips = "是否自动删除")
    private Boolean is_auto_delete;

    @Property(displayName = "附加参数", dataType = DataType.MAP, toolTips = "请输入附加参数")
    private Map<String, Object> arguments;

    /**
     * Keyed by record id and shared by every instance; the maps are synchronized because the
     * reconnect listeners write to them from the client's threads.
     */
    final static Map<String, Channel> channelMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * isConnected, close and getConnectionById read this map. init closes the connection stored
     * for the record before it puts the new one.
     */
    final static Map<String, Connection> connectionMap = Collections.synchronizedMap(new HashMap<>());

    public boolean delete(RecordSet rs) {
        // Drops the cached channel and connection before the record itself is deleted, so
        // reconnect loops that check rs.any() stop afterwards; the connection is closed here.
        channelMap.remove(rs.getId());
        Connection removedConn = connectionMap.remove(rs.getId());
        if (removedConn != null) {
            try {
                removedConn.close();
            } catch (Exception e) {
                logger.error("关闭rabbitmq连接失败", e);
            }
        }
        return (boolean) rs.callSuper(RabbitMQUtils.class, "delete");
    }

    public boolean isConnected(RecordSet rs) {
        // 检查连接是否存在且结果状态为打开
        Connection conn = connectionMap.get(rs.getId());
        // Only an entry whose connection reports open counts; the entry is still present after
        // close(rs), so the result is then false.
        return conn != null && conn.isOpen();
    }

    /**
     * 初始化连接
     */
    public boolean init(RecordSet rs) {
        Connection conn = null;
        String host = rs.getStr("host");
        String port = rs.getStr("port");
        Integer netRecoveryTime = rs.getInt("net_recoverytime");
        // Example: net_recoverytime null or 0 gives a 1000 ms wait between attempts, and 5000
        // gives 5000 ms.
        final int sleepMs = netRecoveryTime == null || netRecoveryTime <= 0 ? 1000 : netRecoveryTime;
        // The loop ends when a connection is made or the record no longer exists. Only IOException
        // and TimeoutException are retried, so any other exception leaves init.
        while (conn == null && rs.any()) {
            try {
                conn = getConnection(rs);
                Connection oldConn = connectionMap.get(rs.getId());
                if (oldConn != null) {
                    try {
                        // This close is started by the application, so that connection's shutdown
                        // listener logs it and does not start another reconnect loop.
                        oldConn.close();
                    } catch (Exception e) {
                        logger.error("关闭rabbitmq连接失败", e);
                    }

                }
            } catch (IOException | TimeoutException e) {
                logger.warn("rabbitmq({}:{})连接失败:{}", host, port, e.getMessage());
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag and gives up instead of retrying.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        if (conn == null) {
            return false;
        }
        Channel channel = null;
        try {
            channel = conn.createChannel();
            // This listener only logs; reconnecting is driven by the listener on the connection.
            channel.addShutdownListener(new ShutdownListener() {
                @Override
                public void shutdownCompleted(ShutdownSignalException cause) {
                    if (cause.isInitiatedByApplication()) {
                        logger.error("rabbitmq的通道关闭，客户端主动断开");
                    } else {
                        logger.error("rabbitmq的通道关闭，非客户端主动断开, 异常信息:{}", cause.getMessage(), cause.getCause());
                    }
                }
            });
        } catch (IOException e) {
            logger.error("创建rabbitmq通道失败", e);
            try {
                // Closing here is started by the application, so no reconnect loop begins for the
                // connection just dropped.
                conn.close();
            } catch (Exception closeException) {
                logger.error("关闭rabbitmq连接失败", closeException);
            }
            return false;
        }

        // The maps are written only after the channel exists, so callers that find a channel for
        // this id find one from a completed init.
        connectionMap.put(rs.getId(), conn);
        channelMap.put(rs.getId(), channel);
        String channelId = rs.getStr("channel_id");
        // Runs through the record with the stored channel_id, after the maps are filled, so the
        // hook can already use getChannel.
        rs.call("onClientConnected", channelId);
        logger.info("rabbitmq({}:{}) 连接成功, rabbitmqUtilsId:{}, channelId:{}", host, port, rs.getId(), channelId);
        return true;
    }

    /**
     * 创建连接成功后用于订阅等操作
     *
     * @param channelId 通道 ID
     */
    public void onClientConnected(RecordSet rs, String channelId) {
    }

    /**
     * 创建队列
     *
     * @param queueName 队列名称
     */
    public boolean createQueue(RecordSet rs, String queueName) {
        // Returns false when init has not yet stored a channel for this record.
        Channel channel = channelMap.get(rs.getId());
        if (channel == null) {
            return false;
        }
        try {
            // Declares a durable, non-exclusive, non-auto-delete queue; a null channel (init never
            // succeeded) makes this return false.
            channel.queueDeclare(queueName, true, false, false, null);
            return true;
        } catch (IOException e) {
            logger.error("创建队列【" + queueName + "】失败" + e.getMessage());
        }
        return false;
    }

    /**
     * 发送消息到不存在的队列
     *
     * @param queue_name 队列名称
     * @param msg        消息
     */
    public Boolean publishMessage(RecordSet rs, String queue_name, String msg) {
        Channel channel = channelMap.get(rs.getId());
        if (channel == null) {
            return false;
        }
        try {
            // Declaring the queue on each publish creates it if it is missing. If it already
            // exists with other properties, the broker refuses the declare, and the exception is
            // logged and false returned.
            channel.queueDeclare(queue_name, true, false, false, null);
            // The default exchange "" routes by queue name. With null properties the message is
            // not marked persistent, and msg is encoded with the platform's default charset.
            channel.basicPublish("", queue_name, null, msg.getBytes());
            logger.debug("rabbitmq->队列【" + queue_name + "】发送消息【" + msg + "】成功");
            return true;
        } catch (Exception e) {
            logger.error("rabbitmq消息发送失败" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 发送消息到不存在的队列
     *
     * @param queue_name 队列名称
     * @param msg        消息
     **/
    public Boolean publishMessage1(RecordSet rs, String queue_name, String msg, Boolean is_persistence,
                                   Boolean is_monopoly, Boolean is_auto_delete, Map<String, Object> arguments) {
        Channel channel = channelMap.get(rs.getId());
        if (channel == null) {
            return false;
        }
        try {
            // Null flags default to the same settings as publishMessage: durable, not exclusive,
            // not auto-deleted.
            if (is_persistence == null) {
                is_persistence = true;
            }
            if (is_monopoly == null) {
                is_monopoly = false;
            }
            if (is_auto_delete == null) {
                is_auto_delete = false;
            }
            // arguments is passed through as given, and null declares the queue with no extra
            // arguments.
            channel.queueDeclare(queue_name, is_persistence, is_monopoly, is_auto_delete, arguments);
            channel.basicPublish("", queue_name, null, msg.getBytes());
            logger.debug("rabbitmq->publishMessage1 队列【" + queue_name + "】发送消息【" + msg + "】成功");
            return true;
        } catch (Exception e) {
            logger.error("rabbitmq publishMessage1消息发送失败:", e);
        }
        return false;
    }

    /**
     * 发布消息
     *
     * @param queueName 消息队列
     * @param body      消息
     */
    public Boolean publish(RecordSet rs, String queueName, byte[] body) {
        Channel channel = channelMap.get(rs.getId());
        if (channel == null) {
            return false;
        }
        try {
            channel.queueDeclare(queueName, true, false, false, null);
            channel.basicPublish("", queueName, null, body);
            // The body is decoded as UTF-8 only for this debug line; the bytes sent are the ones
            // given.
            logger.debug("rabbitmq->队列【" + queueName + "】发送消息【" + new String(body, StandardCharsets.UTF_8) + "】成功");
            return true;
        } catch (Exception e) {
            logger.error("rabbitmq消息发送失败：" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Closes the channel first, then its connection, and logs each failure on its own so the
     * second close still runs. The map entries stay, so isConnected turns false and channel users
     * fail until init runs again.
     */
    public void close(RecordSet rs) throws IOException, TimeoutException {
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
        // Searches this model's records for the given channel_id.
        return rs.find(Filter.equal("channel_id", channel_id), 1, 0, "");
    }

    /**
     * 获取连接
     */
    private Connection getConnection(RecordSet rs) throws IOException, TimeoutException {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        // The recovery flag and the 10000 ms interval set here are replaced below by the record's
        // is_automatic_recovery and net_recoverytime values.
        connectionFactory.setAutomaticRecoveryEnabled(true);
        connectionFactory.setNetworkRecoveryInterval(10000);
        connectionFactory.setVirtualHost(rs.getStr("virtual_host"));
        String host = rs.getStr("host");
        connectionFactory.setHost(host);
        Integer port = rs.getInt("port");
        // port, heartbeat, request_overtime and the limit fields are unboxed here, so each must
        // have a stored value.
        connectionFactory.setPort((int) port);
        Integer netRecoveryTime = rs.getInt("net_recoverytime");
        connectionFactory.setUsername(rs.getStr("username"));
        connectionFactory.setPassword(rs.getStr("password"));
        connectionFactory.setRequestedHeartbeat((int) rs.getInt("heartbeat"));
        connectionFactory.setConnectionTimeout((int) rs.getInt("request_overtime"));
        connectionFactory.setNetworkRecoveryInterval((int) netRecoveryTime);
        connectionFactory.setTopologyRecoveryEnabled((boolean) rs.getBoolean("is_topology_recovery"));
        connectionFactory.setAutomaticRecoveryEnabled((boolean) rs.getBoolean("is_automatic_recovery"));
        connectionFactory.setRequestedChannelMax((int) rs.getInt("max_request_passageway"));
        connectionFactory.setRequestedFrameMax((int) rs.getInt("max_request_frame"));

        Connection connection = connectionFactory.newConnection();
        // Runs on the client's thread when the connection shuts down. Only a close not started by
        // the application starts the reconnect loop.
        connection.addShutdownListener(cause -> {
            if (!cause.isInitiatedByApplication()) {
                boolean success = false;
                // 记录被删除后停止重连
                while (!success && rs.any()) {
                    try {
                        logger.info("rabbitmq({}:{}) {}毫秒后将重连", host, port, netRecoveryTime);
                        Thread.sleep(netRecoveryTime);
                        if (RabbitMQUtilsSubscribe.id2SubscribeCallbackMap.containsKey(rs.getId())) {
                            RabbitMQUtilsSubscribe.id2SubscribeCallbackMap.remove(rs.getId());
                        }
                        // init retries until it gets a connection, so this loop repeats only when
                        // init returns false, for example when channel creation fails, or when it
                        // throws.
                        success = init(rs);
                    } catch (Exception e) {
                        logger.info("rabbitmq重连失败,{},{},{}", host, port, e.getMessage());
                    }
                }
            } else {
                // A close started by the application, such as from close, delete or init replacing
                // a connection, is only logged.
                logger.error("rabbitmq异常关闭, 异常信息:{}", cause.getMessage(), cause.getCause());
            }
        });
        return connection;
    }

    /**
     * Uses only the given host, port, credentials and timeout, with the client's default virtual
     * host. It never touches the cached maps.
     */
    public Boolean testConnect(RecordSet rs, String ip, Integer port, String userName, String password, Integer requestOverTime) {
        boolean canConnect = false;
        ConnectionFactory factory = new ConnectionFactory();

        // 设置连接工厂的属性
        factory.setHost(ip);
        factory.setPort(port);
        factory.setUsername(userName);
        factory.setPassword(password);
        factory.setConnectionTimeout(requestOverTime);

        // 尝试创建连接
        try (Connection ignored = factory.newConnection()) {
            // 如果能够成功创建连接，返回 true
            canConnect = true;
        } catch (IOException e) {
            // 连接失败，打印错误消息
            logger.warn("Connection failed for " + ip + ": " + e.getMessage());
        } catch (TimeoutException e) {
            // 连接超时，打印错误消息
            logger.warn(e.getMessage());
        }
        // The try-with-resources closes the test connection, so true means a connection opened and
        // was then released. IOException and TimeoutException give false; other exceptions
        // propagate.
        return canConnect;
    }

    public Channel getChannel(RecordSet rs) {
        return channelMap.get(rs.getId());
    }

    /**
     * Joins the four parts with '|'; for example ("a", "q", "m", "s") gives "a|q|m|s".
     */
    public static String getIdentify(String bussFlag, String queueName, String modelName, String serviceName) {
        return String.format("%s|%s|%s|%s", bussFlag, queueName, modelName, serviceName);
    }

    /**
     * Returns the cached connection as Object, or null when init has not stored one for this
     * record.
     */
    public Object getConnectionById(RecordSet rs) {
        return connectionMap.get(rs.getId());
    }
}
