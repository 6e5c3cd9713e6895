/*
 * Reshapes a tag record for export to the centralized configuration and describes its spreadsheet
 * columns. getJson nests the register, register number, data type and cycle under an "Address" key
 * in the map returned by the parent getJson. getExportProperty fixes the exported columns and
 * their order. The two Excel head methods map AddressRegister and AddressRegNo to their own
 * headers and back, passing anything else to the parent through rs.callSuper.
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

@SDK.Model(name = "iiot_config_eap_webservice_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置EapWebService处理器测点模型")
public class ConfigEapWebServiceIoTagsProcessor extends Model {

    /**
     * Works on the parent getJson's result, not the original tagData. Each Address* key is removed
     * while copied, so its value appears only under "Address", or as null if it was absent.
     * ReadWriteMode is read with get and is kept at the top level.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map) rs.callSuper(ConfigEapWebServiceIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        addressPart.put("RegNo", tagData.remove("AddressRegNo"));
        // A data type stored as anything other than a String makes this cast throw
        // ClassCastException.
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        tagData.put("Address", addressPart);
        return tagData;
    }

    /**
     * The column list matches the socket and web API processors; its order is the export column
     * order.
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
     * AddressRegister is headed "方法" and AddressRegNo "节点路径"; the same literals are matched in
     * getExcelHeadValue, so a change to one must be made in both methods.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegister".equals(property)) {
            return "方法";
        } else if ("AddressRegNo".equals(property)) {
            return "节点路径";
        }
        return (String) rs.callSuper(ConfigEapWebServiceIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    /**
     * Maps "方法" back to AddressRegister and "节点路径" to AddressRegNo; every other header falls
     * through to rs.callSuper.
     */
    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("方法".equals(displayName)) {
            return "AddressRegister";
        } else if ("节点路径".equals(displayName)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigEapWebServiceIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }
}
