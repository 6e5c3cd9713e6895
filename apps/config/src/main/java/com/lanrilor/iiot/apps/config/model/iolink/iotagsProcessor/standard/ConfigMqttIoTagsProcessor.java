/*
 * Converts MQTT IO tag records between flat keys and a nested address block. The Excel header
 * methods show AddressRegister under the label "主题", and the two methods must stay inverse to each
 * other. getJson reshapes the map produced by rs.callSuper into an "Address" sub-map.
 * getExportProperty lists the exported columns, and there is no getModelFields override.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt.ConfigSmtAsmIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_mqtt_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置MQTT处理器测点模型")
public class ConfigMqttIoTagsProcessor extends Model {

    /**
     * Only the AddressRegister key gets the label "主题"; getExcelHeadValue below maps that label
     * back, so the two must change together.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String key) {
        if ("AddressRegister".equals(key)) {
            return "主题";
        }

        // Unmatched keys are passed to rs.callSuper with ConfigSmtAsmIoTagsProcessor.class as the
        // class argument.
        return (String) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String key) {
        if ("主题".equals(key)) {
            return "AddressRegister";
        }

        return (String) rs.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getExcelHeadValue", key);
    }

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> hashMap, Map<String, Object> record) {
        // The inherited getJson builds the flat map; this method only regroups its entries
        // afterwards.
        hashMap = (Map<String, Object>) rs.callSuper(ConfigMqttIoTagsProcessor.class, "getJson", hashMap, record);

        Map<String, Object> address = new HashMap<>();
        // AddressRegNo, AddressBitNo and AddressLength are not exported for this model, so unless
        // the super map supplies them, RegNo, BitNo and Length are null.
        address.put("Register", hashMap.remove("AddressRegister"));
        address.put("RegNo", hashMap.remove("AddressRegNo"));
        address.put("BitNo", hashMap.remove("AddressBitNo"));
        address.put("Length", hashMap.remove("AddressLength"));

        String dataType = (String) hashMap.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is kept at the top level because it is read with get; Cycle and DataType
        // are parsed through NumberUtils.parseInteger.
        address.put("RwMode", hashMap.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(hashMap.remove("AddressCycle")));
        hashMap.put("Address", address);

        return hashMap;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Unlike the other lists, this one has no AddressCycle entry; it holds 22 keys in a fixed
        // order, built fresh on each call.
        List<String> propertyList = new ArrayList<>();
        propertyList.add("PropertyName");
        propertyList.add("CustomPropertyId");
        propertyList.add("Name");
        propertyList.add("AddressDataType");
        propertyList.add("AddressRegister");
        propertyList.add("ReadWriteMode");
        propertyList.add("IsSaveInitValue");
        propertyList.add("HistoryStore");
        propertyList.add("Digits");
        propertyList.add("MinValue");
        propertyList.add("MaxValue");
        propertyList.add("ReportModeDeadband");
        propertyList.add("LinkTagFullName");
        propertyList.add("ExtendedDomain");
        propertyList.add("ConverterMode");
        propertyList.add("ConvertType");
        propertyList.add("MinEngineerValue");
        propertyList.add("MaxEngineerValue");
        propertyList.add("EngineerToIOTagExpression");
        propertyList.add("IOTagToEngineerExpression");
        propertyList.add("ValueTable");
        propertyList.add("Description");

        return propertyList;
    }
}
