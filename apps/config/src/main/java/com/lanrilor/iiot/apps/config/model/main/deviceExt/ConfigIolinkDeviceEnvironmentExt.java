/*
 * Extends the iiot_config_iolink_device model for environmental devices, resolving class type and
 * protocol model from EnvironmentDeviceTypeEnums. Both lookups use that one enum, and any blank
 * result hands the call to rs.callSuper, so unmatched types keep the inherited answer.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.enums.iolink.environment.EnvironmentDeviceTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_iolink_device", parent = "iiot_config_iolink_device",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集中式配置设备 环保拓展配置")
public class ConfigIolinkDeviceEnvironmentExt extends Model {
    public String getClassType(RecordSet rs, String deviceType) {
        String result = EnvironmentDeviceTypeEnums.getDeviceClassType(deviceType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceEnvironmentExt.class, "getClassType", deviceType);
    }

    public String getProtocolModel(RecordSet rs, String deviceType) {
        String protocolModel = EnvironmentDeviceTypeEnums.getProtocolModel(deviceType);
        if (StringUtils.isNotBlank(protocolModel)) {
            return protocolModel;
        }
        // The inherited result is cast to String, so the getProtocolModel reached through
        // callSuper must return a String or null.
        return (String) rs.callSuper(ConfigIolinkDeviceEnvironmentExt.class, "getProtocolModel", deviceType);
    }
}
