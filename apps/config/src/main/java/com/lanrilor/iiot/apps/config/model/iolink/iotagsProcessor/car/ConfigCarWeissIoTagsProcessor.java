/*
 * Prepares IO tag records for another instrument model. getJson nests the register, number, extra
 * address, parsed data type and read/write mode under Address. getExportProperty lists the flat
 * keys that getJson later folds in. getExcelHeadDisplayName and getExcelHeadValue map three
 * address keys to header labels and back, and pass every other key to callSuper.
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
        name = "iiot_config_car_weiss_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 fcd3000理器测点模型"
)
public class ConfigCarWeissIoTagsProcessor extends Model {

    /**
     * Register, RegNo and ExAddress are removed from the top level, so each one exists only inside
     * Address afterwards; an absent key is stored as null.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> property, Map<String, Object> device){

        Map<String, Object> map = (Map<String, Object>) recordSet.callSuper(ConfigCarWeissIoTagsProcessor.class, "getJson",
                property, device);

        Map<String, Object> addressConfig = new HashMap();
        addressConfig.put("Register",  map.remove("AddressRegister"));
        addressConfig.put("RegNo",  map.remove("AddressRegNo"));
        addressConfig.put("ExAddress",  map.remove("AddressExAddress"));

        // A non-null data type that is not a String fails at this cast with ClassCastException.
        String dataType = (String) map.remove("AddressDataType");
        addressConfig.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is read with get, not remove, so it stays at the top level and is also
        // copied into Address as RwMode.
        addressConfig.put("RwMode", map.get("ReadWriteMode"));

        map.put("Address", addressConfig);
        return map;
    }

    /**
     * AddressExAddress is listed here because getJson nests it as ExAddress; a new list is
     * returned on each call.
     */
    public List<String> getExportProperty(RecordSet recordSet) {
        List<String> propertyList = new ArrayList();
        propertyList.add("PropertyName");
        propertyList.add("CustomPropertyId");
        propertyList.add("Name");
        propertyList.add("AddressDataType");
        propertyList.add("AddressRegister");
        propertyList.add("AddressRegNo");
        propertyList.add("AddressExAddress");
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
     * The three labels must match those tested in getExcelHeadValue one for one: AddressExAddress
     * gives "参数" here, and "参数" gives AddressExAddress there.
     */
    public String getExcelHeadDisplayName(RecordSet recordSet, String property) {
        if("AddressRegister".equals(property)){
            return "仓序号";
        }else if("AddressRegNo".equals(property)){
            return "功能码";
        }else if("AddressExAddress".equals(property)){
            return "参数";
        }
        return (String) recordSet.callSuper(ConfigCarWeissIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }


    public String getExcelHeadValue(RecordSet recordSet, String displayName) {
        if("仓序号".equals(displayName)){
            return "AddressRegister";
        }else if("功能码".equals(displayName)){
            return "AddressRegNo";
        }else if("参数".equals(displayName)){
            return "AddressExAddress";
        }

        return (String) recordSet.callSuper(ConfigCarWeissIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }
}
