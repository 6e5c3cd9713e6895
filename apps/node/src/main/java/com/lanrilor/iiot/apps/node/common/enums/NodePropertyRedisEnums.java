/*
 * Lists the node properties that this enum marks as Redis-held, each with its property id, a
 * display name and a type of "tag" or "data". Both static lookups scan values() in declaration
 * order and compare propertyId with equals.
 */
package com.lanrilor.iiot.apps.node.common.enums;

public enum NodePropertyRedisEnums {

    SIE_PROJECT_NAME("sie_ProjectName","当前工程名称","tag"),
    SIE_MACHINE_TYPE("sie_MachineType","服务器类型","tag"),
    SIE_CPU_LOAD("sie_CPULoad","CPU使用率(%)","tag"),
    SIE_GATEWAY_MEMORY_RATE("sie_GatewayMemoryRate","服务器内存占用(%)","tag"),
    SIE_GATEWAY_START_TIME("sie_GatewayStartTime","服务节点启动时间","tag"),
    SIE_OS_VERSION("sie_OSVersion","操作系统版本","tag"),
    SIE_REMOTE_IP("remote_ip", "网关ip", "data");


    private String propertyId;
    private String name;
    private String type;
    NodePropertyRedisEnums(String propertyId, String name, String type) {
        this.propertyId = propertyId;
        this.name = name;
        this.type = type;
    }
    /**
     * A null or unknown id returns false, since equals against null is false.
     */
    public static Boolean isInRedisProperty(String propertyId){
        for (NodePropertyRedisEnums item : NodePropertyRedisEnums.values()) {
            if(item.propertyId.equals(propertyId)){
                return true;
            }
        }
        return false;
    }

    public String getPropertyId(){
        return this.propertyId;
    }

    /**
     * An unknown id returns "" rather than null. For example, "remote_ip" gives "data" and
     * "sie_CPULoad" gives "tag".
     */
    public static String getTypeById(String propertyId) {
        for (NodePropertyRedisEnums item : NodePropertyRedisEnums.values()) {
            if(item.propertyId.equals(propertyId)){
                return item.type;
            }
        }
        return "";
    }
}
