/*
 * Defines a data model that extends the base IO-tag processor model and post-processes results
 * fetched from the parent through rs.callSuper. getModelFields renames two parent field keys to
 * AddressRegister and ReadWriteMode, the same names getExportProperty lists as export columns.
 * getJson moves the flat Address-prefixed entries of the parent's tag map into a nested Address
 * map. The class has no fields, so nothing is kept between calls.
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

@SDK.Model(name = "iiot_config_plc_dvpss2_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc Delta DVPSS2处理器测点模型")
public class ConfigPlcDvpss2IoTagsProcessor extends Model {

    /**
     * Modifies and returns the same map the parent call produced, so the moved keys no longer
     * appear at its top level.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        Map<String, Object> data = (Map<String, Object>) rs.callSuper(ConfigPlcDvpss2IoTagsProcessor.class,
                "getJson", tagData, deviceData);

        // 重新构造Address元素
        Map<String, Object> address = new HashMap<>();
        // Each remove reads and deletes a flat key; an absent key yields null, which the HashMap
        // still stores under the new name.
        address.put("Register", data.remove("AddressRegister"));
        address.put("RegNo", data.remove("AddressRegNo"));
        address.put("BitNo", data.remove("AddressBitNo"));
        address.put("Length", data.remove("AddressLength"));

        // Any non-String AddressDataType value makes this cast throw ClassCastException; null
        // passes through.
        String tmp = (String) data.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(tmp));
        // Read with get rather than remove, so ReadWriteMode stays at the top level and is also
        // copied into Address as RwMode.
        address.put("RwMode", data.get("ReadWriteMode"));

        address.put("Cycle", NumberUtils.parseInteger(data.remove("AddressCycle")));

        data.put("Address", address);

        return data;
    }

    public List<String> getExportProperty(RecordSet rs) {
        List<String> tagRecords = new ArrayList<>();
        tagRecords.add("PropertyName");
        tagRecords.add("CustomPropertyId");
        tagRecords.add("Name");
        /* Address */
        tagRecords.add("AddressDataType");
        tagRecords.add("AddressRegister");
        tagRecords.add("AddressRegNo");
        tagRecords.add("AddressBitNo");
        tagRecords.add("AddressLength");
        tagRecords.add("ReadWriteMode");
        tagRecords.add("AddressCycle");

        tagRecords.add("IsSaveInitValue");
        tagRecords.add("HistoryStore");
        tagRecords.add("Digits");

        tagRecords.add("MinValue");
        tagRecords.add("MaxValue");
        tagRecords.add("ReportModeDeadband");

        tagRecords.add("LinkTagFullName");
        tagRecords.add("ExtendedDomain");

        /*Converter*/
        tagRecords.add("ConverterMode");
        tagRecords.add("ConvertType");
        tagRecords.add("MinEngineerValue");
        tagRecords.add("MaxEngineerValue");
        tagRecords.add("EngineerToIOTagExpression");
        tagRecords.add("IOTagToEngineerExpression");
        tagRecords.add("ValueTable");
        tagRecords.add("Description");

        return tagRecords;
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> fields = (Map<String, Object>) rs.callSuper(ConfigPlcDvpss2IoTagsProcessor.class, "getModelFields");
        // If the old key is absent, remove returns null and that null is put under the new name.
        fields.put("AddressRegister", fields.remove("PlcDeltaAddressRegister"));
        fields.put("ReadWriteMode", fields.remove("PlcReadWriteMode"));
        return fields;
    }

}
