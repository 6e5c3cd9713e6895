/*
 * A flat OPC UA address node: its id, parent_id pointing to another node's id, and the node's
 * name, address, value, data type, access level and description as strings.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.opcua.client;

public class OpcuaAddressDto {
    /**
     * 编号
     */
    public  String id;

    /**
     * 上级节点
     */
    public  String parent_id;

    /**
     * 节点名称
     */
    public  String Name;
    /**
     * 节点编码（地址）
     */
    public  String Address;
    /**
     * 值
     */
    public  String Value;
    /**
     * 类型
     */
    public  String DataType;
    /**
     * 权限
     */
    public  String AccessLevel;
    /**
     * 描述
     */
    public  String Description;

}
