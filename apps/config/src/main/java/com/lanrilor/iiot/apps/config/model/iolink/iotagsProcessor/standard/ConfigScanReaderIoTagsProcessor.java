/*
 * Converts ScanReader IO tag records between flat keys and a nested address block. getJson lets
 * rs.callSuper produce the flat map, then removes the register, register number, bit number,
 * length, data type and cycle and stores them under an "Address" sub-map. getExportProperty lists
 * the columns exported for this model.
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

@SDK.Model(name = "iiot_config_scan_reader_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置ScanReader处理器测点模型")
public class ConfigScanReaderIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> hashMap, Map<String, Object> record) {
        // The map returned by the inherited getJson is the one reshaped and returned.
        hashMap = (Map<String, Object>) rs.callSuper(ConfigScanReaderIoTagsProcessor.class, "getJson", hashMap, record);

        Map<String, Object> address = new HashMap<>();
        // Every Address* key is removed from the top level; a key the super map lacks becomes a
        // null entry in Address.
        address.put("Register", hashMap.remove("AddressRegister"));
        address.put("RegNo", hashMap.remove("AddressRegNo"));
        address.put("BitNo", hashMap.remove("AddressBitNo"));
        address.put("Length", hashMap.remove("AddressLength"));

        String dataType = (String) hashMap.remove("AddressDataType");
        // AddressDataType must be a String or absent because of the cast above; its parsed value
        // is stored as DataType.
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // RwMode copies ReadWriteMode without removing it, so both keys are in the result.
        address.put("RwMode", hashMap.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(hashMap.remove("AddressCycle")));
        hashMap.put("Address", address);

        return hashMap;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // AddressLength is not exported here, although AddressRegNo and AddressBitNo are; Length
        // in Address is filled only if the super map supplies it.
        List<String> propertyList = new ArrayList<>();
        propertyList.add("PropertyName");
        propertyList.add("CustomPropertyId");
        propertyList.add("Name");
        propertyList.add("AddressDataType");
        propertyList.add("AddressRegister");
        propertyList.add("AddressRegNo");
        propertyList.add("AddressBitNo");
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
