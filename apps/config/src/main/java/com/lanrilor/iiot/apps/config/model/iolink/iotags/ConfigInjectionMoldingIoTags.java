/*
 * Overrides two per-device-type lookups on the same iiot_config_base_iotags model. Each first asks
 * EuromapDeviceTypeEnums for a value for the given device type. If that answer is blank, it
 * delegates to the parent model's method of the same name through recordSet.callSuper.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.injectionMolding.EuromapDeviceTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

/**
 * 类说明：注塑机 PLC 测点模型拓展
 */
@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags",
        isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss, displayName = "集中式配置PLC 测点模型拓展")
public class ConfigInjectionMoldingIoTags extends Model {


    /**
     * StringUtils.isNotBlank rejects null, empty and whitespace-only keys. A device type the enum
     * does not map therefore reaches the parent's getGridViewKey, whose result is cast to String.
     */
    public String getGridViewKey(RecordSet recordSet, String deviceType) {
        String tableKey = EuromapDeviceTypeEnums.getGridViewKey(deviceType);
        if (StringUtils.isNotBlank(tableKey)) {
            return tableKey;
        } else {
            return (String) recordSet.callSuper(ConfigInjectionMoldingIoTags.class, "getGridViewKey", deviceType);
        }
    }

    /**
     * Follows the same pattern as getGridViewKey: a non-blank process model name from the enum
     * wins, and anything else falls back to the parent's getProcessModelName.
     */
    public String getProcessModelName(RecordSet recordSet, String deviceType) {
        String processModelName = EuromapDeviceTypeEnums.getTagProcessModel(deviceType);
        if (StringUtils.isNotBlank(processModelName)) {
            return processModelName;
        } else {
            return (String) recordSet.callSuper(ConfigInjectionMoldingIoTags.class, "getProcessModelName", deviceType);
        }
    }

}
