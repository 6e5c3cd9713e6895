/*
 * Tailors the base IO-tag processor for one device type. getJson calls the parent's getJson
 * through rs.callSuper and then gathers the flat address keys into a nested "Address" map. For
 * export and Excel headers it adds an "AddressRegister" column titled "地址". Every other header,
 * plus getModelFields, is handled by the parent unchanged.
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

@SDK.Model(name = "iiot_config_smt_nxt_log_iotags_processor",
        parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtNxtLogIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceJson, Map<String, Object> configCache) {
        // The parent's result becomes deviceJson, so the reshaping below acts on the map the
        // parent returned, which may not be the one passed in.
        deviceJson = (Map<String, Object>) rs.callSuper(ConfigSmtNxtLogIoTagsProcessor.class, "getJson",
                deviceJson, configCache);
        Map<String, Object> address = new HashMap<>();
        // Removing moves the value: AddressRegister r becomes Address.RegNo r and is gone from the
        // top level. If the key is missing, RegNo is null.
        address.put("RegNo", deviceJson.remove("AddressRegister"));
        // A value of any type other than String makes this cast throw ClassCastException.
        String tagAddDataType = (String) deviceJson.remove("AddressDataType");

        address.put("DataType", NumberUtils.parseInteger(tagAddDataType));
        // The value is read with get, not remove, so ReadWriteMode remains at the top level
        // besides appearing as Address.RwMode.
        address.put("RwMode", deviceJson.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(deviceJson.remove("AddressCycle")));
        deviceJson.put("Address", address);
        return deviceJson;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // A fresh list of 21 keys in a fixed order is returned each time. AddressCycle and
        // ReadWriteMode are left out.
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
        // This must stay the inverse of getExcelHeadValue. The constant-first equals sends a null
        // key on to the parent instead of throwing.
        if ("AddressRegister".equals(key)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtNxtLogIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtNxtLogIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtNxtLogIoTagsProcessor.class,
                "getModelFields");
    }

}
