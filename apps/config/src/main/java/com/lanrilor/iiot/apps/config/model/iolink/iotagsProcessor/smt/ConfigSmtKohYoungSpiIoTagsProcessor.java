/*
 * Shapes the tag records for the model registered as
 * iiot_config_smt_koh_young_spi_iotags_processor. getJson relocates the flat address fields from
 * the parent's map into a nested Address map. getExportProperty lists the flat keys. The Excel
 * head methods convert AddressRegister to "地址" and back. getModelFields returns what the parent
 * gives.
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

@SDK.Model(name = "iiot_config_smt_koh_young_spi_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtKohYoungSpiIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // Starts from the parent's output, which is changed in place.
        Map<String, Object> iotag = (Map) rs.callSuper(ConfigSmtKohYoungSpiIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> address = new HashMap<>();
        // Address.RegNo takes the AddressRegister value; remove returns null for a missing key and
        // HashMap keeps the null.
        address.put("RegNo", iotag.remove("AddressRegister"));
        // The cast fails with ClassCastException for a non-String value.
        String wordType = (String)iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(wordType));
        // get leaves ReadWriteMode at the top level while also setting Address.RwMode.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(iotag.remove("AddressCycle")));
        iotag.put("Address", address);
        return iotag;
    }

    /**
     * ReadWriteMode and AddressCycle do not appear in this list, yet getJson still reads both.
     */
    public List<String> getExportProperty(RecordSet rs) {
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

    /**
     * Forms a pair with getExcelHeadValue; the header "地址" must read back to AddressRegister.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)){
            return "地址";
        }
        // Other properties, null included, are delegated to the parent without risk of a
        // NullPointerException here.
        return (String) rs.callSuper(ConfigSmtKohYoungSpiIoTagsProcessor.class,"getExcelHeadDisplayName", property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("地址".equals(displayName)){
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtKohYoungSpiIoTagsProcessor.class,"getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // No changes to the parent's field map.
        return (Map) rs.callSuper(ConfigSmtKohYoungSpiIoTagsProcessor.class, "getModelFields");
    }
}
