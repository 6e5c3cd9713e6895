/*
 * Holds incoming rule-engine messages and forwards them, at once or after a delay chosen by the
 * configured pauseType. onMessage first swallows control messages, then dispatches to a handler. A
 * handler either returns the message for immediate forwarding through the base class, or hands it
 * to scheduleMessage and returns null. Delayed sends run on this node's own ten-thread pool, and
 * each pending future is kept in delayTasks under the message id until it fires. stop drains or
 * abandons that pool and clears the futures.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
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

/**
 * 延时节点
 */
public class RuleEngineDelayNode extends AbsNode {
    /**
     * Logger shared by every instance of this node; all log lines below carry flow and node name
     * so instances can be told apart.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineChangeNode.class);

    /**
     * 是否允许速率控制
     */
    private boolean allowRate;

    /**
     * 是否丢弃消息
     */
    private boolean drop;

    /**
     * 速率时间段的倍数值
     */
    private double nbRateUnits;

    /**
     * 节点的输出数量
     */
    private int outputs;

    /**
     * 暂停类型，可以是以下类型之一：
     *  delay：对于每条消息，都有一个预配置的固定时间延迟。
     *  delayv：获取msg.delay作为每条消息的延迟时间，缺省时为固定时延。
     *  timed：定时处理。
     *  queue：队列处理。
     *  rate：速率限制。
     *  random：对于每条消息，节点在用户定义的最小值和最大值范围内选择一个随机值。
     */
    private String pauseType;

    /**
     * 随机延迟时间最小值
     */
    private double randomFirst;

    /**
     * 随机延迟时间最大值
     */
    private double randomLast;

    /**
     * 随机延迟时间单位(milliseconds, seconds, minutes, hours, days)
     */
    private String randomUnits;

    /**
     * 延时速率
     */
    private double rate;

    /**
     * 速率单位(second, minute, hour, day)
     */
    private String rateUnits;

    /**
     * 延时时间
     */
    private double timeout;

    /**
     * 延时时间单位(milliseconds, seconds, minutes, hours, days)
     */
    private String timeoutUnits;

    /**
     * 定时任务调度器，用于处理延时操作
     */
    private ScheduledExecutorService scheduler;

    /**
     * 延迟任务缓存：消息ID -> 延迟任务
     */
    private final Map<String, ScheduledFuture<?>> delayTasks = new ConcurrentHashMap<>();

    public RuleEngineDelayNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        // Settings missing from the map fall back to MapUtils defaults: false for the booleans, 0
        // for the numbers and null for the strings. A node with no timeout therefore forwards
        // every fixed-delay message at once.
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

        // Created here rather than in start, so the pool exists even for inactive nodes. Threads
        // are non-daemon and named with the delay_sender prefix; ten core threads bound how many
        // delayed sends can run at the same moment.
        this.scheduler = new ScheduledThreadPoolExecutor(10, new NamedThreadFactory("delay_sender", false));
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node skips base start; onMessage checks the same flag and drops every
        // message.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】延时节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        // The base stop runs before the scheduler is shut down, so delayed tasks may still fire
        // during the wait below.
        super.stop();
        
        // 关闭定时任务调度器
        if (this.scheduler != null && !this.scheduler.isShutdown()) {
            // With the default ScheduledThreadPoolExecutor policy, shutdown still runs delayed
            // tasks already queued, so pending messages get up to five seconds to be sent.
            this.scheduler.shutdown();
            try {
                // Anything still pending after five seconds is dropped by shutdownNow rather than
                // sent.
                if (!this.scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    this.scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread that called stop can still see it.
                this.scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        
        // 取消所有延迟任务
        for (ScheduledFuture<?> future : this.delayTasks.values()) {
            // Futures left here belong to tasks that failed, were dropped by shutdownNow or are
            // still running; cancel(false) lets a running send finish.
            if (future != null) {
                future.cancel(false);
            }
        }
        // Emptied so a later stop starts from no tracked tasks.
        this.delayTasks.clear();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // Returns a copy, so changes made further along the flow do not reach the message this
        // node received.
        return message.clone();
    }

    @Override
    public void onMessage(Message message) {
        // Inactive nodes drop the message silently, without logging or error handling.
        if (!getActive()) {
            return;
        }

        LOGGER.info("delay节点:【{}】, 初始message信息:{}", getFlowName() + "_" + getName(), message);
        // Any exception below, including a NullPointerException from a null pauseType in the
        // switch, is logged, passed to handleNodeException and rethrown as AppException.
        try {
            // 检查control消息
            if (handleControlMessage(message)) {
                // Control messages are consumed here and are never forwarded.
                return;
            }

            Message ready = null;
            switch (pauseType) {
                case "delay":
                    ready = handleDelay(message);
                    break;
                case "delayv":
                    ready = handleVariableDelay(message);
                    break;
                case "random":
                    ready = handleRandomDelay(message);
                    break;
                case "rate":
                    ready = handleRateLimit(message);
                    break;
                case "queue":
                    ready = handleQueue(message);
                    break;
                case "timed":
                    ready = handleTimed(message);
                    break;
                default:
                    LOGGER.error("delay节点:【{}】,延迟类型配置错误,pauseType: {}", getFlowName() + "_" + getName(), this.pauseType);
                    handleNodeException(this, new AppException("delay节点:【%s】 延迟类型配置错误,pauseType: {%s}", getFlowName() + "_" + getName(), this.pauseType), message);
                    throw new AppException("delay节点:【%s】 延迟类型配置错误,pauseType: {}", getFlowName() + "_" + getName(), this.pauseType);
            }
            // 无需延迟的消息立即发送
            if (ready != null) {
                // Only messages that need no delay leave here; delayed ones are sent later from
                // scheduleMessage on a pool thread.
                super.onMessage(ready);
            }
        } catch (Exception e) {
            LOGGER.error("延迟处理错误", e);
            handleNodeException(this, e, message);
            throw new AppException("delay节点:【%s】, 处理message信息异常", getFlowName() + "_" + getName());
        }
    }

    /**
     * Returns true if the message carries a non-empty reset or flush property. Both are checked,
     * so a message with both runs both handlers. A reset value of false still counts, because only
     * emptiness is tested.
     */
    private boolean handleControlMessage(Message message) {
        boolean isControlMessage = false;

        // 处理reset
        if (ObjectUtil.isNotEmpty(message.getProp("reset"))) {
            handleReset();
            isControlMessage = true;
        }

        // 处理flush
        if (ObjectUtil.isNotEmpty(message.getProp("flush"))) {
            handleFlush();
            isControlMessage = true;
        }

        return isControlMessage;
    }

    private void handleReset() {
        // TODO 将流清空到零
    }

    private void handleFlush() {
        // TODO 统计自上次注入/重置后消息总数。
    }

    /**
     * Returning the message unchanged makes onMessage forward it immediately.
     */
    private Message handleTimed(Message message) {
        return message;
    }

    /**
     * Returning the message unchanged makes onMessage forward it immediately.
     */
    private Message handleQueue(Message message) {
        return message;
    }


    /**
     * 处理随机延迟
     */
    private Message handleRandomDelay(Message message) {
        // 转换randomFirst,randomLast为毫秒
        double firstMs = convertToMilliseconds(this.randomFirst, this.randomUnits);
        double lastMs = convertToMilliseconds(this.randomLast, this.randomUnits);
        // A negative lower bound is raised to 0 ms.
        if (firstMs < 0) firstMs = 0;
        // An upper bound below the lower one collapses the range to a single value, giving a fixed
        // delay of firstMs.
        if (lastMs < firstMs) lastMs = firstMs;

        // 计算随机延迟时间
        double diff = lastMs - firstMs;
        // Uniform in [firstMs, lastMs); for example, randomFirst 2 and randomLast 5 in seconds
        // gives a delay between 2000 and 5000 ms.
        double randomDelayMs = firstMs + (Math.random() * diff);
        long delayMs = Math.round(randomDelayMs);
        // A delay that rounds to 0 ms is forwarded at once instead of scheduled.
        if (delayMs <= 0) {
            return message;
        }

        // Null tells onMessage not to forward; the pool thread sends the message later.
        scheduleMessage(message, delayMs);
        // 返回null表示本次不发送消息
        return null;
    }


    /**
     * Returning the message unchanged makes onMessage forward it immediately.
     */
    private Message handleRateLimit(Message message) {
        //TODO 根据速率延迟发送消息
        return message;
    }

    private Message handleDelay(Message message) {
        // 转换timeout为毫秒
        long delayMs = convertToMilliseconds(this.timeout, this.timeoutUnits);
        LOGGER.info("处理固定延迟 {}ms 发送", delayMs);
        // A timeout that rounds to 0 ms, or a negative one, is forwarded at once; for example, 0.4
        // milliseconds rounds to 0.
        if (delayMs <= 0) {
            return message;
        }

        scheduleMessage(message, delayMs);
        LOGGER.info("处理固定延迟 结束{}ms 发送", delayMs);
        return null;
    }

    /**
     * 调度消息在指定时间后发送
     */
    private void scheduleMessage(Message message, long delayMs) {
        // Holds the message's monitor while the task is created and recorded in delayTasks.
        synchronized(message) {
            // 记录调度开始时间
            final long scheduleTime = System.currentTimeMillis();
            // Wall-clock target used only for logging; the scheduler itself uses delayMs.
            final long expectedExecuteTime = scheduleTime + delayMs;
            LOGGER.info("【调度开始】消息ID: {}, 计划延迟: {}ms, 当前时间: {}, 期望执行时间: {}",
                message.getId(), delayMs, scheduleTime, expectedExecuteTime);
            
            // 调度延迟发送任务
            ScheduledFuture<?> future = scheduler.schedule(() -> {
                // 记录实际执行时间
                final long executeTime = System.currentTimeMillis();
                // Measured from scheduleTime, so pool queuing and thread start-up show up as the
                // logged deviation.
                final long actualDelay = executeTime - scheduleTime;
                LOGGER.info("【任务执行】消息ID: {}, 计划延迟: {}ms, 实际延迟: {}ms, 偏差: {}ms, 期望执行时间: {}, 实际执行时间: {}",
                    message.getId(), delayMs, actualDelay, actualDelay - delayMs,
                    expectedExecuteTime, executeTime);
                
                // 为异步线程创建执行环境
                Meta meta = CommonUtils.createMeta();
                // The pool thread has no Meta of its own, so one is created around the send and
                // destroyed in finally even when the send throws. The entry is removed from
                // delayTasks only after a successful send; a failure is logged and not rethrown.
                // delayTasks holds one future per message id, so a later message with the same id
                // replaces the stored entry.
                try {
                    // 发送延迟后的消息
                    super.onMessage(message);
                    // 处理完成后从缓存中移除
                    this.delayTasks.remove(message.getId());
                } catch (Exception e) {
                    LOGGER.error("延迟发送消息异常", e);
                } finally {
                    // 销毁本地执行环境
                    CommonUtils.destroyMeta(meta);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
            // 添加消息缓存延时任务
            this.delayTasks.put(message.getId(), future);
        }
    }

    /**
     * Uses msg.delay when it is a Number, otherwise the configured timeout; both are read in
     * timeoutUnits. For example, delay 250 with timeoutUnits milliseconds waits 250 ms. A string
     * such as "250" is not a Number, so it falls back to timeout.
     */
    private Message handleVariableDelay(Message message) {
        // 获取message中的delay属性
        double actualDelay = this.timeout;
        Object delayProp = message.getProp("delay");
        if (ObjectUtil.isNotEmpty(delayProp) && delayProp instanceof Number) {
            actualDelay = ((Number) delayProp).doubleValue();
            // Negative per-message delays become 0 and are forwarded immediately.
            if (actualDelay < 0) actualDelay = 0;
        }

        // 转换为毫秒
        long delayMs = convertToMilliseconds(actualDelay, timeoutUnits);
        if (delayMs <= 0) {
            return message;
        }

        scheduleMessage(message, delayMs);
        // 返回null表示本次不发送消息
        return null;
    }

    /**
     * 将时间值转换为毫秒
     */
    private long convertToMilliseconds(double value, String units) {
        // Null or empty units are treated as milliseconds, as are unknown unit names in the
        // default branch.
        if (ObjectUtil.isEmpty(units)) {
            units = "milliseconds";
        }

        // For example, 2 minutes gives 2 × 60 × 1000 = 120000 ms, and 1.5 seconds gives 1500 ms.
        double resultMs = switch (units) {
            case "milliseconds" -> value;
            case "seconds" -> value * 1000;
            case "minutes" -> value * 60 * 1000;
            case "hours" -> value * 60 * 60 * 1000;
            case "days" -> value * 24 * 60 * 60 * 1000;
            default -> value; // 默认当作毫秒
        };

        // Rounds to the nearest millisecond, so values under 0.5 ms become 0; negative inputs stay
        // negative.
        return Math.round(resultMs);
    }


    /**
     * 根据速率和单位计算间隔时间(毫秒)
     */
    private long calculateRateInterval(double currentRate) {
        // A non-positive rate is treated as one message per rate unit.
        if (currentRate <= 0) {
            currentRate = 1; // 防止除零异常，默认为每秒1个
        }

        // 根据单位计算间隔时间(毫秒)
        double baseInterval = switch (rateUnits) {
            case "minute" -> 60000.0 / currentRate;  // 每分钟
            case "hour" -> 3600000.0 / currentRate;  // 每小时
            case "day" -> 86400000.0 / currentRate;  // 每天
            default -> 1000.0 / currentRate;         // 默认每秒
        };

        // 应用时间单位乘数
        double intervalMs = baseInterval * nbRateUnits;

        // 取整为毫秒
        long result = Math.round(intervalMs);
        // For example, rate 10 with rateUnits minute and nbRateUnits 1 gives 60000 / 10 = 6000 ms.
        // nbRateUnits 0 gives 0, which is raised to the 1 ms floor.
        return (result > 0) ? result : 1; // 至少1ms
    }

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

    /**
     * timeout and timeoutUnits are read on each message, so a change applies to the next message;
     * sends already scheduled keep their delay.
     */
    public void setTimeout(double timeout) {
        this.timeout = timeout;
    }

    public String getPauseType() {
        return pauseType;
    }

    /**
     * pauseType is read on each message, so changing it reroutes later messages only.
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
