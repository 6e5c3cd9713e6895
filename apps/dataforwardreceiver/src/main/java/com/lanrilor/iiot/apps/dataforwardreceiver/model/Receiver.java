package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.snest.engine.data.RecordSet;

/**
 * 数据接收器接口定义
 */
public interface Receiver {

    /**
     * 初始化接收器
     */
    public void initialize(RecordSet rs);

    /**
     * 启动接收
     */
    public void start(RecordSet rs);

    /**
     * 停止接收
     */
    public void stop(RecordSet rs);

    /**
     * 获取转发方式
     */
    public ForwardEnums.ForwardMode getForward();

    /**
     * 获取协议类型
     */
    public ForwardEnums.ProtocolType getProtocolType();
}
