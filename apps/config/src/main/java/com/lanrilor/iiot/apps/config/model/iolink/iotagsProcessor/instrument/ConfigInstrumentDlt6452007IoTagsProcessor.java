/*
 * Adapts the parent tag-processor model for this instrument. getModelFields renames
 * InstrumentDltAddressRegister to AddressRegister, and the Excel-header pair maps that name to
 * "地址" and back. getExportProperty fixes the exported list, and getJson nests the flat Address*
 * keys under one Address map. Every method except getExportProperty starts from rs.callSuper, and
 * they share no state.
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
        name = "iiot_config_instrument_dlt6452007_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 DLT6452007处理器测点模型"
)
public class ConfigInstrumentDlt6452007IoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> jData, Map<String, Object> customFiledsJsonTemplete) {
        // Reshapes the map that rs.callSuper returns in place and hands back that same instance.
        Map<String, Object> jsonData = (Map<String, Object>) rs.callSuper(ConfigInstrumentDlt6452007IoTagsProcessor.class, "getJson", jData, customFiledsJsonTemplete);
        // move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // Missing keys come back from remove as null, so Address holds seven keys unless the cast
        // below throws. Example: {AddressRegister: A1, AddressCycle: "500"} becomes {Address:
        // {Register: A1, RegNo: null, BitNo: null, Length: null, RwMode: null, Cycle:
        // parseInteger("500"), ...}}.
        address.put("Register", jsonData.remove("AddressRegister"));
        address.put("RegNo", jsonData.remove("AddressRegNo"));
        address.put("BitNo", jsonData.remove("AddressBitNo"));
        address.put("Length", jsonData.remove("AddressLength"));
        // This cast accepts only a String or null. Any other type throws after four Address keys
        // are already gone from jsonData.
        String dataType = (String) jsonData.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // This is copied with get, so ReadWriteMode is kept at the top level too.
        address.put("RwMode", jsonData.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(jsonData.remove("AddressCycle")));
        jsonData.put("Address", address);
        return jsonData;
    }

    /**
     * Each call returns a new list. This set includes AddressRegister, ReadWriteMode and
     * AddressCycle.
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
     * Pairs with getExcelHeadValue; change both literals together to keep the header round trip
     * intact.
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
     * Takes the field map from rs.callSuper and renames one key in it before returning it.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> modelFiledsJson = (Map<String, Object>) rs.callSuper(ConfigInstrumentDlt6452007IoTagsProcessor.class, "getModelFields");
        // remove runs before put, so the old key is dropped first; if it was absent,
        // AddressRegister is set to null. Example: {InstrumentDltAddressRegister: X} becomes
        // {AddressRegister: X}.
        modelFiledsJson.put("AddressRegister", modelFiledsJson.remove("InstrumentDltAddressRegister"));
        return modelFiledsJson;
    }
}
