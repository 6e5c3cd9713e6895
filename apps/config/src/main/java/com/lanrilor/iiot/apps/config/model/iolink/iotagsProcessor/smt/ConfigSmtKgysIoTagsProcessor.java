/*
 * Builds the collector JSON for a log-based tag, and lists the fields shown in export and
 * spreadsheet headers. getJson gets the base JSON through rs.callSuper. It then collects register,
 * register number, data type and read/write mode into a nested "Address" map. Bit number, length
 * and cycle are set to constants instead. The remaining methods return the export name list or
 * pass header and model-field lookups straight to the parent.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.instrument.ConfigInstrumentStenIoTagsProcessor;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 集中式配置 smt 凯格印刷机 KGYS Log 处理器 测点
 */
@SDK.Model(name = "iiot_config_smt_kgys_iotags_processor", parent = "iiot_config_base_iotags_processor", displayName = "集中式配置smt 凯格印刷机 KGYS Log处理器测点模型", type = SDK.Model.ModelType.Data)
public class ConfigSmtKgysIoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs,Map<String, Object> tagJsonObj, Map<String, Object> cxt) {
        // The Address* keys in this base map are removed below, so the result keeps them only
        // inside "Address".
        Map<String, Object> json = (Map<String, Object>)rs.callSuper(ConfigInstrumentStenIoTagsProcessor.class,"getJson",tagJsonObj,cxt);

        Map<String, Object> addressObj=new HashMap<>() ;
        addressObj.put("Register", json.remove("AddressRegister"));
        addressObj.put("RegNo", json.remove("AddressRegNo"));
        // Constant values: BitNo "" , Length 1 and Cycle 500 are written for every tag, which is
        // why getExportProperty does not offer these fields.
        addressObj.put("BitNo", "");
        addressObj.put("Length", 1);
        addressObj.put("Cycle", 500);
        String addressDataType = (String)json.remove("AddressDataType");
        // The data type is stored as a string in the record and changed to an integer only inside
        // "Address".
        addressObj.put("DataType", NumberUtils.parseInteger(addressDataType));
        // The mode is copied rather than moved, so it is found both at the top level and as
        // RwMode.
        addressObj.put("RwMode", json.get("ReadWriteMode"));

        json.put("Address",addressObj);
        return json;
    }


    /**
     * The list holds only fields a user can set for this processor; the fixed address parts are
     * left out.
     */
    public List<String> getExportProperty(RecordSet rs){

        List<String> names = new ArrayList<String>();
        names.add("PropertyName");
        names.add("CustomPropertyId");
        names.add("Name");
        names.add("AddressDataType");
        names.add("AddressRegister");
        names.add("AddressRegNo");
        names.add("ReadWriteMode");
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

    /**
     * Only forwards to the parent through callSuper; to change header text for this model, put the
     * logic here.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String name) {
        return (String) rs.callSuper(ConfigSmtKgysIoTagsProcessor.class, "getExcelHeadDisplayName", name);
    }

    public String getExcelHeadValue(RecordSet rs, String name) {
        return (String) rs.callSuper(ConfigSmtKgysIoTagsProcessor.class, "getExcelHeadValue", name);
    }

    /**
     * Returns the parent's field map as it is, with no key renaming.
     */
    public Map<String, Object> getModelFields(RecordSet rs ) {
        return (Map<String, Object>)rs.callSuper(ConfigSmtKgysIoTagsProcessor.class,"getModelFields");
    }

}
