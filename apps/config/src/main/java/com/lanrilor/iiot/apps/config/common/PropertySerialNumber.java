/*
 * Gives each gateway system property id a fixed serial number, held in a public static HashMap
 * that callers can also change.
 */
package com.lanrilor.iiot.apps.config.common;

import java.util.HashMap;
import java.util.Map;

public class PropertySerialNumber {
    /**
     * Numbers run 1 to 32, each used once. get returns null for an id that is not present, such as
     * sie_workStatus from the system property list, and unboxing that null to int throws
     * NullPointerException.
     */
    public static Map<String,Integer> serialNumber = new HashMap<String, Integer>(){{
        put("sie_online",1);
        put("sie_location",2);
        put("sie_Now",3);
        put("sie_RunningTime",4);
        put("sie_WorkState",5);
        put("sie_StartTime",6);
        put("sie_GatewayStartTime",7);
        put("sie_ProjectName",8);
        put("sie_OSVersion",9);
        put("sie_AuthorizationStatus",10);
        put("sie_MachineName",11);
        put("sie_SN",12);
        put("sie_IOCount",13);
        put("sie_TagCount",14);
        put("sie_AlarmCount",15);
        put("sie_MaxDeviceCount",16);
        put("sie_MaxTagCount",17);
        put("sie_MaxUserCount",18);
        put("sie_Interval",19);
        put("sie_ExpiryTime",20);
        put("sie_IsRddcConnected",21);
        put("sie_DatabaseStatus",22);
        put("sie_MachineType",23);
        put("sie_ServiceMemory",24);
        put("sie_GatewayMemory",25);
        put("sie_GatewayAvailMemory",26);
        put("sie_GatewayMemoryRate",27);
        put("sie_GatewayDiskInfo",28);
        put("sie_DeviceCount",29);
        put("sie_DeviceRunCount",30);
        put("sie_DeviceStandbyCount",31);
        put("sie_CPULoad",32);
    }};
}
