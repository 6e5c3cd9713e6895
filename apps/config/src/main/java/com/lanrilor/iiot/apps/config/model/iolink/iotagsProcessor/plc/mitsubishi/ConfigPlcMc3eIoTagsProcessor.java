/*
 * Adapts the shared tag-processor logic to MC3E tags. After the parent model's getJson builds a
 * flat map, the address fields are moved into a nested Address map, and its DataType and Cycle
 * values pass through NumberUtils.parseInteger. getModelFields swaps the register and read/write
 * field keys for generic names, and getExportProperty names its columns with those same generic
 * keys.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
    name = "iiot_config_plc_mc3e_iotags_processor",
    parent = "iiot_config_base_iotags_processor",
    type = SDK.Model.ModelType.Data,
    displayName = "集中式配置PLC Mitsubishi MC3E处理器测点模型"
)
public class ConfigPlcMc3eIoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String,Object> values, Map<String, Object> contextInfo) {
        // callSuper runs the parent model's getJson with the same arguments. Its result is mutated
        // and returned, not copied.
        Map<String,Object> calculatedValues=(Map<String,Object>)rs.callSuper(ConfigPlcMc3eIoTagsProcessor.class,"getJson",values,contextInfo);

        Map<String, Object> address=new HashMap<>();
        address.put("Register",calculatedValues.remove("AddressRegister"));
        address.put("RegNo",calculatedValues.remove("AddressRegNo"));
        address.put("BitNo",calculatedValues.remove("AddressBitNo"));
        address.put("Length",calculatedValues.remove("AddressLength"));
        String dataType=(String) calculatedValues.remove("AddressDataType");
        address.put("DataType",NumberUtils.parseInteger(dataType));
        // ReadWriteMode is only read, so it stays at top level and also appears as Address.RwMode.
        // Every other address key is removed.
        address.put("RwMode",calculatedValues.get("ReadWriteMode"));
        address.put("Cycle",NumberUtils.parseInteger(calculatedValues.remove("AddressCycle")));

        calculatedValues.put("Address",address);
        return calculatedValues;
    }

    /**
     * Returns a fresh list in a fixed order. AddressRegister and ReadWriteMode match the keys that
     * getModelFields renames to.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> properties=new ArrayList<>();
        properties.add("PropertyName");
        properties.add("CustomPropertyId");
        properties.add("Name");
        properties.add("AddressDataType");
        properties.add("AddressRegister");
        properties.add("AddressRegNo");
        properties.add("AddressBitNo");
        properties.add("AddressLength");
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

    public Map<String, Object> getModelFields(RecordSet rs){
        Map<String, Object> fields=(Map<String, Object>)rs.callSuper(ConfigPlcMc3eIoTagsProcessor.class,"getModelFields");
        // The register field comes from PlcSlmpAddressRegister, the same key the SLMP processor
        // reads. After the swap, only the generic AddressRegister name remains.
        fields.put("AddressRegister",fields.remove("PlcSlmpAddressRegister"));
        fields.put("ReadWriteMode",fields.remove("PlcReadWriteMode"));
        return fields;
    }
}
