/*
 * Sample entry points on the iiot_ruleengine_test data model. One data service returns a fixed
 * string, one subscription callback only logs, and two call services echo the record ids and their
 * arguments back as text.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main.test;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_test", type = Model.ModelType.Data, displayName = "规则引擎测试", displayFormat = "{name}")
public class RuleEngineTest extends BaseModel<RuleEngineTest> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineTest.class);

    @MethodService
    public String testDataService(RecordSet rs) {
        return "testDataService";
    }

    /**
     * Only logs the four message fields at info level, and never reads the record set.
     */
    public void testSubCallback(RecordSet rs, String forwardId, String clientId, String topic, String msg) {
        LOGGER.info("接收到mqtt消息，forwardId:{}, clientId:{}, topic:{}, msg:{}", forwardId, clientId, topic, msg);
    }

    @MethodService
    public String testCall(RecordSet rs, String p1) {
        // With ids a and b and p1 x, this returns "testCall结果: ids:a,b, 其他x". An empty record set
        // leaves the id part empty.
        String[] ids = rs.getIds();
        return "testCall结果: ids:"+String.join(",", ids) +", 其他"+p1;
    }

    @MethodService
    public String testCall2(RecordSet rs, String p1, String p2) {
        String[] ids = rs.getIds();
        return "testCall结果: ids:"+String.join(",", ids) + ", p1:" + p1 + ",p2:" + p2;
    }
}
