/*
 * Stores and serves archive storage settings as key/value rows in iiot_system_configuration
 * instead of as records of this model. create turns the single incoming record into rows through
 * getCreateData, and only when no configuration exists yet. search rebuilds one virtual record
 * from those rows through getSearchResultItem. update checks the chosen database's connection,
 * writes the values through updateConfig, then runs init. init prepares the selected store model's
 * database and tables, sets retention and, outside single-node deployments, broadcasts the change
 * over Redis. checkDish compares the store's disk size with the alarm threshold and records an
 * alarm history entry when the condition holds.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.DateUtil;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_store_config",
        displayName = "归档存储配置",
        type = SDK.Model.ModelType.Data
)
public class StoreConfig extends Model {
    @SuppressWarnings("SpellCheckingInspection")
    static Property default_db = Property.ManyToOne("iiot_db_config").displayName("数据存储").isRequired();
    @SuppressWarnings("SpellCheckingInspection")
    static Property warm_retention_policy = Property.Integer().displayName("温数据（天）").description("工况过期策略").defaultValue(365).minValue(30).maxValue(2000).isRequired();
    @SuppressWarnings("SpellCheckingInspection")
    static Property cold_retention_policy = Property.Integer().displayName("冷数据（天）").description("工况过期策略").defaultValue(0).minValue(0).maxValue(3650).isRequired();
    @SuppressWarnings("SpellCheckingInspection")
    static Property alarm_type = Property.Enum().displayName("监控类型").defaultValue("disk").values(new LinkedHashMap<String, String>() {{
        put("disk", "磁盘空间");
    }}).isRequired().isUnique();
    @SuppressWarnings("SpellCheckingInspection")
    static Property alarm_condition = Property.Enum().displayName("监控条件").defaultValue(">").values(new LinkedHashMap<String, String>() {{
        put(">", ">");
        put(">=", ">=");
        put("<", "<");
        put("<=", "<=");
    }}).isRequired();
    @SuppressWarnings("SpellCheckingInspection")
    static Property alarm_threshold = Property.Double().displayName("阈值（G）").defaultValue(50).isRequired().minValue(1).maxValue(2048);
    @SuppressWarnings("SpellCheckingInspection")
    static Property alarm_content = Property.String().displayName("告警内容").defaultValue("磁盘占用达到预警值#store#G").isRequired().length(500);

    /**
     * Keys of the iiot_system_configuration rows that back each property; create, search,
     * updateConfig and reset all go through these names.
     */
    static final String default_db_key = "store.default";
    static final String warm_retention_policy_key = "store.warm_retention_policy";
    static final String cold_retention_policy_key = "store.cold_retention_policy";
    static final String alarm_type_key = "store.alarm_type";
    static final String alarm_condition_key = "store.alarm_condition";
    static final String alarm_threshold_key = "store.alarm_threshold";
    static final String alarm_content_key = "store.alarm_content";
    @SuppressWarnings("unused")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Only a single-record create is handled; an empty list or several records leave
        // everything untouched and return rs as given.
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() > 1) {
            return rs;
        }

        // Any existing record, which search assembles from the configuration rows, means the
        // settings already exist, so the rows are written at most once through this path.
        List<Map<String, Object>> currentList = rs.search(null, Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(currentList)) {
            return rs;
        }

        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        Map<String, Object> values = valuesList.get(0);
        List<Map<String, Object>> createList = new ArrayList<>();
        // Each incoming property is mapped to a configuration row; properties without a key, such
        // as alarm_retention_policy from createDefault, get null from getCreateData and are
        // dropped.
        for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
            Map<String, Object> newItem = (Map<String, Object>) rs.call("getCreateData", valuesEntry.getKey(), valuesEntry.getValue());
            if (newItem != null) {
                createList.add(newItem);
            }
        }

        if (CollectionUtils.isNotEmpty(createList)) {
            // All rows are created in one call, and only when at least one property was
            // recognised.
            configRs.create(createList);
        }

        // The input record set is returned, not the created configuration rows.
        return rs;
    }

    @SuppressWarnings({"unused", "SpellCheckingInspection"})
    public Map<String, Object> getCreateData(RecordSet rs, String key, Object value) {
        switch (key) {
            case "default_db":
                return new HashMap<String, Object>() {
                    {
                        put("key", default_db_key);
                        put("value", value);
                        put("description", "时序数据存储的默认数据库配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }
                };
            case "warm_retention_policy":
                return new HashMap<String, Object>() {
                    {
                        put("key", warm_retention_policy_key);
                        put("value", value);
                        put("description", "时序数据存储的温数据保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }
                };
            case "cold_retention_policy":
                return new HashMap<String, Object>() {
                    {
                        put("key", cold_retention_policy_key);
                        put("value", value);
                        put("description", "时序数据存储的冷数据保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }
                };
            case "alarm_type":
                return new HashMap<String, Object>() {
                    {
                        put("key", alarm_type_key);
                        put("value", value);
                        put("description", "时序数据存储的告警策略配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }
                };
            case "alarm_condition":
                return new HashMap<String, Object>() {
                    {
                        put("key", alarm_condition_key);
                        put("value", value);
                        put("description", "时序数据存储的告警条件配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }
                };
            case "alarm_threshold":
                return new HashMap<String, Object>() {
                    {
                        put("key", alarm_threshold_key);
                        put("value", value);
                        put("description", "时序数据存储的告警阈值（G）配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }
                };
            case "alarm_content":
                return new HashMap<String, Object>() {
                    {
                        put("key", alarm_content_key);
                        put("value", value);
                        put("description", "时序数据存储的告警内容配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }
                };
        }

        return null;
    }

    /**
     * Filter, properties, limit, offset and order are ignored: the result is always either empty
     * or the one record assembled by getSearchResultItem. It is empty only when none of the seven
     * configuration rows is found.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> results = new ArrayList<>();
        Map<String, Object> result = (Map<String, Object>) rs.call("getSearchResultItem");
        if (MapUtils.isNotEmpty(result)) {
            results.add(result);
        }

        return results;
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused", "unchecked"})
    public Map<String, Object> getSearchResultItem(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        List<String> properties = Arrays.asList(
                default_db_key,
                warm_retention_policy_key,
                cold_retention_policy_key,
                alarm_type_key,
                alarm_condition_key,
                alarm_threshold_key,
                alarm_content_key);
        // A limit of 10 leaves room for all seven keys.
        List<Map<String, Object>> configs = configRs.search(Filter.in("key", properties), Arrays.asList("key", "value"), 10, 0, "");
        Map<String, Object> result = new HashMap<>();
        for (Map<String, Object> config : configs) {
            String key = MapUtils.getString(config, "key");
            switch (key) {
                case default_db_key:
                    String db = MapUtils.getString(config, "value");
                    // The built-in "time_series_store" value is shown as an empty string, so
                    // callers see no external database selected; init and checkDish likewise treat
                    // that value as nothing to do.
                    if ("time_series_store".equals(db)) {
                        db = "";
                    }
                    result.put("default_db", db);
                    break;
                case warm_retention_policy_key:
                    result.put("warm_retention_policy", config.get("value"));
                    break;
                case cold_retention_policy_key:
                    result.put("cold_retention_policy", config.get("value"));
                    break;
                case alarm_type_key:
                    result.put("alarm_type", config.get("value"));
                    break;
                case alarm_condition_key:
                    result.put("alarm_condition", config.get("value"));
                    break;
                case alarm_threshold_key:
                    result.put("alarm_threshold", config.get("value"));
                    break;
                case alarm_content_key:
                    result.put("alarm_content", config.get("value"));
                    break;
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String type = MapUtils.getString(values, "default_db");
        RecordSet dbs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", type), 1, 0, "");
        if (dbs == null || !dbs.any()) {
            throw new UserException("找不到数据库配置");
        }
        // The connection test must return exactly the success text; any other result is included
        // in the error, and nothing is stored.
        String testResult = (String) dbs.call("testConnection");
        if (!"连通性测试通过".equals(testResult)) {
            throw new UserException(String.format("数据库%s连接失败，请前往数据库管理查看数据库配置是否正确，并确认数据库能成功连接：%s", type, testResult));
        }
        // The order matters: updateConfig must run first, because init reads the settings back
        // through search and would otherwise prepare the previous database.
        rs.call("updateConfig", values);
        rs.call("init");
        return rs;
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    public void updateConfig(RecordSet rs, Map<String, Object> values) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
            String configKey = null;
            String key = valuesEntry.getKey();
            switch (key) {
                case "default_db":
                    configKey = default_db_key;
                    break;
                case "warm_retention_policy":
                    configKey = warm_retention_policy_key;
                    break;
                case "cold_retention_policy":
                    configKey = cold_retention_policy_key;
                    break;
                case "alarm_type":
                    configKey = alarm_type_key;
                    break;
                case "alarm_condition":
                    configKey = alarm_condition_key;
                    break;
                case "alarm_threshold":
                    configKey = alarm_threshold_key;
                    break;
                case "alarm_content":
                    configKey = alarm_content_key;
                    break;
            }

            if (configKey != null) {
                configRs.call("setValue", configKey, valuesEntry.getValue());
            }
        }
    }

    /**
     * All arguments are ignored. Up to 1000 db configs are offered, labelled by name, with the
     * type as the value that ends up in default_db.
     */
    public List<Map<String, Object>> lookup(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_db_config").search(null, Arrays.asList("name", "type"), 1000, 0, "");
        return valuesList.stream().map(p -> new HashMap<String, Object>() {
            {
                put("label", p.get("name"));
                put("value", p.get("type"));
            }
        }).collect(Collectors.toList());
    }

    @SuppressWarnings({"unused", "SpellCheckingInspection"})
    public void init(RecordSet rs) {
        List<Map<String, Object>> valuesList = rs.search(null, Arrays.asList("default_db", "warm_retention_policy", "cold_retention_policy", "alarm_retention_policy"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }
        String storeModel = MapUtils.getString(valuesList.get(0), "default_db");
        if (StringUtils.isBlank(storeModel) || "time_series_store".equals(storeModel)) {
            return;
        }

        // The first db config of the chosen type supplies the connection fields; without one, init
        // fails before touching any store.
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(Filter.equal("type", storeModel), Arrays.asList("url", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbValuesList)) {
            throw new UserException("找不到数据库配置，初始化失败");
        }

        // Registers the chosen model as the default store before connecting to it.
        rs.getMeta().get("time_series_store").call("setDefault_store_model", storeModel);

        String url = MapUtils.getString(dbValuesList.get(0), "url");
        String database = MapUtils.getString(dbValuesList.get(0), "database");
        String username = MapUtils.getString(dbValuesList.get(0), "username");
        String password = MapUtils.getString(dbValuesList.get(0), "password");

        // The store model is initialised with the connection fields first, so that the existence
        // checks and creations that follow run against this database.
        rs.getMeta().get(storeModel).call("init", url, database, username, password);
        if (!((boolean) rs.getMeta().get(storeModel).call("existsDB", database))) {
            rs.getMeta().get(storeModel).call("createDB", database);
        }
        // One table per value type: string, boolean, int and double. They share every column
        // except current_value, and each carries entity_id and custom_property_id tags. Tables are
        // created only when absent, so running init again leaves existing tables as they are.
        if (!((boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_string"))) {
            rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_string", " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BINARY(40960)) TAGS (entity_id BINARY(64), custom_property_id BINARY(128))");
        }
        if (!((boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_boolean"))) {
            rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_boolean", " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BOOL) TAGS (entity_id BINARY(64), custom_property_id BINARY(128))");
        }
        if (!((boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_int"))) {
            rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_int", " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BIGINT) TAGS (entity_id BINARY(64), custom_property_id BINARY(128))");
        }
        if (!((boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_double"))) {
            rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_double", " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value DOUBLE) TAGS (entity_id BINARY(64), custom_property_id BINARY(128))");
        }
        // Applies warm retention in days, for example "365d", with an empty second argument; cold
        // retention is not passed here.
        rs.getMeta().get(storeModel).call("updateRetentionPolicyForDatabase", database, "", valuesList.get(0).get("warm_retention_policy") + "d");

        // Outside single-node deployments, tell the other nodes that the store model changed
        if (!"SINGLE".equals(StoreConstant.DEPLOYMENT)) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            // Message format is "update|<model>", for example "update|xyz" when the chosen type is
            // xyz.
            String message = String.format("update|%s", storeModel);
            redis.call("publish", "iiot:queue:data:store_model", message);
        }
    }

    @SuppressWarnings({"unused", "SpellCheckingInspection"})
    public void createDefault(RecordSet rs) {
        rs.create(new HashMap<String, Object>() {{
            put("default_db", "time_series_store");
            put("warm_retention_policy", 365);
            put("cold_retention_policy", 0);
            put("alarm_retention_policy", 180);
            put("alarm_type", "disk");
            put("alarm_condition", ">");
            put("alarm_threshold", 50d);
            put("alarm_content", "磁盘占用达到预警值#store#G");
        }});
    }

    @SuppressWarnings({"unused", "unchecked", "SpellCheckingInspection"})
    public void reset(RecordSet rs){
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        RecordSet config = configRs.find(Filter.equal("key", default_db_key),1, 0, "");
        config.update(new HashMap<String,Object>() {{
            put("value", "time_series_store");
        }});

        RecordSet warm = configRs.find(Filter.equal("key", warm_retention_policy_key),1, 0, "");
        warm.update(new HashMap<String,Object>() {{
            put("value", 365);
        }});

        RecordSet cold = configRs.find(Filter.equal("key", cold_retention_policy_key),1, 0, "");
        cold.update(new HashMap<String,Object>() {{
            put("value", 365);
        }});

        RecordSet alarm_type = configRs.find(Filter.equal("key", alarm_type_key),1, 0, "");
        alarm_type.update(new HashMap<String,Object>() {{
            put("value", "disk");
        }});

        RecordSet alarm_condition = configRs.find(Filter.equal("key", alarm_condition_key),1, 0, "");
        alarm_condition.update(new HashMap<String,Object>() {{
            put("value", ">");
        }});

        RecordSet alarm_threshold = configRs.find(Filter.equal("key", alarm_threshold_key),1, 0, "");
        alarm_threshold.update(new HashMap<String,Object>() {{
            put("value", 50d);
        }});

        RecordSet alarm_content = configRs.find(Filter.equal("key", alarm_content_key),1, 0, "");
        alarm_content.update(new HashMap<String,Object>() {{
            put("value", "磁盘占用达到预警值#store#G");
        }});
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused", "unchecked"})
    public void checkDish(RecordSet rs) {
        List<Map<String, Object>> valuesList = rs.search(null, Arrays.asList("default_db", "alarm_condition", "alarm_threshold", "alarm_content"), 1000, 0, "");
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() > 1) {
            return;
        }
        String storeModelName = MapUtils.getString(valuesList.get(0), "default_db");
        if (StringUtils.isBlank(storeModelName) || "time_series_store".equals(storeModelName)) {
            return;
        }

        // getDoubleValue yields 0.0 when the threshold is missing or not numeric.
        double threshold = MapUtils.getDoubleValue(valuesList.get(0), "alarm_threshold");
        String content = MapUtils.getString(valuesList.get(0), "alarm_content");
        String condition = MapUtils.getString(valuesList.get(0), "alarm_condition");

        double diskSize = (double) rs.getMeta().get(storeModelName).call("getDiskSize");

        boolean isNeedAlarm = false;
        // A condition outside the four operators leaves isNeedAlarm false.
        switch (condition) {
            case ">":
                isNeedAlarm = diskSize > threshold;
                break;
            case ">=":
                isNeedAlarm = diskSize >= threshold;
                break;
            case "<":
                isNeedAlarm = diskSize < threshold;
                break;
            case "<=":
                isNeedAlarm = diskSize <= threshold;
                break;
        }

        if (isNeedAlarm) {
            // With diskSize 52.3 and the default content, the text becomes "磁盘占用达到预警值52.3000G",
            // and conditionStr reads "磁盘空间>50.0G", because the double threshold is printed with
            // %s.
            String finalContent = content.replace("#store#", String.format("%.4f", diskSize));
            String conditionStr = String.format("磁盘空间%s%sG", condition, threshold);
            HashMap<String, Object> map = new HashMap<String, Object>() {
                {
                    put("time", DateUtil.formatDateSeconds(new Date()));
                    put("condition", conditionStr);
                    put("content", finalContent);
                }
            };
            // The same map is first saved as a history record, then passed in a one-item list to
            // notice.
            RecordSet storeAlarmHistoryRs = rs.getMeta().get("iiot_store_alarm_history");
            storeAlarmHistoryRs.create(map);
            storeAlarmHistoryRs.call("notice", Arrays.asList(map));
        }
        // Closes the Buss data access for this meta once the comparison has been made, whether or
        // not an alarm was raised; the early returns above skip it.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
