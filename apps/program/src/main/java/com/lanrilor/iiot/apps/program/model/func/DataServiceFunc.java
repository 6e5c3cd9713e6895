/*
 * Provides script functions that forward a message through a named MQTT or RabbitMQ forward
 * client. Each send has a Debug twin that performs the same real send and ignores mockParams. Each
 * also has a CheckParams method that requires exactly three arguments: forward name, topic and
 * message.
 */
package com.lanrilor.iiot.apps.program.model.func;

import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;

@SDK.Model(name = "iiot_dataservice_func", displayName = "转发服务的处理函数", type = SDK.Model.ModelType.Data)
public class DataServiceFunc extends Model {

    /**
     * The message is converted with toString before sending, so a null msg throws before anything
     * is sent. Exceptions from sendMessage propagate; once the call returns, the result is true.
     */
    public Boolean mqttSend(RecordSet rs, String forwardName, String topic, Object msg) {
        rs.getMeta().get("iiot_forward_client_mqtt").call("sendMessage", forwardName, topic, msg.toString());
        return true;
    }

    public Object mqttSendDebug(RecordSet rs, String forwardName, String topic, Object msg, List<MockScriptParam> mockParams) {
        rs.getMeta().get("iiot_forward_client_mqtt").call("sendMessage", forwardName, topic, msg.toString());
        return true;
    }

    /**
     * A null list is reported as zero arguments in the same message text used for a wrong count.
     */
    public Object mqttSendCheckParams(RecordSet rs, List<Object> params) {
        if (params == null){
            throw new UserException("iiot.dataservice.mqtt.send" + " 函数的参数应为" + 3 + "个，当前" + 0 + "个，请检查参数");
        } else if (params.size() != 3) {
            throw new UserException("iiot.dataservice.mqtt.send" + " 函数的参数应为" + 3 + "个，当前" + params.size() + "个，请检查参数");
        }
        return true;
    }

    /**
     * Unlike the MQTT path, msg is passed on as-is without toString.
     */
    public Boolean rabbitMqSend(RecordSet rs, String forwardName, String topic, Object msg) {
        rs.getMeta().get("iiot_forward_client_rabbitmq").call("sendMessage", forwardName, topic, msg);
        return true;
    }

    public Object rabbitMqSendDebug(RecordSet rs, String forwardName, String topic, Object msg, List<MockScriptParam> mockParams) {
        rs.getMeta().get("iiot_forward_client_rabbitmq").call("sendMessage", forwardName, topic, msg);
        return true;
    }

    public Object rabbitMqSendCheckParams(RecordSet rs, List<Object> params) {
        if (params == null){
            throw new UserException("iiot.dataservice.rabbitmq.send" + " 函数的参数应为" + 3 + "个，当前" + 0 + "个，请检查参数");
        } else if (params.size() != 3) {
            throw new UserException("iiot.dataservice.rabbitmq.send" + " 函数的参数应为" + 3 + "个，当前" + params.size() + "个，请检查参数");
        }
        return true;
    }
}
