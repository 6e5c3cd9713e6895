/*
 * Runs a configured shell command for each incoming message and routes the outcome to three output
 * ports: port 0 gets stdout text, port 1 stderr text and port 2 the return code. onMessage builds
 * the command line from the configured command, an optional escaped value read from the message
 * and an appended string. It then hands the command either to the spawn path (ProcessBuilder,
 * tracked in activeProcesses so it can be killed later) or to the exec path (Apache Commons Exec
 * with an optional watchdog). Captured bytes from either path become text by trying several
 * charsets and keeping the first whose sample looks printable enough. A message carrying a kill
 * property terminates tracked spawn processes instead, and stop does the same for all of them;
 * every other message writes one row to the iiot_ruleengine_execute_log record set, whether it
 * succeeds or fails.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.ExecProcessInfo;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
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
 * 命令执行节点
 */
public class RuleEngineExecNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecNode.class);

    /**
     * Base command text, trimmed; buildCommand appends the message value and the append string
     * after it.
     */
    private String command;
    /**
     * Raw addpay setting, kept untrimmed; buildCommand turns "true" into payload and otherwise
     * treats it as a property path unless it is empty, "false" or "null".
     */
    private String addPay;
    private String append;
    /**
     * Chooses executeWithSpawn when true and executeWithExec when false, for every message this
     * node handles.
     */
    private boolean useSpawn;
    /**
     * Timeout in milliseconds; zero or less disables the timeout on both execution paths.
     */
    private long timer;
    /**
     * When true, the return-code message carries the exit code as plain text instead of a JSON
     * map.
     */
    private boolean oldRc;
    private boolean winHide;

    /**
     * Per-node sequence that hands out the keys of activeProcesses; these ids are not
     * operating-system process ids, so a kill request's pid must be one of the values this counter
     * produced.
     */
    private final AtomicInteger processCounter = new AtomicInteger(0);

    /**
     * Shared by all node instances; runs the stdout and stderr reader tasks of spawned processes.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * One thread shared by every node instance fires all spawn timeouts, so timeout tasks run one
     * after another.
     */
    private static final ScheduledExecutorService timeoutExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Spawned processes keyed by processCounter id, read by the timeout task and by kill requests;
     * an entry is added after the process starts and removed on normal completion or a successful
     * kill.
     */
    private final Map<Integer, ExecProcessInfo> activeProcesses = new ConcurrentHashMap<>();

    private final boolean isWindows;
    /**
     * Per-stream byte cap applied by readStreamWithEncodingDetection on the spawn path; the exec
     * path buffers its output without this cap.
     */
    private final int maxBufferSize;
    private static final int DEFAULT_MAX_BUFFER_SIZE = 10 * 1024 * 1024;


    public RuleEngineExecNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        // A missing settings map or key yields the default given here, because Commons MapUtils
        // returns the default for a null map or absent key.
        this.command = MapUtils.getString(settings, "command", "").trim();
        this.addPay = MapUtils.getString(settings, "addpay", "");
        this.append = MapUtils.getString(settings, "append", "").trim();
        this.useSpawn = MapUtils.getBooleanValue(settings, "useSpawn", false);
        // Configured in seconds; for example 5 becomes 5000, the millisecond unit expected by the
        // scheduler and by ExecuteWatchdog.
        this.timer =  MapUtils.getLongValue(settings, "timer", 0) * 1000;
        this.oldRc = MapUtils.getBooleanValue(settings, "oldRc", false);
        this.winHide = MapUtils.getBooleanValue(settings, "winHide", true);

        // Decided once per node from os.name; it selects cmd.exe over a POSIX shell, the charset
        // candidates, the escaping rules and the forced destroy after a kill.
        this.isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
        this.maxBufferSize = MapUtils.getInteger(settings, "maxBufferSize", DEFAULT_MAX_BUFFER_SIZE);
    }

    /**
     * 注册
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
        // An inactive node logs and returns without calling super.start.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】命令执行节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        // Tracked spawn processes are signalled before the base stop runs; exec-mode processes are
        // never tracked and are not touched here.
        killAllSpawnProcesses();
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // Returns a clone so callers never modify the incoming message.
        return message.clone();
    }

    /**
     * 消息处理
     * <p>返回消息至输出端口0,1,2
     */
    @Override
    public void onMessage(Message message) {
        // Inactive nodes drop messages silently, with no output and no log row.
        if (!getActive()) {
            return;
        }
        LOGGER.info("exec节点:【{}】, 初始message信息:{}", getFlowName() + "_" + getName(), message);

        RuntimeContext context = getRuntimeContext();
        Meta meta = context.getMeta();
        // Every message other than a kill request adds one row to this record set, on success and
        // on failure alike.
        RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
        Map<String, Object> exeLogMap = new HashMap<>();
        exeLogMap.put("rule_engine_current_version_id", getFlowCurrentVersionId());
        exeLogMap.put("rule_engine_id", getFlowId());
        exeLogMap.put("rule_engine_name", getFlowName());
        exeLogMap.put("rule_engine_node_id", getId());
        exeLogMap.put("rule_engine_node_name", getName());
        exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());

        Date dateNodeExeStartTime = new Date();
        exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
        context.setCurrentNode(this);

        // The incoming message stays untouched for the message_in column; all outputs are built
        // from clones of this copy.
        Message newMessage = message.clone();
        try {
            // 检查是否是kill命令
            if (newMessage.getProps().containsKey("kill")) {
                // A kill request skips command execution, complete() and the execution log; only
                // port 0 receives the result text.
                Message killResult = handleKillCommand(newMessage);
                // 发送kill结果到第一个端口
                sendToOutputPorts(Arrays.asList(killResult, null, null));
                return;
            }

            // The spawn and exec paths catch their own exceptions and return an error triple, so
            // such failures reach the ports through this branch and are logged with SUCCEED; the
            // catch below sees exceptions from buildCommand, complete and the logging itself.
            List<Message> resultMessages = executeCommand(newMessage);
            // 发送到输出端口
            sendToOutputPorts(resultMessages);

            complete(newMessage);

            exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            // 计算耗时（毫秒）
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            // Milliseconds between the two timestamps; a start at 12:00:00.100 and an end at
            // 12:00:00.350 gives 250.
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【成功】", getName()));
            exeLogMap.put("error_message", "success");
            exeLogMap.put("message_in", CommonUtils.substr(message.format()));
            exeLogMap.put("message_out", CommonUtils.substr(newMessage.format()));
            exeLogRs.create(exeLogMap);
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息异常",
                    getFlowName(), getFlowId(), getName(), getId(), e);
            exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            // 计算耗时（毫秒）
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【失败】", getName()));
            // The full stack trace of the failure is stored, passed through CommonUtils.substr
            // like the message columns.
            exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
            exeLogMap.put("message_in", CommonUtils.substr(message.format()));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");
            exeLogRs.create(exeLogMap);

            String errName = "MessageProcessError";
            String errMessage = String.format("处理消息【%s】发生异常", message.format());
            String errStack = ExceptionUtils.getStackTrace(e);
            // 错误打印
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);

            // 发送错误到所有端口
            List<Message> errorMessages = createErrorMessages(newMessage, e);
            sendToOutputPorts(errorMessages);

            // 处理节点异常（错误捕获节点）
            handleNodeException(this, e, newMessage);
        }
    }

    /**
     * 创建错误消息
     */
    private List<Message> createErrorMessages(Message originalMsg, Exception e) {
        // Builds the three-port triple for failures; a null exception message becomes an empty
        // stderr payload but reads "System error: null" in the rc map.
        Message stdoutMsg = createStdoutMessage(originalMsg, "");
        Message stderrMsg = createStderrMessage(originalMsg, e.getMessage());
        Message rcMsg = originalMsg.clone();
        Map<String, Object> rcInfo = new HashMap<>();
        rcInfo.put("code", -1);
        rcInfo.put("message", "System error: " + e.getMessage());
        rcMsg.setPayload(EnumDataType.JSON, rcInfo);

        return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);
    }

    /**
     * 创建标准输出消息
     */
    private Message createStdoutMessage(Message originalMsg, String stdout) {
        // Each output is a fresh clone, so the three ports never share one instance; null text
        // becomes an empty payload.
        Message msg = originalMsg.clone();
        // 标准输出作为文本payload
        msg.setPayload(EnumDataType.TEXT, stdout != null ? stdout : "");
        return msg;
    }

    /**
     * 创建标准错误消息
     */
    private Message createStderrMessage(Message originalMsg, String stderr) {
        // Same as createStdoutMessage; kept separate so each port has its own builder.
        Message msg = originalMsg.clone();
        // 标准错误作为文本payload
        msg.setPayload(EnumDataType.TEXT, stderr != null ? stderr : "");
        return msg;
    }

    /**
     * 发送到输出端口
     */
    private void sendToOutputPorts(List<Message> messages) {
        // With no wires nothing is sent, error outputs included.
        if (CollUtil.isEmpty(this.getWires())) {
            return;
        }

        // 发送到正确的端口
        for (int portIndex = 0; portIndex < Math.min(3, getWires().size()); portIndex++) {
            // Only the first three ports are used, and the list must hold at least min(3, wire
            // count) entries; each caller passes exactly three. A null entry, such as the exec
            // path's missing stderr message, leaves that port silent.
            Message messageToSend = messages.get(portIndex);
            if (ObjectUtil.isEmpty(messageToSend)) {
                continue;
            }

            List<AbsNode> portWires = getWires().get(portIndex);
            if (!CollUtil.isEmpty(portWires)) {
                for (AbsNode wireNode : portWires) {
                    try {
                        // A failure in one downstream node is logged and handed to
                        // handleNodeException, and the loop carries on with the remaining nodes
                        // and ports.
                        wireNode.onMessage(messageToSend);
                    } catch (Exception e) {
                        LOGGER.error("规则引擎【{}({})】节点【{}({})】发送消息到端口【{}】异常",
                                getFlowName(), getFlowId(), getName(), getId(), portIndex, e);
                        handleNodeException(wireNode, e, messageToSend);
                    }
                }
            }
        }
    }

    /**
     * 执行命令
     */
    private List<Message> executeCommand(Message message) {
        // Message values are folded into the command text before either execution path sees it.
        String fullCommand = buildCommand(message);

        if (useSpawn) {
            return executeWithSpawn(fullCommand, message);
        } else {
            return executeWithExec(fullCommand, message);
        }
    }

    /**
     * 使用Spawn模式执行命令
     */
    private List<Message> executeWithSpawn(String fullCommand, Message originalMsg) {
        // Ids start at 1 and grow for the lifetime of this node instance.
        int pid = processCounter.incrementAndGet();
        Process process = null;
        ScheduledFuture<?> timeoutFuture = null;

        try {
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
            // stdout and stderr stay separate pipes, each drained by its own reader task below.
            processBuilder.redirectErrorStream(false);
            process = processBuilder.start();

            // Set by the timeout task so the return-code message can report a timeout kill instead
            // of the exit code.
            AtomicBoolean killedByTimeout = new AtomicBoolean(false);
            final Process finalProcess = process;
            // 如果设置了超时，启动超时任务
            if (timer > 0) {
                // The task acts only if the id is still in activeProcesses, so a process whose
                // entry was already removed is not signalled.
                timeoutFuture = timeoutExecutor.schedule(() -> {
                    ExecProcessInfo info = activeProcesses.get(pid);
                    if (info != null) {
                        killedByTimeout.set(true);
                        info.setKilledByTimeout(true);
                        info.kill("SIGTERM");
                    }
                }, timer, TimeUnit.MILLISECONDS);
            }

            // Both streams are read concurrently while waitFor blocks; reading them only after
            // waitFor could stall a process that fills a pipe buffer.
            CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    return readStreamWithEncodingDetection(finalProcess.getInputStream());
                } catch (IOException e) {
                    LOGGER.error("规则引擎【{}({})】节点【{}({})】读取stdout失败",
                            getFlowName(), getFlowId(), getName(), getId(), e);
                    return "";
                }
            }, executorService);

            CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    return readStreamWithEncodingDetection(finalProcess.getErrorStream());
                } catch (IOException e) {
                    LOGGER.error("规则引擎【{}({})】节点【{}({})】读取stderr失败",
                            getFlowName(), getFlowId(), getName(), getId(), e);
                    return "";
                }
            }, executorService);

            // 记录进程信息
            ExecProcessInfo processInfo = new ExecProcessInfo(process, timeoutFuture, pid, stdoutFuture, stderrFuture, killedByTimeout.get());
            // Registered so kill requests and the timeout task can find the process by its id.
            activeProcesses.put(pid, processInfo);

            // 等待进程完成
            int exitCode = process.waitFor();

            // 取消超时任务
            if (timeoutFuture != null && !timeoutFuture.isDone()) {
                // cancel(false) leaves an already running timeout task to finish rather than
                // interrupting it.
                timeoutFuture.cancel(false);
            }

            // 获取输出结果
            String stdout = stdoutFuture.get();
            // get() waits until each reader has reached end of stream and returned its decoded
            // text.
            String stderr = stderrFuture.get();

            // 从活跃进程中移除
            activeProcesses.remove(pid);

            // 创建结果消息
            Message stdoutMsg = createStdoutMessage(originalMsg, stdout);
            Message stderrMsg = createStderrMessage(originalMsg, stderr);
            // The timeout flag decides whether the return code reports the exit value or a SIGTERM
            // termination.
            Message rcMsg = createSpawnRcMessage(originalMsg, exitCode,
                    killedByTimeout.get(), stderr);

            return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);

        } catch (Exception e) {
            LOGGER.error("规则引擎【{}({})】节点【{}({})】Spawn执行发生错误",
                    getFlowName(), getFlowId(), getName(), getId(), e);
            // Any failure, including an InterruptedException from waitFor, becomes the error
            // triple wrapped with a spawn-specific message.
            return createErrorMessages(originalMsg,
                    new RuntimeException("Spawn执行错误", e));
        } finally {
            // Runs after errors too: a process still alive here is destroyed, and on Windows also
            // forcibly destroyed.
            if (process != null && process.isAlive()) {
                process.destroy();
                if (isWindows) {
                    process.destroyForcibly();
                }
            }
            if (timeoutFuture != null && !timeoutFuture.isDone()) {
                timeoutFuture.cancel(false);
            }
        }
    }

    /**
     * 带编码检测的流读取
     */
    private String readStreamWithEncodingDetection(InputStream inputStream) throws IOException {
        // Output is capped at maxBufferSize bytes per stream, 10 MiB by default. Bytes past the
        // cap are read and discarded so the process never blocks on a full pipe.
        byte[] bytes = IOUtils.toByteArray(
                new BoundedInputStream(inputStream, maxBufferSize));
        IOUtils.skip(inputStream, Long.MAX_VALUE);

        // Empty output skips charset detection entirely.
        if (bytes.length == 0) {
            return "";
        }

        // The capped bytes go through the same charset scoring as exec-mode output.
        return decodeBytes(bytes, Charset.defaultCharset());
    }

    private String[] parseWindowsCommand(String fullCommand) {
        // Windows 命令处理
        String[] basicCommands = {"dir", "echo", "copy", "del", "move", "mkdir", "rmdir", "type"};
        // Only the first whitespace-separated word is inspected, lowercased; "Dir C:\temp" gives
        // "dir".
        String firstWord = fullCommand.trim().split("\\s+")[0].toLowerCase();

        // Each branch returns the same array, cmd.exe /c followed by the whole command, so a
        // Windows spawn always runs through cmd.exe.
        if (Arrays.asList(basicCommands).contains(firstWord)) {
            // 基本命令需要通过 cmd.exe 执行
            return new String[]{"cmd.exe", "/c", fullCommand};
        } else if (firstWord.endsWith(".exe") || firstWord.endsWith(".bat") || firstWord.endsWith(".cmd")) {
            // 可执行文件，同样通过 cmd.exe 执行
            return new String[]{"cmd.exe", "/c", fullCommand};
        } else {
            // 检查第一个词是否是存在的可执行文件
            try {
                // The first word is treated as a path relative to the working directory. If it is
                // an existing executable file, the command is also run through cmd.exe.
                File exeFile = new File(firstWord);
                // A relative name resolves against the JVM working directory.
                if (exeFile.exists() && exeFile.canExecute()) {
                    return new String[]{"cmd.exe", "/c", fullCommand};
                }
            } catch (Exception e) {
                // 不是文件，可能是命令参数
            }

            // 其他情况通过 cmd.exe 执行
            return new String[]{"cmd.exe", "/c", fullCommand};
        }
    }

    private String decodeBytes(byte[] bytes, Charset defaultCharset) {
        if (bytes == null || bytes.length == 0) return "";

        // 平台特定的编码候选列表
        String[] encodings;
        // Candidates are tried in this order; the default charset may repeat an earlier entry,
        // which just decodes the bytes again.
        if (isWindows) {
            encodings = new String[]{"UTF-8", "GBK", "GB2312", "GB18030", Charset.defaultCharset().name(), "ISO-8859-1"};
        } else {
            encodings = new String[]{"UTF-8", Charset.defaultCharset().name(), "ISO-8859-1"};
        }

        // bestScore starts at 0 and only a strictly higher score replaces the result, so when
        // every candidate scores 0 the bytes come back as hex from bytesToHex.
        String bestResult = null;
        int bestScore = 0;

        for (String encoding : encodings) {
            try {
                // An unknown charset name throws UnsupportedEncodingException, which the catch
                // below swallows before the next candidate is tried.
                String result = new String(bytes, encoding);
                int score = calculateTextQuality(result);

                // The first candidate reaching 95 wins outright; 144 good characters in a
                // 150-character sample give 96, so UTF-8 text is usually accepted on the first
                // try.
                if (score >= 95) { // 质量很好，直接返回
                    return result;
                }

                // Below 95 the highest-scoring decoding is kept, with earlier candidates winning
                // ties.
                if (score > bestScore) {
                    bestScore = score;
                    bestResult = result;
                }
            } catch (Exception e) {
                // 忽略解码异常，尝试下一个编码
            }
        }

        // 如果找到了可接受的结果，返回它；否则返回十六进制
        return (bestResult != null) ? bestResult : bytesToHex(bytes);
    }

    private int calculateTextQuality(String text) {
        // Blank text counts as perfect, so whitespace-only output is accepted by the first
        // candidate.
        if (StringUtils.isBlank(text)) return 100;

        int goodChars = 0;
        // Only the first 150 characters are scored; a 10-character text is scored on all 10.
        int sampleSize = Math.min(text.length(), 150);

        for (int i = 0; i < sampleSize; i++) {
            // Printable ASCII, CR, LF, tab and the CJK Unified Ideographs block count as good;
            // replacement characters from a wrong decoding, accented Latin letters and other
            // scripts count as bad.
            char c = text.charAt(i);
            // 计算可打印字符（ASCII范围 + 中文等）
            if ((c >= 32 && c <= 126) || c == '\n' || c == '\r' || c == '\t' ||
                    c == ' ' || (c >= 0x4E00 && c <= 0x9FFF)) {
                goodChars++;
            }
        }

        // Integer percentage rounded down; 149 good of 150 gives 99, and 0 good gives 0.
        return (goodChars * 100) / sampleSize;
    }

    /**
     * 使用Exec模式执行命令
     */
    private List<Message> executeWithExec(String fullCommand, Message originalMsg) {
        try {
            CommandLine cmdLine;
            if (isWindows) {
                // On Windows the whole command is a single argument after /c, so cmd.exe parses
                // pipes, redirections and variables in it.
                cmdLine = new CommandLine("cmd.exe");
                cmdLine.addArgument("/c");
                cmdLine.addArgument(fullCommand, false); // 不进行参数处理
            } else {
                // Prefers bash and falls back to /bin/sh when bash is absent; unlike
                // getAvailableShell this path never looks for zsh or ksh.
                String shell = "/bin/bash";
                if (!new File(shell).exists()) {
                    shell = "/bin/sh";
                }
                cmdLine = new CommandLine(shell);
                cmdLine.addArgument("-c");
                // Added with quoting disabled so the whole command reaches the shell unchanged as
                // the one argument after -c.
                cmdLine.addArgument(fullCommand, false);
            }

            DefaultExecutor executor = new DefaultExecutor();
            // With null exit values commons-exec treats no exit code as a failure, so a non-zero
            // code normally comes back from execute instead of an ExecuteException.
            executor.setExitValues(null);

            // 设置工作目录
            executor.setWorkingDirectory(new File(System.getProperty("user.dir")));

            // 设置超时
            ExecuteWatchdog watchdog = null;
            if (timer > 0) {
                // The watchdog destroys the process once timer milliseconds have passed since it
                // started.
                watchdog = new ExecuteWatchdog(timer);
                executor.setWatchdog(watchdog);
            }

            // 准备输出流
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // Both streams are collected entirely in memory until the process ends.
            PumpStreamHandler streamHandler = new PumpStreamHandler(stdout, stderr);
            executor.setStreamHandler(streamHandler);

            // 执行命令
            int exitCode = -1;
            ExecuteException executeException = null;
            try {
                exitCode = executor.execute(cmdLine);
            } catch (ExecuteException e) {
                // When an ExecuteException is thrown, its exit value is kept and the exception
                // selects the error form of the return-code message.
                exitCode = e.getExitValue();
                executeException = e;
            }

            // 使用编码检测器来处理输出
            String stdoutStr = processOutput(stdout.toByteArray());
            // Each stream is decoded on its own, so stdout and stderr may end up with different
            // charsets.
            String stderrStr = processOutput(stderr.toByteArray());

            return createExecResultMessages(originalMsg, stdoutStr, stderrStr,
                    exitCode, executeException);

        } catch (Exception e) {
            LOGGER.error("规则引擎【{}({})】节点【{}({})】执行exec命令失败",
                    getFlowName(), getFlowId(), getName(), getId(), e);
            // Reached, for example, when the shell cannot be started; the result is the same error
            // triple used elsewhere.
            return createErrorMessages(originalMsg,
                    new RuntimeException("执行命令失败", e));
        }
    }

    /**
     * 创建执行结果消息
     */
    private List<Message> createExecResultMessages(Message originalMsg, String stdoutStr,
                                                   String stderrStr, int exitCode,
                                                   ExecuteException executeException) {
        // Stdout always yields a message, empty text included.
        Message stdoutMsg = createStdoutMessage(originalMsg, stdoutStr);
        Message stderrMsg = null;
        // Empty stderr yields null, so port 1 stays silent here, whereas the spawn path always
        // sends a stderr message.
        if (StringUtils.isNotEmpty(stderrStr)) {
            stderrMsg = createStderrMessage(originalMsg, stderrStr);
        }

        Message rcMsg;
        // The exception, not the exit code, chooses the error form; a non-zero code without an
        // exception still gets the plain form.
        if (executeException != null) {
            rcMsg = createExecRcMessage(originalMsg, exitCode, stderrStr, executeException);
        } else {
            rcMsg = createSuccessRcMessage(originalMsg, exitCode);
        }

        return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);
    }

    /**
     * 创建成功时的返回码消息
     */
    private Message createSuccessRcMessage(Message originalMsg, int exitCode) {
        Message msg = originalMsg.clone();
        // Exit code 0 gives the text "0" in oldRc mode and {code: 0} otherwise.
        if (oldRc) {
            // oldRc模式：直接使用文本格式
            msg.setPayload(EnumDataType.TEXT, String.valueOf(exitCode));
        } else {
            // 使用JSON结构
            Map<String, Object> rcInfo = new HashMap<>();
            rcInfo.put("code", exitCode);
            msg.setPayload(EnumDataType.JSON, rcInfo);
        }
        return msg;
    }

    /**
     * 创建执行错误时的返回码消息
     */
    private Message createExecRcMessage(Message originalMsg, int exitCode, String stderr,
                                        ExecuteException executeException) {
        // In JSON mode the message reads "Command failed: " plus the exception text, followed by
        // stderr on a new line when stderr is not blank.
        Message msg = originalMsg.clone();
        if (oldRc) {
            // oldRc模式：直接使用文本格式
            msg.setPayload(EnumDataType.TEXT, String.valueOf(exitCode));
        } else {
            // 使用JSON结构
            Map<String, Object> rcInfo = new HashMap<>();
            rcInfo.put("code", exitCode);
            StringBuilder errorMessage = new StringBuilder("Command failed: ");
            errorMessage.append(executeException.getMessage());
            if (StringUtils.isNotBlank(stderr)) {
                errorMessage.append("\n").append(stderr);
            }
            rcInfo.put("message", errorMessage.toString());
            msg.setPayload(EnumDataType.JSON, rcInfo);
        }
        return msg;
    }

    /**
     * 创建Spawn执行结果的返回码消息
     */
    private Message createSpawnRcMessage(Message originalMsg, int exitCode,
                                         boolean killedByTimeout, String stderr) {
        // Examples: a timeout kill gives {code: null, signal: "SIGTERM"}; exit 2 with stderr
        // "boom" gives {code: 2, message: "boom"}; exit 0 gives {code: 0}.
        Message msg = originalMsg.clone();
        if (oldRc) {
            // oldRc模式：超时终止时返回字符串"null"
            if (killedByTimeout) {
                // oldRc mode reports a timeout kill as the literal text "null", not an exit code.
                msg.setPayload(EnumDataType.TEXT, "null");
            } else {
                msg.setPayload(EnumDataType.TEXT, String.valueOf(exitCode));
            }
        } else {
            // 使用JSON结构
            Map<String, Object> rcInfo = new HashMap<>();
            if (killedByTimeout) {
                // 超时终止：code为null，signal为SIGTERM
                rcInfo.put("code", null);
                rcInfo.put("signal", "SIGTERM");
                // 超时情况下不包含message字段
            } else {
                rcInfo.put("code", exitCode);
                // A zero exit code never carries a message, even when stderr has text.
                if (exitCode != 0 && StringUtils.isNotBlank(stderr)) {
                    rcInfo.put("message", stderr);
                }
            }
            msg.setPayload(EnumDataType.JSON, rcInfo);
        }
        return msg;
    }

    /**
     * 处理输出
     */
    private String processOutput(byte[] bytes) {
        // Exec-mode entry point; an empty buffer becomes an empty string without trying any
        // charset.
        if (bytes == null || bytes.length == 0) return "";

        return decodeBytes(bytes, Charset.defaultCharset());
    }

    // 辅助方法
    private boolean isValidUTF8(byte[] bytes) {
        try {
            String test = new String(bytes, StandardCharsets.UTF_8);
            byte[] reencoded = test.getBytes(StandardCharsets.UTF_8);
            return Arrays.equals(bytes, reencoded);
        } catch (Exception e) {
            return false;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        // Null or empty input gives an empty string.
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase digits and a space, negative bytes included, so
            // {0x0A, -1} gives "0A FF" after the final trim.
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }

    /**
     * 解析命令参数，交给 shell 执行
     */
    private String[] parseCommandArguments(String command) {
        // 使用 shell 来执行复杂命令
        String shell = getAvailableShell();
        // The command is handed whole to the shell after -c, so quoting from escapeArgument is
        // interpreted there.
        return new String[]{shell, "-c", command};
    }

    private String getAvailableShell() {
        // 尝试多个可能的 shell路径
        String[] shells = {"/bin/bash", "/bin/sh", "/bin/zsh", "/bin/ksh"};

        // The first existing, executable entry wins; if none match, the bare name sh is returned
        // and left to the operating system to find on the PATH.
        for (String shell : shells) {
            File shellFile = new File(shell);
            if (shellFile.exists() && shellFile.canExecute()) {
                return shell;
            }
        }

        // 如果都找不到，使用系统默认的sh
        return "sh";
    }

    /**
     * 构建完整命令
     */
    private String buildCommand(Message message) {
        // For command "ls", addpay "true", a payload property that resolves to "my dir" and append
        // "-l", a POSIX system gets: ls 'my dir' -l.
        StringBuilder cmdBuilder = new StringBuilder(command);

        // 配置为true时使用payload，其他非空值作为属性路径
        String addPayStr = this.addPay;
        // Only "true" is turned into "payload" here. The check below skips the value when the
        // setting is empty, "false" or "null"; any other value is used as a property path.
        if ("true".equalsIgnoreCase(addPayStr)) {
            addPayStr = "payload";
        }

        // 添加消息体（如果需要）
        if (ObjectUtil.isNotEmpty(addPayStr)
                && !"false".equalsIgnoreCase(addPayStr)
                && !"null".equalsIgnoreCase(addPayStr)) {
            Object payload = PropertyUtils.getValueByProperty(message, addPayStr);
            // A null or empty value adds nothing, so no stray space is appended.
            if (ObjectUtil.isNotEmpty(payload)) {
                // Only this message-derived value is escaped for the target shell.
                cmdBuilder.append(" ").append(escapeArgument(payload.toString()));
            }
        }

        // 添加追加参数
        if (StringUtils.isNotBlank(append)) {
            // The append text is inserted as written, so it may hold several arguments or shell
            // syntax.
            cmdBuilder.append(" ").append(append);
        }

        return cmdBuilder.toString();
    }

    // 标准转义方法
    private String escapeArgument(String argument) {
        // Blank input yields an empty string, and buildCommand then appends only a space.
        if (StringUtils.isBlank(argument)) {
            return "";
        }

        if (isWindows) {
            // The Windows pass-through set allows backslashes for paths but not %, which cmd.exe
            // would expand.
            if (argument.matches("[A-Za-z0-9_@+=:,./\\\\-]+")) {
                return argument;
            }
            return quoteWindowsArgument(argument);
        }

        // 不含特殊字符时原样返回，否则用单引号包裹（单引号本身转义为 '\''）
        if (argument.matches("[A-Za-z0-9_@%+=:,./-]+")) {
            return argument;
        }
        // Single quotes stop the shell from expanding anything; an embedded quote closes, escapes
        // and reopens, so it's becomes 'it'\''s'.
        return "'" + argument.replace("'", "'\\''") + "'";
    }

    // cmd.exe 参数转义：双引号包裹，内部双引号写作 ""，% 放在引号外用 ^ 转义
    private String quoteWindowsArgument(String argument) {
        // Wraps the argument in double quotes; 50% becomes "50"^%"" and a"b becomes "a""b".
        StringBuilder sb = new StringBuilder("\"");
        int backslashes = 0;
        for (int i = 0; i < argument.length(); i++) {
            char c = argument.charAt(i);
            if (c == '\\') {
                // Backslashes are copied as they come and counted so a run directly before a quote
                // or % can be doubled.
                backslashes++;
                sb.append(c);
                continue;
            }
            if (c == '"') {
                // A run of n backslashes before a quote becomes 2n; a\"b becomes "a\\""b".
                sb.append(StringUtils.repeat('\\', backslashes)).append("\"\"");
            } else if (c == '%') {
                // The % sits outside the quotes, escaped by ^, so cmd.exe does not expand
                // variables around it.
                sb.append(StringUtils.repeat('\\', backslashes)).append("\"^%\"");
            } else {
                sb.append(c);
            }
            // Any other character ends a backslash run, so later quotes do not double earlier
            // backslashes.
            backslashes = 0;
        }
        // Trailing backslashes are doubled so the closing quote is not escaped; C:\dir\ becomes
        // "C:\dir\\".
        sb.append(StringUtils.repeat('\\', backslashes)).append('"');
        return sb.toString();
    }

    /**
     * 处理kill命令
     */
    private Message handleKillCommand(Message message) {
        try {
            // The pid property must hold an id from processCounter, not an operating-system id.
            Object pidObj = message.getProp("pid");
            String killSignal = "SIGTERM";

            // 检查是否指定了信号类型
            Object killObj = message.getProp("kill");
            // A kill value starting with SIG in any case names the signal, so "sigkill" gives
            // "SIGKILL"; anything else keeps SIGTERM.
            if (killObj != null && killObj.toString().toUpperCase().startsWith("SIG")) {
                killSignal = killObj.toString().toUpperCase();
            }

            String resultMessage;
            if (pidObj != null) {
                // 终止特定PID的进程
                try {
                    // Non-numeric text such as "abc", or a number with surrounding spaces, lands
                    // in the NumberFormatException branch.
                    int pid = Integer.parseInt(pidObj.toString());
                    boolean killed = killSpawnProcess(pid, killSignal);
                    if (killed) {
                        resultMessage = String.format("成功终止Spawn进程 %d (信号: %s)", pid, killSignal);
                    } else {
                        resultMessage = String.format("Spawn进程 %d 不存在或已终止", pid);
                    }
                } catch (NumberFormatException e) {
                    resultMessage = "无效的进程ID格式: " + pidObj;
                }
            } else {
                // KILL所有Spawn进程
                int killedCount = killAllSpawnProcesses();
                // Without a pid every tracked process of this node gets SIGTERM, ignoring any
                // signal named in kill.
                resultMessage = String.format("已终止 %d 个活跃的Spawn进程", killedCount);
            }

            // The payload is set on the passed message itself, which onMessage already cloned.
            message.setPayload(EnumDataType.TEXT, resultMessage);
            return message;

        } catch (Exception e) {
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理kill命令失败",
                    getFlowName(), getFlowId(), getName(), getId(), e);
            message.setPayload(EnumDataType.TEXT, "处理kill命令失败: " + e.getMessage());
            return message;
        }
    }

    /**
     * KILL所有Spawn进程
     */
    private int killAllSpawnProcesses() {
        int killedCount = 0;
        // Keys are copied first because killSpawnProcess removes entries while the loop runs.
        List<Integer> pids = new ArrayList<>(activeProcesses.keySet());

        for (Integer pid : pids) {
            // Only processes that were alive and signalled without error are counted.
            if (killSpawnProcess(pid, "SIGTERM")) {
                killedCount++;
            }
        }

        return killedCount;
    }

    /**
     * 终止特定Spawn进程
     */
    private boolean killSpawnProcess(int pid, String signal) {
        ExecProcessInfo processInfo = activeProcesses.get(pid);
        // An entry whose process has already exited returns false and stays in the map until its
        // executeWithSpawn call removes it.
        if (processInfo != null && processInfo.getProcess().isAlive()) {
            try {
                processInfo.kill(signal);
                // On Windows a process still alive right after the signal is destroyed forcibly.
                if (isWindows && processInfo.getProcess().isAlive()) {
                    processInfo.getProcess().destroyForcibly();
                }
                // Removed only after the signal was sent, so a failed kill leaves the entry for a
                // later attempt.
                activeProcesses.remove(pid);
                return true;
            } catch (Exception e) {
                LOGGER.error("规则引擎【{}({})】节点【{}({})】杀死进程[{}]失败",
                        getFlowName(), getFlowId(), getName(), getId(), pid, e);
                // A failed kill is logged and reported as not killed, and the entry stays in the
                // map.
                return false;
            }
        }
        return false;
    }

}
