package com.lanrilor.iiot.apps.thing.common.enums;

/**
 * 节点状态枚举
 */
public enum NodeStatusEnums {

    /**
     * 默认状态
     */
    DEFAULT,

    /**
     * 正在运行
     */
    RUNNING,

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 失败
     */
    FAIL;

}
