/*
 * Public-field model that groups a service's name and type with its server settings, entities and
 * device update records.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

public class IotService {
    public String Name;
    public String Description;
    public String ClassType;
    
    public TargetServerConfig ServerConfig;
    public List<Entity> Entitys;
    
    /**
     * 设备信息更新
     */
    public List<PropertyUpdataModel> PropertyUpdataModel;
}
