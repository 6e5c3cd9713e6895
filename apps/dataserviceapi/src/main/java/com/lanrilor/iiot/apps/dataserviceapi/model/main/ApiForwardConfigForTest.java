/*
 * Provides timing harnesses for the forwarding path. Each service method repeats one operation
 * count times against a record it looks up, discards the results, and logs the elapsed
 * milliseconds together with count. A count of zero or less skips the loop and logs only the
 * lookup time.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API转发配置，仅用于api转发测试
 */
@Model(
        name = "iiot_dataservice_forwardconfig_api",
        parent = "iiot_dataservice_forwardconfig_api",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "API转发配置"
)
public class ApiForwardConfigForTest extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(ApiForwardConfigForTest.class);

    @MethodService(description = "测试api转发")
    public void testApi(RecordSet rs, Map<String, Map<String, Map<String, Object>>> message, int count) {
        long time1 = System.currentTimeMillis();
        // The same message map is handed to process on every pass, with false as its second
        // argument.
        RecordSet processorRs = rs.getMeta().get("iiot_api_datareport_processor");
        for (int i = 0; i < count; i++) {
            processorRs.call("process", message, false);
        }
        long time2 = System.currentTimeMillis();
        logger.info("transfer耗时:{}ms, 数量:{}", time2 - time1, count);
    }

    @MethodService(description = "测试api转发")
    public void testTransfer(RecordSet rs, String transferId, int count, Map<String, Map<String, Map<String, Object>>> datas) {
        long time1 = System.currentTimeMillis();
        // browse loads the existing transfer record by id once, outside the timed loop's
        // repetitions.
        RecordSet transferRs = rs.getMeta().get("iiot_messagetransfer_api").browse(transferId);
        for (int i = 0; i < count; i++) {
            transferRs.call("transfer", datas);
        }
        long time2 = System.currentTimeMillis();
        logger.info("transfer耗时:{}ms, 数量:{}", time2 - time1, count);
    }

    @MethodService(description = "测试api转发")
    public void testGetVariables(RecordSet rs, String transferId, int count) {
        long time1 = System.currentTimeMillis();
        RecordSet transferRs = rs.getMeta().get("iiot_messagetransfer_api").browse(transferId);
        for (int i = 0; i < count; i++) {
            // The returned set is assigned only so the cast runs; only the elapsed time is
            // reported.
            Set set = (Set) transferRs.call("getVariables");
        }
        long time2 = System.currentTimeMillis();
        logger.info("getVariables耗时:{}ms, 数量:{}", time2 - time1, count);
    }

}
