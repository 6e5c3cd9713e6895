/*
 * Extends the iiot_config_base_iotags model with view lookups for SECS tags. Each method asks
 * SecsIoTagViewEnums for a value by device type. When the answer is null, empty or
 * whitespace-only, it falls back to the parent model's method of the same name through the record
 * set.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.secs.SecsIoTagViewEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

/**
 * @Desc : 集中式配置SECS的iotags模型拓展
 */
@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss, displayName = "集中式配置SECS测点模型")
public class ConfigSecsIoTags extends Model {

    /**
     * Returns the enum's grid view key when it is non-blank. Otherwise it returns the parent's
     * result cast to String, which throws ClassCastException if the parent returns a non-String.
     */
    public String getGridViewKey(RecordSet rs, String deviceType) {
        String gridViewKey = SecsIoTagViewEnums.getGridViewKey(deviceType);
        return StringUtils.isNotBlank(gridViewKey)? gridViewKey : (String)rs.callSuper(ConfigSecsIoTags.class,"getGridViewKey",new Object[]{deviceType});
    }

    /**
     * Uses the same fallback as getGridViewKey, here for the process model name.
     */
    public String getProcessModelName(RecordSet rs, String deviceType) {
        String processModelName = SecsIoTagViewEnums.getProcessModelName(deviceType);
        return StringUtils.isNotBlank(processModelName)? processModelName : (String)rs.callSuper(ConfigSecsIoTags.class,"getProcessModelName",new Object[]{deviceType});
    }

}
