/*
 * Converts between the plain ids and names of thing models and their final forms: ids gain an
 * iiot_thing. prefix, and names may gain a tenant prefix. The two map converters rewrite the
 * caller's map in place, pass it to DataUtil, and then tag the resulting meta with the iiot_thing
 * app name. ModelUtil and PropertyUtil use transOriginalId2FinalId to build the keys they look
 * metas up under.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataUtil2{
    /**
     * Throws AppException when there is no id key. With tenant_id "t1", name "pump" becomes
     * "t1.pump" and id "42" becomes "iiot_thing.42". Both values are written back into modelMap,
     * so the caller sees the changed map. A blank tenant leaves the name untouched.
     */
    public static ModelMeta transMap2ModelMeta(Map<String, Object> modelMap) {
        if (!modelMap.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        String original_id = (String) modelMap.get("id");
        String tenant_id = (String) modelMap.get("tenant_id");
        //若tenant_id非空，则在名称中添加前缀：${tenant_id}.
        if (StringUtils.isNotBlank(tenant_id)) {
            String name = (String) modelMap.get("name");
            name = tenant_id + "." + name;
            modelMap.put("name", name);
        }
        String id = transOriginalId2FinalId(original_id);
        modelMap.put("id", id);
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(modelMap);
        modelMeta.setAppName(DataServiceWebsocketConstant.THING_APP_NAME);
        return modelMeta;
    }

    /**
     * Prefixes the id as above. Only for the DataUtil call, it swaps name for custom_property_id,
     * so the PropertyMeta is built with the custom id as its name. The original name is put back
     * afterwards, while the prefixed id stays in the map.
     */
    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> propertyMap) {
        if (!propertyMap.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        propertyMap.put("id", transOriginalId2FinalId(propertyMap.get("id")));

        Object name = propertyMap.get("name");
        propertyMap.put("name", propertyMap.get("custom_property_id"));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(propertyMap);
        propertyMap.put("name", name);

        propertyMeta.setAppName(DataServiceWebsocketConstant.THING_APP_NAME);
        return propertyMeta;
    }

    /**
     * Drops everything up to and including the first dot, so "iiot_thing.42" gives "42". A string
     * with no dot comes back whole, because indexOf gives -1 and substring then starts at 0.
     */
    public static String transFinalId2OriginalId(String finalId) {
        return finalId.substring(finalId.indexOf(".") + 1);
    }

    /**
     * Any object is accepted and turned into text with String.valueOf, so 42 gives
     * "iiot_thing.42".
     */
    public static String transOriginalId2FinalId(Object originalId) {
        return DataServiceWebsocketConstant.THING_APP_NAME + ".".concat(String.valueOf(originalId));
    }

    /**
     * Removes the tenant prefix, so with tenant "t1" the name "t1.pump" gives "pump". A blank
     * tenant, or a name that does not start with the tenant, is returned unchanged.
     */
    public static String transFinalName2OriginalName(String modelName, String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            return modelName;
        }
        if (modelName.startsWith(tenantId)) {
            return modelName.replaceFirst(tenantId + ".", "");
        }
        return modelName;
    }

    /**
     * A blank tenant leaves the name as it is. Otherwise "pump" with tenant "t1" gives "t1.pump".
     */
    public static String transOriginalName2FinalName(String originModelName, String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            return originModelName;
        }
        return tenantId + "." + originModelName;
    }
}
