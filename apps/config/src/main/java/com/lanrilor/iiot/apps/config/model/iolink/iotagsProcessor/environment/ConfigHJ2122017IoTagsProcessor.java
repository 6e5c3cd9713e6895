/*
 * Prepares IO tag records for a model whose address includes length and cycle. getModelFields
 * renames a prefixed register field to AddressRegister. getJson gathers register, number, extra
 * address, length, data type, read/write mode and cycle under Address. getExportProperty lists the
 * flat keys. The two Excel-header methods map three address keys to labels and back. Each
 * callSuper call passes the class literal written in it, which differs from this class in every
 * call in this file.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.environment;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.injectionMolding.ConfigEuromap63IoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt.ConfigSmtAsmIoTagsProcessor;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_hj212_2017_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置hj212_2017 处理器测点模型"
)
public class ConfigHJ2122017IoTagsProcessor extends Model {

    /**
     * Takes the field map from callSuper and moves the value under
     * EnvironmentHJ212_2017AddressRegister to AddressRegister. If the prefixed key is absent,
     * remove returns null and that null is stored under AddressRegister, replacing any earlier
     * entry.
     */
    public Map<String, Object> getModelFields(RecordSet recordSet) {
        Map<String, Object> fields = (Map<String, Object>) recordSet.callSuper(ConfigEuromap63IoTagsProcessor.class, "getModelFields");
        //注册地址
        fields.put("AddressRegister", fields.remove("EnvironmentHJ212_2017AddressRegister"));

        return fields;
    }

    /**
     * Labels must match getExcelHeadValue one for one; for example, AddressExAddress gives "监测因子"
     * here and "监测因子" gives AddressExAddress there. Other keys go to callSuper with
     * ConfigSmtAsmIoTagsProcessor.class.
     */
    public String getExcelHeadDisplayName(RecordSet recordSet, String property) {
        if("AddressRegister".equals(property)){
            return "类型";
        }else if("AddressRegNo".equals(property)){
            return "命令编码";
        } else if("AddressExAddress".equals(property)){
            return "监测因子";
        }
        return (String) recordSet.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }


    /**
     * The reverse lookup of getExcelHeadDisplayName; a header text that is not one of the three
     * labels is passed to callSuper.
     */
    public String getExcelHeadValue(RecordSet recordSet, String displayName) {
        if("类型".equals(displayName)){
            return "AddressRegister";
        }else if("命令编码".equals(displayName)){
            return "AddressRegNo";
        } else if("监测因子".equals(displayName)){
            return "AddressExAddress";
        }
        return (String) recordSet.callSuper(ConfigSmtAsmIoTagsProcessor.class, "getExcelHeadValue", displayName);
    }

    /**
     * Register, RegNo, ExAddress and Length are moved, not copied, into Address, so they no longer
     * appear at the top level; a key that is absent is stored as null.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> property, Map<String, Object> device){

        Map<String, Object> map = (Map<String, Object>) recordSet.callSuper(ConfigEuromap63IoTagsProcessor.class, "getJson",
                property, device);

        Map<String, Object> addressConfig = new HashMap();
        addressConfig.put("Register",  map.remove("AddressRegister"));
        addressConfig.put("RegNo",  map.remove("AddressRegNo"));
        addressConfig.put("ExAddress",  map.remove("AddressExAddress"));
        addressConfig.put("Length",  map.remove("AddressLength"));

        // The data type must be stored as a String, since any other non-null type throws
        // ClassCastException at this cast.
        String dataType = (String) map.remove("AddressDataType");
        addressConfig.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is read with get, so it remains in the top-level map as well as appearing
        // in Address as RwMode.
        addressConfig.put("RwMode", map.get("ReadWriteMode"));
        // 该字段为数值类型的， 处理
        addressConfig.put("Cycle", NumberUtils.parseInteger(map.remove("AddressCycle")));

        map.put("Address", addressConfig);
        return map;
    }

    /**
     * A new list on every call. ReadWriteMode and AddressCycle are listed here, and both feed into
     * Address through getJson.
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
        propertyList.add("AddressLength");
        propertyList.add("ReadWriteMode");
        propertyList.add("AddressCycle");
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
