/*
 * Shapes the tag records for the model registered as iiot_config_smt_jutze_aoi_iotags_processor.
 * getJson nests the parent's flat address fields under Address. getExportProperty lists the flat
 * keys. The Excel head pair maps AddressRegister to "地址" and back, deferring other names to the
 * parent. getModelFields is a plain pass-through.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_smt_jutze_aoi_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置smt asm处理器测点模型")
public class ConfigSmtJutzeAoiIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // The parent's map is mutated and returned; each removed key is gone from the top level.
        Map<String, Object> iotag = (Map) rs.callSuper(ConfigSmtJutzeAoiIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> address = new HashMap<>();
        // The register value lands in Address as RegNo, not Register; a missing key puts a null
        // there.
        address.put("RegNo", iotag.remove("AddressRegister"));
        // A non-String AddressDataType causes a ClassCastException at this cast.
        String wordType = (String)iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(wordType));
        // ReadWriteMode is read with get, so it survives at the top level and is duplicated as
        // RwMode.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(iotag.remove("AddressCycle")));
        iotag.put("Address", address);
        return iotag;
    }

    /**
     * The list carries neither ReadWriteMode nor AddressCycle; getJson reads them regardless,
     * getting null when they are absent.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> keys = new ArrayList<>();
        keys.add("PropertyName");
        keys.add("CustomPropertyId");
        keys.add("Name");
        keys.add("AddressDataType");
        keys.add("AddressRegister");
        keys.add("IsSaveInitValue");
        keys.add("HistoryStore");
        keys.add("Digits");
        keys.add("MinValue");
        keys.add("MaxValue");
        keys.add("ReportModeDeadband");
        keys.add("LinkTagFullName");
        keys.add("ExtendedDomain");
        keys.add("ConverterMode");
        keys.add("ConvertType");
        keys.add("MinEngineerValue");
        keys.add("MaxEngineerValue");
        keys.add("EngineerToIOTagExpression");
        keys.add("IOTagToEngineerExpression");
        keys.add("ValueTable");
        keys.add("Description");
        return keys;
    }

    /**
     * Keep in step with getExcelHeadValue: AddressRegister -> 地址 -> AddressRegister.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)){
            return "地址";
        }
        // Every other property, including null, is resolved by the parent; equals on the literal
        // cannot throw.
        return (String) rs.callSuper(ConfigSmtJutzeAoiIoTagsProcessor.class,"getExcelHeadDisplayName", property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("地址".equals(displayName)){
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigSmtJutzeAoiIoTagsProcessor.class,"getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // The parent's field map is returned as is.
        return (Map) rs.callSuper(ConfigSmtJutzeAoiIoTagsProcessor.class, "getModelFields");
    }
}
