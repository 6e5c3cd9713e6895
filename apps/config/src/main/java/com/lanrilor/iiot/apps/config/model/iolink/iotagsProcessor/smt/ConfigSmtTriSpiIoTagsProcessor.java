/*
 * Specialises the base IO-tag processor for one device type. getJson lets the parent assemble the
 * tag map through rs.callSuper, then moves the flat address keys into a nested "Address" map.
 * Export and the paired Excel-header methods add an "AddressRegister" column labelled "地址". Other
 * headers, and getModelFields, go to the parent.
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

@SDK.Model(name = "iiot_config_smt_tri_spi_iotags_processor",
        parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtTriSpiIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceJson, Map<String, Object> configCache) {
        // Running the parent first gives the map this method reshapes. The parent's return value,
        // not the argument, is what gets edited.
        deviceJson = (Map<String, Object>) rs.callSuper(ConfigSmtTriSpiIoTagsProcessor.class, "getJson",
                deviceJson, configCache);
        Map<String, Object> address = new HashMap<>();
        // Remove takes each address key off the top level. {AddressRegister: r} becomes Address
        // {RegNo: r}, and a key that is absent leaves null in its place.
        address.put("RegNo", deviceJson.remove("AddressRegister"));
        // When the value is not a String, the cast throws ClassCastException.
        String tagAddDataType = (String) deviceJson.remove("AddressDataType");

        address.put("DataType", NumberUtils.parseInteger(tagAddDataType));
        // ReadWriteMode is copied with get, so it stays at the top level in addition to
        // Address.RwMode.
        address.put("RwMode", deviceJson.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(deviceJson.remove("AddressCycle")));
        deviceJson.put("Address", address);
        return deviceJson;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Each call builds a new 21-key list in a fixed order. AddressCycle and ReadWriteMode are
        // absent from it.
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
        return (String) rs.callSuper(ConfigSmtTriSpiIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        // This is the inverse of getExcelHeadDisplayName and must change with it. Any other
        // display name, null included, is resolved by the parent.
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtTriSpiIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtTriSpiIoTagsProcessor.class,
                "getModelFields");
    }

}
