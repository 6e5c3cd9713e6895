package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.dto.StatusChangeContext;

/**
 * Status 监听器接口，用于处理流单元的状态变化。
 */
public interface IStatusListener {

    /**
     * 检查是否应处理流单元的状态变化。
     *
     * @param context 状态变化上下文，包含流单元实例、旧状态、新状态及当前节点信息
     * @return 如果应处理状态变化，返回 true；否则返回 false
     */
    boolean shouldHandleStatusChange(StatusChangeContext context);

    /**
     * 处理流单元状态变化时的回调方法。 <br/>
     *
     * @param context 状态变化上下文，包含流单元实例、旧状态、新状态及当前节点信息
     * @return 是否传递，false-不再继续反馈  如果返回的是 false，则后续的监听器将不会再处理此状态
     */
    boolean onNodeStatusChange(StatusChangeContext context);

    /**
     * 获取状态变化的范围标识符。
     *
     * @return 返回状态变化的范围标识符
     */
    Object getStatusScope();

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
