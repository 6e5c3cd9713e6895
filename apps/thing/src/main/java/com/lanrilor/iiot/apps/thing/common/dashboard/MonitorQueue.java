/*
 * Plain data holder describing one monitored queue by name, description and current size.
 */
package com.lanrilor.iiot.apps.thing.common.dashboard;

public class MonitorQueue {

    public String name;

    public String desc;

    public Integer size;

}
