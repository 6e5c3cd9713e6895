package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.dto.CompleteContext;

import java.util.List;

/**
 * Complete 监听器接口，用于处理流单元的完成事件。
 */
public interface ICompleteListener {

    /**
     * 检查是否应处理流单元的完成事件。<br/>
     *
     * @param context 流单元完成事件上下文，包含流单元实例和当前节点信息
     * @return 如果应处理完成事件，返回 true；否则返回 false
     */
    boolean shouldHandleComplete(CompleteContext context);

    /**
     * 处理流单元完成事件时的回调方法。<br/>
     *
     * @param context 流单元完成事件上下文，包含流单元实例和当前节点信息
     * @return 如果处理成功，返回 true；否则返回 false
     */
    boolean onNodeComplete(CompleteContext context);

    /**
     * 获取完成事件的范围标识符。<br/>
     *
     * @return 返回完成事件的范围标识符
     */
    List<String> getCompleteScope();

    /**
     * 获取监听器的名称。
     *
     * @return 返回监听器的名称。
     */
    String getListenerName();

    /**
     * 获取监听器的唯一标识符（节点标识符）。
     *
     * @return 返回监听器的 ID，表示关联的节点 ID。
     */
    String getListenerId();

    /**
     * 获取监听器所属的流程标识符。
     *
     * @return 返回监听器关联的流程 ID。
     */
    String getListenerFlowId();
}
