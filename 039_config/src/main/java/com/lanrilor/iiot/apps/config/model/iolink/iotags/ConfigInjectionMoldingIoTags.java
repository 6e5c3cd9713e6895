/*
 * Extends the iiot_config_base_iotags model so injection-molding device types get their own grid
 * view key and process model name. Each lookup asks EuromapDeviceTypeEnums first. When that gives
 * nothing usable, it hands the same call to rs.callSuper, so other device types keep whatever
 * answer lies behind this extension.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.injectionMolding.EuromapDeviceTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "集中式配置PLC 测点模型拓展")
public class ConfigInjectionMoldingIoTags extends Model {
    public ConfigInjectionMoldingIoTags() {

    }

    /**
     * A null, empty or whitespace-only key from the enum counts as no match. In that case the
     * original deviceType goes unchanged to callSuper and the result is cast to String.
     */
    public String getGridViewKey(RecordSet rs, String deviceType){
        String gridViewKey = EuromapDeviceTypeEnums.getGridViewKey(deviceType);
        if(StringUtils.isNotBlank(gridViewKey)){
            return gridViewKey;
        }
        return (String)rs.callSuper(ConfigInjectionMoldingIoTags.class, "getGridViewKey",deviceType);
    }

    /**
     * Same order as getGridViewKey, but the lookup is getTagProcessModel.
     */
    public String getProcessModelName(RecordSet rs, String deviceType){
        String processModelName = EuromapDeviceTypeEnums.getTagProcessModel(deviceType);
        if(StringUtils.isNotBlank(processModelName)){
            return processModelName;
        }
        return (String)rs.callSuper(ConfigInjectionMoldingIoTags.class, "getProcessModelName",deviceType);
    }
}
