/*
 * Adapts the parent tag-processor model for this instrument. getModelFields renames
 * InstrumentPw3332AddressRegister to AddressRegister, and the Excel-header methods map that
 * property to "地址" and back. getExportProperty fixes the exported columns, and getJson moves flat
 * Address* keys into a nested Address map. All methods except getExportProperty begin from
 * rs.callSuper and keep no state.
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
        name = "iiot_config_instrument_pw3332_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 PW3332处理器测点模型"
)
public class ConfigInstrumentPw3332IoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> jData, Map<String, Object> customFiledsJsonTemplete) {
        // The map from rs.callSuper is edited in place and returned as the same instance.
        Map<String, Object> jsonData = (Map<String, Object>) rs.callSuper(ConfigInstrumentPw3332IoTagsProcessor.class, "getJson", jData, customFiledsJsonTemplete);
        // move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // This variant reads no AddressRegNo. Each remove gives null for an absent key, so Address
        // gets six keys. Example: {AddressRegister: P1, ReadWriteMode: R} becomes {ReadWriteMode:
        // R, Address: {Register: P1, BitNo: null, Length: null, RwMode: R, ...}}.
        address.put("Register", jsonData.remove("AddressRegister"));
        address.put("BitNo", jsonData.remove("AddressBitNo"));
        address.put("Length", jsonData.remove("AddressLength"));
        // Only a String or null passes this cast. Other types throw after Register, BitNo and
        // Length have been removed.
        String dataType = (String) jsonData.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // This uses get, so ReadWriteMode remains at the top level as well.
        address.put("RwMode", jsonData.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(jsonData.remove("AddressCycle")));
        jsonData.put("Address", address);
        return jsonData;
    }

    /**
     * Each call builds a fresh list. It includes AddressRegister, ReadWriteMode and AddressCycle.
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
     * The reverse mapping lives in getExcelHeadValue, so both literals must stay equal for the
     * header to map back.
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
     * Starts from the rs.callSuper field map and renames one key.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> modelFiledsJson = (Map<String, Object>) rs.callSuper(ConfigInstrumentPw3332IoTagsProcessor.class, "getModelFields");
        // The old key is removed before put, so only AddressRegister remains; it becomes null if
        // the old key was missing. Example: {InstrumentPw3332AddressRegister: V} becomes
        // {AddressRegister: V}.
        modelFiledsJson.put("AddressRegister", modelFiledsJson.remove("InstrumentPw3332AddressRegister"));
        return modelFiledsJson;
    }
}
