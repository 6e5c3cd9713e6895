/*
 * Adapts the base IO-tag processor for one device type. getJson has the parent build the tag map
 * through rs.callSuper and then nests the flat address keys under "Address". The export list and
 * Excel-header lookups add an "AddressRegister" column headed "地址". Every other header, and
 * getModelFields, goes to the parent unchanged.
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

@SDK.Model(name = "iiot_config_smt_lnb_iotags_processor",
    parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtLnbIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceJson, Map<String, Object> configCache) {
        // The parent runs first, and its returned map replaces the argument, so the edits below
        // apply to whatever map it produced.
        deviceJson = (Map<String, Object>) rs.callSuper(ConfigSmtLnbIoTagsProcessor.class, "getJson",
            deviceJson, configCache);
        Map<String, Object> address = new HashMap<>();
        // Each remove moves a flat key out. {AddressRegister: r, AddressCycle: c} becomes Address
        // {RegNo: r, Cycle: parseInteger(c)}, with neither key left at the top level. A missing
        // key gives null.
        address.put("RegNo", deviceJson.remove("AddressRegister"));
        // If AddressDataType holds anything other than a String, this cast throws
        // ClassCastException.
        String tagAddDataType = (String) deviceJson.remove("AddressDataType");

        address.put("DataType", NumberUtils.parseInteger(tagAddDataType));
        // ReadWriteMode is read with get, not remove, so it stays at the top level as well as
        // being copied into Address.
        address.put("RwMode", deviceJson.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(deviceJson.remove("AddressCycle")));
        deviceJson.put("Address", address);
        return deviceJson;
    }
    
    public List<String> getExportProperty(RecordSet rs) {
        // Each call builds a fresh list of 21 keys in a fixed order. AddressCycle and
        // ReadWriteMode are not among them.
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
        // This must mirror getExcelHeadValue so the header maps back to the same key. The
        // constant-first equals lets a null key fall through to the parent.
        if ("AddressRegister".equals(key)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtLnbIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtLnbIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtLnbIoTagsProcessor.class,
            "getModelFields");
    }

}
