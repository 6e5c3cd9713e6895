/*
 * Handles pipe-delimited sync messages of the form flag|storeModelName. One method reads the
 * leading flag. The other finds the iiot_db_config row whose type equals the store model name,
 * makes that model the default time-series store, initialises it with the row's connection fields
 * and then closes the business data access on the same meta.
 */
package com.lanrilor.iiot.apps.storemanagement.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_store_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "物模型同步模型")
public class StoreAsync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(StoreAsync.class);

    /**
     * Example: "sync|tsdb" gives "sync"; "sync" alone, or "sync|" (split drops trailing empty
     * parts), gives null. The RecordSet is not used here.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    public void update(RecordSet rs, String message) {
        String arrays[] = message.split("\\|");
        // The second segment is used both as the config type to look up and as the name of the
        // model whose init is called.
        String storeModelName = arrays[1];

        if (StringUtils.isBlank(storeModelName)) {
            return;
        }

        //按存储模型类型读取数据库配置并初始化
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(Filter.equal("type", storeModelName), Arrays.asList("url", "database", "username", "password"), 1, 0, "");
        // Nothing is initialised, and the default store is not switched, when no config row
        // matches.
        if (CollectionUtils.isEmpty(dbValuesList)) {
            logger.info("设备服务-->存储模型同步：找不到数据库配置，初始化失败：{}", storeModelName);
            return;
        }

        //修改默认存储库
        rs.getMeta().get("time_series_store").call("setDefault_store_model", storeModelName);
        // Only the first returned row is read.
        String url = MapUtils.getString(dbValuesList.get(0), "url");
        String database = MapUtils.getString(dbValuesList.get(0), "database");
        String username = MapUtils.getString(dbValuesList.get(0), "username");
        String password = MapUtils.getString(dbValuesList.get(0), "password");
        rs.getMeta().get(storeModelName).call("init", url, database, username, password);
        // Reached only after init returns normally.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
