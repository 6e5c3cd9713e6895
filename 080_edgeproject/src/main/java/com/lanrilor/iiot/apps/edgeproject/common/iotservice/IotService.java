/*
 * Plain data holder that nests Entity lists, a TargetServerConfig and PropertyUpdataModel lists in
 * one object, without logic.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

public class IotService {
    public List<Entity> Entitys;

    public String ClassType;

    public String Description;

    public TargetServerConfig ServerConfig;

    public List<PropertyUpdataModel> PropertyUpdataModel;

}
