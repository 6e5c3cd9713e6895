/*
 * Turns IO tag records for one instrument model into device configuration. getJson takes the map
 * returned by callSuper and moves the flat Address-prefixed fields into a nested Address object.
 * getExportProperty lists the keys offered for export. The two Excel-header methods turn the
 * register and number keys into header labels and back, and pass every other key to callSuper.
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
        name = "iiot_config_car_veconak_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 avl_log_parse处理器测点模型"
)
public class ConfigCarVeconAKIoTagsProcessor extends Model {

    /**
     * The Address keys are removed rather than copied, so afterwards they exist only inside
     * Address; an absent key gives null under its new name. For example, AddressRegister "R1" and
     * AddressRegNo "5" become Address {Register: "R1", RegNo: "5"}.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> property, Map<String, Object> device){

        Map<String, Object> map = (Map<String, Object>) recordSet.callSuper(ConfigCarVeconAKIoTagsProcessor.class, "getJson",
                property, device);

        Map<String, Object> addressConfig = new HashMap();
        addressConfig.put("Register",  map.remove("AddressRegister"));
        addressConfig.put("RegNo",  map.remove("AddressRegNo"));

        // The cast expects the data type to be stored as a String; a non-null value of any other
        // type throws ClassCastException before parsing.
        String dataType = (String) map.remove("AddressDataType");
        addressConfig.put("DataType", NumberUtils.parseInteger(dataType));

        map.put("Address", addressConfig);
        return map;
    }

    /**
     * A new list is built on every call, so a caller can change it freely; the Address entries are
     * the flat keys that getJson later folds into Address.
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
     * Must stay the exact inverse of getExcelHeadValue: a label returned here for a key has to map
     * back to that key there, or the header will not resolve.
     */
    public String getExcelHeadDisplayName(RecordSet recordSet, String property) {
        if("AddressRegister".equals(property)){
            return "命令";
        }else if("AddressRegNo".equals(property)){
            return "序号";
        }
        return (String) recordSet.callSuper(ConfigCarVeconAKIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }


    public String getExcelHeadValue(RecordSet recordSet, String displayName) {
        if("命令".equals(displayName)){
            return "AddressRegister";
        }else if("序号".equals(displayName)){
            return "AddressRegNo";
        }
        return (String) recordSet.callSuper(ConfigCarVeconAKIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }


}
