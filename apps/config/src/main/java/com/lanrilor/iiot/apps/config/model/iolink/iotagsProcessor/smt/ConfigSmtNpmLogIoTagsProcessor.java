/*
 * Specialises the base IO-tag processor for one device type. getJson first lets the parent produce
 * the tag map through rs.callSuper, then regroups the address keys into a nested "Address" map.
 * The export keys and the two Excel-header lookups add "AddressRegister" with the label "地址". All
 * other headers, and getModelFields, are left to the parent.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_smt_npm_log_iotags_processor",
        parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtNpmLogIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceJson, Map<String, Object> configCache) {
        // The super call must come first, because the keys removed below exist only once the
        // parent's returned map is in hand.
        deviceJson = (Map<String, Object>) rs.callSuper(ConfigSmtNpmLogIoTagsProcessor.class, "getJson",
                deviceJson, configCache);
        Map<String, Object> address = new HashMap<>();
        // Using remove rather than get takes each address key off the top level. For example,
        // AddressRegister r ends up only as Address.RegNo r. An absent key puts null there.
        address.put("RegNo", deviceJson.remove("AddressRegister"));
        // The cast throws ClassCastException when the stored value is not a String.
        String tagAddDataType = (String) deviceJson.remove("AddressDataType");

        address.put("DataType", NumberUtils.parseInteger(tagAddDataType));
        // ReadWriteMode is copied, not moved, so the result carries it both at the top level and
        // under Address.
        address.put("RwMode", deviceJson.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(deviceJson.remove("AddressCycle")));
        deviceJson.put("Address", address);
        return deviceJson;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // A new list is built on every call: 21 keys, with the last eight converter and
        // description fields after the blank line. AddressCycle and ReadWriteMode are not
        // exported.
        List<String> keys = new ArrayList<>();
        keys.add("PropertyName");
        keys.add("CustomPropertyId");
        keys.add("Name");
        keys.add("AddressDataType");
        keys.add("AddressRegister");
        keys.add("IsSaveInitValue");
        keys.add("HistoryStore");
        keys.add("Digits");
        keys.add("MinValue");
        keys.add("MaxValue");
        keys.add("ReportModeDeadband");
        keys.add("LinkTagFullName");
        keys.add("ExtendedDomain");

        keys.add("ConverterMode");
        keys.add("ConvertType");
        keys.add("MinEngineerValue");
        keys.add("MaxEngineerValue");
        keys.add("EngineerToIOTagExpression");
        keys.add("IOTagToEngineerExpression");
        keys.add("ValueTable");
        keys.add("Description");
        return keys;
    }

    public String getExcelHeadDisplayName(RecordSet rs, String key) {
        // This is paired with getExcelHeadValue: the two must change together so "地址" and
        // AddressRegister stay inverse. A null key reaches the parent.
        if ("AddressRegister".equals(key)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtNpmLogIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtNpmLogIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtNpmLogIoTagsProcessor.class,
                "getModelFields");
    }

}
