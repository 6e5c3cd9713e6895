/*
 * Reshapes a flat IO tag map into a nested one and lists the fields to export for this processor
 * model. getJson runs the parent model's getJson first and then moves the Address* keys, ExAddress
 * included, into an "Address" sub-map. getModelFields renames two fields to the names the other
 * methods use, AddressRegister and ReadWriteMode.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.siemens;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi.ConfigPlcFx0nIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data model with parent model iiot_config_base_iotags_processor; the parent is invoked through
 * RecordSet.callSuper because Java inheritance only provides Model.
 */
@SDK.Model(name = "iiot_config_plc_s7300_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置plc s7300处理器测点模型")
public class ConfigPlcS7300IoTagsProcessor extends Model {

    /**
     * For instance {AddressRegister:"R", AddressRegNo:8, AddressExAddress:2, ReadWriteMode:1} ends
     * with Address = {Register:"R", RegNo:8, ExAddress:2, RwMode:1, BitNo:null, Length:null,
     * Cycle:null, DataType: parseInteger of null}, with those flat Address* keys removed.
     */
    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> iotag, Map<String,Object> device) {
        // The removals below run on the map returned by the parent, which replaces the argument.
        iotag = rs.callSuper(ConfigPlcS7300IoTagsProcessor.class, "getJson",iotag,device);

        Map<String,Object> addrMap =new HashMap<>();
        addrMap.put("Register",iotag.remove("AddressRegister"));
        addrMap.put("RegNo",iotag.remove("AddressRegNo"));
        addrMap.put("ExAddress",iotag.remove("AddressExAddress"));
        addrMap.put("BitNo",iotag.remove("AddressBitNo"));
        addrMap.put("Length",iotag.remove("AddressLength"));
        // Only a String or a missing key passes this cast; other types throw ClassCastException.
        String dataType = (String)iotag.remove("AddressDataType");
        addrMap.put("DataType", NumberUtils.parseInteger(dataType));
        // Because get is used, ReadWriteMode stays at the top level and also appears as
        // Address.RwMode.
        addrMap.put("RwMode",iotag.get("ReadWriteMode"));
        addrMap.put("Cycle",iotag.remove("AddressCycle"));

        // Any "Address" value already in the tag is replaced.
        iotag.put("Address",addrMap);
        return iotag;
    }

    /**
     * Each call builds a new list in fixed order, covering the flat keys that getJson nests.
     */
    public List<String> getExportProperty(RecordSet recordSet) {
        List<String> exportProperty = new ArrayList<String>();
        exportProperty.add("PropertyName");
        exportProperty.add("CustomPropertyId");
        exportProperty.add("Name");
        exportProperty.add("AddressDataType");
        exportProperty.add("AddressRegister");
        exportProperty.add("AddressRegNo");
        exportProperty.add("AddressExAddress");
        exportProperty.add("AddressBitNo");
        exportProperty.add("AddressLength");
        exportProperty.add("ReadWriteMode");
        exportProperty.add("AddressCycle");
        exportProperty.add("IsSaveInitValue");
        exportProperty.add("HistoryStore");
        exportProperty.add("Digits");
        exportProperty.add("MinValue");
        exportProperty.add("MaxValue");
        exportProperty.add("ReportModeDeadband");
        exportProperty.add("LinkTagFullName");
        exportProperty.add("ExtendedDomain");
        exportProperty.add("ConverterMode");
        exportProperty.add("ConvertType");
        exportProperty.add("MinEngineerValue");
        exportProperty.add("MaxEngineerValue");
        exportProperty.add("EngineerToIOTagExpression");
        exportProperty.add("IOTagToEngineerExpression");
        exportProperty.add("ValueTable");
        exportProperty.add("Description");
        return exportProperty;
    }

    public Map<String,Object> getModelFields(RecordSet recordSet) {
        // The base field map is obtained via callSuper on ConfigPlcFx0nIoTagsProcessor, not on
        // this class.
        Map<String, Object> fields = recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class,"getModelFields");
        // The rename makes the key AddressRegister, as getJson and the export list expect; a
        // missing old key puts null there.
        fields.put("AddressRegister",fields.remove("PlcS7300AddressRegister"));
        fields.put("ReadWriteMode",fields.remove("PlcReadWriteMode"));
        return fields;
    }

}
