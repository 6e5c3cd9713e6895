/*
 * Runs a configured shell command for each incoming message and forwards the results as up to
 * three messages: stdout on port 0, stderr on port 1 and a return code on port 2. onMessage clones
 * the message and sends any message carrying a "kill" property to process termination. Otherwise
 * buildCommand joins the command, an optional escaped message value and the appended text, and the
 * result runs through commons-exec (exec mode) or through a ProcessBuilder process tracked in
 * activeProcesses (spawn mode). Output bytes are decoded by trying several charsets and scoring
 * each result. Every non-kill run writes one execute-log row and commits it; the two static thread
 * pools are shared by all node instances.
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
import com.lanrilor.snest.engine.context.BaseContextHandler;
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

public class RuleEngineExecNode extends AbsNode {

  public RuleEngineExecNode(Map<String, Object> ruleEngineNodeMap) {
    super(ruleEngineNodeMap);
    // MapUtils getters fall back to their defaults when the settings map or a key is absent, so a
    // node with no settings gets an empty command and no timeout.
    Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
    this.command = MapUtils.getString(settings, "command", "").trim();
    this.addPay = MapUtils.getString(settings, "addpay", "");
    this.append = MapUtils.getString(settings, "append", "").trim();
    this.useSpawn = MapUtils.getBooleanValue(settings, "useSpawn", false);
    // The setting is in seconds and is stored in milliseconds: timer 5 becomes 5000, and the
    // default 0 turns off both the exec watchdog and the spawn timeout task.
    this.timer = MapUtils.getLongValue(settings, "timer", 0) * 1000;
    this.oldRc = MapUtils.getBooleanValue(settings, "oldRc", false);
    this.winHide = MapUtils.getBooleanValue(settings, "winHide", true);
    // The check is case-insensitive on os.name, and the flag picks cmd.exe or a POSIX shell, the
    // escaping style and the list of charsets tried when decoding.
    this.isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
    // Limits how many bytes are kept from each spawn-mode output stream; exec mode collects output
    // without this limit.
    this.maxBufferSize =
            MapUtils.getInteger(settings, "maxBufferSize", DEFAULT_MAX_BUFFER_SIZE);
  }

  @Override
  public void init(RuntimeContext context) {
    super.init(context);
  }

  @Override
  public void start() {
    // An inactive node logs and returns without calling super.start(), and onMessage also drops
    // every message while inactive.
    if (!this.getActive()) {
      LOGGER.info("规则引擎【{}】命令执行节点【{}】未激活", this.getFlowName(), this.getName());
      return;
    }
    super.start();
  }

  /**
   * Spawned children are sent SIGTERM before the base stop runs, so tracked processes do not
   * outlive the node.
   */
  @Override
  public void stop() {
    // 清理所有Spawn进程
    killAllSpawnProcesses();
    super.stop();
  }

  @Override
  public void complete(Message message) {
    super.complete(message);
  }

  @Override
  public Message processMessage(Message message) {
    // Returns a clone without running anything; command execution happens only in onMessage.
    return message.clone();
  }

  /**
   * Only messages that are not kill requests get a row in the execute log, with success or
   * failure, elapsed milliseconds and the truncated input and output JSON.
   */
  @Override
  public void onMessage(Message message) {
    if (!getActive()) {
      return;
    }
    LOGGER.info("exec节点:【{}】, 初始message信息:{}", getFlowName() + "_" + getName(), message);
    Meta meta = BaseContextHandler.getMeta();
    RecordSet exeLogRs = meta
            .get("iiot_ruleengine_execute_log");
    // Unchecked cast; when "__instance" is missing the MapUtils lookups below yield null ids and
    // names in the log row.
    Map<String, Object> exeInstanceMap =
            (Map<String, Object>) message.getProp("__instance");
    String exeInstanceId = MapUtils.getString(exeInstanceMap, "id");
    Map<String, Object> exeLogMap = new HashMap<>();
    exeLogMap.put("rule_engine_current_version_id",
            MapUtils.getString(exeInstanceMap, "rule_engine_current_version_id"));
    exeLogMap.put("rule_engine_id", MapUtils.getString(exeInstanceMap, "rule_engine_id"));
    exeLogMap.put("rule_engine_name", MapUtils.getString(exeInstanceMap, "rule_engine_name"));
    exeLogMap.put("rule_engine_node_id", this.getId());
    exeLogMap.put("rule_engine_node_name", this.getName());
    exeLogMap.put("execute_instance_id", exeInstanceId);
    Date dateNodeExeStartTime = new Date();
    exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
    // Working on a clone keeps the received message unchanged, so message_in records exactly what
    // arrived.
    Message newMessage = message.clone();
    try {
      // 检查是否是kill命令
      if (newMessage.getProps().containsKey("kill")) {
        Message killResult = handleKillCommand(newMessage);
        // 对于kill命令，只发送到第一个端口
        sendToOutputPorts(Arrays.asList(killResult, null, null));
        return;
      }

      // 处理普通exec命令
      List<Message> resultMessages = executeCommand(newMessage);
      // 只向有下游连接的端口发送消息
      sendToOutputPorts(resultMessages);
      // complete() runs only after all downstream nodes have been called synchronously through
      // sendToOutputPorts.
      complete(newMessage);
      exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
      Date dateNodeExeEndTime = new Date();
      exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
      Duration duration = Duration
              .between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
      exeLogMap.put("execute_spend_millis", duration.toMillis());
      exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
      exeLogMap.put("error_message", "success");
      // message_out is the clone taken before execution; the stdout, stderr and rc messages are
      // separate clones and are not logged.
      exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
      exeLogMap.put("message_out", CommonUtils.substr(JSON.toJSONString(newMessage)));
      // The row is created, flushed and committed on the metadata context, so it is stored whether
      // the run succeeded or failed.
      exeLogRs.create(exeLogMap);
      exeLogRs.getMeta().flush();
      exeLogRs.getMeta().commit();
      LOGGER.info("exec节点:【{}】, 处理完成,message信息:{}", getFlowName() + "_" + getName(),
              resultMessages);
    } catch (Exception e) {
      exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
      Date dateNodeExeEndTime = new Date();
      exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
      Duration duration = Duration
              .between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
      exeLogMap.put("execute_spend_millis", duration.toMillis());
      exeLogMap.put("content", String.format("节点【%s】执行【失败】", this.getName()));
      exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
      exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
      exeLogMap.put("message_out",
              newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
      exeLogRs.create(exeLogMap);
      exeLogRs.getMeta().flush();
      exeLogRs.getMeta().commit();
      LOGGER.error("exec节点:【{}】,操作失败{}", getFlowName() + "_" + getName(),
              e.getMessage());
      // On failure all three ports get messages (empty stdout, the exception text, rc -1) before
      // handleNodeException handles the node error.
      List<Message> errorMessages = createErrorMessages(newMessage, e);
      sendToOutputPorts(errorMessages);
      handleNodeException(this, e, newMessage);
    }
  }

  /**
   * 创建错误消息
   */
  private List<Message> createErrorMessages(Message originalMsg, Exception e) {
    // The rc message is always JSON {code: -1, message}, even when oldRc is set, so downstream
    // nodes can tell a system error from a real exit code.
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
   * 创建stdout消息
   */
  private Message createStdoutMessage(Message originalMsg, String stdout) {
    Message msg = originalMsg.clone();
    msg.setPayload(Message.EnumDataType.TEXT, stdout != null ? stdout : "");
    return msg;
  }

  /**
   * 创建stderr消息
   */
  private Message createStderrMessage(Message originalMsg, String stderr) {
    Message msg = originalMsg.clone();
    msg.setPayload(Message.EnumDataType.TEXT, stderr != null ? stderr : "");
    return msg;
  }

  /**
   * 向输出端口发送消息
   */
  private void sendToOutputPorts(List<Message> messages) {
    // 检查是否有下游连接
    if (CollUtil.isEmpty(getWires())) {
      return;
    }
    // 只向实际存在的输出端口发送消息
    for (int portIndex = 0; portIndex < Math.min(3, getWires().size());
         portIndex++) {
      Message messageToSend = messages.get(portIndex);
      // Null entries, such as a missing stderr message in exec mode, leave that port silent.
      if (ObjectUtil.isEmpty(messageToSend)) {
        continue;
      }
      List<AbsNode> portWires = getWires().get(portIndex);
      if (CollUtil.isEmpty(portWires)) {
        continue;
      }
      // Every node on a port receives the same Message instance. Each call is wrapped on its own,
      // so one failing downstream node does not stop delivery to the rest.
      for (AbsNode wireNode : portWires) {
        try {
          wireNode.onMessage(messageToSend);
        } catch (Exception e) {
          LOGGER.error("发送消息到输出端口 {} 的节点 {} 失败{}", portIndex, wireNode.getId(), e.getMessage());
          handleNodeException(wireNode, e, messageToSend);
        }
      }
    }
  }

  /**
   * 执行命令
   */
  private List<Message> executeCommand(Message message) {
    // buildCommand runs outside the try blocks of the two execute methods, so an exception thrown
    // there reaches onMessage's catch.
    String fullCommand = buildCommand(message);
    LOGGER.info("exec节点{}, 执行命令信息:{}", this, fullCommand);
    if (this.useSpawn) {
      // Spawn模式执行命令
      return executeWithSpawn(fullCommand, message);
    } else {
      // Exec模式执行命令
      return executeWithExec(fullCommand, message);
    }
  }

  /**
   * 使用Spawn模式执行命令（进程可被kill命令或超时终止）
   */
  private List<Message> executeWithSpawn(String fullCommand, Message originalMsg) {
    // This id is a per-node counter starting at 1, not the operating-system pid; kill messages
    // must carry this value in their "pid" property.
    int pid = processCounter.incrementAndGet();
    Process process = null;
    ScheduledFuture<?> timeoutFuture = null;

    try {
      LOGGER.info("Spawn模式执行: {}", fullCommand);

      // 解析命令参数
      String[] commandParts;
      if (isWindows) {
        commandParts = parseWindowsCommand(fullCommand);
      } else {
        commandParts = parseCommandArguments(fullCommand);
      }

      if (commandParts.length == 0) {
        throw new RuntimeException("无法解析命令: " + fullCommand);
      }
      // 创建进程
      ProcessBuilder processBuilder = new ProcessBuilder(commandParts);
      // stderr stays a separate stream so it can be returned on its own port.
      processBuilder.redirectErrorStream(false);
      process = processBuilder.start();
      AtomicBoolean killedByTimeout = new AtomicBoolean(false);
      // 设置超时
      Process finalProcess = process;
      if (this.timer > 0) {
        // The task acts only if the pid is in activeProcesses when it fires; it flags the timeout
        // so the rc message reports SIGTERM and no exit code.
        timeoutFuture = timeoutExecutor.schedule(() -> {
          ExecProcessInfo info = activeProcesses.get(pid);
          if (info != null) {
            killedByTimeout.set(true);
            info.setKilledByTimeout(true);
            info.kill("SIGTERM");
          }
        }, this.timer, TimeUnit.MILLISECONDS);
      }
      // 读取输出
      CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(() -> {
        try {
          return readStreamWithEncodingDetection(finalProcess.getInputStream());
        } catch (IOException e) {
          LOGGER.error("读取stdout失败{}", e.getMessage());
          return "";
        }
      }, executorService);

      CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(() -> {
        try {
          return readStreamWithEncodingDetection(finalProcess.getErrorStream());
        } catch (IOException e) {
          LOGGER.error("读取stderr失败{}", e.getMessage());
          return "";
        }
      }, executorService);

      // 记录活动进程
      ExecProcessInfo processInfo = new ExecProcessInfo(process, timeoutFuture, pid,
              stdoutFuture, stderrFuture, killedByTimeout.get());
      activeProcesses.put(pid, processInfo);

      // 等待进程完成
      int exitCode = process.waitFor();

      // 取消超时
      if (timeoutFuture != null && !timeoutFuture.isDone()) {
        timeoutFuture.cancel(false);
      }

      // 获取输出结果
      String stdout = stdoutFuture.get();
      String stderr = stderrFuture.get();

      // 从活动进程移除
      activeProcesses.remove(pid);

      // 创建结果消息
      Message stdoutMsg = createStdoutMessage(originalMsg, stdout);
      Message stderrMsg = createStderrMessage(originalMsg, stderr);
      // 创建rc消息
      Message rcMsg = createSpawnRcMessage(originalMsg, exitCode, killedByTimeout.get(), stderr);

      return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);
    } catch (Exception e) {
      LOGGER.error("Spawn执行发生错误{}", e.getMessage());
      return createErrorMessages(originalMsg,
              new RuntimeException("Spawn执行错误: " + e.getMessage()));
    } finally {
      // 清理资源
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
   * 读取流内容，带编码检测
   */
  private String readStreamWithEncodingDetection(InputStream inputStream) throws IOException {
    // Keeps at most maxBufferSize bytes and then skips the rest of the stream. For example, with
    // the 10 MB default, 12 MB of output keeps the first 10 MB and discards 2 MB; the cut can
    // split a multi-byte character.
    byte[] bytes = IOUtils
            .toByteArray(new BoundedInputStream(inputStream, this.maxBufferSize));
    IOUtils.skip(inputStream, Long.MAX_VALUE);
    if (bytes.length == 0) {
      return "";
    }
    return decodeBytes(bytes, Charset.defaultCharset());
  }

  /**
   * 解析Windows命令
   */
  private String[] parseWindowsCommand(String fullCommand) {
    // Windows命令执行策略
    // 检查是否是内置命令
    String[] basicCommands = {"dir", "echo", "copy", "del", "move", "mkdir", "rmdir", "type"};
    // Only the first whitespace-separated word is checked, lowercased, so "DIR C:\" matches the
    // built-in list.
    String firstWord = fullCommand.trim().split("\\s+")[0].toLowerCase();
    if (Arrays.asList(basicCommands).contains(firstWord)) {
      // 内置命令使用cmd /c
      return new String[]{"cmd.exe", "/c", fullCommand};
    }
    // 检查是否是可执行文件
    if (firstWord.endsWith(".exe") || firstWord.endsWith(".bat") || firstWord.endsWith(".cmd")) {
      // 通过cmd /c执行可执行文件
      return new String[]{"cmd.exe", "/c", fullCommand};
    }
    // 尝试检查命令是否存在
    try {
      // The path is resolved against the working directory. Only an existing executable file
      // leaves cmd.exe; it is then wrapped by parseCommandArguments in the first POSIX shell found
      // or a bare "sh".
      File exeFile = new File(firstWord);
      if (exeFile.exists() && exeFile.canExecute()) {
        return parseCommandArguments(fullCommand);
      }
    } catch (Exception e) {
      // 忽略
    }
    // 默认使用cmd /c执行复杂命令
    return new String[]{"cmd.exe", "/c", fullCommand};
  }

  /**
   * 依次尝试多种编码解码字节
   */
  private String decodeBytes(byte[] bytes, Charset defaultCharset) {
    // Returns the first decoding that scores at least 95. Otherwise it keeps the highest score,
    // with earlier encodings winning ties. Because bestScore starts at 0, a decoding scoring 0 is
    // never kept; when every attempt scores 0 or throws, the bytes come back as hex.
    if ((bytes == null) || (bytes.length == 0)) {
      return "";
    }
    // 根据操作系统选择常见编码
    String[] encodings;
    if (isWindows) {
      encodings = new String[]{"UTF-8", "GBK", "GB2312", "GB18030",
              Charset.defaultCharset().name(), "ISO-8859-1"};
    } else {
      encodings = new String[]{"UTF-8", Charset.defaultCharset().name(), "ISO-8859-1"};
    }
    // 尝试解码并选择最佳结果
    String bestResult = null;
    int bestScore = 0;

    for (String encoding : encodings) {
      try {
        // An unknown charset name throws and is skipped. Malformed input is replaced with U+FFFD,
        // which lowers the score because it is not counted as a good character.
        String result = new String(bytes, encoding);
        // 评估编码质量（简单启发式）
        int score = calculateTextQuality(result);
        if (score >= 95) {
          return result;
        }
        if (score > bestScore) {
          bestScore = score;
          bestResult = result;
        }
      } catch (Exception e) {
        // 继续尝试下一个编码
      }
    }
    if (bestResult != null) {
      return bestResult;
    }
    // 如果所有尝试都失败，返回十六进制表示
    return bytesToHex(bytes);
  }

  /**
   * 计算文本质量（简单启发式）
   */
  private int calculateTextQuality(String text) {
    // Blank text scores 100, so whitespace-only output is accepted by the first encoding. The
    // early return also guarantees a sample size of at least 1 for the division below.
    if (StringUtils.isBlank(text)) {
      return 100;
    }
    int goodChars = 0;
    // Only the first 150 characters are sampled. For example, 140 good characters out of 150 give
    // 140*100/150 = 93, below the 95 needed for early acceptance.
    int sampleSize = Math.min(text.length(), 150);
    for (int i = 0; i < sampleSize; i++) {
      char c = text.charAt(i);
      // Good characters are printable ASCII, newline, carriage return, tab and the CJK unified
      // ideograph block 0x4E00 to 0x9FFF.
      if ((c >= 32 && c <= 126) || c == '\n' || c == '\r' || c == '\t' || c == ' '
              || (c >= 0x4E00 && c <= 0x9FFF)) {
        goodChars++;
      }
    }
    return (goodChars * 100) / sampleSize;
  }

  /**
   * 使用Exec模式执行命令(命令执行完毕立刻结束，一次性流输出)
   */
  private List<Message> executeWithExec(String fullCommand, Message originalMsg) {
    try {
      LOGGER.info("Exec模式执行: {}", fullCommand);
      // 构建命令行
      CommandLine cmdLine;
      if (isWindows) {
        cmdLine = new CommandLine("cmd.exe");
        cmdLine.addArgument("/c");
        // The false flag stops commons-exec from adding quotes, so the whole built string reaches
        // cmd /c as one argument and the shell does all parsing.
        cmdLine.addArgument(fullCommand, false);
      } else {
        // 使用bash或sh
        String shell = "/bin/bash";
        // bash is preferred when present; /bin/sh runs the same -c string otherwise.
        if (!new File(shell).exists()) {
          shell = "/bin/sh";
        }
        cmdLine = new CommandLine(shell);
        cmdLine.addArgument("-c");
        cmdLine.addArgument(fullCommand, false);
      }

      // 设置执行器
      DefaultExecutor executor = new DefaultExecutor();
      // 设置退出码处理
      executor.setExitValues(null);
      // 设置工作目录
      executor.setWorkingDirectory(new File(System.getProperty("user.dir")));
      // 设置超时
      ExecuteWatchdog watchdog = null;
      if (this.timer > 0) {
        // The watchdog kills the process once the timer in milliseconds has passed.
        watchdog = new ExecuteWatchdog(this.timer);
        executor.setWatchdog(watchdog);
      }
      // 设置输出流
      ByteArrayOutputStream stdout = new ByteArrayOutputStream();
      ByteArrayOutputStream stderr = new ByteArrayOutputStream();
      // Both streams are pumped into in-memory buffers that hold the full output for decoding
      // after the process ends.
      PumpStreamHandler streamHandler = new PumpStreamHandler(stdout, stderr);
      executor.setStreamHandler(streamHandler);
      // 执行命令
      int exitCode;
      ExecuteException executeException = null;
      try {
        exitCode = executor.execute(cmdLine);
      } catch (ExecuteException e) {
        // 即使命令返回非0退出码，也捕获输出
        exitCode = e.getExitValue();
        executeException = e;
      }
      // 处理输出编码
      String stdoutStr = processOutput(stdout.toByteArray());
      String stderrStr = processOutput(stderr.toByteArray());
      // 创建结果消息
      return createExecResultMessages(originalMsg, stdoutStr, stderrStr, exitCode, executeException);
    } catch (Exception e) {
      LOGGER.error("执行exec命令失败{}", e.getMessage());
      return createErrorMessages(originalMsg,
              new RuntimeException("执行命令失败: " + e.getMessage()));
    }
  }

  /**
   * 创建exec执行结果消息
   */
  private List<Message> createExecResultMessages(Message originalMsg, String stdoutStr,
                                                 String stderrStr, int exitCode, ExecuteException executeException) {
    // stdout消息
    Message stdoutMsg = createStdoutMessage(originalMsg, stdoutStr);
    // stderr消息（如果有错误输出）
    Message stderrMsg = null;
    // An empty stderr leaves this message null, so port 1 receives nothing for a clean run.
    if (StringUtils.isNotEmpty(stderrStr)) {
      stderrMsg = createStderrMessage(originalMsg, stderrStr);
    }
    // rc消息
    Message rcMsg;
    // The rc message with "Command failed" text is used only when execute threw ExecuteException;
    // otherwise the plain code message is used.
    if (executeException != null) {
      rcMsg = createExecRcMessage(originalMsg, exitCode, stderrStr, executeException);
    } else {
      rcMsg = createSuccessRcMessage(originalMsg, exitCode);
    }
    return Arrays.asList(stdoutMsg, stderrMsg, rcMsg);
  }

  /**
   * 创建成功的rc消息
   */
  private Message createSuccessRcMessage(Message originalMsg, int exitCode) {
    // With oldRc the payload is the bare exit code as text, such as "0"; otherwise it is JSON
    // {code: 0}.
    Message msg = originalMsg.clone();
    if (this.oldRc) {
      msg.setPayload(Message.EnumDataType.TEXT, String.valueOf(exitCode));
    } else {
      Map<String, Object> rcInfo = new HashMap<>();
      rcInfo.put("code", exitCode);
      msg.setPayload(Message.EnumDataType.JSON, rcInfo);
    }
    return msg;
  }

  /**
   * 创建exec执行错误的rc消息
   */
  private Message createExecRcMessage(Message originalMsg, int exitCode, String stderr,
                                      ExecuteException executeException) {
    Message msg = originalMsg.clone();
    if (this.oldRc) {
      msg.setPayload(Message.EnumDataType.TEXT, String.valueOf(exitCode));
    } else {
      Map<String, Object> rcInfo = new HashMap<>();
      rcInfo.put("code", exitCode);
      // The message is "Command failed: " plus the exception text, plus a newline and the stderr
      // text when stderr is not blank.
      StringBuilder errorMessage = new StringBuilder("Command failed: ");
      errorMessage.append(executeException.getMessage());
      if (StringUtils.isNotBlank(stderr)) {
        errorMessage.append("\n").append(stderr);
      }
      rcInfo.put("message", errorMessage.toString());
      msg.setPayload(Message.EnumDataType.JSON, rcInfo);
    }
    return msg;
  }

  /**
   * 创建spawn执行结果的rc消息
   */
  private Message createSpawnRcMessage(Message originalMsg, int exitCode, boolean killedByTimeout,
                                       String stderr) {
    // The timeout flag comes only from the scheduled task; a process ended by a kill message still
    // reports its real exit code.
    Message msg = originalMsg.clone();
    if (this.oldRc) {
      if (killedByTimeout) {
        msg.setPayload(Message.EnumDataType.TEXT, "null");
      } else {
        msg.setPayload(Message.EnumDataType.TEXT, String.valueOf(exitCode));
      }
    } else {
      Map<String, Object> rcInfo = new HashMap<>();
      // A timed-out run reports code null and signal SIGTERM, or the text "null" under oldRc,
      // since the exit value of a killed process is not reported as its code.
      if (killedByTimeout) {
        rcInfo.put("code", null);
        rcInfo.put("signal", "SIGTERM");
      } else {
        rcInfo.put("code", exitCode);
        // stderr is attached only to a failing exit. For example, exit 2 with stderr "no such
        // file" gives {code: 2, message: "no such file"}.
        if (exitCode != 0 && StringUtils.isNotBlank(stderr)) {
          rcInfo.put("message", stderr);
        }
      }
      msg.setPayload(Message.EnumDataType.JSON, rcInfo);
    }
    return msg;
  }

  /**
   * 处理输出字节，支持完整编码检测
   */
  private String processOutput(byte[] bytes) {
    // Exec-mode output passes through the same charset scoring as spawn output.
    if ((bytes == null) || (bytes.length == 0)) {
      return "";
    }
    // 支持非UTF-8编码的智能检测与解码
    return decodeBytes(bytes, Charset.defaultCharset());
  }

  /**
   * 检查字节数组是否是有效的UTF-8
   */
  private boolean isValidUTF8(byte[] bytes) {
    try {
      String test = new String(bytes, StandardCharsets.UTF_8);
      byte[] reencoded = test.getBytes(StandardCharsets.UTF_8);
      return Arrays.equals(bytes, reencoded);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 字节数组转十六进制字符串
   */
  private static String bytesToHex(byte[] bytes) {
    // Each byte becomes two uppercase hex digits and a space, with the final space trimmed: bytes
    // 0x0A and -1 give "0A FF".
    if ((bytes == null) || (bytes.length == 0)) {
      return "";
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02X ", b));
    }
    return hex.toString().trim();
  }

  /**
   * 通过可用的shell执行整条命令
   */
  private String[] parseCommandArguments(String command) {
    // The whole command is one -c argument, so quoting, pipes and redirection are handled by the
    // shell, not by ProcessBuilder.
    String shell = getAvailableShell();
    return new String[]{shell, "-c", command};
  }

  /**
   * 获取可用的shell
   */
  private String getAvailableShell() {
    // The first existing executable in this order is chosen; the bare "sh" fallback is looked up
    // on the PATH when the process starts.
    String[] shells = {"/bin/bash", "/bin/sh", "/bin/zsh", "/bin/ksh"};
    for (String shell : shells) {
      File shellFile = new File(shell);
      if (shellFile.exists() && shellFile.canExecute()) {
        return shell;
      }
    }
    // 默认使用sh
    return "sh";
  }

  /**
   * 构建命令
   */
  private String buildCommand(Message message) {
    // For example, command "ls", addpay "true" with payload "/tmp/a b" and append "-l" on POSIX
    // give: ls '/tmp/a b' -l.
    StringBuilder cmdBuilder = new StringBuilder(this.command);
    // 追加消息内容（根据配置）
    // addpay为false时不向命令追加数据，固定为true时追加msg.payload，如果addpay指定了消息属性，则追加消息属性值
    String addPayStr = this.addPay;
    // "true" is shorthand for the payload; "false", "null" or an empty setting adds nothing.
    if ("true".equalsIgnoreCase(addPayStr)) {
      addPayStr = "payload";
    }
    if (ObjectUtil.isNotEmpty(addPayStr) && !"false".equalsIgnoreCase(addPayStr)
            && !"null".equalsIgnoreCase(addPayStr)) {
      Object payload = PropertyUtils.getValueByProperty(message, addPayStr);
      // An empty looked-up value adds nothing, not even the separating space.
      if (ObjectUtil.isNotEmpty(payload)) {
        // 转义参数中的特殊字符
        cmdBuilder.append(" ").append(escapeArgument(payload.toString()));
      }
    }
    // 追加附加参数
    if (StringUtils.isNotBlank(this.append)) {
      // The appended text is not escaped, so any shell syntax in it is interpreted by the shell.
      cmdBuilder.append(" ").append(this.append);
    }
    return cmdBuilder.toString();
  }

  /**
   * 转义命令参数
   */
  private String escapeArgument(String argument) {
    // A blank value escapes to "", leaving only the separating space in the command.
    if (StringUtils.isBlank(argument)) {
      return "";
    }
    if (!isWindows) {
      // POSIX shell：整体用单引号括起来，避免参数被shell解释
      return "'" + argument.replace("'", "'\"'\"'") + "'";
    }
    // Windows：先按程序参数规则用双引号括起来，再为cmd元字符加上^转义
    StringBuilder quoted = new StringBuilder("\"");
    int backslashes = 0;
    // Follows the Windows argument convention: backslashes before a quote are doubled and one more
    // escapes the quote, while other backslashes stay literal. For example, a\"b becomes "a\\\"b".
    for (char c : argument.toCharArray()) {
      if (c == '\\') {
        backslashes++;
        continue;
      }
      if (c == '"') {
        quoted.append(StringUtils.repeat('\\', backslashes * 2 + 1));
      } else {
        quoted.append(StringUtils.repeat('\\', backslashes));
      }
      backslashes = 0;
      quoted.append(c);
    }
    // Trailing backslashes are doubled so the closing quote is not escaped.
    quoted.append(StringUtils.repeat('\\', backslashes * 2)).append('"');
    StringBuilder escaped = new StringBuilder();
    for (char c : quoted.toString().toCharArray()) {
      // Every cmd metacharacter, including the added double quotes, gets a caret: x&y becomes
      // ^"x^&y^".
      if ("()%!^\"<>&|".indexOf(c) >= 0) {
        escaped.append('^');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }

  /**
   * 处理kill命令
   */
  private Message handleKillCommand(Message message) {
    try {
      // The pid must be the node-local counter value from executeWithSpawn, not an
      // operating-system pid.
      Object pidObj = message.getProp("pid");
      String killSignal = "SIGTERM";
      Object killObj = message.getProp("kill");
      // A value starting with SIG, in any case, is uppercased and used as the signal, so "sigkill"
      // becomes SIGKILL; other values such as true leave SIGTERM.
      if (killObj != null && killObj.toString().toUpperCase().startsWith("SIG")) {
        killSignal = killObj.toString().toUpperCase();
      }
      String resultMessage;
      if (pidObj != null) {
        // 杀死指定进程
        try {
          // A non-integer pid such as "1.0" becomes an "invalid process ID" result and kills
          // nothing.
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
        // 终止所有活动进程
        int killedCount = killAllSpawnProcesses();
        resultMessage = String.format("已终止 %d 个活动的Spawn进程", killedCount);
      }
      // The result text replaces the payload of the clone passed in from onMessage.
      message.setPayload(Message.EnumDataType.TEXT, resultMessage);
      return message;
    } catch (Exception e) {
      LOGGER.error("处理kill命令失败{}", e.getMessage());
      message.setPayload(Message.EnumDataType.TEXT, "处理kill命令失败: " + e.getMessage());
      return message;
    }
  }

  /**
   * 杀死所有Spawn进程
   */
  private int killAllSpawnProcesses() {
    int killedCount = 0;
    // The keys are copied first because killSpawnProcess removes entries from the map during the
    // loop.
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
   * 杀死Spawn进程
   */
  private boolean killSpawnProcess(int pid, String signal) {
    // Returns false for an unknown pid or a process that has already exited; in that case the map
    // entry is left as it is.
    ExecProcessInfo processInfo = activeProcesses.get(pid);
    if (processInfo != null && processInfo.getProcess().isAlive()) {
      try {
        processInfo.kill(signal);
        // On Windows, a process still alive after the requested signal is forcibly destroyed
        // before it is reported as killed.
        if (isWindows && processInfo.getProcess().isAlive()) {
          processInfo.getProcess().destroyForcibly();
        }
        // Removing the entry makes a pending timeout task find nothing; the spawn thread's own
        // later removal then finds no entry.
        activeProcesses.remove(pid);
        LOGGER.info("成功杀死Spawn进程[PID:{}], 信号: {}", pid, signal);
        return true;
      } catch (Exception e) {
        LOGGER.error("杀死进程[PID:{}]失败{}", pid, e.getMessage());
        return false;
      }
    }
    return false;
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecNode.class);

  // 配置属性
  private String command;  // 要执行的命令
  private String addPay;   // 是否添加msg.payload、为false时不向命令追加数据，固定为true时追加msg.payload，如果addpay指定了消息属性，则追加消息属性值
  private String append;   // 附加参数
  private boolean useSpawn; // true: 使用spawn执行， false: 使用exec执行
  /**
   * Holds milliseconds after the constructor converts the seconds setting; 0 or less means no
   * timeout in either mode.
   */
  private long timer;      // 超时时间（毫秒）
  private boolean oldRc;   // 是否使用"旧式"的返回码，直接返回纯数字结果而不是对象
  private boolean winHide; // 是否在windows中隐藏命令提示符，预留参数
  // 进程管理
  private final AtomicInteger processCounter = new AtomicInteger(0);
  /**
   * Static, so stream readers for all node instances share one cached pool.
   */
  private static final ExecutorService executorService = Executors.newCachedThreadPool();
  /**
   * One shared thread runs every spawn timeout for all node instances, so a slow kill delays the
   * timeouts queued after it.
   */
  private static final ScheduledExecutorService timeoutExecutor =
          Executors.newScheduledThreadPool(1);
  /**
   * A concurrent map, because the spawn thread, the timeout thread, kill messages and stop() all
   * read and remove entries.
   */
  private final Map<Integer, ExecProcessInfo> activeProcesses = new ConcurrentHashMap<>();
  // 是否为Windows系统
  private final boolean isWindows;
  // 缓冲区大小（防止内存溢出）
  private final int maxBufferSize;
  // 默认最大缓冲区大小 (10MB)
  private static final int DEFAULT_MAX_BUFFER_SIZE = 10 * 1024 * 1024;
}
