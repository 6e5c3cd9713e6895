/*
 * Turns raw maps into model and property metadata for the current aggregation app, and turns
 * prefixed ids and tenant-qualified names back into their plain forms. Both transMap2 methods
 * change the caller's map in place. They replace the id entry with the app-prefixed id before
 * DataUtil builds the meta object, then stamp the app name on the result.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataUtil2 {
    /**
     * Throws AppException when the map has no id key. A key that is present with a null value
     * still passes, and string concatenation turns it into the app name followed by ".null".
     */
    public static ModelMeta transMap2ModelMeta(Map<String, Object> model) {
        if (!model.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        model.put("id", transOriginalId2FinalId(model.get("id")));
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(model);
        modelMeta.setAppName(AggregationConstant.CURRENT_APP_NAME);
        return modelMeta;
    }

    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> property) {
        if (!property.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        property.put("id", transOriginalId2FinalId(property.get("id")));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(property);
        propertyMeta.setAppName(AggregationConstant.CURRENT_APP_NAME);
        return propertyMeta;
    }

    /**
     * Drops everything up to and including the first dot, so "app.a.b" gives "a.b". A string with
     * no dot comes back whole, because indexOf returns -1 and substring then starts at 0.
     */
    public static String transFinalId2OriginalId(String final_id) {
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    public static String transOriginalId2FinalId(Object original_id) {
        return AggregationConstant.CURRENT_APP_NAME + "." + original_id;
    }

    /**
     * A blank tenant returns the name unchanged. Otherwise, tenant "t1" and name "t1.pump" give
     * "pump". replaceFirst reads tenantId plus "." as a regular expression, in which the dot
     * matches any single character.
     */
    public static String transFinalName2OriginalName(String finalName, String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            return finalName;
        }
        if (finalName.startsWith(tenantId)) {
            finalName = finalName.replaceFirst(tenantId + ".", "");
        }
        return finalName;
    }

}
