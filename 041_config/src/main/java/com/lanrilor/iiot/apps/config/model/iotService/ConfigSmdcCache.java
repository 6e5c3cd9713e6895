/*
 * Keeps one cache-settings row per entity: retention days, cache size and a maximum disk usage
 * rate. saveOrUpdate writes those rows as an upsert keyed by EntityId, and
 * getIotServiceServerConfig in ConfigIotServiceProperty reads the first row found for a gateway.
 */
package com.lanrilor.iiot.apps.config.model.iotService;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_smdc_cache", displayName = "工程配置-smdc的缓存配置", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss)
public class ConfigSmdcCache{
    static Property EntityId = ((StringProperty) ((StringProperty) ((StringProperty) Property.String().displayName("缓存时长(天)")).tooltips("请输入缓存时长(天)")).isDbIndex()).isRequired();
    /**
     * Defaults and limits: ValidDays defaults to 30 with a minimum of 1, CacheSize to 20 with a
     * minimum of 1, and MaxCacheDiskRate to 95 within 50 to 95.
     */
    static Property ValidDays = ((IntegerProperty) ((IntegerProperty) ((IntegerProperty) Property.Integer().displayName("缓存时长(天)")).tooltips("请输入缓存时长(天)")).defaultValue(30)).minValue(1).isRequired();
    static Property CacheSize = ((IntegerProperty) ((IntegerProperty) ((IntegerProperty) Property.Integer().displayName("缓存大小(G)")).tooltips("请输入缓存大小(G)")).defaultValue(20)).minValue(1).isRequired();
    static Property MaxCacheDiskRate = ((IntegerProperty) ((IntegerProperty) ((IntegerProperty) Property.Integer().displayName("最大缓存占用率")).tooltips("请输入最大缓存占用率")).defaultValue(95)).minValue(50).maxValue(95).isRequired();

    @SDK.MethodService(name = "saveOrUpdate", description = "保存/修改", auth = "saveOrUpdate")
    public Boolean saveOrUpdate(RecordSet rs, Map<String, Object> values) {
        // EntityId is the upsert key, so a missing or null value is rejected before any lookup.
        if(values.get("EntityId") == null){
            throw new UserException("实体id不能为空");
        }
        String entityId = values.get("EntityId").toString();
        // The search uses a limit of 1, so if several rows share an EntityId, only the first
        // returned is updated with the full values map. With no match, a new row is created. The
        // method returns true whenever no exception is thrown.
        List<Map<String, Object>> smdcCacheList = rs.search(Filter.equal("EntityId", entityId), Arrays.asList("EntityId"), 1, 0, null);
        if(smdcCacheList != null && smdcCacheList.size() > 0){
            rs.browse(smdcCacheList.get(0).get("id").toString()).update(values);
        }else{
            rs.create(values);
        }
        return true;
    }
}
