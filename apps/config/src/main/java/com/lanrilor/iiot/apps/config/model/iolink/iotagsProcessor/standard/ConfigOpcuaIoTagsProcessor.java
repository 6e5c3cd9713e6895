/*
 * Converts OPC UA IO tag records between flat keys and a nested address block. getJson first calls
 * rs.callSuper, then moves the Address* entries into an "Address" sub-map while keeping
 * ReadWriteMode at the top level. getExportProperty lists the exported columns. The Excel header
 * methods translate AddressRegister to and from the label "地址" and leave other keys to
 * rs.callSuper with this class.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_opcua_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置opcua处理器测点模型")
public class ConfigOpcuaIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> hashMap, Map<String, Object> record) {
        // Work happens on the map returned by the inherited getJson, which replaces the hashMap
        // argument.
        hashMap = (Map<String, Object>) rs.callSuper(ConfigOpcuaIoTagsProcessor.class, "getJson", hashMap, record);

        Map<String, Object> address = new HashMap<>();
        // The entries are moved in a different order here than in the sibling models; since each
        // goes to its own key in a fresh HashMap, the resulting Address map is the same.
        address.put("BitNo", hashMap.remove("AddressBitNo"));
        address.put("Length", hashMap.remove("AddressLength"));
        address.put("Register", hashMap.remove("AddressRegister"));
        address.put("RegNo", hashMap.remove("AddressRegNo"));

        String dataType = (String) hashMap.remove("AddressDataType");
        // DataType gets NumberUtils.parseInteger of the removed AddressDataType string, which may
        // be null when the key was missing.
        address.put("DataType", NumberUtils.parseInteger(dataType));
        address.put("RwMode", hashMap.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(hashMap.remove("AddressCycle")));
        // Address replaces the removed flat keys, so a consumer of this JSON finds the register
        // only under Address.Register.
        hashMap.put("Address", address);

        return hashMap;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Returns a new list of 23 keys in a fixed order; AddressRegNo, AddressBitNo and
        // AddressLength are absent.
        List<String> propertyList = new ArrayList<>();
        propertyList.add("PropertyName");
        propertyList.add("CustomPropertyId");
        propertyList.add("Name");
        propertyList.add("AddressDataType");
        propertyList.add("AddressRegister");
        propertyList.add("ReadWriteMode");
        propertyList.add("AddressCycle");
        propertyList.add("IsSaveInitValue");
        propertyList.add("HistoryStore");
        propertyList.add("Digits");
        propertyList.add("MinValue");
        propertyList.add("MaxValue");
        propertyList.add("ReportModeDeadband");
        propertyList.add("LinkTagFullName");
        propertyList.add("ExtendedDomain");
        propertyList.add("ConverterMode");
        propertyList.add("ConvertType");
        propertyList.add("MinEngineerValue");
        propertyList.add("MaxEngineerValue");
        propertyList.add("EngineerToIOTagExpression");
        propertyList.add("IOTagToEngineerExpression");
        propertyList.add("ValueTable");
        propertyList.add("Description");

        return propertyList;
    }

    /**
     * Inverse of getExcelHeadValue: AddressRegister becomes "地址" there, and "地址" becomes
     * AddressRegister again.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String key) {
        if ("AddressRegister".equals(key)) {
            return "地址";
        }

        // All other keys defer to rs.callSuper, which receives this class.
        return (String) rs.callSuper(ConfigOpcuaIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String key) {
        if ("地址".equals(key)) {
            return "AddressRegister";
        }

        return (String) rs.callSuper(ConfigOpcuaIoTagsProcessor.class, "getExcelHeadValue", key);
    }
}
