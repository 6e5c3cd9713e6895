/*
 * Holds one health-check item: its name, whether it passed, a likely cause and suggested fix when
 * it failed, and item-specific detail data.
 */
package com.lanrilor.iiot.apps.project.common.dashboard;

public class MonitorData {

    /**
     * 监控项
     */
    public String name;

    /**
     * 监控结果，true:healthy
     */
    public Boolean health;

    /**
     * 如果不ok（health==false）,指示可能导致原因
     */
    public String reason;

    /**
     * 如果不ok（health==false）,指示可能的解决方案
     */
    public String solution;

    /**
     * 监控详细数据，对象类型不同的监控项有区别
     */
    public Object detail;

}
