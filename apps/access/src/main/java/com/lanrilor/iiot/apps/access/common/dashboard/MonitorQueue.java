/*
 * Public-field holder describing a queue: name, description, size and status.
 */
package com.lanrilor.iiot.apps.access.common.dashboard;

public class MonitorQueue {
	public String name;
	public String desc;
	public Integer size;
	public Boolean status;
}
