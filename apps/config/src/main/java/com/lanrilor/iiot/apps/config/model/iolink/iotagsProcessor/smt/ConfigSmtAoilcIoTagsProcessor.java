/*
 * Turns the flat tag-point records of one SMT processor into nested JSON and supplies the column
 * names and header labels for spreadsheet exchange. It relies on the parent model named in the
 * annotation, calling it through rs.callSuper first in getJson and as the fallback in every other
 * method. The two header methods undo each other for the address columns.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_smt_aoilc_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置smt aoilc处理器测点模型")
public class ConfigSmtAoilcIoTagsProcessor extends Model {

    /**
     * The order is parent first, then reshaping, so the address keys the parent leaves in the map
     * are the ones moved. For example, AddressRegNo "100" becomes Address.RegNo "100" and
     * disappears from the top level. AddressDataType is cast to String and parsed, while
     * ReadWriteMode is shared between the top level and Address.RwMode.
     */
    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> data,Map<String,Object> params) {
        data = (Map<String,Object>)rs.callSuper(ConfigSmtAoilcIoTagsProcessor.class,"getJson", data, params);
        Map<String,Object> address = new HashMap<>();
        address.put("Register", data.remove("AddressRegister"));
        address.put("RegNo", data.remove("AddressRegNo"));
        String dataType = (String)data.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        address.put("RwMode", data.get("ReadWriteMode"));
        data.put("Address", address);
        return data;
    }

    /**
     * Each call returns a new list of the same 23 names, including the three address fields that
     * getJson later nests.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> arr = new ArrayList<>();
        arr.add("PropertyName");
        arr.add("CustomPropertyId");
        arr.add("Name");
        arr.add("AddressDataType");
        arr.add("AddressRegister");
        arr.add("AddressRegNo");
        arr.add("ReadWriteMode");
        arr.add("IsSaveInitValue");
        arr.add("HistoryStore");
        arr.add("Digits");
        arr.add("MinValue");
        arr.add("MaxValue");
        arr.add("ReportModeDeadband");
        arr.add("LinkTagFullName");
        arr.add("ExtendedDomain");
        arr.add("ConverterMode");
        arr.add("ConvertType");
        arr.add("MinEngineerValue");
        arr.add("MaxEngineerValue");
        arr.add("EngineerToIOTagExpression");
        arr.add("IOTagToEngineerExpression");
        arr.add("ValueTable");
        arr.add("Description");
        return arr;
    }

    /**
     * A null or unmatched fieldName fails both equals checks and goes to the parent. Any label
     * changed here needs the same change in getExcelHeadValue.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String fieldName) {
        if ("AddressRegister".equals(fieldName)) {
            return "寄存器";
        } else if("AddressRegNo".equals(fieldName)) {
            return "地址";
        }
        return (String)rs.callSuper(ConfigSmtAoilcIoTagsProcessor.class, "getExcelHeadDisplayName",fieldName);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("寄存器".equals(displayName)) {
            return "AddressRegister";
        } else if("地址".equals(displayName)) {
            return "AddressRegNo";
        }
        return (String)rs.callSuper(ConfigSmtAoilcIoTagsProcessor.class, "getExcelHeadValue",displayName);
    }

    /**
     * Pure delegation to the parent.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String,Object>)rs.callSuper(ConfigSmtAoilcIoTagsProcessor.class,"getModelFields");
    }
}
