package com.lanrilor.iiot.apps.thing.common.enums;

/**
 * 数据迁移状态
 */
public enum TransferStatus {

    /**
     * 未迁移
     */
    NOT_TRANSFERING,

    /**
     * 迁移中
     */
    TRANSFERING,

    /**
     * 迁移完成
     */
    COMPLETED;

}
