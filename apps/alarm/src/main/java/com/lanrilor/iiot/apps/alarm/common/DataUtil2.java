/*
 * Converts between plain and prefixed identifiers. Thing ids gain or lose an "iiot_thing." prefix,
 * and model names gain or lose a tenant id followed by a dot.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataUtil2 {

    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        // The caller's map is changed in place before conversion; for example, id "pump" becomes
        // "iiot_thing.pump".
        map.put("id", transOriginalId2FinalId(map.get("id")));
        return DataUtil.transMap2ModelMeta(map);
    }

    public static String transFinalId2OriginalId(String final_id) {
        // Drops everything up to and including the first dot, so "iiot_thing.pump" gives "pump".
        // With no dot, indexOf returns -1 and the whole string comes back.
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    public static String transOriginalId2FinalId(Object original_id) {
        // String concatenation turns a null id into "iiot_thing.null" rather than failing.
        return "iiot_thing." + original_id;
    }

    /**
     * 算法要求: {@link this#transOriginalName2FinalName(String, String)} 的逆运算
     *
     * @param finalName     转换前的模型名
     * @param tenantId      租户id
     * @return              转换后的原始模型名
     */
    public static String transFinalName2OriginalName(String finalName, String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            return finalName;
        }
        // A name that does not start with the tenant id is returned unchanged, as is any name when
        // the tenant id is blank.
        if (finalName.startsWith(tenantId)) {
            // Example: tenant "t1" and name "t1.motor" give "motor".
            return finalName.replaceFirst(tenantId + ".", "");
        }
        return finalName;
    }

    /**
     * 算法要求: {@link this#transFinalName2OriginalName(String, String)} 的逆运算
     *
     * @param originModelName    转换前的模型名
     * @param tenantId          租户id
     * @return                  转换后的最终模型名
     */
    public static String transOriginalName2FinalName(String originModelName, String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            return originModelName;
        }
        // Example: tenant "t1" and name "motor" give "t1.motor", which transFinalName2OriginalName
        // turns back into "motor".
        return tenantId + "." + originModelName;
    }
}
