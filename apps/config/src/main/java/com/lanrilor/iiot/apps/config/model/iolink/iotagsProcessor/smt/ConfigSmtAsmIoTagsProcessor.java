/*
 * Shapes the tag records for the model registered as iiot_config_smt_asm_iotags_processor. getJson
 * folds the flat address fields from the parent's map into a nested Address map. getExportProperty
 * lists the flat keys. The Excel head pair maps AddressRegister to the header "地址" and back, with
 * all other names handled by the parent. getModelFields passes the parent's fields through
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

@SDK.Model(name = "iiot_config_smt_asm_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtAsmIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // The parent's map is mutated in place; removed keys vanish from the returned top level.
        Map<String, Object> iotag = (Map) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> address = new HashMap<>();
        // The single AddressRegister value becomes Address.RegNo; no Register entry is produced. A
        // missing key stores null.
        address.put("RegNo", iotag.remove("AddressRegister"));
        // The cast throws ClassCastException if AddressDataType is present but not a String.
        String wordType = (String)iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(wordType));
        // get, not remove, so ReadWriteMode is kept at the top level and also copied in as RwMode.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(iotag.remove("AddressCycle")));
        iotag.put("Address", address);
        return iotag;
    }

    /**
     * Flat keys in the order callers receive them; getJson later nests AddressRegister,
     * AddressDataType and AddressCycle.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> keys = new ArrayList<>();
        keys.add("PropertyName");
        keys.add("CustomPropertyId");
        keys.add("Name");
        keys.add("AddressDataType");
        keys.add("AddressRegister");
        keys.add("ReadWriteMode");
        keys.add("AddressCycle");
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
     * Must stay symmetric with getExcelHeadValue: AddressRegister -> 地址 -> AddressRegister.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)){
            return "地址";
        }
        // Every other property, null included, goes to the parent; the literal-first equals cannot
        // throw on null.
        return (String) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class,"getExcelHeadDisplayName", property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("地址".equals(displayName)){
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class,"getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // No renaming here, unlike the PLC processor.
        return (Map) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getModelFields");
    }
}
