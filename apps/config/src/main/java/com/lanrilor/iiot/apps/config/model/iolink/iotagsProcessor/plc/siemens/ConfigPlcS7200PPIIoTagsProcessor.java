/*
 * Builds the nested tag map and the export field list for this processor model; unlike some
 * sibling processors it has no ExAddress part. getJson first runs the parent model's getJson, then
 * moves the Address* keys into an "Address" sub-map. getModelFields renames two fields to the
 * names getJson and getExportProperty use.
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
 * A data model whose parent model is iiot_config_base_iotags_processor, reached through
 * RecordSet.callSuper because the Java class only extends Model.
 */
@SDK.Model(name = "iiot_config_plc_s7200ppi_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置plc s7200ppi处理器测点模型")
public class ConfigPlcS7200PPIIoTagsProcessor extends Model {

    /**
     * Example: {AddressRegister:"R", AddressRegNo:3, AddressLength:4, AddressDataType:"1"} yields
     * Address = {Register:"R", RegNo:3, Length:4, DataType: parseInteger of "1", BitNo:null,
     * RwMode:null, Cycle:null}; no ExAddress key is built, and an AddressExAddress entry is not
     * touched here.
     */
    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> iotag, Map<String,Object> device) {
        // Later removals act on the map the parent returns, not on the caller's argument.
        iotag = rs.callSuper(ConfigPlcS7200PPIIoTagsProcessor.class, "getJson",iotag,device);

        Map<String,Object> addrMap =new HashMap<>();
        addrMap.put("Register",iotag.remove("AddressRegister"));
        addrMap.put("RegNo",iotag.remove("AddressRegNo"));
        addrMap.put("BitNo",iotag.remove("AddressBitNo"));
        addrMap.put("Length",iotag.remove("AddressLength"));
        // AddressDataType has to be a String or absent; otherwise this cast throws
        // ClassCastException.
        String dataType = (String)iotag.remove("AddressDataType");
        addrMap.put("DataType", NumberUtils.parseInteger(dataType));
        // get leaves ReadWriteMode at the top level, so it shows up both there and as
        // Address.RwMode.
        addrMap.put("RwMode",iotag.get("ReadWriteMode"));
        addrMap.put("Cycle",iotag.remove("AddressCycle"));

        iotag.put("Address",addrMap);
        return iotag;
    }

    /**
     * Returns a new list on each call, in fixed order, without AddressExAddress.
     */
    public List<String> getExportProperty(RecordSet recordSet) {
        List<String> exportProperty = new ArrayList<String>();
        exportProperty.add("PropertyName");
        exportProperty.add("CustomPropertyId");
        exportProperty.add("Name");
        exportProperty.add("AddressDataType");
        exportProperty.add("AddressRegister");
        exportProperty.add("AddressRegNo");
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
        // The fields start from callSuper on ConfigPlcFx0nIoTagsProcessor, not on this class.
        Map<String, Object> fields = recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class,"getModelFields");
        // The rename aligns the field with the AddressRegister key of getJson and the export list;
        // if the old key is missing, null is stored instead.
        fields.put("AddressRegister",fields.remove("PlcS7200ppiAddressRegister"));
        fields.put("ReadWriteMode",fields.remove("PlcReadWriteMode"));
        return fields;
    }

}
