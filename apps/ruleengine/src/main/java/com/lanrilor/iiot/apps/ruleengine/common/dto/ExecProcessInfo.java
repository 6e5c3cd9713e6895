/*
 * Bundles a launched OS process with its pid, the scheduled timeout task and the two futures
 * reading its stdout and stderr, so callers can stop them together. kill cancels the monitoring
 * tasks before asking the process to exit. killForcibly adds a forced kill if the process is still
 * alive, and cleanup cancels only the timeout task.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dto;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;

public class ExecProcessInfo {

    private final Process process;
    private final int pid;
    private final ScheduledFuture<?> timeoutFuture;
    private final CompletableFuture<String> stdoutFuture;
    private final CompletableFuture<String> stderrFuture;
    private boolean killedByTimeout;

    /**
     * 构造函数
     *
     * @param process        进程
     * @param timeoutFuture  超时任务
     * @param pid            进程ID
     * @param stdoutFuture   标准输出Future
     * @param stderrFuture   错误输出Future
     * @param killedByTimeout 是否被超时杀死
     */
    public ExecProcessInfo(Process process, ScheduledFuture<?> timeoutFuture, int pid,
                           CompletableFuture<String> stdoutFuture, CompletableFuture<String> stderrFuture,
                           boolean killedByTimeout) {
        this.process = process;
        this.timeoutFuture = timeoutFuture;
        this.pid = pid;
        this.stdoutFuture = stdoutFuture;
        this.stderrFuture = stderrFuture;
        this.killedByTimeout = killedByTimeout;
    }
    /**
     * 停止并清理进程资源
     */
    public void kill(String signal) {
        // 取消超时任务
        if (timeoutFuture != null && !timeoutFuture.isDone()) {
            // Cancelled without interrupting; the null check allows a process started with no
            // timeout task.
            timeoutFuture.cancel(false);
        }

        // 取消读取任务
        if (!stdoutFuture.isDone()) {
            // CompletableFuture ignores the interrupt argument, so this only marks the future
            // cancelled and does not stop a thread already reading the stream.
            stdoutFuture.cancel(true);
        }
        if (!stderrFuture.isDone()) {
            stderrFuture.cancel(true);
        }

        // 终止进程（Java标准方式）
        if (process.isAlive()) {
            process.destroy();
        }
    }

    /**
     * 强制终止进程（Java标准方式）
     */
    public void killForcibly() {
        kill("SIGTERM");
        // If the process hasn't exited by the time of this check, it escalates to destroyForcibly.
        if (process.isAlive()) {
            process.destroyForcibly();
        }
    }

    /**
     * 仅清理监控资源，不终止进程
     */
    public void cleanup() {
        // Leaves the process and both reader futures running.
        if (timeoutFuture != null && !timeoutFuture.isDone()) {
            timeoutFuture.cancel(false);
        }
    }

    public Process getProcess() {
        return process;
    }

    public int getPid() {
        return pid;
    }

    public ScheduledFuture<?> getTimeoutFuture() {
        return timeoutFuture;
    }

    public CompletableFuture<String> getStdoutFuture() {
        return stdoutFuture;
    }

    public CompletableFuture<String> getStderrFuture() {
        return stderrFuture;
    }

    public boolean getKilledByTimeout() {
        return killedByTimeout;
    }

    public void setKilledByTimeout(boolean killedByTimeout) {
        this.killedByTimeout = killedByTimeout;
    }
}
