package com.lanrilor.iiot.apps.dataforwardsender.model;

import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Set;

/**
 * 通用转发接口
 *
 */
public interface Forwarder {

    /**
     * 数据转发 -》 点位转发
     *
     * @return
     */
    boolean forward(RecordSet rs, Object data);

    /**
     * 数据转发 -》 报警转发
     *
     * @return
     */
    boolean forwardAlarm(RecordSet rs, Object alarmData);

    /**
     * 数据转发 -》低延迟 websocket
     *
     * @return
     */
    boolean forwardByWebsocket(RecordSet rs, String sessionId, String eventString);

    /**
     * 转发模式
     *
     * @return
     */
    ForwardEnums.ForwardMode getForwardMode();

    /**
     * 支持的协议类型
     *
     * @return
     */
    Set<ForwardEnums.ProtocolType> getSupportedProtocols();

}
