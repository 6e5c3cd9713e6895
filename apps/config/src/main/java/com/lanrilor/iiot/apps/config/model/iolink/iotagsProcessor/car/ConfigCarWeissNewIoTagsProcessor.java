/*
 * Prepares IO tag records for an instrument model that has two address fields. getJson nests the
 * register, number, parsed data type and read/write mode under Address. getExportProperty lists
 * the flat keys, with no extra address key. The two Excel-header methods map AddressRegister and
 * AddressRegNo to header labels and back, and hand every other value to callSuper.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.car;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_car_weiss_new_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 fcd3000理器测点模型"
)
public class ConfigCarWeissNewIoTagsProcessor extends Model {

    /**
     * The Address keys are removed from the top level, so they appear only inside Address
     * afterwards; a missing key becomes null there.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> property, Map<String, Object> device){

        Map<String, Object> map = (Map<String, Object>) recordSet.callSuper(ConfigCarWeissNewIoTagsProcessor.class, "getJson",
                property, device);

        Map<String, Object> addressConfig = new HashMap();
        addressConfig.put("Register",  map.remove("AddressRegister"));
        addressConfig.put("RegNo",  map.remove("AddressRegNo"));

        // A data type stored as anything other than a String throws ClassCastException at this
        // cast.
        String dataType = (String) map.remove("AddressDataType");
        addressConfig.put("DataType", NumberUtils.parseInteger(dataType));
        // Uses get rather than remove, so ReadWriteMode is kept at the top level as well as being
        // copied into Address as RwMode.
        addressConfig.put("RwMode", map.get("ReadWriteMode"));

        map.put("Address", addressConfig);
        return map;
    }

    /**
     * A new list on each call; unlike the list with AddressExAddress, only AddressRegister and
     * AddressRegNo are given as address keys.
     */
    public List<String> getExportProperty(RecordSet recordSet) {
        List<String> propertyList = new ArrayList();
        propertyList.add("PropertyName");
        propertyList.add("CustomPropertyId");
        propertyList.add("Name");
        propertyList.add("AddressDataType");
        propertyList.add("AddressRegister");
        propertyList.add("AddressRegNo");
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

    /**
     * Kept in step with getExcelHeadValue: "通道名称" and "通道属性" must return AddressRegister and
     * AddressRegNo there, or the header will not resolve.
     */
    public String getExcelHeadDisplayName(RecordSet recordSet, String property) {
        if("AddressRegister".equals(property)){
            return "通道名称";
        }else if("AddressRegNo".equals(property)){
            return "通道属性";
        }
        return (String) recordSet.callSuper(ConfigCarWeissNewIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }


    public String getExcelHeadValue(RecordSet recordSet, String displayName) {
        if("通道名称".equals(displayName)){
            return "AddressRegister";
        }else if("通道属性".equals(displayName)){
            return "AddressRegNo";
        }

        return (String) recordSet.callSuper(ConfigCarWeissNewIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }
}
