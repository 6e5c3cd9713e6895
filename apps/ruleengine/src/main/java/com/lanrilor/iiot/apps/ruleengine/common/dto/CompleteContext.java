/*
 * Carries the node and message of a completion event, its creation time and a one-way handled
 * flag, which markAsHandled turns on and nothing turns off.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dto;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.Date;

/**
 * Complete 节点上下文信息
 */
public class CompleteContext {
    private AbsNode sourceNode;
    private Message originalMessage;
    private Date timestamp;
    private boolean handled;

    public CompleteContext(AbsNode sourceNode, Message originalMessage) {
        this.sourceNode = sourceNode;
        this.originalMessage = originalMessage;
        // Captured at construction, so it records when the context was made rather than when the
        // message arrived.
        this.timestamp = new Date();
        this.handled = false;
    }

    public void markAsHandled() {
        this.handled = true;
    }

    public boolean isHandled() {
        return handled;
    }

    public AbsNode getSourceNode() {
        return sourceNode;
    }

    public Message getOriginalMessage() {
        return originalMessage;
    }

    public Date getTimestamp() {
        return timestamp;
    }

}
