/*
 * Reshapes a flat IO tag map into a nested form and tells the framework which fields to export and
 * what model fields are called. getJson lets the parent model fill the tag first, then moves the
 * Address* entries into one "Address" sub-map. getModelFields renames two fields so they match the
 * keys that getExportProperty lists and getJson reads.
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
 * Registered as a data model whose parent model is iiot_config_base_iotags_processor; the class
 * only extends Model, so parent behaviour is reached through RecordSet.callSuper rather than Java
 * super calls.
 */
@SDK.Model(name = "iiot_config_plc_s71200_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置plc s71200处理器测点模型")
public class ConfigPlcS71200IoTagsProcessor extends Model {

    /**
     * For example {AddressRegister:"R", AddressRegNo:10, AddressDataType:"3", ReadWriteMode:2,
     * AddressCycle:1000} comes back without those Address* keys and with Address = {Register:"R",
     * RegNo:10, DataType: parseInteger of "3", RwMode:2, Cycle:1000, ExAddress:null, BitNo:null,
     * Length:null}, because remove on an absent key yields null.
     */
    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> iotag, Map<String,Object> device) {
        // The map the parent returns replaces the argument, so every removal below acts on the
        // parent's result.
        iotag = rs.callSuper(ConfigPlcS71200IoTagsProcessor.class, "getJson",iotag,device);

        Map<String,Object> addrMap =new HashMap<>();
        addrMap.put("Register",iotag.remove("AddressRegister"));
        addrMap.put("RegNo",iotag.remove("AddressRegNo"));
        addrMap.put("ExAddress",iotag.remove("AddressExAddress"));
        addrMap.put("BitNo",iotag.remove("AddressBitNo"));
        addrMap.put("Length",iotag.remove("AddressLength"));
        // AddressDataType must be a String or absent; any other type fails this cast with
        // ClassCastException.
        String dataType = (String)iotag.remove("AddressDataType");
        addrMap.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is read with get, not removed, so it stays at the top level and is also
        // copied into Address as RwMode.
        addrMap.put("RwMode",iotag.get("ReadWriteMode"));
        addrMap.put("Cycle",iotag.remove("AddressCycle"));

        iotag.put("Address",addrMap);
        return iotag;
    }

    /**
     * A new list is built on each call, in a fixed order.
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
        // getJson here does not move AddressRefreshModel, so it remains a top-level tag key.
        exportProperty.add("AddressRefreshModel");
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
        // The field map comes from callSuper on ConfigPlcFx0nIoTagsProcessor, not on this class.
        Map<String, Object> fields = recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class,"getModelFields");
        // The rename makes the field match the AddressRegister key used by getExportProperty and
        // getJson; if the old key is absent, remove yields null and null is stored.
        fields.put("AddressRegister",fields.remove("PlcS71200AddressRegister"));
        fields.put("ReadWriteMode",fields.remove("PlcReadWriteMode"));
        return fields;
    }

}
