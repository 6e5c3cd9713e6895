/*
 * Converts flat IO tag maps into a nested shape and names the fields to export for this processor
 * model. getJson runs the parent model's getJson, then folds the Address* keys into an "Address"
 * sub-map. getModelFields renames the register and read/write fields to the names that the export
 * list and getJson rely on.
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
 * A data model under the parent model iiot_config_base_iotags_processor; its methods reach the
 * parent through RecordSet.callSuper, since Java inheritance only gives it Model.
 */
@SDK.Model(name = "iiot_config_plc_s71500_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置plc s71500处理器测点模型")
public class ConfigPlcS71500IoTagsProcessor extends Model {

    /**
     * Given {AddressRegister:"R", AddressRegNo:5, AddressBitNo:2, ReadWriteMode:1}, the result
     * drops those Address* keys and gains Address = {Register:"R", RegNo:5, BitNo:2, RwMode:1,
     * ExAddress:null, Length:null, Cycle:null, DataType: parseInteger of null}.
     */
    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> iotag, Map<String,Object> device) {
        // The parent's result replaces the argument, and the removals below work on it.
        iotag = rs.callSuper(ConfigPlcS71500IoTagsProcessor.class, "getJson",iotag,device);

        Map<String,Object> addrMap =new HashMap<>();
        addrMap.put("Register",iotag.remove("AddressRegister"));
        addrMap.put("RegNo",iotag.remove("AddressRegNo"));
        addrMap.put("ExAddress",iotag.remove("AddressExAddress"));
        addrMap.put("BitNo",iotag.remove("AddressBitNo"));
        addrMap.put("Length",iotag.remove("AddressLength"));
        // The cast requires a String or a missing key; another type throws ClassCastException.
        String dataType = (String)iotag.remove("AddressDataType");
        addrMap.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is kept at the top level with get and duplicated into Address as RwMode.
        addrMap.put("RwMode",iotag.get("ReadWriteMode"));
        addrMap.put("Cycle",iotag.remove("AddressCycle"));

        // An existing "Address" entry, if any, is overwritten.
        iotag.put("Address",addrMap);
        return iotag;
    }

    /**
     * Each call returns a fresh list in fixed order; the Address* names are the flat keys that
     * getJson later nests.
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
        // The base field map comes from callSuper on ConfigPlcFx0nIoTagsProcessor rather than on
        // this class.
        Map<String, Object> fields = recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class,"getModelFields");
        // After the rename the key reads AddressRegister, matching getJson and the export list; a
        // missing old key leaves null under the new one.
        fields.put("AddressRegister",fields.remove("PlcS71500AddressRegister"));
        fields.put("ReadWriteMode",fields.remove("PlcReadWriteMode"));
        return fields;
    }

}
