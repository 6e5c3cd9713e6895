/*
 * Adapts the parent tag-processor model for this instrument. getModelFields exposes
 * InstrumentPw3335AddressRegister as AddressRegister, and the Excel-header methods translate that
 * property to "地址" and back. getExportProperty lists the exported properties, and getJson regroups
 * flat Address* keys, including AddressRegNo, into one Address map. Each method other than
 * getExportProperty works on the result of rs.callSuper and keeps no state.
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
        name = "iiot_config_instrument_pw3335_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 PW3335处理器测点模型"
)
public class ConfigInstrumentPw3335IoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> jData, Map<String, Object> customFiledsJsonTemplete) {
        // The parent map is modified in place and the same instance is returned.
        Map<String, Object> jsonData = (Map<String, Object>) rs.callSuper(ConfigInstrumentPw3335IoTagsProcessor.class, "getJson", jData, customFiledsJsonTemplete);
        // move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // remove yields null for keys that are not there, so Address ends up with seven keys.
        // Example: {AddressRegister: Q1, AddressRegNo: 4, ReadWriteMode: R} becomes
        // {ReadWriteMode: R, Address: {Register: Q1, RegNo: 4, BitNo: null, Length: null, RwMode:
        // R, ...}}.
        address.put("Register", jsonData.remove("AddressRegister"));
        address.put("RegNo", jsonData.remove("AddressRegNo"));
        address.put("BitNo", jsonData.remove("AddressBitNo"));
        address.put("Length", jsonData.remove("AddressLength"));
        // The cast lets only a String or null through. Anything else throws ClassCastException
        // once four Address keys have already been removed.
        String dataType = (String) jsonData.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // This is read with get, so ReadWriteMode stays in the top-level map too.
        address.put("RwMode", jsonData.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(jsonData.remove("AddressCycle")));
        jsonData.put("Address", address);
        return jsonData;
    }

    /**
     * A new list is built per call. It exports AddressRegister, ReadWriteMode and AddressCycle.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> modelFileds = new ArrayList<>();
        modelFileds.add("PropertyName");
        modelFileds.add("CustomPropertyId");
        modelFileds.add("Name");
        modelFileds.add("AddressDataType");
        modelFileds.add("AddressRegister");
        modelFileds.add("ReadWriteMode");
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
     * getExcelHeadValue maps "地址" back to AddressRegister, so the two literals must be changed
     * together.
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

    /**
     * Uses the field map from rs.callSuper and renames a single key in it.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> modelFiledsJson = (Map<String, Object>) rs.callSuper(ConfigInstrumentPw3335IoTagsProcessor.class, "getModelFields");
        // remove is evaluated before put, so the old key disappears first; a missing old key
        // leaves AddressRegister mapped to null. Example: {InstrumentPw3335AddressRegister: V}
        // becomes {AddressRegister: V}.
        modelFiledsJson.put("AddressRegister", modelFiledsJson.remove("InstrumentPw3335AddressRegister"));
        return modelFiledsJson;
    }
}
