package com.lanrilor.iiot.apps.ruleengine.common.dashboard;

// 单个指标的详细结果信息
public class MonitorData {
    public String name; // 当前指标名称

    public Boolean health; // 当前指标的健康程度

    public String reason; //  指标不正常的原因

    public String solution; // 修复方案

    public Object detail; // 具体信息
}
