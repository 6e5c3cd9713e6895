/*
 * Reshapes a tag record for export to the centralized configuration and describes its spreadsheet
 * columns. The address here is a register number rather than a register. getJson moves
 * AddressRegNo, the data type and the cycle from the flat map returned by the parent getJson into
 * a nested "Address" map. The Excel head methods rename only the AddressRegNo column, in both
 * directions.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.eap;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_eap_logfile_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置EapWebService处理器测点模型")
public class ConfigEapLogFileIoTagsProcessor extends Model {

    /**
     * The parent getJson runs first and its result is what gets reshaped. Each Address* key is
     * removed as it is copied, so a missing key yields a null value under "Address". ReadWriteMode
     * is read without removal, so it appears both at the top level and as RwMode.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData =(Map) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("RegNo", tagData.remove("AddressRegNo"));
        // A non-String data type value makes this cast throw ClassCastException before parsing.
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        tagData.put("Address", addressPart);
        return tagData;
    }

    /**
     * A new list is built per call, and its order is the export column order. AddressRegNo is the
     * only address location column, matching getJson.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> properties = new ArrayList<>();
        properties.add("PropertyName");
        properties.add("CustomPropertyId");
        properties.add("Name");
        properties.add("AddressDataType");
        properties.add("AddressRegNo");
        properties.add("ReadWriteMode");
        properties.add("AddressCycle");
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
     * AddressRegNo is shown as "节点路径"; all other properties are resolved by the parent
     * implementation via rs.callSuper.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegNo".equals(property)) {
            return "节点路径";
        }
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    /**
     * Reverses getExcelHeadDisplayName: "节点路径" must stay identical in both methods, or an imported
     * sheet will not map that column back to AddressRegNo.
     */
    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("节点路径".equals(displayName)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }
}
