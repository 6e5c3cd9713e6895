/*
 * Holds back messages before passing them on, using a strategy chosen by the pauseType setting
 * read once in the constructor. onMessage first consumes reset or flush control messages. It then
 * dispatches to a handler that either returns the message for immediate forwarding, or schedules
 * it on the node's own thread pool and returns null. Scheduled tasks forward through the base
 * class's onMessage and are tracked by message id in delayTasks, so stop can cancel whatever is
 * still pending. Every time setting passes through convertToMilliseconds, which rounds to whole
 * milliseconds.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.exception.AppException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineDelayNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineChangeNode.class);
    private boolean allowRate;           // 允许速率调整
    private boolean drop;                // 丢弃消息
    private double nbRateUnits;          // 速率单位数量
    private double rate;                 // 速率值
    private int outputs;                 // 输出数量

    private String pauseType;            // 暂停类型
    /**
     * Delay amount in timeoutUnits for the fixed mode, and the fallback for the variable mode when
     * a message carries no numeric delay property.
     */
    private double timeout;              // 超时时间
    private String timeoutUnits;         // 超时时间单位

    /**
     * Bounds of the random mode's delay range, both in randomUnits; a negative lower bound is
     * treated as zero, and an upper bound below the lower one collapses the range.
     */
    private double randomFirst;          // 随机延迟起始值
    private double randomLast;           // 随机延迟结束值
    private String randomUnits;          // 随机延迟时间单位

    private String rateUnits;

    // 调度器
    private ScheduledExecutorService scheduler;

    // 记录每个消息的延迟任务
    private final Map<String, ScheduledFuture<?>> delayTasks = new ConcurrentHashMap<>();


    /**
     * Reads every setting once from the nested settings map; missing numbers become 0 or false
     * through MapUtils, while missing unit strings stay null and later fall back to milliseconds
     * in convertToMilliseconds.
     */
    public RuleEngineDelayNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        // 初始化设置
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.allowRate = MapUtils.getBooleanValue(settings, "allowrate");
        this.drop = MapUtils.getBooleanValue(settings, "drop");
        this.nbRateUnits = MapUtils.getDoubleValue(settings, "nbRateUnits");
        this.outputs = MapUtils.getIntValue(settings, "outputs");
        this.pauseType = MapUtils.getString(settings, "pauseType");
        this.randomFirst = MapUtils.getDoubleValue(settings, "randomFirst");
        this.randomLast = MapUtils.getDoubleValue(settings, "randomLast");
        this.randomUnits = MapUtils.getString(settings, "randomUnits");
        this.rate = MapUtils.getDoubleValue(settings, "rate");
        this.rateUnits = MapUtils.getString(settings, "rateUnits");
        this.timeout = MapUtils.getDoubleValue(settings, "timeout");
        this.timeoutUnits = MapUtils.getString(settings, "timeoutUnits");
        // Ten core threads are shared by all delayed messages of this node; the threads are
        // non-daemon, so stop shuts the pool down to release them.
        this.scheduler = new ScheduledThreadPoolExecutor(10, new NamedThreadFactory("delay_sender", false));
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】延时节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        // 停止调度器
        if (scheduler != null && !scheduler.isShutdown()) {
            // A ScheduledThreadPoolExecutor by default still runs already scheduled delays after
            // shutdown, so pending messages may still be forwarded for up to five seconds before
            // shutdownNow discards the rest.
            scheduler.shutdown();
            try {
                // 等待调度器关闭，最多等待5秒
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If interrupted while waiting, pending tasks are dropped and the interrupt flag
                // is restored for the caller.
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // 取消所有未完成的延迟任务
        for (ScheduledFuture<?> future : delayTasks.values()) {
            if (future != null) {
                // cancel(false) lets a forward that is already running finish; the entries left
                // here belong to tasks that have not removed themselves yet.
                future.cancel(false);
            }
        }
        delayTasks.clear();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        return message.clone();
    }

    @Override
    public void onMessage(Message message) {
        if (!getActive()) {
            return;
        }
        LOGGER.info("delay节点:【{}】, 初始message信息:{}", getFlowName() + "_" + getName(), message);
        try {
            // 检查是否为控制命令
            if (handleControlMessage(message)) {
                // A control message is consumed here and never forwarded, whatever pauseType is.
                return;
            }
            // 根据不同的 pauseType 处理消息
            switch (pauseType) {
                // Each handler returns the message to forward it now, or returns null once it has
                // scheduled it, in which case the scheduled task forwards it later.
                case "delay": //固定延迟
                    if (handleDelay(message) != null) super.onMessage(message);
                    break;
                case "delayv": //可变延迟
                    if (handleVariableDelay(message) != null) super.onMessage(message);
                    break;
                case "random": //随机延迟
                    if (handleRandomDelay(message) != null) super.onMessage(message);
                    break;
                case "rate": //固定速率
                    if (handleRateLimit(message) != null) super.onMessage(message);
                    break;
                case "timed": //限时消息
                    if (handleTimed(message) != null) super.onMessage(message);
                    break;
                case "queue": //队列消息
                    if (handleQueue(message) != null) super.onMessage(message);
                    break;

                // Reached for any non-null pauseType other than the six names; a null pauseType
                // makes the switch itself throw NullPointerException, which the catch below
                // handles.
                default:
                    LOGGER.error("delay节点:【{}】,延迟类型配置错误,pauseType: {}", getFlowName() + "_" + getName(), pauseType);
                    handleNodeException(this, new AppException("delay节点:【%s】 延迟类型配置错误,pauseType: {%s}", getFlowName() + "_" + getName(), pauseType), message);
                    // Because this throw is inside the try, the exception is also caught below,
                    // reported once more and rethrown inside a new AppException.
                    throw new AppException("delay节点:【%s】 延迟类型配置错误,pauseType: {}", getFlowName() + "_" + getName(), pauseType);
            }
        } catch (Exception e) {
            // Failures from any handler, including the scheduler rejecting a task once it has been
            // shut down, are reported to the node's error handling and rethrown to the caller.
            LOGGER.error("延迟处理错误: {}", e.getMessage());
            handleNodeException(this, e, message);
            throw new AppException("delay节点:【%s】, 处理message信息异常 {%s}", getFlowName() + "_" + getName(), e.getMessage());
        }
    }

    /**
     * 处理控制消息
     */
    private boolean handleControlMessage(Message message) {
        // The two properties are checked independently, so a message carrying both reset and flush
        // runs both handlers; any non-empty value counts, as judged by Hutool's isNotEmpty.
        boolean isControlMessage = false;

        // 检查是否重置命令
        if (ObjectUtil.isNotEmpty(message.getProp("reset"))) {
            handleReset();
            isControlMessage = true;
        }

        // 检查是否刷新命令
        if (ObjectUtil.isNotEmpty(message.getProp("flush"))) {
            handleFlush();
            isControlMessage = true;
        }

        return isControlMessage;
    }

    /**
     * 处理重置命令
     */
    private void handleReset() {
    }

    /**
     * 处理刷新命令
     */
    private void handleFlush() {
    }

    /**
     * Passes the message through unchanged, so the timed and queue modes forward immediately.
     */
    private Message handleTimed(Message message) {
        return message;
    }

    private Message handleQueue(Message message) {
        return message;
    }

    /**
     * 处理随机延迟
     */
    private Message handleRandomDelay(Message message) {

        // Example: randomFirst 1, randomLast 5 and randomUnits seconds give firstMs 1000 and
        // lastMs 5000; Math.random lies in [0,1), so the delay falls in [1000, 5000) before
        // rounding, and rounding can yield exactly 5000.
        double firstMs = convertToMilliseconds(randomFirst, randomUnits);
        double lastMs = convertToMilliseconds(randomLast, randomUnits);

        // 确保第一个延迟 <= 最后一个延迟
        if (firstMs < 0.0) {
            firstMs = 0.0;
        }

        // An inverted range collapses to a fixed delay of firstMs.
        if (lastMs < firstMs) {
            lastMs = firstMs;
        }
        // 生成随机延迟时间
        double diff = lastMs - firstMs;
        double randomDelayMs = firstMs + Math.random() * diff;
        long delayMs = Math.round(randomDelayMs);


        // A zero result forwards synchronously instead of scheduling, e.g. bounds of 0 and 0.4
        // milliseconds, which convertToMilliseconds already rounds to 0.
        if (delayMs <= 0) {
            // 如果延迟时间是零，直接发送
            return message;
        } else {
            // 延迟后发送消息
            scheduleMessage(message, delayMs);
            return null;
        }
    }

    /**
     * 处理限速
     */
    private Message handleRateLimit(Message message) {
        // Returns the message as is, so the rate mode forwards each message immediately.
        return message;
    }

    /**
     * 处理延迟
     * 延迟固定时间后再向前发送
     */
    private Message handleDelay(Message message) {
        // timeout is converted with timeoutUnits, e.g. 1.5 seconds gives 1500 ms; a zero or
        // negative result skips scheduling and forwards the message within this call.
        long delayMs = convertToMilliseconds(timeout, timeoutUnits);
        LOGGER.info("处理固定延迟 {}ms 发送", delayMs);
        if (delayMs <= 0) {
            // 如果延迟时间是零，直接发送
            return message;
        } else {
            // 延迟后发送消息
            scheduleMessage(message, delayMs);
            LOGGER.info("处理固定延迟 结束{}ms 发送", delayMs);
            return null;
        }
    }

    /**
     * 调度消息延迟发送 + 精确计时
     */
    private void scheduleMessage(Message message, long delayMs) {
        // 为每个消息创建独立的延迟任务
        synchronized (message) {
            // 记录调度开始时间（精确到毫秒）
            long scheduleTime = System.currentTimeMillis();
            // Locking on the message serializes scheduling of the same message object;
            // scheduleTime is captured so the task can log how far the real delay drifted from the
            // plan.
            long expectedExecuteTime = scheduleTime + delayMs;
            LOGGER.info("【调度开始】消息ID: {}, 计划延迟: {}ms, 当前时间: {}, 期望执行时间: {}",
                    message.getId(), delayMs, scheduleTime, expectedExecuteTime);
            // The task calls AbsNode's onMessage directly, so the message is sent on without
            // passing this node's pauseType switch again. Futures are keyed by message id, so if
            // two pending messages share an id, only the later future stays in delayTasks.
            ScheduledFuture<?> future = scheduler.schedule(() -> {
                // 记录任务实际执行时间
                long executeTime = System.currentTimeMillis();
                long actualDelay = executeTime - scheduleTime;
                LOGGER.info("【任务执行】消息ID: {}, 实际延迟: {}ms, 计划延迟: {}ms, 偏差: {}ms, 期望执行时间: {}, 实际执行时间: {}",
                        message.getId(), actualDelay, delayMs, actualDelay - delayMs, expectedExecuteTime, executeTime);
                try {
                    // 调用父类的 onMessage 发送消息
                    super.onMessage(message);
                    // 发送完成后清理任务
                    delayTasks.remove(message.getId());
                } catch (Exception e) {
                    // A failed forward is only logged; its id then stays in delayTasks until stop
                    // clears the map.
                    LOGGER.error("延迟发送消息异常: {}", e.getMessage(), e);
                }
            }, delayMs, TimeUnit.MILLISECONDS);

            // 保存任务引用
            delayTasks.put(message.getId(), future);
        }
    }

    /**
     * 处理可变延迟
     */
    private Message handleVariableDelay(Message message) {
        // 获取延迟值，优先使用消息中的 delay 属性
        double actualDelay = timeout; // 默认使用配置的延迟时间

        // Only a Number-typed delay property overrides timeout; a string such as "2000" is ignored
        // and timeout is used.
        Object delayProp = message.getProp("delay");
        if (ObjectUtil.isNotEmpty(delayProp) && delayProp instanceof Number) {
            // The message value is read in timeoutUnits, e.g. delay 2 with timeoutUnits seconds
            // gives 2000 ms; negatives are clamped to 0 and forward at once.
            actualDelay = ((Number) delayProp).doubleValue();
            if (actualDelay < 0) {
                // 负数表示立即发送
                actualDelay = 0.0;
            }
        }

        // 转换为毫秒
        long delayMs = convertToMilliseconds(actualDelay, timeoutUnits);

        if (delayMs <= 0L) {
            // 如果延迟时间是零，直接发送
            return message;
        } else {
            // 延迟后发送消息
            scheduleMessage(message, delayMs);
            return null;
        }
    }

    /**
     * 将时间值转换为毫秒
     */
    private long convertToMilliseconds(double value, String units) {
        // Empty or null units mean milliseconds, and the default branch also treats any
        // unrecognised unit string as milliseconds.
        if (ObjectUtil.isEmpty(units)) {
            units = "milliseconds";
        }
        double resultMs;
        // Example: 0.25 minutes gives 0.25 * 60 * 1000 = 15000 ms; Math.round rounds fractional
        // results half up, so 2.5 ms becomes 3.
        switch (units) {
            case "milliseconds":
                resultMs = value;
                break;
            case "seconds":
                resultMs = value * 1000d;
                break;
            case "minutes":
                resultMs = value * 60d * 1000d;
                break;
            case "hours":
                resultMs = value * 60d * 60d * 1000d;
                break;
            case "days":
                resultMs = value * 24d * 60d * 60d * 1000d;
                break;
            default:
                resultMs = value;
                break;
        }

        // 四舍五入到最近的毫秒
        return Math.round(resultMs);
    }

    /**
     * 根据速率计算发送间隔
     *
     * @param currentRate 当前速率
     * @return 发送间隔（毫秒）
     */
    private long calculateRateInterval(double currentRate) {
        // 根据单位转换为毫秒
        if (currentRate <= 0) {
            // A non-positive rate is treated as one message per period, which avoids dividing by
            // zero.
            currentRate = 1.0;
        }
        double baseInterval;
        // A null rateUnits makes this switch throw NullPointerException; any other unknown value
        // uses the per-second base.
        switch (rateUnits) {
            case "second":
                baseInterval = 1000d / currentRate;
                break;
            case "minute":
                baseInterval = 60000d / currentRate;
                break;
            case "hour":
                baseInterval = 3600000d / currentRate;
                break;
            case "day":
                baseInterval = 86400000d / currentRate;
                break;
            default:
                baseInterval = 1000d / currentRate;
        }
        // Example: rate 2 per minute with nbRateUnits 1 gives 60000 / 2 = 30000 ms; an nbRateUnits
        // of 0 yields 0, which the floor below raises to 1 ms.
        double intervalMs = baseInterval * nbRateUnits;

        // 四舍五入到最近的毫秒
        long result = Math.round(intervalMs);

        // 限制最小间隔
        if (result <= 0) {
            result = 1;
        }
        return result;
    }

    // Getter 和 Setter 方法

    public boolean isAllowRate() {
        return allowRate;
    }

    public void setAllowRate(boolean allowRate) {
        this.allowRate = allowRate;
    }

    public boolean isDrop() {
        return drop;
    }

    public void setDrop(boolean drop) {
        this.drop = drop;
    }

    public double getNbRateUnits() {
        return nbRateUnits;
    }

    public void setNbRateUnits(double nbRateUnits) {
        this.nbRateUnits = nbRateUnits;
    }

    public double getRandomFirst() {
        return randomFirst;
    }

    public void setRandomFirst(double randomFirst) {
        this.randomFirst = randomFirst;
    }

    public double getRandomLast() {
        return randomLast;
    }

    public void setRandomLast(double randomLast) {
        this.randomLast = randomLast;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getOutputs() {
        return outputs;
    }

    public void setOutputs(int outputs) {
        this.outputs = outputs;
    }

    public double getTimeout() {
        return timeout;
    }

    public void setTimeout(double timeout) {
        this.timeout = timeout;
    }

    public String getPauseType() {
        return pauseType;
    }

    /**
     * Takes effect on the next onMessage call; delays already scheduled keep their computed times,
     * and a value other than the six handled names makes that call report an error and throw.
     */
    public void setPauseType(String pauseType) {
        this.pauseType = pauseType;
    }

    public String getRandomUnits() {
        return randomUnits;
    }

    public void setRandomUnits(String randomUnits) {
        this.randomUnits = randomUnits;
    }

    public String getRateUnits() {
        return rateUnits;
    }

    public void setRateUnits(String rateUnits) {
        this.rateUnits = rateUnits;
    }
    public String getTimeoutUnits() {
        return timeoutUnits;
    }

    public void setTimeoutUnits(String timeoutUnits) {
        this.timeoutUnits = timeoutUnits;
    }
}
