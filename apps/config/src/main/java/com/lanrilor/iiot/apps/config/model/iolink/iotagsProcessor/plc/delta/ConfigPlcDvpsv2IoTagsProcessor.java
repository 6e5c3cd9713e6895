/*
 * Reshapes a PLC tag record for the front end and lists its export columns. getJson lets the
 * parent model build the record map, then moves the flat Address* entries into one nested
 * "Address" map. getModelFields renames two parent field keys so they match the names the other
 * two methods use.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.delta;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: plc设备一些特殊的属性组织成对象返回给前端
 */
@SDK.Model(name = "iiot_config_plc_dvpsv2_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置plc Delta DVPSV2处理器测点模型")
public class ConfigPlcDvpsv2IoTagsProcessor extends Model {
    /**
     * Changes and returns the map the parent call gives back. For example, AddressRegister "D" and
     * AddressRegNo 100 become data.Address = {Register: "D", RegNo: 100, ...}, and the flat keys
     * are gone.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> data, Map<String, Object> extData) {
        data = (Map<String, Object>)rs.callSuper(ConfigPlcDvpsv2IoTagsProcessor.class, "getJson", data, extData);
        Map<String, Object> addr = new HashMap<>();
        addr.put("Register", data.remove("AddressRegister"));
        addr.put("RegNo", data.remove("AddressRegNo"));
        addr.put("BitNo", data.remove("AddressBitNo"));
        addr.put("Length", data.remove("AddressLength"));
        // The stored value must be a String or null, otherwise this cast throws
        // ClassCastException.
        String addressDataType = (String)data.remove("AddressDataType");
        //delta address data type is string, but in target json object is should be integer
        addr.put("DataType", NumberUtils.parseInteger(addressDataType));
        // Uses get rather than remove, so ReadWriteMode stays at the top level and is also copied
        // into Address as RwMode.
        addr.put("RwMode", data.get("ReadWriteMode"));
        addr.put("Cycle", NumberUtils.parseInteger(data.remove("AddressCycle")));
        data.put("Address", addr);
        return data;
    }

    /**
     * Gives a fixed column order for export; the address names here are the flat keys that getJson
     * later folds into Address.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> ret = new ArrayList<>();
        ret.add("PropertyName");
        ret.add("CustomPropertyId");
        ret.add("Name");

        ret.add("AddressDataType");
        ret.add("AddressRegister");
        ret.add("AddressRegNo");
        ret.add("AddressBitNo");
        ret.add("AddressLength");
        ret.add("ReadWriteMode");
        ret.add("AddressCycle");
        ret.add("IsSaveInitValue");

        ret.add("HistoryStore");
        ret.add("Digits");
        ret.add("MinValue");
        ret.add("MaxValue");
        ret.add("ReportModeDeadband");
        ret.add("LinkTagFullName");
        ret.add("ExtendedDomain");
        ret.add("ConverterMode");
        ret.add("ConvertType");
        ret.add("MinEngineerValue");
        ret.add("MaxEngineerValue");
        ret.add("EngineerToIOTagExpression");
        ret.add("IOTagToEngineerExpression");
        ret.add("ValueTable");
        ret.add("Description");
        return ret;
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> ret = (Map<String, Object>)rs.callSuper(ConfigPlcDvpsv2IoTagsProcessor.class, "getModelFields");
        // If a source key is absent, remove yields null and the new key is still put, mapped to
        // null.
        ret.put("AddressRegister", ret.remove("PlcDeltaAddressRegister"));
        ret.put("ReadWriteMode", ret.remove("PlcReadWriteMode"));
        return ret;
    }
}
