/*
 * Resolves the "SECS" device label to its IO-tag processor model name and grid view key. It uses
 * the same first-match scan as the SMT version, here over one constant.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.secs;

import org.apache.commons.lang3.StringUtils;

public enum SecsIoTagViewEnums {
    IOTAG_SMT_ASM(SecsDeviceTypeEnums.DEVICE_SECS,
            "iiot_config_secs_iotags_processor", "config_secs_iotags_grid");

    private SecsDeviceTypeEnums deviceType;
    private String processModelName;
    private String gridViewKey;

    SecsIoTagViewEnums(SecsDeviceTypeEnums deviceType, String processModelName, String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    public static String getProcessModelName(String deviceType) {
        for (SecsIoTagViewEnums tagItem : SecsIoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.processModelName;
            }
        }
        return null;
    }

    /**
     * Null or blank input returns null before the scan. getProcessModelName has no such check, but
     * it still returns null for null because no label equals it.
     */
    public static String getGridViewKey(String deviceType) {
        if (StringUtils.isBlank(deviceType)) {
            return null;
        }
        for (SecsIoTagViewEnums tagItem : SecsIoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.gridViewKey;
            }
        }
        return null;
    }
}
