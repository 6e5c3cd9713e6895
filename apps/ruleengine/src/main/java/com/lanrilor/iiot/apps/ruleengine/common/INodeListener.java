package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeStatus;

/**
 * 节点监听器
 */
public interface INodeListener {

    /**
     * 节点状态改变时
     *
     * @param nodeStatus 节点状态
     */
    void onNodeStatusChanged(EnumNodeStatus nodeStatus);

}
