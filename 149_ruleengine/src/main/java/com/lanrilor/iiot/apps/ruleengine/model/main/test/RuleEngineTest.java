/*
 * Test model with two service methods: one returns a fixed string, and the other asks the
 * forward-config cache model to register this model's testSubCallback as the subscribe callback
 * for the given forward config id. That callback only logs the forward id, client id, topic and
 * message it is handed.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main.test;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_test", displayName = "规则引擎测试", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineTest extends Model {

    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineTest.class);

    @SDK.MethodService
    public String testDataService(RecordSet rs) {
        return "testDataService";
    }


    @SDK.MethodService
    public String testAddCallBack(RecordSet rs, String forwardConfigId) {
        rs.getMeta().get("iiot_forwardconfig_cache").call("addSubscribeCallback", forwardConfigId, "iiot_ruleengine_test", "testSubCallback");
        return "testDataService";
    }

    public void testSubCallback(RecordSet rs, String forwardId, String clientId, String topic, String msg) {
        LOGGER.info("接收到mqtt消息，forwardId:{}, clientId:{}, topic:{}, msg:{}", forwardId, clientId, topic, msg);
    }
}
