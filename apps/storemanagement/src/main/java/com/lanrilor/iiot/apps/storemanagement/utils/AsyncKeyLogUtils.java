/*
 * Writes an error message to the iiot_log_loki model by handing a RecordSet of that model to
 * KeyLogUtils.error, and retries when that fails. The Meta made for the call is destroyed in
 * finally, after success or after the final exception.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步记录关键日志
 *
 */
public class AsyncKeyLogUtils {
    private final static Logger LOGGER = LoggerFactory.getLogger(AsyncKeyLogUtils.class);
    /**
     * 记录错误级别关键日志
     *
     * @param message 错误信息
     */
    public static void doErrorLog(String message) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet logLokiRs =  CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_log_loki");
            KeyLogUtils.error(logLokiRs, message);
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    RecordSet logLokiRs =  CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_log_loki");
                    KeyLogUtils.error(logLokiRs, message);
                    // The method is void, so this return is what ends the while(true) loop after a
                    // successful write.
                    return;
                } catch (Exception ex) {
                    LOGGER.warn("记录错误级别关键日志失败，第【{}】次重试，参数message: {}", retryCount, message);
                    // retryCount 4 is the first value above 3, so the fourth failed retry throws.
                    if (retryCount++ > 3) {
                        throw new StoreManagementException(String.format("记录错误级别关键日志失败，参数message: %s", message), ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
}
