/*
 * Adapts the parent tag-processor model for this device type. It pairs the AddressRegister
 * property with the "地址" Excel header in both directions, fixes the list of exported properties,
 * and regroups the parent's flat Address* keys into one nested Address map. Every method except
 * getExportProperty starts from the result of rs.callSuper, and none of them keeps state of its
 * own.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.injectionMolding;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt.ConfigSmtAsmIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_euromap63_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置Euromap63 处理器测点模型"
)
public class ConfigEuromap63IoTagsProcessor extends Model {
    /**
     * getExcelHeadValue holds the reverse of this mapping, so both literals must change together
     * for the header to read back as the same property. Other properties go to rs.callSuper with
     * ConfigSmtAsmIoTagsProcessor as the class argument.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegister".equals(property)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> jData, Map<String, Object> customFiledsJsonTemplete) {
        Map<String, Object> jsonData = (Map<String, Object>) rs.callSuper(ConfigEuromap63IoTagsProcessor.class, "getJson", jData, customFiledsJsonTemplete);
        // move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // remove returns null for a missing key, so Address always gets all six keys. Example:
        // {AddressRegister: D100, ReadWriteMode: R} becomes {ReadWriteMode: R, Address: {Register:
        // D100, BitNo: null, Length: null, RwMode: R, ...}}.
        address.put("Register", jsonData.remove("AddressRegister"));
        address.put("BitNo", jsonData.remove("AddressBitNo"));
        address.put("Length", jsonData.remove("AddressLength"));
        // Only a String or null passes this cast. Any other type throws ClassCastException after
        // Register, BitNo and Length have already been removed from jsonData.
        String dataType = (String) jsonData.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // This value is read with get rather than remove, so ReadWriteMode stays at the top level
        // as well as appearing as RwMode.
        address.put("RwMode", jsonData.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(jsonData.remove("AddressCycle")));
        jsonData.put("Address", address);
        return jsonData;
    }

    /**
     * Each call builds a new list, so a caller may change it freely. This set exports AddressBitNo
     * but not AddressCycle.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> modelFileds = new ArrayList<>();
        modelFileds.add("PropertyName");
        modelFileds.add("CustomPropertyId");
        modelFileds.add("Name");
        modelFileds.add("AddressDataType");
        modelFileds.add("AddressRegister");
        modelFileds.add("AddressBitNo");
        modelFileds.add("ReadWriteMode");
        modelFileds.add("IsSaveInitValue");
        modelFileds.add("HistoryStore");
        modelFileds.add("Digits");
        modelFileds.add("MinValue");
        modelFileds.add("MaxValue");
        modelFileds.add("ReportModeDeadband");
        modelFileds.add("LinkTagFullName");
        modelFileds.add("ExtendedDomain");
        modelFileds.add("ConverterMode");
        modelFileds.add("ConvertType");
        modelFileds.add("MinEngineerValue");
        modelFileds.add("MaxEngineerValue");
        modelFileds.add("EngineerToIOTagExpression");
        modelFileds.add("IOTagToEngineerExpression");
        modelFileds.add("ValueTable");
        modelFileds.add("Description");
        return modelFileds;
    }

    /**
     * Returns the rs.callSuper field map with no keys renamed.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigEuromap63IoTagsProcessor.class, "getModelFields");
    }
}
