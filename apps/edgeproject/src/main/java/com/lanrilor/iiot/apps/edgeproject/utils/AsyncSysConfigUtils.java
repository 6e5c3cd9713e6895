/*
 * Reads single system settings from the iiot_system_configuration model. Each call creates its own
 * superuser Meta, does one SysConfigUtils lookup and destroys the Meta in finally.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

public class AsyncSysConfigUtils {
    public static String doSearchByKey(String key) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet sysConfigRs =
                    CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
            // The value comes directly from SysConfigUtils.getByKey on the configuration record
            // set.
            return SysConfigUtils.getByKey(sysConfigRs, key);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Follows the same flow as doSearchByKey, but delegates to getByKeyOrDefault so the caller's
     * defaultValue applies.
     */
    public static String doSearchByKeyWithDefault(String key, String defaultValue) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet sysConfigRs =
                    CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
            return SysConfigUtils.getByKeyOrDefault(sysConfigRs, key, defaultValue);
        } finally {
            // Runs even when the lookup throws, so the handler's Meta registration is cleared on
            // failure too.
            CommonUtils.destroyMeta(meta);
        }
    }

}
