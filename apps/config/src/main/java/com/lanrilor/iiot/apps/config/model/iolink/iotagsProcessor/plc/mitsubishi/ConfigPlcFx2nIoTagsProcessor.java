/*
 * Prepares this device type's tag records. getJson starts from the map that recordSet.callSuper
 * returns and collects the flat Address* values into a nested Address map. getExportProperty lists
 * the export fields in order. getModelFields renames the PlcFx2nAddressRegister and
 * PlcReadWriteMode keys to the shared AddressRegister and ReadWriteMode names in that list. No
 * state is held, so the calls can happen in any order.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_fx2n_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置PLC Mitsubishi fx2n处理器测点模型")
public class ConfigPlcFx2nIoTagsProcessor extends Model {

    /**
     * Example: AddressRegister "M" and AddressBitNo 5 become Address.Register "M" and
     * Address.BitNo 5, and both flat keys are removed. Keys missing from the inherited map give
     * null entries.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> value, Map<String, Object> extra) {
        Map<String, Object> json = (Map<String, Object>) recordSet.callSuper(ConfigPlcFx2nIoTagsProcessor.class, "getJson", value, extra);

        // Move the flat address fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        address.put("Register", json.remove("AddressRegister"));
        address.put("RegNo", json.remove("AddressRegNo"));
        address.put("BitNo", json.remove("AddressBitNo"));
        address.put("Length", json.remove("AddressLength"));
        // The cast needs a String or null. Anything else throws ClassCastException.
        String dataType = (String) json.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // Uses get, so the top-level ReadWriteMode stays and Address.RwMode holds the same value.
        address.put("RwMode", json.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(json.remove("AddressCycle")));
        json.put("Address", address);

        return json;
    }

    /**
     * Builds a new list on every call, and the order is the export order. The entries are flat
     * field names, before getJson nests them.
     */
    public List<String> getExportProperty(RecordSet recordSet) {
        List<String> aliaslist = new ArrayList<>();
        aliaslist.add("PropertyName");
        aliaslist.add("CustomPropertyId");
        aliaslist.add("Name");
        aliaslist.add("AddressDataType");
        aliaslist.add("AddressRegister");
        aliaslist.add("AddressRegNo");
        aliaslist.add("AddressBitNo");
        aliaslist.add("AddressLength");
        aliaslist.add("ReadWriteMode");
        aliaslist.add("AddressCycle");
        aliaslist.add("IsSaveInitValue");
        aliaslist.add("HistoryStore");
        aliaslist.add("Digits");
        aliaslist.add("MinValue");
        aliaslist.add("MaxValue");
        aliaslist.add("ReportModeDeadband");
        aliaslist.add("LinkTagFullName");
        aliaslist.add("ExtendedDomain");
        aliaslist.add("ConverterMode");
        aliaslist.add("ConvertType");
        aliaslist.add("MinEngineerValue");
        aliaslist.add("MaxEngineerValue");
        aliaslist.add("EngineerToIOTagExpression");
        aliaslist.add("IOTagToEngineerExpression");
        aliaslist.add("ValueTable");
        aliaslist.add("Description");
        return aliaslist;
    }

    /**
     * The device-specific key is removed and its value is stored under the shared name, so the
     * result has just AddressRegister.
     */
    public Map<String, Object> getModelFields(RecordSet recordSet) {
        Map<String, Object> fields = (Map<String, Object>) recordSet.callSuper(ConfigPlcFx2nIoTagsProcessor.class, "getModelFields");
        fields.put("AddressRegister", fields.remove("PlcFx2nAddressRegister"));
        fields.put("ReadWriteMode", fields.remove("PlcReadWriteMode"));
        return fields;
    }
}
