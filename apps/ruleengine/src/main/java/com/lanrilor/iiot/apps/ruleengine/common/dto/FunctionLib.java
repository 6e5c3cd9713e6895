package com.lanrilor.iiot.apps.ruleengine.common.dto;

/**
 * 函数节点引用的库（配置项 libs 的一项）
 */
public class FunctionLib {
}
