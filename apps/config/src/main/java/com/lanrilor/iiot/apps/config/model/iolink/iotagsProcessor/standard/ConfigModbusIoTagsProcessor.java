/*
 * Converts Modbus IO tag records between flat keys and a nested address block. getJson
 * post-processes the map produced by rs.callSuper, moving the register, register number, bit
 * number, length, data type and cycle into an "Address" sub-map. getModelFields maps the prefixed
 * ModbusAddressRegister field onto the shared AddressRegister key. getExportProperty lists the
 * exported columns.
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

@SDK.Model(name = "iiot_config_modbus_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置modbus 处理器测点模型")
public class ConfigModbusIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> hashMap, Map<String, Object> record) {
        // The super result is taken as the working map, so the Address* keys are looked up in what
        // the inherited getJson produced.
        hashMap = (Map<String, Object>) rs.callSuper(ConfigModbusIoTagsProcessor.class, "getJson", hashMap, record);

        Map<String, Object> address = new HashMap<>();
        // Each remove moves a key out of the top level; for example, AddressRegister "40001" ends
        // up only as Address.Register "40001".
        address.put("Register", hashMap.remove("AddressRegister"));
        address.put("RegNo", hashMap.remove("AddressRegNo"));
        address.put("BitNo", hashMap.remove("AddressBitNo"));
        address.put("Length", hashMap.remove("AddressLength"));

        // The cast requires AddressDataType to be a String or absent; any other type throws
        // ClassCastException before the address is stored.
        String dataType = (String) hashMap.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // get, not remove: ReadWriteMode appears both at the top level and as RwMode.
        address.put("RwMode", hashMap.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(hashMap.remove("AddressCycle")));
        hashMap.put("Address", address);

        return hashMap;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Of these lists, only this model exports all three of AddressRegNo, AddressBitNo and
        // AddressLength, so each part that getJson nests can come from a column.
        List<String> propertyList = new ArrayList<>();
        propertyList.add("PropertyName");
        propertyList.add("CustomPropertyId");
        propertyList.add("Name");
        propertyList.add("AddressDataType");
        propertyList.add("AddressRegister");
        propertyList.add("AddressRegNo");
        propertyList.add("AddressBitNo");
        propertyList.add("AddressLength");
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

    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> modelFields = (Map<String, Object>) rs.callSuper(ConfigModbusIoTagsProcessor.class, "getModelFields");
        // The prefixed key is removed before the shared one is written, so the result never holds
        // both; if it was absent, AddressRegister is overwritten with null.
        modelFields.put("AddressRegister", modelFields.remove("ModbusAddressRegister"));
        return modelFields;
    }
}
