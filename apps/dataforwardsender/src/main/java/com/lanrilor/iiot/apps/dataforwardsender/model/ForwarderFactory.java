/*
 * Maps forward modes to forwarder model names and routes forward, alarm and websocket calls to the
 * current mode's model by invoking its methods by name. init must run first: it sets the current
 * mode, fills the mode-to-model map and starts the selected forwarder. Before that the map is
 * empty and every lookup returns null.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model;

import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转发工厂
 * 用于创建转发对象
 *
 */
@Model(
        name = "iiot_dataforward_forwarder_factory",
        type = Model.ModelType.Data,
        displayName = "转发工厂模型"
)
public class ForwarderFactory extends BaseModel<ForwarderFactory> {
    private static final Logger logger = LoggerFactory.getLogger(ForwarderFactory.class);
    /**
     * Per instance and written only by init; putIfAbsent keeps entries already present, so a
     * repeated init does not replace them.
     */
    private final Map<ForwardEnums.ForwardMode, String> forwarderMap = new ConcurrentHashMap<>();

    @Ignore
    private volatile ForwardEnums.ForwardMode currentForwardMode = ForwardEnums.ForwardMode.EMBEDDED;

    public void init(RecordSet rs, String forwardModeKey) {
        this.currentForwardMode = ForwardEnums.ForwardMode.fromKey(forwardModeKey);

        forwarderMap.putIfAbsent(ForwardEnums.ForwardMode.EMBEDDED, "iiot_dataforward_embedded_forwarder");
        forwarderMap.putIfAbsent(ForwardEnums.ForwardMode.KAFKA, "iiot_dataforward_kafka_forwarder");

        // 启动当前转发模式对应的转发器
        String forward = forwarderMap.get(currentForwardMode);

        // Invokes "start" only on the model of the chosen mode; the other forwarder is left
        // unstarted.
        rs.getMeta().get(forward).call("start");
    }

    /**
     * 通过forwardMode获取转发模型
     *
     * @param rs
     * @return
     */
    public String getForward(RecordSet rs, String forwardModeKey) {
        ForwardEnums.ForwardMode forwardMode = ForwardEnums.ForwardMode.fromKey(forwardModeKey);
        // Only returns the registered model name; nothing is started or called.
        return forwarderMap.get(forwardMode);
    }

    /**
     * 通过forwardMode转发
     *
     * @param rs   记录集
     * @param data 待转发数据
     * @return 转发结果
     */
    public Object forwardByCurrentForward(RecordSet rs, Object data) {

        String forward = forwarderMap.get(currentForwardMode);

        return rs.getMeta().get(forward)
                .call("forward", data);
    }

    /**
     * 通过forwardMode转发
     *
     * @param rs
     * @return
     */
    public Object forwardAlarmByCurrentForward(RecordSet rs, Map<String, Object> alarmData) {
        String forward = forwarderMap.get(currentForwardMode);

        return rs.getMeta().get(forward)
                .call("forwardAlarm", alarmData);
    }

    /**
     * 通过forwardMode转发
     *
     * @param rs
     * @return
     */
    public Object forwardWebsocketByCurrentForward(RecordSet rs, String sessionId, String data) {
        String forward = forwarderMap.get(currentForwardMode);

        return rs.getMeta().get(forward)
                .call("forwardByWebsocket", sessionId, data);
    }

    /**
     * 通过自定义forwardMode转发
     *
     * @param rs
     * @return
     */
    public Object forwardByForward(RecordSet rs, String forwardModeKey, Object data) {
        ForwardEnums.ForwardMode forwardMode = ForwardEnums.ForwardMode.fromKey(forwardModeKey);
        // The mode comes from the argument rather than currentForwardMode, so data can reach a
        // forwarder other than the one init started.
        String forward = forwarderMap.get(forwardMode);

        return rs.getMeta().get(forward)
                .call("forward", data);
    }

}
