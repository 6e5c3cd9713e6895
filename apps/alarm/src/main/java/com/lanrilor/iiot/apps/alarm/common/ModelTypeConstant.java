package com.lanrilor.iiot.apps.alarm.common;

/**
 * 结构模型的类型
 */
public class ModelTypeConstant {
    /**
     * 标准模型
     */
    public static String MODEL_TYPE_SMDC = "3";

}
