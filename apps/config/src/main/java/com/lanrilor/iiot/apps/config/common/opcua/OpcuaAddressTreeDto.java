/*
 * Plain data holder for one address tree node, whose parent_id names its parent node.
 */
package com.lanrilor.iiot.apps.config.common.opcua;

public class OpcuaAddressTreeDto{

    /**
     * 父节点
     */
    public String parent_id;

    /**
     * key 地址编码
     **/
    public String id;

    /**
     * 地址名称
     **/
    public String name;

    /**
     * 展示的文本
     **/
    public String  display_name;
}
