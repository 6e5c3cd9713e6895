/*
 * Reshapes a tag record for export to the centralized configuration and describes the tag's
 * spreadsheet columns. getJson takes the flat map returned by the parent getJson and moves the
 * address fields into a nested "Address" map. getExportProperty fixes which properties are
 * exported and in what order. The two Excel head methods translate the register column in both
 * directions and pass every other column to a parent implementation through rs.callSuper.
 * getModelFields reuses another processor's field map and renames one entry so it matches the
 * AddressRegister name used elsewhere in this class.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.cnc;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.eap.ConfigEapLogFileIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard.ConfigSimulatorIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_cnc_syntec_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置cnc syntec处理器测点模型")
public class ConfigCncSyntecIoTagsProcessor extends Model {

    /**
     * Calls the parent getJson first and replaces tagData with its result, so the Address* keys
     * read below must come from that result. Each Address* key is removed as it is copied, so the
     * returned map holds those values only inside "Address". A missing key leaves a null entry
     * there. ReadWriteMode is read with get rather than remove, so it stays at the top level and
     * is also copied in as RwMode.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map) rs.callSuper(ConfigCncSyntecIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        addressPart.put("BitNo", tagData.remove("AddressBitNo"));
        addressPart.put("Length", tagData.remove("AddressLength"));
        // The data type is cast to String before parsing, so any other value type throws
        // ClassCastException; the Cycle value below is passed to the parser without a cast.
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        tagData.put("Address", addressPart);
        return tagData;
    }

    /**
     * Builds a new list on each call, and its order sets the export column order; of the address
     * fields getJson reads, only AddressDataType and AddressRegister appear here.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> properties = new ArrayList<>();
        properties.add("PropertyName");
        properties.add("CustomPropertyId");
        properties.add("Name");
        properties.add("AddressDataType");
        properties.add("AddressRegister");
        properties.add("ReadWriteMode");
        properties.add("IsSaveInitValue");
        properties.add("HistoryStore");
        properties.add("Digits");
        properties.add("MinValue");
        properties.add("MaxValue");
        properties.add("ReportModeDeadband");
        properties.add("LinkTagFullName");
        properties.add("ExtendedDomain");
        properties.add("ConverterMode");
        properties.add("ConvertType");
        properties.add("MinEngineerValue");
        properties.add("MaxEngineerValue");
        properties.add("EngineerToIOTagExpression");
        properties.add("IOTagToEngineerExpression");
        properties.add("ValueTable");
        properties.add("Description");
        return properties;
    }

    /**
     * Only AddressRegister gets its own header, "地址". getExcelHeadValue maps "地址" back, so the two
     * literals must change together for an exported sheet to import into the same property.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegister".equals(property)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    /**
     * Inverse of getExcelHeadDisplayName: "地址" yields AddressRegister, and any other header is
     * resolved through rs.callSuper.
     */
    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    /**
     * Moves the CncSyntecAddressRegister entry of the looked-up field map to the key
     * AddressRegister, the name getJson and the export list use. If that entry is absent, remove
     * returns null and AddressRegister is stored with a null value.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> fields = (Map) rs.callSuper(ConfigSimulatorIoTagsProcessor.class, "getModelFields");
        fields.put("AddressRegister", fields.remove("CncSyntecAddressRegister"));
        return fields;
    }
}
