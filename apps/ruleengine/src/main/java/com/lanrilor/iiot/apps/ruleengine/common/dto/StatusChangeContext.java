/*
 * Carries a node's status update as fill, shape, text and event strings, along with the time the
 * context was created and a handled flag that starts false.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dto;

import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.Date;

/**
 * 状态更新上下文对象
 * <p>
 * 状态更新节点上下文信息
 */
public class StatusChangeContext {
    private String fill;

    private String shape;

    private String text;

    private String event;

    private AbsNode sourceNode;

    private Date timestamp;

    private boolean handled;

    /**
     * The source node comes first, then fill, shape, text and event; swapping two of the string
     * arguments still compiles.
     */
    public StatusChangeContext(AbsNode sourceNode,String fill, String shape, String text,String event) {
        this.sourceNode = sourceNode;
        this.fill = fill;
        this.shape = shape;
        this.text = text;
        this.event = event;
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
    public Date getTimestamp() {
        return timestamp;
    }
    public String getFill() {
        return fill;
    }

    public String getShape() {
        return shape;
    }

    public String getText() {
        return text;
    }
}
