/*
 * Shapes the tag records for the model registered as
 * iiot_config_smt_host_inteface_iotags_processor. getJson moves the flat address fields from the
 * parent's map into a nested Address map. getExportProperty lists the flat keys. The Excel head
 * pair translates AddressRegister to "地址" and back. getModelFields returns the parent's fields
 * unchanged.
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

@SDK.Model(name = "iiot_config_smt_host_inteface_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtHostIntefaceIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // The parent's result is edited in place and returned.
        Map<String, Object> iotag = (Map) rs.callSuper(ConfigSmtHostIntefaceIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> address = new HashMap<>();
        // AddressRegister is stored as Address.RegNo; remove yields null when the key is absent,
        // and HashMap keeps that null.
        address.put("RegNo", iotag.remove("AddressRegister"));
        // Throws ClassCastException when AddressDataType holds a non-String value.
        String wordType = (String)iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(wordType));
        // Read with get, so the top-level ReadWriteMode stays alongside Address.RwMode.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(iotag.remove("AddressCycle")));
        iotag.put("Address", address);
        return iotag;
    }

    /**
     * Unlike the ASM list, ReadWriteMode and AddressCycle are not among these keys, although
     * getJson still reads both.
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
     * Inverse of getExcelHeadValue for this one key; the two header strings must match.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)){
            return "地址";
        }
        // All other properties, null included, fall back to the parent; the literal-first equals
        // is null-tolerant.
        return (String) rs.callSuper(ConfigSmtHostIntefaceIoTagsProcessor.class,"getExcelHeadDisplayName", property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("地址".equals(displayName)){
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtHostIntefaceIoTagsProcessor.class,"getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // Adds nothing to the parent's field map.
        return (Map) rs.callSuper(ConfigSmtHostIntefaceIoTagsProcessor.class, "getModelFields");
    }
}
