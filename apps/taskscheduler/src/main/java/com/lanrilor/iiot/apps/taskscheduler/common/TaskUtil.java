package com.lanrilor.iiot.apps.taskscheduler.common;

import io.netty.util.Timeout;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 调度工具类
 */
public class TaskUtil {

    /**
     * 用于控制cancel调度任务时，取消其在当前时间轮中的任务
     */
    public static final ConcurrentHashMap<String, Timeout> taskMap = new ConcurrentHashMap<>();



}
