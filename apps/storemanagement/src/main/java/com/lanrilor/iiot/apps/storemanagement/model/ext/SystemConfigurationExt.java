package com.lanrilor.iiot.apps.storemanagement.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Objects;

/**
 * 系统配置扩展：存储管理配置项的写入
 */
@SDK.Model(name = "iiot_system_configuration", parent = "iiot_system_configuration", type = SDK.Model.ModelType.Buss, displayName = "系统配置")
public class SystemConfigurationExt extends Model {

    /**
     * 设置配置项的值，配置项不存在时新建
     */
    public void setValue(RecordSet rs, String key, Object value) {
        // A null value stays null rather than becoming the text "null".
        String strValue = Objects.isNull(value) ? null : String.valueOf(value);
        // When setByKey answers false, a row is created in the iiot_store_management category with
        // the key as its description. A null answer fails on unboxing.
        if (!(Boolean) rs.call("setByKey", key, strValue)) {
            rs.create(new HashMap<String, Object>() {{
                put("category", "iiot_store_management");
                put("level", "20");
                put("key", key);
                put("value", strValue);
                put("description", key);
            }});
        }
    }
}
