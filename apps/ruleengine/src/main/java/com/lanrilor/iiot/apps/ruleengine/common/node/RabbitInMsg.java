/*
 * Carries one incoming message together with its routing key and queue name; all five fields are
 * public and mutable, and the constructor sets them together.
 */
package com.lanrilor.iiot.apps.ruleengine.common.node;

public class RabbitInMsg {
    public String forwardId;

    public String bussFlag;

    public String routingKey;

    public String queueName;

    public String msg;

    public RabbitInMsg(String forwardId, String bussFlag, String routingKey, String queueName, String msg) {
        this.forwardId = forwardId;
        this.bussFlag = bussFlag;
        this.routingKey = routingKey;
        this.queueName = queueName;
        this.msg = msg;
    }

}
