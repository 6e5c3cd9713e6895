/*
 * Stores one cache configuration row per gateway entity: retention days, cache size, the disk
 * usage cap and a JSON list of auto-register models. saveOrUpdate upserts by EntityId.
 * getIotServiceServerConfig reads the row back by EntityId into the gateway's ServerConfig.
 */
package com.lanrilor.iiot.apps.config.model.iotService;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_smdc_cache",
        displayName = "工程配置-smdc的缓存配置",
        isAutoLog = Bool.True,
        type = SDK.Model.ModelType.Buss)
public class ConfigSmdcCache {

    static Property EntityId = Property.String().displayName("SMDC实体ID").tooltips("请输入SMDC实体ID").isDbIndex().isRequired();
    static Property ValidDays = Property.Integer().displayName("缓存时长(天)").tooltips("请输入缓存时长(天)").defaultValue(30).minValue(1).isRequired();
    static Property CacheSize = Property.Integer().displayName("缓存大小(G)").tooltips("请输入缓存大小(G)").defaultValue(20).minValue(1).isRequired();
    /**
     * Limited to 50 to 95, with 95 as the default.
     */
    static Property MaxCacheDiskRate = Property.Integer().displayName("最大缓存占用率").tooltips("请输入最大缓存占用率").defaultValue(95).minValue(50).maxValue(95).isRequired();

    /**
     * A text column of up to 16 MiB (1024*1024*16 = 16777216 characters) holding a JSON array;
     * getIotServiceServerConfig parses it into AutoRegisterModel objects.
     */
    static Property AutoRegisterModels = ((TextProperty) (Object) Property.Text().length(1024 * 1024 * 16)).displayName("自动注册模型信息");

    @SDK.MethodService(name = "saveOrUpdate",description = "保存/修改",auth = "saveOrUpdate")
    public Boolean saveOrUpdate(RecordSet rs,Map<String,Object> values){
        if (values.get("EntityId") == null) {
            throw  new AppException("实体id不能为空");
        }
        String entityId = values.get("EntityId").toString();
        // The lookup is limited to one row, so if several rows share an EntityId only the first
        // found is updated.
        List<Map<String, Object>> smdcCacheList = rs.search(Filter.equal("EntityId", entityId), Arrays.asList("EntityId"), 1, 0, null);
        if (smdcCacheList != null && smdcCacheList.size()>0) {
            String id = smdcCacheList.get(0).get("id").toString();
            // All given values are written to the existing row, including EntityId itself.
            rs.browse(id).update(values);
        }else {
            rs.create(values);
        }
        return true;
    }
}
