/*
 * Adds PLC lookups to the iiot_config_iolink_device model, taking both the device class and the
 * protocol module name from PlcDeviceTypeEnums by deviceType. Each method returns the table's
 * value when it is not blank. Otherwise it passes the same deviceType through rs.callSuper and
 * casts that result to String.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.enums.iolink.plc.PlcDeviceTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

/**
 * 集中式配置设备 拓展配置模型
 */
@SDK.Model(
        name = "iiot_config_iolink_device",
        parent = "iiot_config_iolink_device",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集中式配置设备 plc拓展配置"
)
public class ConfigIolinkDevicePlcExt extends Model {

    /**
     * 根据设备类型返回设备类别，未匹配时通过callSuper交由父模型处理。
     *
     * @param rs         引擎框架规定参数
     * @param deviceType 设备类型
     */
    public String getClassType(RecordSet rs, String deviceType) {
        String result = PlcDeviceTypeEnums.getDeviceClassType(deviceType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        return (String) rs.callSuper(ConfigIolinkDevicePlcExt.class, "getClassType", deviceType);
    }

    /**
     * Returns the protocol communication module name for deviceType; a null, empty or whitespace
     * lookup result defers to callSuper.
     */
    public String getProtocolModel(RecordSet rs, String deviceType) {
        String protocolModel = PlcDeviceTypeEnums.getProtocolModel(deviceType);
        if (StringUtils.isNotBlank(protocolModel)) {
            return protocolModel;
        }
        return (String) rs.callSuper(ConfigIolinkDevicePlcExt.class, "getProtocolModel", deviceType);
    }
}
