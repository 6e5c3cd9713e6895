/*
 * Adapts the parent tag-processor model for this instrument. getJson nests the parent's flat
 * Address* keys, including AddressRegNo, under one Address map, and getExportProperty fixes which
 * properties are exported. The two Excel-header methods map AddressRegister to "地址" and back.
 * Apart from getExportProperty, each method builds on rs.callSuper and holds no state.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.instrument;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.eap.ConfigEapLogFileIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_instrument_aikejisuanyi_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 AiKeJiSuanYi处理器测点模型"
)
public class ConfigInstrumentAiKeJiSuanYiIoTagsProcessor extends Model{
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> jData, Map<String, Object> customFiledsJsonTemplete) {
        // The parent's map is reshaped in place, and the same instance is returned.
        Map<String, Object> jsonData = (Map<String, Object>) rs.callSuper(ConfigInstrumentAiKeJiSuanYiIoTagsProcessor.class, "getJson", jData, customFiledsJsonTemplete);
        // move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // Absent keys yield null from remove, so all seven Address keys are present whenever the
        // method returns. Example: {AddressRegister: R1, AddressRegNo: 2, ReadWriteMode: W}
        // becomes {ReadWriteMode: W, Address: {Register: R1, RegNo: 2, BitNo: null, Length: null,
        // RwMode: W, ...}}.
        address.put("Register", jsonData.remove("AddressRegister"));
        address.put("RegNo", jsonData.remove("AddressRegNo"));
        address.put("BitNo", jsonData.remove("AddressBitNo"));
        address.put("Length", jsonData.remove("AddressLength"));
        // A non-String AddressDataType throws ClassCastException, leaving jsonData with its first
        // four Address keys already removed.
        String dataType = (String) jsonData.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // This uses get, not remove, so ReadWriteMode also remains at the top level.
        address.put("RwMode", jsonData.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(jsonData.remove("AddressCycle")));
        jsonData.put("Address", address);
        return jsonData;
    }

    /**
     * Each call returns a new list. This set exports AddressDataType and AddressCycle but not
     * AddressRegister.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> modelFileds = new ArrayList<>();
        modelFileds.add("PropertyName");
        modelFileds.add("CustomPropertyId");
        modelFileds.add("Name");
        modelFileds.add("AddressDataType");
        modelFileds.add("AddressCycle");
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
     * Only AddressRegister gets its own header here. getExcelHeadValue must keep the same literal
     * for the mapping to round-trip; other properties go to rs.callSuper.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegister".equals(property)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }
}
