/*
 * Customises the base IO-tag processor for one device type. getJson has the parent build the map
 * via rs.callSuper, then folds the flat address entries into an "Address" sub-map. The export keys
 * and Excel-header lookups add "AddressRegister" shown as "地址". All remaining headers, and
 * getModelFields, are answered by the parent.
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

@SDK.Model(name = "iiot_config_smt_tri_5dx_iotags_processor",
        parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtTri5dxIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceJson, Map<String, Object> configCache) {
        // The parent must run before the reshaping, and the map it returns is the one edited and
        // returned.
        deviceJson = (Map<String, Object>) rs.callSuper(ConfigSmtTri5dxIoTagsProcessor.class, "getJson",
                deviceJson, configCache);
        Map<String, Object> address = new HashMap<>();
        // Each remove shifts a key into Address. For example, AddressCycle c becomes Address.Cycle
        // parseInteger(c) and leaves the top level. A missing key gives null.
        address.put("RegNo", deviceJson.remove("AddressRegister"));
        // This cast throws ClassCastException if the stored value is not a String.
        String tagAddDataType = (String) deviceJson.remove("AddressDataType");

        address.put("DataType", NumberUtils.parseInteger(tagAddDataType));
        // ReadWriteMode uses get, not remove, so it is present both at the top level and under
        // Address.
        address.put("RwMode", deviceJson.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(deviceJson.remove("AddressCycle")));
        deviceJson.put("Address", address);
        return deviceJson;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // The method returns a new list each time, with 21 keys in a fixed order. AddressCycle and
        // ReadWriteMode are not exported.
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
        // This must stay the mirror image of getExcelHeadValue. With the constant-first equals, a
        // null key simply falls through to the parent.
        if ("AddressRegister".equals(key)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtTri5dxIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtTri5dxIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtTri5dxIoTagsProcessor.class,
                "getModelFields");
    }

}
