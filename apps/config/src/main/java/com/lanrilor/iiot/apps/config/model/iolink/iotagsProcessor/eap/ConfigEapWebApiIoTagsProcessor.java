/*
 * Reshapes a tag record for export to the centralized configuration and describes its spreadsheet
 * columns. getJson moves the register, register number, filter string, refresh setting, data type
 * and cycle from the parent getJson's flat map into a nested "Address" map. The export list, the
 * paired header renames for the register and register-number columns, and a shared field map
 * obtained through rs.callSuper complete the model.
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

@SDK.Model(name = "iiot_config_eap_webapi_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置EapWebApi处理器测点模型")
public class ConfigEapWebApiIoTagsProcessor extends Model {

    /**
     * The parent getJson runs first, and its returned map is the one modified and returned.
     * Address* keys are removed as they are copied, so they exist only under "Address", and a
     * missing key leaves null there. ReadWriteMode stays at the top level and is also copied as
     * RwMode.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map) rs.callSuper(ConfigEapWebApiIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        addressPart.put("RegNo", tagData.remove("AddressRegNo"));
        addressPart.put("FilterString", tagData.remove("AddressFilterString"));
        addressPart.put("RefreshModel", tagData.remove("AddressRefreshModel"));
        // The cast throws ClassCastException if the stored data type is not a String.
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        tagData.put("Address", addressPart);
        return tagData;
    }

    /**
     * AddressFilterString and AddressRefreshModel are not in this list, although getJson nests
     * them when they are present. The list order gives the export column order.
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
     * AddressRegister is headed "子地址" and AddressRegNo "节点路径"; other properties come from
     * rs.callSuper. These literals are matched again in getExcelHeadValue, and both methods must
     * agree for exported headers to import back.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if ("AddressRegister".equals(property)) {
            return "子地址";
        } else if ("AddressRegNo".equals(property)) {
            return "节点路径";
        }
        return (String) rs.callSuper(ConfigEapWebApiIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    /**
     * Reverse lookup of the two headers set in getExcelHeadDisplayName; any other header is
     * resolved by the parent implementation.
     */
    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("子地址".equals(displayName)) {
            return "AddressRegister";
        } else if ("节点路径".equals(displayName)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigEapWebApiIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    /**
     * Returns the looked-up field map as it is, with no renaming, as the database processor also
     * does.
     */
    public  Map<String, Object> getModelFields(RecordSet rs) {
        return (Map)rs.callSuper(ConfigSimulatorIoTagsProcessor.class, "getModelFields");
    }
}
