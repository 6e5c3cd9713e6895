/*
 * Adds injection-molding lookups to the iiot_config_iolink_device model. Each method asks
 * EuromapDeviceTypeEnums for a value keyed by deviceType, and calls rs.callSuper only when that
 * value is blank. Other classes in this package extend the same model with the same two methods
 * and the same fallback. No state is kept between calls.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.enums.iolink.injectionMolding.EuromapDeviceTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

/**
 * 集中式配置设备 注塑机拓展配置模型
 */
@SDK.Model(
        name = "iiot_config_iolink_device",
        parent = "iiot_config_iolink_device",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集中式配置设备 注塑机拓展配置"
)
public class ConfigIolinkDeviceInjectionMoldingExt extends Model {

    /**
     * 根据设备类型返回设备类别，未匹配时通过callSuper交由父模型处理。
     *
     * @param rs         引擎框架规定参数
     * @param deviceType 设备类型
     */
    public String getClassType(RecordSet rs, String deviceType) {
        // isNotBlank treats a null, empty or whitespace-only result alike as no match.
        String result = EuromapDeviceTypeEnums.getDeviceClassType(deviceType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        // The result is cast to String, so whatever the next implementation returns must be a
        // String or null.
        return (String) rs.callSuper(ConfigIolinkDeviceInjectionMoldingExt.class, "getClassType", deviceType);
    }

    /**
     * 根据设备类型，返回 协议通讯模块
     */
    public String getProtocolModel(RecordSet rs, String deviceType) {
        String protocolModel = EuromapDeviceTypeEnums.getProtocolModel(deviceType);
        if (StringUtils.isNotBlank(protocolModel)) {
            return protocolModel;
        }
        return (String) rs.callSuper(ConfigIolinkDeviceInjectionMoldingExt.class, "getProtocolModel", deviceType);
    }
}
