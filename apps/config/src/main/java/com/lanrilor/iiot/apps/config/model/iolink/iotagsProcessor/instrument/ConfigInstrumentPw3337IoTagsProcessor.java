/*
 * Adapts the parent tag-processor model for this instrument. getModelFields renames
 * InstrumentPw3337AddressRegister to AddressRegister, and the Excel-header methods map that
 * property to "地址" and back. getExportProperty fixes the exported property list, and getJson folds
 * the flat Address* keys, RegNo included, into a nested Address map. Apart from getExportProperty,
 * every method begins with rs.callSuper and holds no state.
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
        name = "iiot_config_instrument_pw3337_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 PW3337处理器测点模型"
)
public class ConfigInstrumentPw3337IoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> jData, Map<String, Object> customFiledsJsonTemplete) {
        // The map returned by rs.callSuper is changed in place and returned as the same object.
        Map<String, Object> jsonData = (Map<String, Object>) rs.callSuper(ConfigInstrumentPw3337IoTagsProcessor.class, "getJson", jData, customFiledsJsonTemplete);
        // move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // A key that is not present gives null from remove, so Address carries seven keys.
        // Example: {AddressRegister: M1, AddressRegNo: 1, ReadWriteMode: W} becomes
        // {ReadWriteMode: W, Address: {Register: M1, RegNo: 1, BitNo: null, Length: null, RwMode:
        // W, ...}}.
        address.put("Register", jsonData.remove("AddressRegister"));
        address.put("RegNo", jsonData.remove("AddressRegNo"));
        address.put("BitNo", jsonData.remove("AddressBitNo"));
        address.put("Length", jsonData.remove("AddressLength"));
        // Only a String or null survives this cast. Any other type throws after Register, RegNo,
        // BitNo and Length are already removed.
        String dataType = (String) jsonData.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // Because this uses get, ReadWriteMode is kept at the top level as well.
        address.put("RwMode", jsonData.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(jsonData.remove("AddressCycle")));
        jsonData.put("Address", address);
        return jsonData;
    }

    /**
     * Each call returns a new list. It includes AddressRegister, ReadWriteMode and AddressCycle.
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
     * Must stay in step with getExcelHeadValue, which maps "地址" back to AddressRegister.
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
     * Takes the rs.callSuper field map and renames one key in it.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> modelFiledsJson = (Map<String, Object>) rs.callSuper(ConfigInstrumentPw3337IoTagsProcessor.class, "getModelFields");
        // The old key is removed before the put, so it does not survive; if it was absent,
        // AddressRegister holds null. Example: {InstrumentPw3337AddressRegister: V} becomes
        // {AddressRegister: V}.
        modelFiledsJson.put("AddressRegister", modelFiledsJson.remove("InstrumentPw3337AddressRegister"));
        return modelFiledsJson;
    }
}
