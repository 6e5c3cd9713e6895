/*
 * Shapes SECS tag records for the central configuration model. getJson nests the register,
 * register number, data type, read/write mode and cycle from the parent's flat map into an Address
 * map. getExportProperty lists the flat keys. The two Excel head methods map AddressRegister and
 * AddressRegNo to Chinese header text and back, handing every other name to the parent.
 * getModelFields returns the parent's fields unchanged.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.secs;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_secs_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置SECS SECS处理器测点模型")
public class ConfigSecsIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // The parent's map is mutated and returned; only five Address entries are built here, with
        // no BitNo or Length.
        Map<String, Object> iotag = (Map) rs.callSuper(ConfigSecsIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> address = new HashMap<>();
        // remove returns null for an absent key, and HashMap stores that null, so Address always
        // holds all five keys.
        address.put("Register", iotag.remove("AddressRegister"));
        address.put("RegNo", iotag.remove("AddressRegNo"));
        // Any non-String AddressDataType throws ClassCastException here.
        String wordType = (String)iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(wordType));
        // Read with get, so ReadWriteMode remains at the top level as well as under Address as
        // RwMode.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(iotag.remove("AddressCycle")));
        iotag.put("Address", address);
        return iotag;
    }

    public List<String> getExportProperty(RecordSet rs) {
        List<String> keys = new ArrayList<>();
        keys.add("PropertyName");
        keys.add("CustomPropertyId");
        keys.add("Name");
        keys.add("AddressDataType");
        keys.add("AddressRegister");
        keys.add("AddressRegNo");
        keys.add("ReadWriteMode");
        keys.add("AddressCycle");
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
     * Paired with getExcelHeadValue: each header returned here must map back to the same property
     * there, e.g. AddressRegNo -> 变量ID -> AddressRegNo.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)){
            return "地址";
        }else if("AddressRegNo".equals(property)){
            return "变量ID";
        }
        // Any other property, including null, falls through to the parent; calling equals on the
        // literal avoids a NullPointerException.
        return (String) rs.callSuper(ConfigSecsIoTagsProcessor.class,"getExcelHeadDisplayName", property);
    }

    /**
     * Inverse of getExcelHeadDisplayName for the two overridden headers; changing a header string
     * in one method without the other breaks the round trip.
     */
    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("地址".equals(displayName)){
            return "AddressRegister";
        } else if("变量ID".equals(displayName)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigSecsIoTagsProcessor.class,"getExcelHeadValue", displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // Adds nothing to the parent's field map.
        return (Map) rs.callSuper(ConfigSecsIoTagsProcessor.class, "getModelFields");
    }
}
