/*
 * Defines a data model with a method service that returns a fixed string and a subscription
 * callback that only logs the MQTT message fields it receives.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main.test;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_ruleengine_test",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎测试",
        displayFormat = "{name}"

)
public class RuleEngineTest extends Model {
    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineTest.class);

    @SDK.MethodService()
    public String testDataService(RecordSet rs) {
        // Returns the same constant whatever the record set holds.
        return "testDataService";
    }

    /**
     * 测试订阅
     */
    public void testSubCallback(RecordSet rs, String forwardId, String clientId, String topic, String msg) {
        // Logs at info level with the arguments in placeholder order; nothing else is done with
        // the message.
        LOGGER.info("接收到mqtt消息，forwardId:{}, clientId:{}, topic:{}, msg:{}", forwardId, clientId, topic, msg);

    }

}
