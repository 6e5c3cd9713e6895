/*
 * Adds SECS lookups to the iiot_config_iolink_device model. The device class comes from
 * SecsDeviceTypeEnums and the protocol module name from SecsProtocolEnums, each keyed by
 * deviceType. A non-blank lookup result is returned directly; a blank one hands the same
 * deviceType to rs.callSuper along with this class and the method name.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.enums.iolink.secs.SecsDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.secs.SecsProtocolEnums;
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
        displayName = "集中式配置 SECS拓展配置"
)
public class ConfigIolinkDeviceSecsExt extends Model {

    /**
     * 根据设备类型返回设备类别，未匹配时通过callSuper交由父模型处理。
     *
     * @param rs         引擎框架规定参数
     * @param deviceType 设备类型
     */
    public String getClassType(RecordSet rs, String deviceType) {
        // Null, empty and whitespace-only results all count as no match here.
        String result = SecsDeviceTypeEnums.getClassType(deviceType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceSecsExt.class, "getClassType", deviceType);
    }

    /**
     * 根据设备类型，返回 协议通讯模块
     */
    public String getProtocolModel(RecordSet rs, String deviceType) {
        String protocolModel = SecsProtocolEnums.getModelName(deviceType);
        if (StringUtils.isNotBlank(protocolModel)) {
            return protocolModel;
        }
        // The fallback result is cast to String, so the next implementation must return a String
        // or null.
        return (String) rs.callSuper(ConfigIolinkDeviceSecsExt.class, "getProtocolModel", deviceType);
    }
}
