/*
 * Prepares the I/O tag records of one PLC type for export and for a JSON map, as a data model
 * whose parent is iiot_config_base_iotags_processor. getModelFields renames two device-specific
 * fields to the shared names AddressRegister and ReadWriteMode, and getExportProperty lists those
 * shared names. getJson lets the parent fill the map first, then nests the address keys under one
 * Address entry.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.delta;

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
 * @Description: 台达 Dvp eh2 通用处理器
 */
@SDK.Model(name = "iiot_config_plc_dvpeh2_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc Delta Dvpeh2处理器测点模型")
public class ConfigPlcDvpeh2IoTagsProcessor extends Model {

    /**
     * The parent getJson must run first, since the Address* keys moved below are the ones it
     * leaves; a key it did not set becomes a null entry in Address.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> data, Map<String, Object> additional) {
        //1.调用父类填充数据
        data = (Map<String, Object>) rs.callSuper(ConfigPlcDvpeh2IoTagsProcessor.class, "getJson", data, additional);

        //2.处理json
        Map<String, Object> address = new HashMap<>();
        // Each remove moves a value out of the top level, so {Name: t1, AddressRegNo: 100} becomes
        // {Name: t1, Address: {RegNo: 100, ...}}.
        address.put("Register", data.remove("AddressRegister"));
        address.put("RegNo", data.remove("AddressRegNo"));
        address.put("BitNo", data.remove("AddressBitNo"));
        address.put("Length", data.remove("AddressLength"));
        // Any non-String value under AddressDataType makes this cast throw ClassCastException.
        String dataTypeStr = (String)data.remove("AddressDataType");
        Integer dataType = NumberUtils.parseInteger(dataTypeStr);
        address.put("DataType", dataType);
        // Read with get, not remove, so ReadWriteMode also stays at the top level.
        address.put("RwMode", data.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(data.remove("AddressCycle")));

        data.put("Address", address);

        return data;
    }

    /**
     * Returns a new list per call, using the shared names that getModelFields produces.
     */
    public List<String> getExportProperty(RecordSet rs) {
        //1.定义集合
        List<String> exportConfigItemList = new ArrayList<>();
        exportConfigItemList.add("PropertyName");
        exportConfigItemList.add("CustomPropertyId");
        exportConfigItemList.add("Name");
        exportConfigItemList.add("AddressDataType");
        exportConfigItemList.add("AddressRegister");
        exportConfigItemList.add("AddressRegNo");
        exportConfigItemList.add("AddressBitNo");
        exportConfigItemList.add("AddressLength");
        exportConfigItemList.add("ReadWriteMode");
        exportConfigItemList.add("AddressCycle");
        exportConfigItemList.add("IsSaveInitValue");
        exportConfigItemList.add("HistoryStore");
        exportConfigItemList.add("Digits");
        exportConfigItemList.add("MinValue");
        exportConfigItemList.add("MaxValue");
        exportConfigItemList.add("ReportModeDeadband");
        exportConfigItemList.add("LinkTagFullName");
        exportConfigItemList.add("ExtendedDomain");
        exportConfigItemList.add("ConverterMode");
        exportConfigItemList.add("ConvertType");
        exportConfigItemList.add("MinEngineerValue");
        exportConfigItemList.add("MaxEngineerValue");
        exportConfigItemList.add("EngineerToIOTagExpression");
        exportConfigItemList.add("IOTagToEngineerExpression");
        exportConfigItemList.add("ValueTable");
        exportConfigItemList.add("Description");

        return exportConfigItemList;
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // Each rename moves a value to the shared key; if PlcDvpeh2AddressRegister is absent,
        // remove returns null and that null overwrites any AddressRegister present.
        Map<String, Object> data = (Map<String, Object>)rs.callSuper(ConfigPlcFx0nIoTagsProcessor.class,"getModelFields");
        //不同的设备配置页面的点的部分字段名不同但是实际含义是一样的,在后台统一处理
        data.put("AddressRegister",data.remove("PlcDvpeh2AddressRegister"));
        data.put("ReadWriteMode",data.remove("PlcReadWriteMode"));
        return data;
    }
}
