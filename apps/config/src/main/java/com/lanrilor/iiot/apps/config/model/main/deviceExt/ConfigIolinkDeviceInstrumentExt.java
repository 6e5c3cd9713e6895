/*
 * Adds instrument lookups to the iiot_config_iolink_device model. The device class comes from
 * InstrumentDeviceTypeEnums and the protocol module name from InstrumentProtocolEnums, both keyed
 * by deviceType. A blank lookup result, whether null, empty or whitespace, sends the call on
 * through rs.callSuper, so only unmatched types reach the next implementation.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.enums.iolink.instrument.InstrumentDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.instrument.InstrumentProtocolEnums;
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
        displayName = "集中式配置设备 仪器拓展配置"
)
public class ConfigIolinkDeviceInstrumentExt extends Model {

    /**
     * 根据设备类型返回设备类别，未匹配时通过callSuper交由父模型处理。
     *
     * @param rs         引擎框架规定参数
     * @param deviceType 设备类型
     */
    public String getClassType(RecordSet rs, String deviceType) {
        String result = InstrumentDeviceTypeEnums.getClassType(deviceType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceInstrumentExt.class, "getClassType", deviceType);
    }

    /**
     * Returns the protocol communication module name for deviceType, or whatever callSuper returns
     * when the instrument table gives a blank name.
     */
    public String getProtocolModel(RecordSet rs, String deviceType) {
        String protocolModel = InstrumentProtocolEnums.getModelName(deviceType);
        if (StringUtils.isNotBlank(protocolModel)) {
            return protocolModel;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceInstrumentExt.class, "getProtocolModel", deviceType);
    }
}
