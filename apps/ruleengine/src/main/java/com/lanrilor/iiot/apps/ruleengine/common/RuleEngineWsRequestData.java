/*
 * Mutable holder for a websocket request's subscribe, ruleEngineId and dataType strings. Each
 * field is read and written through a plain getter and setter with no checks, so any field may be
 * null.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

public class RuleEngineWsRequestData {
    private String subscribe;
    private String ruleEngineId;
    /**
     * 数据类型
     */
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
