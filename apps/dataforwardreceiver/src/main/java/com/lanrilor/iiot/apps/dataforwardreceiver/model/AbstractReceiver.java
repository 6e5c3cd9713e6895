/*
 * Base data model for forward receivers, keeping status, protocol type and the handler model and
 * service names as record fields. Its initialize, start and stop methods move the record's status
 * from initializing to stopped, from stopped to running and back again, and to error when a hook
 * fails. Each step calls the matching hook by name through the record, so a child model such as
 * the embedded receiver supplies the real work; the hooks here are empty. processMessage sends a
 * payload to handleMessage and, on an exception, to handleError.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.ForwardPayload;
import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardreceiver.utils.TraceUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataforward_receiver",
        type = Model.ModelType.Data,
        displayName = "转发接收器基类"
)
public class AbstractReceiver extends BaseModel<AbstractReceiver> implements Receiver {
    private static final Logger log = LoggerFactory.getLogger(AbstractReceiver.class);

    // 接收器状态
    @Property(displayName = "状态", defaultValue = "initializing")
    public String status;

    // 协议类型
    @Property(displayName="协议类型")
    public String protocol_type;

    // 回调模型名称
    @Property(displayName="回调模型")
    public String handler_model_name;

    // 回调服务名称
    @Property(displayName="回调服务")
    public String handler_service_name;

    /**
     * The record set is not used; tracing is switched on through the same TraceUtil that
     * EmbeddedReceiver.receive uses for its trace id and trace logs.
     */
    @MethodService(description = "开启追踪日志")
    public void startTrace(RecordSet rs) {
        TraceUtil.startTrace();
        log.info("{}-> startTrace", "iiot_dataforward_receiver");
    }

    @MethodService(description = "停止追踪日志")
    public void stopTrace(RecordSet rs) {
        TraceUtil.stopTrace();
        log.info("{}-> stopTrace", "iiot_dataforward_receiver");
    }

    @Override
    public void initialize(RecordSet rs) {

        String status = rs.getStr("status");

        // Only an initializing record may initialize, so a second call, or a call on a stopped,
        // running or error record, throws IllegalStateException.
        if (!status.equals(ForwardEnums.ReceiverStatus.INITIALIZING.getKey())) {
            throw new IllegalStateException("AbstractReceiver--> Receiver already initialized");
        }
        // The hook is invoked by name through the record, so the model framework picks which
        // implementation runs; any failure in it is caught below, marked as error and rethrown
        // wrapped in a RuntimeException.
        try {
            // 1. 调用 doInitialize
            rs.call("doInitialize");
            // 2. 初始化完成后，修改状态
            rs.set("status", ForwardEnums.ReceiverStatus.STOPPED.getKey());
            log.info("AbstractReceiver--> Receiver initialized for protocol: {}, {}, {}",
                    rs.get("protocol_type"),
                    rs.get("handler_model_name"),
                    rs.get("handler_service_name"));
        } catch (Exception e) {
            // 3. 出现异常，将状态修改为 ERROR
            rs.set("status", ForwardEnums.ReceiverStatus.ERROR.getKey());
            log.error("AbstractReceiver--> Failed to initialize receiver for {},{},{}: {}",
                    rs.get("protocol_type"),
                    rs.get("handler_model_name"),
                    rs.get("handler_service_name"),
                    e.getMessage(),e);
            // After this the record cannot recover through these methods: initialize needs
            // initializing and start needs stopped, so both reject an error record, and stop only
            // warns.
            throw new RuntimeException("AbstractReceiver--> Receiver initialization failed", e);
        }
    }

    @Override
    public void start(RecordSet rs) {

        String status = rs.getStr("status");

        // Starting a running receiver only logs a warning; any status other than stopped, such as
        // initializing before initialize or error, throws.
        if (status.equals(ForwardEnums.ReceiverStatus.RUNNING.getKey())) {
            log.warn("AbstractReceiver--> Receiver already running");
            return;
        }
        if (!status.equals(ForwardEnums.ReceiverStatus.STOPPED.getKey())) {
            throw new IllegalStateException("AbstractReceiver--> Receiver not in STOPPED state");
        }
        try {
            // RUNNING is set before doStart: the consumer workers it starts loop only while the status is RUNNING
            rs.set("status", ForwardEnums.ReceiverStatus.RUNNING.getKey());
            rs.call("doStart");
            log.info("AbstractReceiver--> Receiver started for protocol: {}", rs.get("protocol_type"));
        } catch (Exception e) {
            rs.set("status", ForwardEnums.ReceiverStatus.ERROR.getKey());
            log.error("AbstractReceiver--> Failed to start receiver for {}: {}", rs.get("protocol_type"), e.getMessage(),e);
            throw new RuntimeException("Receiver start failed", e);
        }
    }

    @Override
    public void stop(RecordSet rs) {

        String status = rs.getStr("status");

        // Stopping from any status other than running, error included, only warns and returns
        // without changing the status.
        if (!status.equals(ForwardEnums.ReceiverStatus.RUNNING.getKey())) {
            log.warn("AbstractReceiver--> Receiver not running");
            return;
        }
        try {
            // doStop runs before the status changes, so the record stays running while the hook
            // works; if it throws, the status becomes error and the exception is logged, not
            // rethrown as in initialize and start.
            rs.call("doStop");
            rs.set("status", ForwardEnums.ReceiverStatus.STOPPED.getKey());
            log.info("AbstractReceiver--> Receiver stopped for protocol: {}", rs.get("protocol_type"));
        } catch (Exception e) {
            rs.set("status", ForwardEnums.ReceiverStatus.ERROR.getKey());
            log.error("AbstractReceiver--> Failed to stop receiver for {}: {}", rs.get("protocol_type"), e.getMessage(),e);
        }
    }

    @Override
    public ForwardEnums.ForwardMode getForward() {
        return null;
    }

    @Override
    public ForwardEnums.ProtocolType getProtocolType() {
        return ForwardEnums.ProtocolType.fromKey(protocol_type);
    }


    public void doInitialize(RecordSet rs){

    }

    public void doStart(RecordSet rs){
    }

    public void doStop(RecordSet rs){
    }

    /**
     * The boolean from handleMessage is not checked; only an exception routes the payload to
     * handleError.
     */
    public void processMessage(ForwardPayload payload) {
        try {
            // 处理消息
            handleMessage(payload);
        } catch (Exception e) {
            log.error("Error processing message: {}", e.getMessage(), e);
            handleError(payload, e);
        }
    }

    public boolean handleMessage(ForwardPayload payload) {
        return true;
    };

    /**
     * Logs the whole payload as JSON with only the exception message, without the stack trace.
     */
    public void handleError(ForwardPayload payload, Exception e) {
        // 实现错误处理逻辑
        log.error("Failed to process payload from device {}: {}", JSONObject.toJSONString(payload), e.getMessage());
    };

}
