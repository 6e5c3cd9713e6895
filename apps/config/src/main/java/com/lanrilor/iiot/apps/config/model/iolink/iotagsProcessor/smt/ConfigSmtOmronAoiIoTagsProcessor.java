/*
 * Extends the base IO-tag processor for one device type. getJson defers to the parent's getJson
 * through rs.callSuper, then takes the flat address keys off the map and nests them under
 * "Address". The export list and both Excel-header methods treat "AddressRegister" as a column
 * named "地址". They delegate every other header, and getModelFields, to the parent.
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

@SDK.Model(name = "iiot_config_smt_omron_aoi_iotags_processor",
        parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtOmronAoiIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceJson, Map<String, Object> configCache) {
        // Calling the parent first matters: its returned map is the one reshaped and returned, so
        // any keys it adds are visible here.
        deviceJson = (Map<String, Object>) rs.callSuper(ConfigSmtOmronAoiIoTagsProcessor.class, "getJson",
                deviceJson, configCache);
        Map<String, Object> address = new HashMap<>();
        // Remove moves each address key into the nested map. {AddressRegister: r, AddressDataType:
        // t} turns into Address {RegNo: r, DataType: parseInteger(t)} with both flat keys gone. A
        // key that is absent yields null.
        address.put("RegNo", deviceJson.remove("AddressRegister"));
        // The cast fails with ClassCastException when the value is not a String.
        String tagAddDataType = (String) deviceJson.remove("AddressDataType");

        address.put("DataType", NumberUtils.parseInteger(tagAddDataType));
        // ReadWriteMode is fetched with get, so it is kept at the top level and also repeated as
        // Address.RwMode.
        address.put("RwMode", deviceJson.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(deviceJson.remove("AddressCycle")));
        deviceJson.put("Address", address);
        return deviceJson;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // A new list holding 21 keys in a fixed order is made on each call. It does not include
        // AddressCycle or ReadWriteMode.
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
        if ("AddressRegister".equals(key)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtOmronAoiIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        // This is the reverse of getExcelHeadDisplayName, so "地址" maps back to AddressRegister.
        // Keep both in step. Any other label goes to the parent.
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtOmronAoiIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtOmronAoiIoTagsProcessor.class,
                "getModelFields");
    }

}
