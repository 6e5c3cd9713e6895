/*
 * Reshapes an I/O tag record for a Delta DVPEX PLC and lists its fields, as a data model
 * registered through SDK.Model. getJson starts from the map returned by rs.callSuper and collects
 * the flat Address* entries into a nested Address map. ReadWriteMode stays at the top level and is
 * also copied into that map. getExportProperty returns the flat field names, including the
 * Address* names. getModelFields renames the model-specific register key and the read-write key in
 * the map from rs.callSuper to the generic names the other two methods use.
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

@SDK.Model(name = "iiot_config_plc_dvpex_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置plc Delta DVPEX处理器测点模型")
public class ConfigPlcDvpexIoTagsProcessor extends Model {
    /**
     * Every step below uses the map that rs.callSuper returns, not the ioTagRecord passed in.
     * Example: {AddressRegister: "X", AddressRegNo: 7, ReadWriteMode: m} becomes {ReadWriteMode:
     * m, Address: {Register: "X", RegNo: 7, RwMode: m, ...}}.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> ioTagRecord, Map<String, Object> ioTagDetailRecord) {
        ioTagRecord = (Map<String, Object>) rs.callSuper(ConfigPlcDvpexIoTagsProcessor.class, "getJson", ioTagRecord, ioTagDetailRecord);
        Map<String, Object> Address = new HashMap<String, Object>();
        // For an absent flat key, remove returns null, and the nested key is still added with that
        // null.
        Address.put("Register", ioTagRecord.remove("AddressRegister"));
        Address.put("RegNo", ioTagRecord.remove("AddressRegNo"));
        Address.put("BitNo", ioTagRecord.remove("AddressBitNo"));
        Address.put("Length", ioTagRecord.remove("AddressLength"));
        // The cast throws ClassCastException when AddressDataType holds something other than a
        // String.
        String DataType = (String) ioTagRecord.remove("AddressDataType");
        Address.put("DataType", NumberUtils.parseInteger(DataType));
        // Taken with get, so ReadWriteMode remains on the record while a copy goes into Address.
        Address.put("RwMode", ioTagRecord.get("ReadWriteMode"));
        Address.put("Cycle", NumberUtils.parseInteger(ioTagRecord.remove("AddressCycle")));
        ioTagRecord.put("Address", Address);
        return ioTagRecord;
    }

    /**
     * Returns a new list of 26 names on each call. It holds the flat Address* names, not the
     * nested Address map.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> exportProperties = new ArrayList<String>();
        exportProperties.add("PropertyName");            //属性名
        exportProperties.add("CustomPropertyId");             //属性类型ID
        exportProperties.add("Name");              //测点名称
        exportProperties.add("AddressDataType");// 数据类型
        exportProperties.add("AddressRegister");          //寄放器类别 AddressRegister
        exportProperties.add("AddressRegNo");           //寄放器编号
        exportProperties.add("AddressBitNo");
        exportProperties.add("AddressLength");
        exportProperties.add("ReadWriteMode"); // 读写模式
        exportProperties.add("AddressCycle");
        exportProperties.add("IsSaveInitValue");//掉电数据保存
        exportProperties.add("HistoryStore");
        exportProperties.add("Digits");
        exportProperties.add("MinValue");
        exportProperties.add("MaxValue");
        exportProperties.add("ReportModeDeadband");
        exportProperties.add("LinkTagFullName");
        exportProperties.add("ExtendedDomain");
        exportProperties.add("ConverterMode");
        exportProperties.add("ConvertType");
        exportProperties.add("MinEngineerValue");
        exportProperties.add("MaxEngineerValue");
        exportProperties.add("EngineerToIOTagExpression");
        exportProperties.add("IOTagToEngineerExpression");
        exportProperties.add("ValueTable");//对照表id
        exportProperties.add("Description");
        return exportProperties;
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // Passes ConfigPlcFx0nIoTagsProcessor.class to callSuper instead of this class, then
        // changes the returned map.
        Map<String, Object> ret = (Map<String, Object>) rs.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getModelFields");
        // The value is removed, then put back under AddressRegister. If PlcDvpexAddressRegister is
        // absent, AddressRegister is set to null.
        ret.put("AddressRegister", ret.remove("PlcDvpexAddressRegister"));
        ret.put("ReadWriteMode", ret.remove("PlcReadWriteMode"));
        return ret;
    }
}
