/*
 * Extends the base tag model under its own name, so the PF4000 additions apply to every base tag
 * record. It adds an unstored enum of PF4000 result register names. For device type "PF4000" it
 * supplies a dedicated grid view key and the processor model
 * iiot_config_atlas_pf4000_iotags_processor. Any other type falls through to the inherited lookup.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;

@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags", type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,displayName = "集中式配置ATLAS PF4000测点模型")
public class ConfigAtlasPF4000IoTags extends Model {

    /**
     * Not stored, so this enum only offers the choice list. The processor's getModelFields copies
     * its definition onto AddressRegister, and that field holds the value.
     */
    static Property AtlasPf4000AddressRegister = (Property) Property.Enum().displayName("地址").tooltips("请输入地址").length(128).values(new LinkedHashMap<String, String>() {
        {
            put("CellID", "CellID");
            put("ChannelID", "ChannelID");
            put("TorqueControllerName", "TorqueControllerName");
            put("VINNumber", "VINNumber");
            put("IdentifierData", "IdentifierData");
            put("JobID", "JobID");
            put("ParameterSetNumber", "ParameterSetNumber");
            put("BatchSize", "BatchSize");
            put("BatchCounter", "BatchCounter");
            put("TighteningStatus", "TighteningStatus");
            put("TorqueStatus", "TorqueStatus");
            put("AngleStatus", "AngleStatus");
            put("TorqueMinLimit", "TorqueMinLimit");
            put("TorqueMaxLimit", "TorqueMaxLimit");
            put("TorqueFinalTarget", "TorqueFinalTarget");
            put("Torque", "Torque");
            put("Angle", "Angle");
            put("AngleMin", "AngleMin");
            put("AngleMax", "AngleMax");
            put("FinalAngleTarget", "FinalAngleTarget");
            put("TimeStamp", "TimeStamp");
            put("LastChangeParmeterSetTime", "LastChangeParmeterSetTime");
            put("BatchStatus", "BatchStatus");
            put("TighteningID", "TighteningID");
        }
    }).defaultValue("CellID").isStore(Bool.False);


    public String getGridViewKey(RecordSet rs, String deviceType) {
        // The match is exact and case-sensitive; a null device type goes to the parent because
        // "PF4000".equals(null) is false.
        if ("PF4000".equals(deviceType)) {
            return "config_atlas_pf4000_iotags_grid";
        } else {
            return (String) rs.callSuper(ConfigAtlasPF4000IoTags.class, "getGridViewKey", deviceType);
        }
    }


    public String getProcessModelName(RecordSet rs, String deviceType) {
        // Uses the same "PF4000" check as getGridViewKey, so the grid and the processor switch
        // together for a device type.
        if ("PF4000".equals(deviceType)) {
            return "iiot_config_atlas_pf4000_iotags_processor";
        } else {
            return (String) rs.callSuper(ConfigAtlasPF4000IoTags.class, "getProcessModelName", deviceType);
        }
    }

}
