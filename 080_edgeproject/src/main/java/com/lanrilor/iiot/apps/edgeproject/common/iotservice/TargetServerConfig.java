/*
 * Plain public-field holder with no logic; its primitive fields (Enable, MqttPort, CycleTime) read
 * as false or 0 and its strings as null until they are assigned.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

public class TargetServerConfig {
    public boolean Enable;

    public String ClassType;

    public String MqttServer;

    public int MqttPort;

    public String MqttAccount;

    public String MqttPassword;

    public String MqttID;

    public int CycleTime;

    public String Description;

    public String GatewaySN;

    public String Reporter;

    public String IotAccount;

    public String IotPwd;
}
