/*
 * Reshapes an I/O tag record for a Delta DVPEH PLC and describes its fields, as a data model
 * registered through the SDK.Model annotation. getJson takes the map returned by rs.callSuper and
 * moves the flat Address* entries into one nested Address map. In the output those entries appear
 * only in nested form, while ReadWriteMode appears at both levels. getExportProperty lists the
 * flat names, including the Address* ones that getJson folds away. getModelFields takes the field
 * map from rs.callSuper and renames the model-specific register key and the read-write key to the
 * generic names used by the other two methods.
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

@SDK.Model(name = "iiot_config_plc_dvpeh_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置plc Delta DVPEH处理器测点模型")
public class ConfigPlcDvpehIoTagsProcessor extends Model {
    /**
     * Works on the map returned by rs.callSuper rather than on the argument, so every remove below
     * reads the keys that call produced. Example: {AddressRegister: "D", AddressRegNo: 100,
     * ReadWriteMode: m} becomes {ReadWriteMode: m, Address: {Register: "D", RegNo: 100, RwMode: m,
     * ...}}.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> ioTagRecord, Map<String, Object> ioTagDetailRecord) {
        ioTagRecord = (Map<String, Object>) rs.callSuper(ConfigPlcDvpehIoTagsProcessor.class, "getJson", ioTagRecord, ioTagDetailRecord);
        Map<String, Object> Address = new HashMap<String, Object>();
        // Map.remove returns null for an absent key, so a missing flat entry still gives its
        // nested key, with a null value.
        Address.put("Register", ioTagRecord.remove("AddressRegister"));
        Address.put("RegNo", ioTagRecord.remove("AddressRegNo"));
        Address.put("BitNo", ioTagRecord.remove("AddressBitNo"));
        Address.put("Length", ioTagRecord.remove("AddressLength"));
        // The cast throws ClassCastException if AddressDataType holds a value that is not a
        // String.
        String DataType = (String) ioTagRecord.remove("AddressDataType");
        Address.put("DataType", NumberUtils.parseInteger(DataType));
        // Uses get, not remove, so ReadWriteMode stays at the top level as well as being copied
        // into Address.
        Address.put("RwMode", ioTagRecord.get("ReadWriteMode"));
        Address.put("Cycle", NumberUtils.parseInteger(ioTagRecord.remove("AddressCycle")));
        ioTagRecord.put("Address", Address);
        return ioTagRecord;
    }

    /**
     * Builds a new list of 26 names on each call. It names the flat Address* keys, not the nested
     * Address map that getJson builds.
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
        // Passes ConfigPlcFx0nIoTagsProcessor.class to callSuper rather than this class, then
        // edits the returned map in place.
        Map<String, Object> ret = (Map<String, Object>) rs.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getModelFields");
        // The remove runs before the put, so the value moves under the generic key. If
        // PlcDvpehAddressRegister is absent, AddressRegister is set to null.
        ret.put("AddressRegister", ret.remove("PlcDvpehAddressRegister"));
        ret.put("ReadWriteMode", ret.remove("PlcReadWriteMode"));
        return ret;
    }
}
