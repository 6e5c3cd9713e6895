/*
 * Extends the iiot_config_base_iotags model for SMT device types. Each lookup first asks
 * SmtIoTagViewEnums, and only a blank answer passes the call to rs.callSuper with the unchanged
 * deviceType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.smt.SmtIoTagViewEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "集中式配置SMT测点模型")
public class ConfigSmtIoTags extends Model {
    public ConfigSmtIoTags() {

    }

    /**
     * isNotBlank rejects null, "" and whitespace alike, so any of those results falls through to
     * callSuper.
     */
    public String getGridViewKey(RecordSet rs, String deviceType){
        String gridViewKey = SmtIoTagViewEnums.getGridViewKey(deviceType);
        if(StringUtils.isNotBlank(gridViewKey)){
            return gridViewKey;
        }
        return (String)rs.callSuper(ConfigSmtIoTags.class, "getGridViewKey",deviceType);
    }

    /**
     * Mirrors getGridViewKey, using SmtIoTagViewEnums.getProcessModelName as the first lookup.
     */
    public String getProcessModelName(RecordSet rs, String deviceType){
        String processModelName = SmtIoTagViewEnums.getProcessModelName(deviceType);
        if(StringUtils.isNotBlank(processModelName)){
            return processModelName;
        }
        return (String)rs.callSuper(ConfigSmtIoTags.class, "getProcessModelName",deviceType);
    }
}
