/*
 * Plain holder of a type string, a cron string and two int settings that read as 0 until assigned.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

public class ReportMode {
    public String Type;

    public int Deadband;

    public String Cron;

    public int Interval;

}
