/*
 * Extends the iiot_config_iolink_device model for car devices: each of its two methods first maps
 * deviceType through a car enum, and only when that yields a blank result passes the call on
 * through rs.callSuper, so types the car enums do not know keep their inherited mapping.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.enums.iolink.car.CarDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.car.CarProtocolEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_iolink_device", parent = "iiot_config_iolink_device",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集中式配置设备 一汽车拓展配置")
public class ConfigIolinkDeviceCarExt extends Model {

    public String getClassType(RecordSet rs, String deviceType) {
        String result = CarDeviceTypeEnums.getClassType(deviceType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        // Blank covers null, empty and whitespace-only results, so any of these from the enum
        // falls through to this call.
        return (String) rs.callSuper(ConfigIolinkDeviceCarExt.class, "getClassType", deviceType);
    }

    public String getProtocolModel(RecordSet rs, String deviceType) {
        String protocolModel = CarProtocolEnums.getModelName(deviceType);
        if (StringUtils.isNotBlank(protocolModel)) {
            return protocolModel;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceCarExt.class, "getProtocolModel", deviceType);
    }
}
