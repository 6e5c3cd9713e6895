package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.dto.CatchErrorContext;

/**
 * Catch 监听器接口，处理 Catch 节点的异常和自定义逻辑。
 */
public interface ICatchListener {

    /**
     * 处理流单元节点错误事件时的回调方法。<br/>
     * @param context 包含流单元和错误信息的上下文对象
     * @return 是否传递，false-不再继续反馈  如果返回的是 false，则后续的监听器将不会再处理此错误
     */
    boolean onNodeError(CatchErrorContext context);

    /**
     * 获取错误捕获的范围。
     *
     * @return 错误捕获的范围
     */
    Object getErrorScope();

    /**
     * 判断是否仅捕获未捕获的错误。
     *
     * @return 如果仅捕获未捕获的错误，返回 true；否则返回 false。
     */
    boolean isUncaughtOnly();

    /**
     * 检查是否应处理触发的 Catch 节点错误。
     *
     * @param context 包含流单元、异常、节点信息及所有节点的上下文对象
     * @return 如果应处理错误，返回 true；否则返回 false
     */
    boolean shouldHandleError(CatchErrorContext context);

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
