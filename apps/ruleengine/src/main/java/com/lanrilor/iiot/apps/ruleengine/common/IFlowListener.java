package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFlowStatus;

/**
 * 流程监听器
 */
public interface IFlowListener {

    /**
     * 流程状态改变时
     *
     * @param flowStatus 流程状态
     */
    void onFlowStatusChanged(EnumFlowStatus flowStatus);

}
