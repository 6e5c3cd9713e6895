/*
 * Mutable bean for the data part of a node subscription message: what is subscribed, which rule
 * engine it concerns, and the data type, such as the "Response" that MessageHelper sets.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

public class NodeSubscribeData {

    private String subscribe;
    private String ruleEngineId;
    private String dataType;

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public String getRuleEngineId() {
        return ruleEngineId;
    }

    public void setRuleEngineId(String ruleEngineId) {
        this.ruleEngineId = ruleEngineId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

}
