/*
 * Base data model for protocol settings. Its getJson throws a user-facing error for any model that
 * does not supply its own. getBaseJson prepares a stored protocol record map for export: it strips
 * bookkeeping columns, adds a ClassType looked up from the record set, and converts each present
 * field value to its declared data type. Child protocol models call getBaseJson through rs.call
 * before adding or reshaping their own keys.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol;

import com.lanrilor.iiot.apps.config.common.enums.iolink.ProtocolEnums;
import com.lanrilor.iiot.apps.config.model.utils.ModelFieldUtils;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
        displayName = "集中式配置基础协议")
public class ConfigBaseProtocol extends Model {

    /**
     * This is the fallback for models that define no getJson of their own. The message includes
     * the model's display name, so the user sees which protocol lacks export support.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        throw new UserException(rs.getModel().getDisplayName() +"还没实现getJson方法");
    }

    /**
     * This mutates and returns the same map the caller passed in. A null input gives a new empty
     * map, not null.
     */
    public Map<String, Object> getBaseJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return new HashMap<>();
        }
        // The record id, tenant and audit columns are dropped so that only protocol settings reach
        // the output.
        protocolData.remove("id");
        protocolData.remove("tenant_id");
        protocolData.remove("create_user");
        protocolData.remove("create_date");
        protocolData.remove("update_user");
        protocolData.remove("update_date");


        // This is set before the conversion loop. A blank lookup leaves any existing ClassType
        // untouched, and callers may still overwrite it afterwards.
        String classType = ProtocolEnums.getClassTypeByProtocolRs(rs);
        if (StringUtils.isNotBlank(classType)){
            protocolData.put("ClassType",classType);
        }
        // Only keys that are fields of this model and are present with a non-null value are
        // replaced, by whatever parseByDataType returns for that field's data type. Keys that are
        // not model fields pass through unchanged.
        Map<String, Object> propertyMap = ModelFieldUtils.getFields(rs, rs.getModel().getName());
        for(Map.Entry<String, Object> entry : propertyMap.entrySet()) {
            String propertyName = entry.getKey();
            if (protocolData.containsKey(propertyName) && protocolData.get(propertyName) != null) {
                PropertyMeta propertyMeta = (PropertyMeta)entry.getValue();
                Object valueByDataType = NumberUtils.parseByDataType(protocolData.get(propertyName),propertyMeta.getDataType());
                protocolData.put(propertyName,valueByDataType);
            }
        }

        return protocolData;
    }

}
