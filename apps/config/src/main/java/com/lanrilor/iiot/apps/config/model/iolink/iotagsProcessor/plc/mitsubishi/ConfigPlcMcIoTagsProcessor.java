/*
 * Turns a register-addressed tag record into the JSON the data collector expects, and describes
 * its fields for export. getJson takes the base JSON from the parent model through rs.callSuper
 * and removes the flat Address* keys. It then gathers those keys into one nested "Address" map,
 * converting the data type and cycle to integers. getExportProperty lists the flat field names,
 * including every Address* key that getJson folds. getModelFields renames two parent field keys so
 * they match the names used here.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 集中式配置 Plc mc 处理器 测点
 */
@SDK.Model(name = "iiot_config_plc_mc_iotags_processor", parent = "iiot_config_base_iotags_processor", displayName = "集中式配置PLC Mitsubishi MC处理器测点模型", type = SDK.Model.ModelType.Data)
public class ConfigPlcMcIoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs,Map<String, Object> tagJsonObj, Map<String, Object> cxt) {
        // Every later step edits this map in place, so the flat keys it carries decide what ends
        // up in the nested "Address" map.
        Map<String, Object> json = (Map<String, Object>)rs.callSuper(ConfigPlcMcIoTagsProcessor.class,"getJson",tagJsonObj,cxt);

        // Each remove both reads a flat Address* value and drops it from the top level, so a value
        // appears only inside "Address", under its short name.
        Map<String, Object> addressObj=new HashMap<>() ;
        addressObj.put("Register", json.remove("AddressRegister"));
        addressObj.put("RegNo", json.remove("AddressRegNo"));
        addressObj.put("BitNo", json.remove("AddressBitNo"));
        addressObj.put("Length", json.remove("AddressLength"));
        // The cast needs a String or null here; any other type stored under AddressDataType throws
        // ClassCastException.
        String addressDataType = (String)json.remove("AddressDataType");
        addressObj.put("DataType", NumberUtils.parseInteger(addressDataType));
        // ReadWriteMode is read with get, not remove, so it stays at the top level and is also
        // copied into "Address" as RwMode.
        addressObj.put("RwMode", json.get("ReadWriteMode"));
        addressObj.put("Cycle", NumberUtils.parseInteger(json.remove("AddressCycle")));

        json.put("Address",addressObj);
        return json;
    }

    /**
     * The names cover the flat record fields, including AddressBitNo, AddressLength and
     * AddressCycle, which getJson later folds into "Address".
     */
    public List<String> getExportProperty(RecordSet rs){

        List<String> names = new ArrayList<String>();
        names.add("PropertyName");
        names.add("CustomPropertyId");
        names.add("Name");
        names.add("AddressDataType");
        names.add("AddressRegister");
        names.add("AddressRegNo");
        names.add("AddressBitNo");
        names.add("AddressLength");
        names.add("ReadWriteMode");
        names.add("AddressCycle");
        names.add("IsSaveInitValue");
        names.add("HistoryStore");
        names.add("Digits");
        names.add("MinValue");
        names.add("MaxValue");
        names.add("ReportModeDeadband");
        names.add("LinkTagFullName");
        names.add("ExtendedDomain");
        names.add("ConverterMode");
        names.add("ConvertType");

        names.add("MinEngineerValue");
        names.add("MaxEngineerValue");
        names.add("EngineerToIOTagExpression");
        names.add("IOTagToEngineerExpression");
        names.add("ValueTable");

        names.add("Description");

        return names;
    }

    public Map<String, Object> getModelFields(RecordSet rs ) {
        Map<String, Object> beanFields = (Map<String, Object>)rs.callSuper(ConfigPlcMcIoTagsProcessor.class,"getModelFields");
        // Each line moves a value from its parent-prefixed key to the shorter name that
        // getExportProperty and getJson use.
        beanFields.put("AddressRegister",beanFields.remove("PlcMcAddressRegister"));
        beanFields.put("ReadWriteMode",beanFields.remove("PlcReadWriteMode"));
        return beanFields;
    }

}
