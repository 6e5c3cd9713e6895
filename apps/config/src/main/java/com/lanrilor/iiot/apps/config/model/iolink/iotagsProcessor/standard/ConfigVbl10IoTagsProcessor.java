/*
 * Converts VBL10 IO tag records between flat keys and a nested address block. getJson reshapes the
 * map produced by rs.callSuper, moving the Address* entries into an "Address" sub-map.
 * getExportProperty lists the exported columns, and the Excel header methods translate
 * AddressRegister to and from the label "地址". There is no getModelFields override, so the register
 * field keeps whatever name the inherited fields use.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.eap.ConfigEapLogFileIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_vbl10_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "VBL10处理器测点模型")
public class ConfigVbl10IoTagsProcessor extends Model {

    /**
     * Must mirror getExcelHeadValue: AddressRegister is shown as "地址", and "地址" is read back as
     * AddressRegister.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String key) {
        if ("AddressRegister".equals(key)) {
            return "地址";
        }

        // Other keys go to rs.callSuper, which is given ConfigEapLogFileIoTagsProcessor.class as
        // the class argument.
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String key) {
        if ("地址".equals(key)) {
            return "AddressRegister";
        }

        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadValue", key);
    }

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> hashMap, Map<String, Object> record) {
        // The inherited getJson builds the flat map first, so only keys it outputs can be moved
        // into Address.
        hashMap = (Map<String, Object>) rs.callSuper(ConfigVbl10IoTagsProcessor.class, "getJson", hashMap, record);

        Map<String, Object> address = new HashMap<>();
        // For {AddressRegister:"V1", AddressDataType:"4", ReadWriteMode:"RW"}, the result keeps
        // ReadWriteMode "RW" and gains Address with Register "V1", DataType set to
        // NumberUtils.parseInteger("4"), RwMode "RW", and RegNo, BitNo and Length null.
        address.put("Register", hashMap.remove("AddressRegister"));
        address.put("RegNo", hashMap.remove("AddressRegNo"));
        address.put("BitNo", hashMap.remove("AddressBitNo"));
        address.put("Length", hashMap.remove("AddressLength"));

        String dataType = (String) hashMap.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is copied with get, so it stays at the top level too.
        address.put("RwMode", hashMap.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(hashMap.remove("AddressCycle")));
        hashMap.put("Address", address);

        return hashMap;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Returns a new list of 23 keys in a fixed order, without AddressRegNo, AddressBitNo or
        // AddressLength.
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
}
