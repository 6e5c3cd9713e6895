/*
 * Reshapes a tag record for export to the centralized configuration and describes its spreadsheet
 * columns. getJson takes the flat map from the parent getJson and nests the register, register
 * number, data type and cycle under an "Address" key. getExportProperty fixes the column list and
 * order. The two Excel head methods rename the register and register-number columns and convert
 * back in the opposite direction, passing any other column to the parent through rs.callSuper.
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

@SDK.Model(name = "iiot_config_eap_socket_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置EapWebService处理器测点模型")
public class ConfigEapSocketIoTagsProcessor extends Model {

    /**
     * The super call's result replaces tagData, so keys are taken from the parent's output.
     * Removing each Address* key while copying means those values appear only inside "Address";
     * absent keys become null entries. ReadWriteMode is copied with get and so remains at the top
     * level too.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map) rs.callSuper(ConfigEapSocketIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        addressPart.put("RegNo", tagData.remove("AddressRegNo"));
        // Casting to String throws ClassCastException if the data type is not stored as a String.
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        tagData.put("Address", addressPart);
        return tagData;
    }

    /**
     * The order of this list is the export column order, and both address location columns,
     * AddressRegister and AddressRegNo, are included.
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
     * Two properties get their own headers: AddressRegister becomes "命令" and AddressRegNo becomes
     * "节点路径". getExcelHeadValue holds the reverse pairs, so a header literal changed here must
     * also change there.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegister".equals(property)) {
            return "命令";
        } else if ("AddressRegNo".equals(property)) {
            return "节点路径";
        }
        return (String) rs.callSuper(ConfigEapSocketIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    /**
     * Maps "命令" to AddressRegister and "节点路径" to AddressRegNo; any other header falls through to
     * the parent implementation.
     */
    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("命令".equals(displayName)) {
            return "AddressRegister";
        } else if ("节点路径".equals(displayName)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigEapSocketIoTagsProcessor.class, "getExcelHeadValue", displayName);

    }
}
