/*
 * Extends the iiot_config_base_iotags model with car-specific tag views. CarIoTagViewEnums is
 * asked first for the grid view key and the process model name. Only a blank answer passes the
 * call on to rs.callSuper with the same deviceType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.car.CarIoTagViewEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "集中式配置汽车研究院 测点模型拓展")
public class ConfigCarIoTags extends Model {
    public ConfigCarIoTags() {

    }

    /**
     * StringUtils.isNotBlank treats null, "" and whitespace-only results alike, so any of them
     * falls through to callSuper.
     */
    public String getGridViewKey(RecordSet rs, String deviceType){
        String gridViewKey = CarIoTagViewEnums.getGridViewKey(deviceType);
        if(StringUtils.isNotBlank(gridViewKey)){
            return gridViewKey;
        }
        return (String)rs.callSuper(ConfigCarIoTags.class, "getGridViewKey",deviceType);
    }

    /**
     * Mirrors getGridViewKey, but here the enum method is getProcessModelName.
     */
    public String getProcessModelName(RecordSet rs, String deviceType){
        String processModelName = CarIoTagViewEnums.getProcessModelName(deviceType);
        if(StringUtils.isNotBlank(processModelName)){
            return processModelName;
        }
        return (String)rs.callSuper(ConfigCarIoTags.class, "getProcessModelName",deviceType);
    }
}
