/*
 * Public-field holder that describes one queue by its name, description and size.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.dashboard;

public class MonitorQueue {
    public String name;
    public String desc;
    public Integer size;

    public MonitorQueue() {
    }

}
