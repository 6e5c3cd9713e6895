/*
 * Writes an info message to the iiot_log_loki model through KeyLogUtils inside a short-lived
 * superuser session that is destroyed afterwards, even when logging throws.
 */
package com.lanrilor.iiot.apps.thing.utils;

import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

public class AsyncLogLokiUtils {

    public static void doKeyLogInfo(String message) {
        Meta meta = null;
        try {
            // 创建META
            meta = CommonUtils.createMeta();
            // 获取日志数据集
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(meta, "iiot_log_loki");

            KeyLogUtils.info(logLokiRs, message);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }


}
