/*
 * Reshapes IO tag records for one processor model between flat column keys and a nested address
 * block. getJson lets rs.callSuper build the flat map first and then moves the Address* entries
 * into an "Address" sub-map. getModelFields renames the processor-prefixed register field to the
 * shared AddressRegister key. The two Excel header methods translate AddressRegister to and from
 * the label "地址" and hand every other key to rs.callSuper.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.eap.ConfigEapLogFileIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_meng_na_downloader_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "MengNaDownloader处理器测点模型")
public class ConfigMengNaDownloaderIoTagsProcessor extends Model {

    /**
     * Must stay the exact inverse of getExcelHeadValue; if only one label changes, imported
     * headers no longer resolve back to AddressRegister.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String key) {
        if ("AddressRegister".equals(key)) {
            return "地址";
        }

        // Other keys go to rs.callSuper, which is given ConfigEapLogFileIoTagsProcessor.class here
        // rather than this class.
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadDisplayName", key);
    }

    public String getExcelHeadValue(RecordSet rs, String key) {
        if ("地址".equals(key)) {
            return "AddressRegister";
        }

        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadValue", key);
    }

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> hashMap, Map<String, Object> record) {
        // The inherited getJson runs first, and every step below edits the map it returns, not the
        // argument.
        hashMap = (Map<String, Object>) rs.callSuper(ConfigMengNaDownloaderIoTagsProcessor.class, "getJson", hashMap, record);

        Map<String, Object> address = new HashMap<>();
        // remove reads and deletes in one step, so each Address* key leaves the top level; a
        // missing key leaves null in Address.
        address.put("Register", hashMap.remove("AddressRegister"));
        address.put("RegNo", hashMap.remove("AddressRegNo"));
        address.put("BitNo", hashMap.remove("AddressBitNo"));
        address.put("Length", hashMap.remove("AddressLength"));

        String dataType = (String) hashMap.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is read with get, not remove, so it stays at the top level and is also
        // copied to RwMode.
        address.put("RwMode", hashMap.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(hashMap.remove("AddressCycle")));
        hashMap.put("Address", address);

        return hashMap;
    }

    /**
     * A new list is built on each call, so callers may change it freely.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> propertyList = new ArrayList<>();
        propertyList.add("PropertyName");
        propertyList.add("CustomPropertyId");
        propertyList.add("Name");
        propertyList.add("AddressDataType");
        propertyList.add("AddressRegister");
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

    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> modelFields = (Map<String, Object>) rs.callSuper(ConfigMengNaDownloaderIoTagsProcessor.class, "getModelFields");
        // put runs even when MengNaDownloaderAddressRegister is absent, so AddressRegister then
        // receives the null that remove returns.
        modelFields.put("AddressRegister", modelFields.remove("MengNaDownloaderAddressRegister"));
        return modelFields;
    }
}
