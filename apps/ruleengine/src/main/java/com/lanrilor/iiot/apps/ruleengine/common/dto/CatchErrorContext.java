/*
 * Records one caught error: the node that raised it, the throwable, the message being processed
 * and the time the context was made. It also keeps a handled flag that starts false and can only
 * be set to true.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dto;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.Date;

/**
 * CatchError上下文对象
 * <p>
 * 捕获错误节点上下文信息
 */
public class CatchErrorContext {
    private final String errorId;
    private final AbsNode sourceNode;
    private final Throwable error;
    private final Message originalMessage;
    private final Date timestamp;
    private boolean handled;

    public CatchErrorContext(AbsNode sourceNode, Throwable error, Message originalMessage) {
        this.handled = false;
        // Built from the current millisecond and the thread id, so two contexts created on one
        // thread within the same millisecond share an id.
        this.errorId = "catch_error" + System.currentTimeMillis() + "_" + Thread.currentThread().getId();
        this.sourceNode = sourceNode;
        this.error = error;
        this.originalMessage = originalMessage;
        this.timestamp = new Date();
    }

    public void markAsHandled() {
        this.handled = true;
    }

    public String getErrorId() {
        return errorId;
    }

    public AbsNode getSourceNode() {
        return sourceNode;
    }

    public Throwable getError() {
        return error;
    }

    public Message getOriginalMessage() {
        return originalMessage;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public String toString() {
        // A null source node prints as the text null instead of calling getId.
        return String.format("CatchErrorContext{id =%s, source='%s', error='%s', handled=%s}",
                errorId,
                sourceNode != null ? sourceNode.getId() : "null",
                error.getMessage(),
                handled);
    }
}
