/*
 * Subscribes a model to Redis channels through the redis_utils model and routes each incoming
 * message to a handler method chosen at run time. init or init_binary registers the calling
 * model's name and a callback method name with the subscription. The callback asks
 * analysisMessageFlag, or its binary twin, for a method name and then calls that method with the
 * message. The defaults here always name send, and send throws, so a model built on this one must
 * override the flag method, send, or both.
 */
package com.lanrilor.iiot.apps.base.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "状态调度基础模型")
public class BaseDeployment extends BaseModel<BaseDeployment> {
    private static final Logger logger = LoggerFactory.getLogger(BaseDeployment.class);

    /**
     * Only registers the subscription. Messages arrive later through messageCallBack, which is
     * looked up on the model named here, so it runs on the model that called init.
     */
    public void init(RecordSet rs, List<String> channel) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String modelName = rs.getModel().getName();
        redis.call("subscribe", channel, modelName, "messageCallBack");
    }

    public void messageCallBack(RecordSet rs, String channel, String message) {
        logger.debug("状态调度-->接收到状态调度消息：频道-{}，消息-{},回调模型-{}", channel, message, rs.getMeta().getModelName());
        if (StringUtils.isBlank(message)) {
            //无消息、跳过
            return;
        }
        // The flag is the name of a method on this model. A blank flag drops the message without
        // any handling.
        String flag = (String) rs.call("analysisMessageFlag", message);
        if (StringUtils.isNotBlank(flag)) {
            rs.call(flag, message);
        }
    }

    public String analysisMessageFlag(RecordSet rs, String message) {
        /* 解析消息，根据自定义规则编写，通过前缀方式标记，返回调用的返回值 */
        return "send";
    }

    public void send(RecordSet rs, String message) {
        /* 具体的发送方法，需要子类去实现 */
        throw new AppException("send未实现");
    }

    public void init_binary(RecordSet rs, byte[] channel) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String modelName = rs.getModel().getName();
        redis.call("subscribe_binary", channel, modelName, "messageCallBackBinary");
    }

    /**
     * Follows the same flow as messageCallBack for raw bytes, but without the debug log. A null or
     * empty array is skipped.
     */
    public void messageCallBackBinary(RecordSet rs, byte[] channel, byte[] message) {
        if (ArrayUtils.isEmpty(message)) {
            //无消息、跳过
            return;
        }
        String flag = (String) rs.call("analysisMessageFlagBinary", message);
        if (StringUtils.isNotBlank(flag)) {
            rs.call(flag, message);
        }
    }

    public String analysisMessageFlagBinary(RecordSet rs, byte[] message) {
        /* 解析消息，根据自定义规则编写，通过前缀方式标记，返回调用的返回值 */
        return "send";
    }
}
