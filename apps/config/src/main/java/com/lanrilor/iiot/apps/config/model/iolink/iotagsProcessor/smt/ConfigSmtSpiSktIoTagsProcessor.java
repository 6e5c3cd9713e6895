/*
 * Converts IO tag records for a third processor kind into JSON maps with a nested address and maps
 * two spreadsheet headers, with every other case handled by the parent model named in the
 * annotation through rs.callSuper. getJson calls the parent first, then takes the flat address
 * fields out of its map and groups them under Address. getExportProperty names the flat fields for
 * export. The header methods map field names to labels and labels back to field names.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_smt_spi_skt_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置smt spi_skt处理器测点模型")
public class ConfigSmtSpiSktIoTagsProcessor extends Model {


    public Map<String, Object> getJson(RecordSet rs,Map<String, Object> iotag, Map<String, Object> params) {

        // Regrouping only works on the map the parent built, so the parent is called first; its
        // map is edited in place and returned.
        iotag = (Map<String, Object>) rs.callSuper(ConfigSmtSpiSktIoTagsProcessor.class,"getJson", iotag, params);

        // Move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // An absent key leaves null in Address, because remove returns null. Example:
        // AddressRegister "D", AddressRegNo 100 and AddressDataType "3" turn into Address
        // {Register "D", RegNo 100, DataType parsed from "3"}.
        address.put("Register", iotag.remove("AddressRegister"));
        address.put("RegNo", iotag.remove("AddressRegNo"));
        // A non-String AddressDataType makes this cast throw ClassCastException; null passes.
        String addressDataType = (String) iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(addressDataType));
        // ReadWriteMode is not removed, so it is kept at the top level as well as in Address.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        iotag.put("Address", address);
        return iotag;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Built anew per call and lists the flat Address* keys rather than the nested Address map.
        List<String> result = new ArrayList<>();
        result.add("PropertyName");
        result.add("CustomPropertyId");
        result.add("Name");
        result.add("AddressDataType");
        result.add("AddressRegister");
        result.add("AddressRegNo");
        result.add("ReadWriteMode");
        result.add("IsSaveInitValue");
        result.add("HistoryStore");
        result.add("Digits");
        result.add("MinValue");
        result.add("MaxValue");
        result.add("ReportModeDeadband");
        result.add("LinkTagFullName");
        result.add("ExtendedDomain");
        result.add("ConverterMode");
        result.add("ConvertType");
        result.add("MinEngineerValue");
        result.add("MaxEngineerValue");
        result.add("EngineerToIOTagExpression");
        result.add("IOTagToEngineerExpression");
        result.add("ValueTable");
        result.add("Description");
        return result;
    }

    /**
     * The inverse of getExcelHeadValue; both methods have to change together for the two address
     * columns.
     */
    public String getExcelHeadDisplayName(RecordSet rs,String name) {
        if ("AddressRegister".equals(name)) {
            return "寄存器";
        } else if ("AddressRegNo".equals(name)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtSpiSktIoTagsProcessor.class, "getExcelHeadDisplayName", name);
    }

    public String getExcelHeadValue(RecordSet rs,String alias) {
        if ("寄存器".equals(alias)) {
            return "AddressRegister";
        } else if ("地址".equals(alias)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigSmtSpiSktIoTagsProcessor.class, "getExcelHeadValue", alias);
    }



    /**
     * Pure delegation to the parent's getModelFields.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtSpiSktIoTagsProcessor.class, "getModelFields");
    }
}
