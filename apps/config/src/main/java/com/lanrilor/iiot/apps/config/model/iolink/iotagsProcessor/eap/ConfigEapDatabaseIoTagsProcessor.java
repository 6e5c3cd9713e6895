/*
 * Reshapes a tag record for export to the centralized configuration and describes its spreadsheet
 * columns. getJson moves the register, register number, filter string, refresh setting, data type
 * and cycle out of the flat map returned by the parent getJson and into a nested "Address" map.
 * The remaining methods give the export column order, a header rename for the register column in
 * each direction, and the shared field map.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.eap;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard.ConfigSimulatorIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_eap_database_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置eapDatabase处理器测点模型")
public class ConfigEapDatabaseIoTagsProcessor extends Model {

    /**
     * The parent result replaces tagData before any key is read. Each Address* key is removed as
     * it is copied, so those values appear only under "Address", and a missing key gives a null
     * entry. ReadWriteMode is kept at the top level and duplicated as RwMode.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map) rs.callSuper(ConfigEapDatabaseIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        addressPart.put("RegNo", tagData.remove("AddressRegNo"));
        addressPart.put("FilterString", tagData.remove("AddressFilterString"));
        addressPart.put("RefreshModel", tagData.remove("AddressRefreshModel"));
        // The cast to String throws ClassCastException if the stored data type is another type.
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        tagData.put("Address", addressPart);
        return tagData;
    }

    /**
     * AddressTimeStampColumn and AddressUnit are exported, but getJson does not move them, so they
     * stay as top-level keys in its output. The list order is the export column order.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> properties = new ArrayList<>();
        properties.add("PropertyName");
        properties.add("CustomPropertyId");
        properties.add("Name");
        properties.add("AddressDataType");
        properties.add("AddressRegister");
        properties.add("AddressRegNo");
        properties.add("ReadWriteMode");
        properties.add("AddressCycle");
        properties.add("AddressFilterString");
        properties.add("AddressTimeStampColumn");
        properties.add("AddressUnit");
        properties.add("AddressRefreshModel");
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
     * AddressRegister is shown under the header "表/视图名", and every other property falls through to
     * rs.callSuper. The same literal is matched in getExcelHeadValue, so changing it in one place
     * alone breaks the round trip.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegister".equals(property)) {
            return "表/视图名";
        }
        return (String) rs.callSuper(ConfigEapDatabaseIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    /**
     * Maps the "表/视图名" header back to AddressRegister; any other header is resolved by the parent
     * implementation.
     */
    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("表/视图名".equals(displayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigEapDatabaseIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    /**
     * Returns the looked-up field map unchanged, unlike the CNC processor, which renames one of
     * its entries.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map) rs.callSuper(ConfigSimulatorIoTagsProcessor.class, "getModelFields");
    }
}
