/*
 * Runs a configured shell command for each message reaching this rule-engine node and sends three
 * results downstream: stdout text on port 0, stderr text on port 1 and a return-code message on
 * port 2. The constructor reads the settings once. onMessage either handles a kill request against
 * the spawned processes tracked in activeProcesses, or builds the command line (base command, an
 * optional quoted message value, then raw appended text) and runs it through a system shell, using
 * ProcessBuilder in spawn mode or commons-exec otherwise. Output bytes are decoded by scoring
 * candidate charsets. Each non-kill run writes one row to the execute log with its timing and its
 * input and output messages, and stop kills the processes still tracked.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.ExecProcessInfo;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exec节点执行类
 *
 */
public class RuleEngineExecNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecNode.class);

    /**
     * 节点信息
     */
    private String command;
    /**
     * Raw "addpay" setting. buildCommand turns "true" into the payload, and treats other non-empty
     * values except "false" and "null" as a property path whose value is appended as one quoted
     * argument.
     */
    private String addPay;
    /**
     * Appended after the argument exactly as configured and never escaped, so any shell syntax in
     * it (redirects, pipes) takes effect.
     */
    private String append;
    /**
     * True selects executeWithSpawn, whose processes are registered in activeProcesses and can be
     * killed by message or by stop; false selects executeWithExec, whose processes are not
     * tracked.
     */
    private boolean useSpawn;
    /**
     * A zero or negative setting disables the timeout. For example, a setting of 5 gives 5000 ms
     * here.
     */
    private long timer;    // 配置中timer单位为秒，此处转换为毫秒
    /**
     * When true, the return-code port carries the exit code as plain text such as "2" instead of a
     * JSON map such as {"code":2}.
     */
    private boolean oldRc;
    private boolean winHide;

    // 进程管理
    private final AtomicInteger processCounter = new AtomicInteger(0);
    /**
     * Static, so they are shared by every instance of this node. The cached pool runs the stdout
     * and stderr readers, and the single scheduler thread runs every timeout task.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService timeoutExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Keyed by the node-local id from processCounter, not by the operating-system pid. Entries are
     * added while a spawn run waits and removed when it finishes or is killed; the "pid" property
     * of a kill message refers to these ids.
     */
    private final Map<Integer, ExecProcessInfo> activeProcesses = new ConcurrentHashMap<>();

    // 系统信息
    private final boolean isWindows;
    /**
     * Per-stream byte cap used only when reading spawn-mode output; exec mode collects output
     * through PumpStreamHandler without this cap.
     */
    private final int maxBufferSize;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final int DEFAULT_MAX_BUFFER_SIZE = 10 * 1024 * 1024;

    /**
     * Every setting has a default, and MapUtils returns that default when the key or the whole
     * settings map is missing. Note that command and append are trimmed but addpay is kept as
     * given.
     */
    public RuleEngineExecNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // 初始化参数
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.command = MapUtils.getString(settings, "command", "").trim();
        this.addPay = MapUtils.getString(settings, "addpay", "");
        this.append = MapUtils.getString(settings, "append", "").trim();
        this.useSpawn = MapUtils.getBooleanValue(settings, "useSpawn", false);
        this.timer = MapUtils.getLongValue(settings, "timer", 0) * 1000;
        this.oldRc = MapUtils.getBooleanValue(settings, "oldRc", false);
        this.winHide = MapUtils.getBooleanValue(settings, "winHide", true);
        // Chosen once per instance from os.name. It decides the shell wrapper, the quoting style,
        // the decoding candidates and the forced destroy.
        this.isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
        this.maxBufferSize = MapUtils.getInteger(settings, "maxBufferSize", DEFAULT_MAX_BUFFER_SIZE);
    }


    /**
     * 初始化
     *
     * @param context 运行时上下文
     */
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    /**
     * 启动
     */
    @Override
    public void start() {
        // An inactive node skips the parent start; onMessage also returns early for an inactive
        // node, so such a node never runs commands.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】命令执行节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    /**
     * 停止
     */
    @Override
    public void stop() {
        // 停止所有Spawn进程
        killAllSpawnProcesses();
        // Tracked spawn processes are killed first so none keep running after the node stops.
        super.stop();
    }

    /**
     * 完成
     *
     * @param message
     */
    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * 消息处理
     *
     * @param message 消息
     */
    @Override
    public Message processMessage(Message message) {
        // Returns only a copy; onMessage does not call this and builds its own results.
        return message.clone();
    }


    /**
     * @param message 入参消息
     */
    @Override
    public void onMessage(Message message) {
        if (!getActive()) {
            return;
        }
        LOGGER.info("exec节点:【{}】, 初始message信息:{}", getFlowName() + "_" + getName(), message);

        // The log rows go to the "iiot_ruleengine_execute_log" record set from the runtime meta; a
        // failure there is caught below and logged as a failed run.
        RuntimeContext context = getRuntimeContext();
        Meta meta = context.getMeta();
        RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");

        // 初始化执行日志参数
        Map<String, Object> exeLogMap = new HashMap<>();
        exeLogMap.put("rule_engine_current_version_id", getFlowCurrentVersionId());
        exeLogMap.put("rule_engine_id", getFlowId());
        exeLogMap.put("rule_engine_name", getFlowName());
        exeLogMap.put("rule_engine_node_id", getId());
        exeLogMap.put("rule_engine_node_name", getName());
        exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
        Date dateNodeExeStartTime = new Date();
        exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
        // 本节点处理异常需要吃掉，防止影响其它节点继续执行
        Message newMessage = message.clone();
        // The clone is what the command and result messages work on, so the incoming message keeps
        // its content for the message_in column.
        try {
            // Any message carrying a "kill" property, whatever its value, is treated as a kill
            // request. Only port 0 receives the text result, and no execute-log row is written and
            // complete is not called.
            if (newMessage.getProps().containsKey("kill")) {
                Message killResult = handleKillCommand(newMessage);
                // The list keeps three slots so port positions line up; the null slots mean ports
                // 1 and 2 get nothing.
                sendToOutputPorts(Arrays.asList(killResult, null, null));
                return;
            }

            // executeCommand turns process failures into result messages instead of throwing, so
            // this catch mainly sees failures from buildCommand, complete or the log write.
            List<Message> resultMessages = executeCommand(newMessage);
            sendToOutputPorts(resultMessages);
            // Called only after all three ports have been fed.
            complete(newMessage);
            // 保存执行成功的日志
            exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            // Elapsed wall time. For example, a start at 10:00:00.250 and an end at 10:00:01.000
            // give execute_spend_millis = 750.
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【成功】", getName()));
            exeLogMap.put("error_message", "success");
            exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
            exeLogMap.put("message_out", CommonUtils.substr(JSON.toJSONString(newMessage)));
            exeLogRs.create(exeLogMap);
            LOGGER.info("exec节点:【{}】, 处理完成,message信息:{}", getFlowName() + "_" + getName(), resultMessages);
        } catch (Exception e) {
            // 保存执行失败的日志
            exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【失败】", getName()));
            exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
            exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
            exeLogRs.create(exeLogMap);
            LOGGER.error("exec节点:【{}】,操作失败", getFlowName() + "_" + getName(), e);

            // Even on failure, downstream nodes still get an empty stdout, the exception text and
            // a code -1 return message before the node exception handler runs.
            List<Message> errorMessages = createErrorMessages(newMessage, e);
            sendToOutputPorts(errorMessages);

            // 将异常交由节点异常处理
            handleNodeException(this, e, newMessage);
        }
    }

    /**
     * 创建错误消息
     *
     * @param originalMsg 原始消息
     * @param e 异常信息
     * @return 错误消息列表
     */
    private List<Message> createErrorMessages(Message originalMsg, Exception e) {
        // Used for every failure path. The return-code port always gets JSON here, even with oldRc
        // set; for example, a failure message "boom" gives {"code":-1,"message":"System error:
        // boom"}.
        Message stdoutMsg = createStdoutMessage(originalMsg, "");
        Message stderrMsg = createStderrMessage(originalMsg, e.getMessage());
        Message rcMsg = originalMsg.clone();
        Map<String, Object> rcInfo = new HashMap<>();
        rcInfo.put("code", -1);
        rcInfo.put("message", "System error: " + e.getMessage());
        rcMsg.setPayload(Message.EnumDataType.JSON, rcInfo);
        return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);
    }

    /**
     * 创建标准输出消息
     *
     * @param originalMsg 原始消息
     * @param stdout 标准输出内容
     * @return 标准输出消息
     */
    private Message createStdoutMessage(Message originalMsg, String stdout) {
        Message msg = originalMsg.clone();
        // A null stdout is sent as empty text rather than as a missing payload.
        msg.setPayload(Message.EnumDataType.TEXT, (stdout != null ? stdout : ""));
        return msg;
    }

    /**
     * 创建错误输出消息
     *
     * @param originalMsg 原始消息
     * @param stderr 错误输出内容
     * @return 错误输出消息
     */
    private Message createStderrMessage(Message originalMsg, String stderr) {
        Message msg = originalMsg.clone();
        msg.setPayload(Message.EnumDataType.TEXT, (stderr != null ? stderr : ""));
        return msg;
    }

    /**
     * 发送消息到输出端口
     *
     * @param messages 消息列表
     */
    private void sendToOutputPorts(List<Message> messages) {
        // With no wires configured, nothing is sent at all.
        if (CollUtil.isEmpty(getWires())) {
            return;
        }
        // At most the first three wire groups are used. With only two groups, the return-code
        // message is dropped; every caller passes a three-element list.
        for (int portIndex = 0; portIndex < Math.min(3, getWires().size()); portIndex++) {
            Message messageToSend = messages.get(portIndex);
            // At least null slots are skipped, such as the unused kill-path ports and an absent
            // exec-mode stderr.
            if (ObjectUtil.isEmpty(messageToSend)) {
                continue;
            }
            List<AbsNode> portWires = getWires().get(portIndex);
            if (CollUtil.isEmpty(portWires)) {
                continue;
            }
            for (AbsNode wireNode : portWires) {
                // Each downstream failure is caught and handed to its own node's exception
                // handling, so the remaining nodes on the port still receive the message.
                try {
                    wireNode.onMessage(messageToSend);
                } catch (Exception e) {
                    LOGGER.error("发送消息到输出端口 {} 的节点 {} 失败",
                            portIndex, wireNode.getId(), e);
                    handleNodeException(wireNode, e, messageToSend);
                }
            }
        }
    }

    /**
     * 执行命令
     *
     * @param message 消息
     * @return 消息列表
     */
    private List<Message> executeCommand(Message message) {
        // Exceptions from buildCommand are not caught here and reach onMessage's catch block.
        String fullCommand = buildCommand(message);
        LOGGER.info("exec节点{}, 执行命令信息:{}", this, fullCommand);

        if (useSpawn) {
            return executeWithSpawn(fullCommand, message);
        } else {
            return executeWithExec(fullCommand, message);
        }
    }

    /**
     * 使用Spawn模式执行命令
     *
     * @param fullCommand 完整命令
     * @param originalMsg 原始消息
     * @return 消息列表
     */
    private List<Message> executeWithSpawn(String fullCommand, Message originalMsg) {
        // Node-local id, starting at 1 for each instance; it is not the operating-system process
        // id.
        int pid = processCounter.incrementAndGet();
        Process process = null;
        ScheduledFuture<?> timeoutFuture = null;

        try {
            LOGGER.info("Spawn模式执行: {}", fullCommand);

            // 使用平台特定的命令解析
            String[] commandParts;
            if (isWindows) {
                commandParts = parseWindowsCommand(fullCommand);
            } else {
                commandParts = parseCommandArguments(fullCommand);
            }

            if (commandParts.length == 0) {
                throw new RuntimeException("无法解析命令: " + fullCommand);
            }

            ProcessBuilder processBuilder = new ProcessBuilder(commandParts);
            // The two streams are kept separate so stdout and stderr can go to different ports.
            processBuilder.redirectErrorStream(false);

            process = processBuilder.start();
            // Shared between the timeout task and this thread; when it is set, the return-code
            // message reports the signal instead of the exit code.
            AtomicBoolean killedByTimeout = new AtomicBoolean(false);
            final Process finalProcess = process;

            // 设置超时
            if (timer > 0) {
                // The task finds the process through activeProcesses by id and only acts when the
                // entry still exists, so after a normal finish or a kill it does nothing.
                timeoutFuture = timeoutExecutor.schedule(() -> {
                    ExecProcessInfo info = activeProcesses.get(pid);
                    if (info != null) {
                        killedByTimeout.set(true);
                        info.setKilledByTimeout(true);
                        info.kill("SIGTERM");
                    }
                }, timer, TimeUnit.MILLISECONDS);
            }

            // 读取输出
            CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(() -> {
                // The readers run on the shared pool, so both pipes keep draining while this
                // thread blocks in waitFor.
                try {
                    return readStreamWithEncodingDetection(finalProcess.getInputStream());
                } catch (IOException e) {
                    LOGGER.error("读取stdout失败", e);
                    return "";
                }
            }, executorService);

            CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    return readStreamWithEncodingDetection(finalProcess.getErrorStream());
                } catch (IOException e) {
                    LOGGER.error("读取stderr失败", e);
                    return "";
                }
            }, executorService);

            // 记录活动进程
            ExecProcessInfo processInfo = new ExecProcessInfo(process, timeoutFuture, pid,
                    stdoutFuture, stderrFuture, killedByTimeout.get());
            // Registration makes the process reachable by kill messages, by stop and by the
            // timeout task.
            activeProcesses.put(pid, processInfo);

            // 等待进程结束
            int exitCode = process.waitFor();

            // 取消超时任务
            if (timeoutFuture != null && !timeoutFuture.isDone()) {
                // cancel(false) does not interrupt a task that is already running.
                timeoutFuture.cancel(false);
            }

            // 收集输出
            String stdout = stdoutFuture.get();
            // Each get blocks until its reader reaches end of stream, which can come after waitFor
            // has returned.
            String stderr = stderrFuture.get();

            // 清理记录
            activeProcesses.remove(pid);

            // 创建结果消息
            Message stdoutMsg = createStdoutMessage(originalMsg, stdout);
            Message stderrMsg = createStderrMessage(originalMsg, stderr);
            // If the timeout task has fired, the report is the SIGTERM signal and the exit code is
            // ignored.
            Message rcMsg = createSpawnRcMessage(originalMsg, exitCode, killedByTimeout.get(), stderr);

            // Unlike exec mode, spawn mode sends all three messages even when stderr is empty.
            return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);

        } catch (Exception e) {
            LOGGER.error("Spawn执行发生错误", e);
            // The error is returned rather than rethrown, so onMessage records this run with the
            // success status and the error reaches only the output ports.
            return createErrorMessages(originalMsg, new RuntimeException("Spawn执行错误", e));
        } finally {
            // 确保进程被清理
            if (process != null && process.isAlive()) {
                // Reached with a live process only when an exception interrupted the normal path.
                // It calls destroy, and on Windows also destroyForcibly.
                process.destroy();
                if (isWindows) {
                    process.destroyForcibly();
                }
            }
            // Covers the exception path, where the cancel after waitFor was never reached.
            if (timeoutFuture != null && !timeoutFuture.isDone()) {
                timeoutFuture.cancel(false);
            }
        }
    }

    /**
     * 使用编码检测安全读取流内容
     *
     * @param inputStream 输入流
     * @return 字符串内容
     * @throws IOException
     */
    private String readStreamWithEncodingDetection(InputStream inputStream) throws IOException {
        // Each stream is read through a bound of maxBufferSize bytes, 10 MiB by default. Output
        // past that limit is read and discarded, so the process never blocks on a full pipe.
        byte[] bytes = IOUtils.toByteArray(new BoundedInputStream(inputStream, maxBufferSize));
        IOUtils.skip(inputStream, Long.MAX_VALUE);
        // Empty output skips decoding.
        if (bytes.length == 0) return "";

        // The charset is actually chosen by decodeBytes through scoring.
        return decodeBytes(bytes, Charset.defaultCharset());
    }

    /**
     * 解析Windows命令
     *
     * @param fullCommand 完整命令
     * @return 解析后的命令数组
     */
    private String[] parseWindowsCommand(String fullCommand) {
        // Built-in commands such as dir or echo, executables and scripts all run through
        // cmd.exe /c; there is no POSIX shell here.
        return new String[]{"cmd.exe", "/c", fullCommand};
    }

    /**
     * 智能解码字节流
     *
     * @param bytes      输入字节数组
     * @param defaultCharset 默认字符集
     * @return 解码后的字符串
     */
    private String decodeBytes(byte[] bytes, Charset defaultCharset) {
        // Candidates are tried in order. The first to score 95 or more is returned at once;
        // otherwise the highest scorer wins, and if none scores above 0 the bytes come back as a
        // hex dump.
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // 定义候选编码顺序
        String[] encodings = isWindows ?
                new String[]{"UTF-8", "GBK", "GB2312", "GB18030", Charset.defaultCharset().name(), "ISO-8859-1"} :
                new String[]{"UTF-8", Charset.defaultCharset().name(), "ISO-8859-1"};

        String bestResult = null;
        // Because of the strict comparison, a candidate scoring 0 never becomes bestResult.
        int bestScore = 0;

        for (String encoding : encodings) {
            try {
                // Decoding with String never throws on malformed bytes; it substitutes U+FFFD,
                // which scores as a bad character. That is how GBK output decoded as UTF-8 scores
                // low, so GBK is tried next on Windows. Only an unsupported charset name throws.
                String result = new String(bytes, encoding);
                int score = calculateTextQuality(result);

                // 如果质量很高，直接返回
                if (score >= 95) {
                    return result;
                }

                // 记录最佳结果
                if (score > bestScore) {
                    bestScore = score;
                    bestResult = result;
                }
            } catch (Exception e) {
                // 尝试下一个编码
            }
        }

        // 如果没有找到很好的编码，返回最佳结果
        return bestResult != null ? bestResult : bytesToHex(bytes);
    }

    /**
     * 计算文本质量分数 (0-100)
     */
    private int calculateTextQuality(String text) {
        if (StringUtils.isBlank(text)) {
            // Blank output scores 100, so it is returned by the first candidate.
            return 100; // 空文本认为是正常的
        }

        int goodChars = 0;
        // Only the first 150 characters are judged. For example, if 140 of 150 are good, the score
        // is 93, which is below 95, so later candidates are still tried.
        int sampleSize = Math.min(text.length(), 150); // 检查前150个字符

        for (int i = 0; i < sampleSize; i++) {
            char c = text.charAt(i);
            // 可打印ASCII字符或常见控制字符
            if ((c >= 32 && c <= 126) || c == '\n' || c == '\r' || c == '\t' ||
                    // 中文字符
                    (c >= 0x4E00 && c <= 0x9FFF) || c == 32) {
                goodChars++;
            }
        }

        // Integer division rounds down, and sampleSize is at least 1 because blank text returned
        // earlier.
        return (goodChars * 100) / sampleSize;
    }

    /**
     * 使用Exec模式执行命令
     *
     * @param fullCommand 完整命令
     * @param originalMsg 原始消息
     * @return 消息列表
     */
    private List<Message> executeWithExec(String fullCommand, Message originalMsg) {
        try {
            LOGGER.info("Exec模式执行: {}", fullCommand);

            // 通过系统Shell构建命令
            CommandLine cmdLine;

            if (isWindows) {
                // Windows: cmd /c "command"
                cmdLine = new CommandLine("cmd.exe");
                cmdLine.addArgument("/c");
                // With quoting handling off, commons-exec does not wrap the string in its own
                // quotes, so the whole command reaches the shell's -c or /c as one argument.
                cmdLine.addArgument(fullCommand, false);
            } else {
                // 类Unix系统
                String shell = "/bin/bash";
                // Only bash and sh are considered here; spawn mode also checks other shells and
                // whether the file can be executed.
                if (!new File(shell).exists()) {
                    shell = "/bin/sh";
                }

                cmdLine = new CommandLine(shell);
                cmdLine.addArgument("-c");
                cmdLine.addArgument(fullCommand, false);
            }

            DefaultExecutor executor = new DefaultExecutor();
            // With no exit values set, a non-zero exit code is returned as a normal result instead
            // of raising ExecuteException.
            executor.setExitValues(null); // 允许任何退出码

            // 设置工作目录为当前目录
            executor.setWorkingDirectory(new File(System.getProperty("user.dir")));

            // 设置超时
            ExecuteWatchdog watchdog = null;
            if (timer > 0) {
                // The watchdog takes milliseconds and destroys the process once timer has elapsed.
                watchdog = new ExecuteWatchdog(timer);
                executor.setWatchdog(watchdog);
            }

            // 设置流处理器
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // Output is buffered fully in memory and decoded only after the process ends.
            PumpStreamHandler streamHandler = new PumpStreamHandler(stdout, stderr);
            executor.setStreamHandler(streamHandler);

            // 执行命令
            ExecuteException executeException = null;
            int exitCode;
            try {
                // Blocks until the process ends.
                exitCode = executor.execute(cmdLine);
            } catch (ExecuteException e) {
                // The exit value and the exception are kept so the return-code message can carry
                // the failure details.
                exitCode = e.getExitValue();
                executeException = e;
            }

            // 处理输出编码
            String stdoutStr = processOutput(stdout.toByteArray());
            String stderrStr = processOutput(stderr.toByteArray());

            return createExecResultMessages(originalMsg, stdoutStr, stderrStr, exitCode, executeException);

        } catch (Exception e) {
            LOGGER.error("执行exec命令失败", e);
            // As in spawn mode, the error becomes result messages and is not rethrown to
            // onMessage.
            return createErrorMessages(originalMsg, new RuntimeException("执行命令失败", e));
        }
    }

    /**
     * 创建Exec模式的结果消息
     *
     * @param originalMsg       原始消息
     * @param stdoutStr         标准输出字符串
     * @param stderrStr         错误输出字符串
     * @param exitCode          退出码
     * @param executeException  执行异常
     * @return 消息列表
     */
    private List<Message> createExecResultMessages(Message originalMsg, String stdoutStr,
                                                   String stderrStr, int exitCode,
                                                   ExecuteException executeException) {
        // Stdout is always sent, even as empty text, while stderr is sent only when it has
        // content, so port 1 stays silent on a clean run.
        Message stdoutMsg = createStdoutMessage(originalMsg, stdoutStr);
        // stderr有内容时才创建stderr消息
        Message stderrMsg = null;
        if (StringUtils.isNotEmpty(stderrStr)) {
            stderrMsg = createStderrMessage(originalMsg, stderrStr);
        }

        Message rcMsg;
        if (executeException != null) {
            rcMsg = createExecRcMessage(originalMsg, exitCode, stderrStr, executeException);
        } else {
            // Without an ExecuteException, the map holds only the code, even for a non-zero exit.
            rcMsg = createSuccessRcMessage(originalMsg, exitCode);
        }

        return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);
    }

    /**
     * 创建成功的返回码消息
     *
     * @param originalMsg 原始消息
     * @param exitCode 退出码
     * @return 返回码消息
     */
    private Message createSuccessRcMessage(Message originalMsg, int exitCode) {
        Message msg = originalMsg.clone();

        if (oldRc) {
            // For example, exit code 2 gives the text "2" with oldRc, or {"code":2} without it.
            msg.setPayload(Message.EnumDataType.TEXT, String.valueOf(exitCode));
        } else {
            Map<String, Object> rcInfo = new HashMap<>();
            rcInfo.put("code", exitCode);
            msg.setPayload(Message.EnumDataType.JSON, rcInfo);
        }

        return msg;
    }

    /**
     * 创建exec执行失败的返回码消息
     *
     * @param originalMsg 原始消息
     * @param exitCode 退出码
     * @param stderr 错误输出
     * @param executeException 执行异常
     * @return 返回码消息
     */
    private Message createExecRcMessage(Message originalMsg, int exitCode, String stderr, ExecuteException executeException) {
        Message msg = originalMsg.clone();

        if (oldRc) {
            msg.setPayload(Message.EnumDataType.TEXT, String.valueOf(exitCode));
        } else {
            Map<String, Object> rcInfo = new HashMap<>();
            rcInfo.put("code", exitCode);

            // 构建更详细的错误消息
            StringBuilder errorMessage = new StringBuilder();
            // The message combines the exception text with stderr. For example, "Command failed:
            // X" and stderr "not found" give "Command failed: X\nnot found".
            errorMessage.append("Command failed: ").append(executeException.getMessage());

            // 如果有stderr内容，添加到错误消息中
            if (StringUtils.isNotBlank(stderr)) {
                errorMessage.append("\n").append(stderr);
            }

            rcInfo.put("message", errorMessage.toString());
            msg.setPayload(Message.EnumDataType.JSON, rcInfo);
        }

        return msg;
    }

    /**
     * 创建spawn模式的返回码消息
     *
     * @param originalMsg 原始消息
     * @param exitCode 退出码
     * @param killedByTimeout 是否被超时杀死
     * @param stderr 错误输出
     * @return 返回码消息
     */
    private Message createSpawnRcMessage(Message originalMsg, int exitCode, boolean killedByTimeout, String stderr) {
        Message msg = originalMsg.clone();

        if (oldRc) {
            if (killedByTimeout) {
                // A timed-out run has no usable code, so oldRc mode sends the literal text "null".
                msg.setPayload(Message.EnumDataType.TEXT, "null");
            } else {
                msg.setPayload(Message.EnumDataType.TEXT, String.valueOf(exitCode));
            }
        } else {
            Map<String, Object> rcInfo = new HashMap<>();
            if (killedByTimeout) {
                // Timeout gives {"code":null,"signal":"SIGTERM"}. Otherwise, for example, exit 1
                // with stderr "not found" gives {"code":1,"message":"not found"}, while exit 0
                // gives only the code.
                rcInfo.put("code", null);
                rcInfo.put("signal", "SIGTERM");
            } else {
                rcInfo.put("code", exitCode);

                // 退出码非0且有stderr内容时，添加到message字段
                if (exitCode != 0 && StringUtils.isNotBlank(stderr)) {
                    rcInfo.put("message", stderr);
                }
            }
            msg.setPayload(Message.EnumDataType.JSON, rcInfo);
        }

        return msg;
    }

    /**
     * 处理输出编码
     *
     * @param bytes 输入字节数组
     * @return 处理后的字符串
     */
    private String processOutput(byte[] bytes) {
        // Empty output becomes "" without going through charset scoring.
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // 使用编码检测
        return decodeBytes(bytes, Charset.defaultCharset());
    }

    /**
     * 检查是否是有效的UTF-8
     *
     * @param bytes 输入字节数组
     * @return 如果是有效的UTF-8，则返回true，否则返回false
     */
    private boolean isValidUTF8(byte[] bytes) {
        try {
            // 尝试作为UTF-8解码和重新编码
            String test = new String(bytes, StandardCharsets.UTF_8);
            byte[] reencoded = test.getBytes(StandardCharsets.UTF_8);
            return Arrays.equals(bytes, reencoded);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 安全的字节转十六进制字符串
     *
     * @param bytes 输入字节数组
     * @return 十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative byte as its unsigned value, so {0x0A, (byte) 0xFF} becomes
            // "0A FF" once the trailing space is trimmed.
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }

    /**
     * 解析命令参数
     *
     * @param command 命令字符串
     * @return 解析后的命令参数数组
     */
    private String[] parseCommandArguments(String command) {
        // 使用Shell方式执行
        String shell = getAvailableShell();
        // Wrapping in shell -c means pipes, redirects and quoting in the command behave as they
        // would in a terminal.
        return new String[]{shell, "-c", command};
    }

    /**
     * 获取可用的Shell
     *
     * @return 可用的Shell
     */
    private String getAvailableShell() {
        // 优先使用bash，然后是sh
        String[] shells = {"/bin/bash", "/bin/sh", "/bin/zsh", "/bin/ksh"};
        for (String shell : shells) {
            File shellFile = new File(shell);
            // The first shell that exists and is executable wins; if none does, a bare "sh" is
            // left for ProcessBuilder to find on PATH.
            if (shellFile.exists() && shellFile.canExecute()) {
                return shell;
            }
        }
        return "sh"; // 最后回退
    }

    /**
     * 构建命令字符串
     *
     * @param message 消息
     * @return 命令字符串
     */
    private String buildCommand(Message message) {
        // The parts come in a fixed order: command, escaped value, append. For example, command
        // "echo", addpay "true", payload "a b" and append "> out.txt" give echo 'a b' > out.txt on
        // Unix.
        StringBuilder cmdBuilder = new StringBuilder(command);

        // 处理addpay逻辑
        String addPayStr = addPay;
        // Only "true" means the payload; any other value but empty, "false" or "null" is a
        // property path.
        if ("true".equalsIgnoreCase(addPayStr)) {
            addPayStr = "payload";
        }

        if (ObjectUtil.isNotEmpty(addPayStr) &&
                !"false".equalsIgnoreCase(addPayStr) &&
                !"null".equalsIgnoreCase(addPayStr)) {
            Object payload = PropertyUtils.getValueByProperty(message, addPayStr);
            // An empty looked-up value appends nothing.
            if (ObjectUtil.isNotEmpty(payload)) {
                cmdBuilder.append(" ").append(escapeArgument(payload.toString()));
            }
        }

        if (StringUtils.isNotBlank(append)) {
            cmdBuilder.append(" ").append(append);
        }

        return cmdBuilder.toString();
    }

    /**
     * 转义参数
     */
    private String escapeArgument(String argument) {
        // A whitespace-only value returns "", leaving only the separating space in the command.
        if (StringUtils.isBlank(argument)) return "";

        // 仅包含普通字符时无需引号
        if (argument.matches("[A-Za-z0-9_@+=:,./-]+")) {
            // Values made only of letters, digits and _@+=:,./- are passed unquoted.
            return argument;
        }

        if (isWindows) {
            // cmd中双引号内的特殊字符按字面处理，内部双引号成对书写
            return "\"" + argument.replace("\"", "\"\"") + "\"";
        }

        // 单引号内的内容不会被Shell解释，内部单引号单独转义
        return "'" + argument.replace("'", "'\\''") + "'";
    }


    /**
     * 处理kill命令
     *
     * @param message 消息
     * @return 消息
     */
    private Message handleKillCommand(Message message) {
        // The message passed in is modified and returned as the result. A "kill" value starting
        // with SIG, in any case, becomes the signal name, and anything else falls back to SIGTERM.
        try {
            Object pidObj = message.getProp("pid");
            String killSignal = "SIGTERM";

            Object killObj = message.getProp("kill");
            if (killObj != null && killObj.toString().toUpperCase().startsWith("SIG")) {
                killSignal = killObj.toString().toUpperCase();
            }

            String resultMessage;
            if (pidObj != null) {
                // 杀死指定PID的进程
                try {
                    // The "pid" property is matched against the node-local ids from
                    // processCounter, not against operating-system process ids.
                    int pid = Integer.parseInt(pidObj.toString());
                    boolean killed = killSpawnProcess(pid, killSignal);
                    resultMessage = killed ?
                            String.format("成功终止Spawn进程 %d (信号: %s)", pid, killSignal) :
                            String.format("Spawn进程 %d 不存在或已终止", pid);
                } catch (NumberFormatException e) {
                    resultMessage = "无效的进程ID格式: " + pidObj;
                }
            } else {
                // 杀死所有Spawn进程
                int killedCount = killAllSpawnProcesses();
                resultMessage = String.format("已终止 %d 个活跃的Spawn进程", killedCount);
            }

            message.setPayload(Message.EnumDataType.TEXT, resultMessage);
            return message;

        } catch (Exception e) {
            LOGGER.error("处理kill命令失败", e);
            // Failures still return the message, now carrying the error text, so onMessage sends
            // it on port 0.
            message.setPayload(Message.EnumDataType.TEXT, "处理kill命令失败: " + e.getMessage());
            return message;
        }
    }

    /**
     * 终止所有Spawn进程
     *
     * @return 被终止的进程数量
     */
    private int killAllSpawnProcesses() {
        int killedCount = 0;
        // Takes a copy of the ids present at call time; processes registered later are not killed.
        List<Integer> pids = new ArrayList<>(activeProcesses.keySet());

        for (Integer pid : pids) {
            if (killSpawnProcess(pid, "SIGTERM")) {
                killedCount++;
            }
        }

        LOGGER.info("已杀死 {} 个Spawn进程", killedCount);
        return killedCount;
    }

    /**
     * 终止指定进程
     *
     * @param pid 进程ID
     * @param signal 信号量
     * @return 是否成功终止
     */
    private boolean killSpawnProcess(int pid, String signal) {
        ExecProcessInfo processInfo = activeProcesses.get(pid);
        // Returns false for unknown ids and for processes that have already exited.
        if (processInfo != null && processInfo.getProcess().isAlive()) {
            try {
                processInfo.kill(signal);

                // On Windows, a process still alive after kill is forcibly destroyed.
                if (isWindows && processInfo.getProcess().isAlive()) {
                    processInfo.getProcess().destroyForcibly();
                }

                // Removing the entry here makes the spawn thread's own removal a no-op. That
                // thread still returns from waitFor and sends its three results, reporting an exit
                // code because the timeout flag stays unset.
                activeProcesses.remove(pid);
                LOGGER.info("成功杀死Spawn进程[PID:{}], 信号: {}", pid, signal);
                return true;
            } catch (Exception e) {
                LOGGER.error("杀死进程[PID:{}]失败", pid, e);
                return false;
            }
        }
        return false;
    }
}
