/*
 * Extends the iiot_config_base_iotags model for SECS device types. SecsIoTagViewEnums supplies the
 * grid view key and the process model name, and a blank result passes the call on to rs.callSuper
 * with the same deviceType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.secs.SecsIoTagViewEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "集中式配置SECS测点模型")

public class ConfigSecsIoTags extends Model {
    public ConfigSecsIoTags() {

    }

    /**
     * Null, empty or whitespace-only keys from the enum all count as no match and reach callSuper;
     * any other value is returned as is.
     */
    public String getGridViewKey(RecordSet rs, String deviceType){
        String gridViewKey = SecsIoTagViewEnums.getGridViewKey(deviceType);
        if(StringUtils.isNotBlank(gridViewKey)){
            return gridViewKey;
        }
        return (String)rs.callSuper(ConfigSecsIoTags.class, "getGridViewKey",deviceType);
    }

    /**
     * Same two-step order as getGridViewKey, using SecsIoTagViewEnums.getProcessModelName.
     */
    public String getProcessModelName(RecordSet rs, String deviceType){
        String processModelName = SecsIoTagViewEnums.getProcessModelName(deviceType);
        if(StringUtils.isNotBlank(processModelName)){
            return processModelName;
        }
        return (String)rs.callSuper(ConfigSecsIoTags.class, "getProcessModelName",deviceType);
    }
}
