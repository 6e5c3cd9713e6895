/*
 * Holds the pending Netty timer handle of each scheduled job, keyed by task record id and shared
 * across threads.
 */
package com.lanrilor.iiot.apps.ruleengine.model.timewindow.task;

import io.netty.util.Timeout;

import java.util.concurrent.ConcurrentHashMap;

public class TaskUtil {
	
	public final static ConcurrentHashMap<String,Timeout> taskMap = new ConcurrentHashMap<>();
	
}
