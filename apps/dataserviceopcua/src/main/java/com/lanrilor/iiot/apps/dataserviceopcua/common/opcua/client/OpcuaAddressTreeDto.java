/*
 * A minimal tree node: its id, name, and parent_id linking it to its parent.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.opcua.client;

public class OpcuaAddressTreeDto {
    /**
     * 编号
     */
    public  String id;

    /**
     * 节点名称
     */
    public  String name;

    /**
     * 上级节点
     */
    public  String parent_id;



}
