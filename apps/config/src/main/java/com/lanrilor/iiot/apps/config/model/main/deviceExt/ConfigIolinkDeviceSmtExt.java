/*
 * Adds SMT lookups to the iiot_config_iolink_device model. The device class comes from
 * SmtDeviceTypeEnums and the protocol module name from SmtProtocolEnums, both keyed by deviceType.
 * Only when a lookup yields a blank string does the call go on through rs.callSuper, which
 * receives this class and the same method name.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.enums.iolink.smt.SmtDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.smt.SmtProtocolEnums;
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
        displayName = "集中式配置 SMT拓展配置"
)
public class ConfigIolinkDeviceSmtExt extends Model {

    /**
     * 根据设备类型返回设备类别，未匹配时通过callSuper交由父模型处理。
     *
     * @param rs         引擎框架规定参数
     * @param deviceType 设备类型
     */
    public String getClassType(RecordSet rs, String deviceType) {
        // A blank result, including null, means SmtDeviceTypeEnums has no class for this type.
        String result = SmtDeviceTypeEnums.getClassType(deviceType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceSmtExt.class, "getClassType", deviceType);
    }

    /**
     * 根据设备类型，返回 协议通讯模块
     */
    public String getProtocolModel(RecordSet rs, String deviceType) {
        // Same pattern for the protocol module: a non-blank name from SmtProtocolEnums wins
        // outright.
        String protocolModel = SmtProtocolEnums.getModelName(deviceType);
        if (StringUtils.isNotBlank(protocolModel)) {
            return protocolModel;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceSmtExt.class, "getProtocolModel", deviceType);
    }
}
