/*
 * Keeps one storage configuration record as a facade over key/value rows in
 * iiot_system_configuration, and uses it to pick and prepare the default time-series backend.
 * create maps the submitted fields to config rows through getCreateData. search and
 * searchByStoreModelType rebuild the single record through getSearchResultItem, which combines the
 * fixed keys with four alarm keys per storage node from getSeriesStoreNodeList. update checks the
 * chosen database's connection, saves through updateConfig and then runs init, which sets the
 * default store model, creates the database and value tables if missing, and broadcasts the change
 * outside SINGLE deployment. checkDish compares each node's disk size with its alarm settings and
 * hands matches to checkAlarm.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.utils.DatasourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.DateUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_store_config", type = SDK.Model.ModelType.Data, displayName = "归档存储配置")
public class StoreConfig extends Model {
    private static final Logger logger = LoggerFactory.getLogger(StoreConfig.class);

    /**
     * Runs only for exactly one values map and only while no configuration exists yet; in every
     * other case it returns rs without writing. Each entry becomes zero or more config rows
     * through getCreateData, and all rows go to iiot_system_configuration in a single create call.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() > 1) {
            return rs;
        }

        // Any id returned here means the configuration was already created, so a repeated create
        // leaves it unchanged.
        List<Map<String, Object>> currentList = rs.search(null, Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(currentList)) {
            return rs;
        }

        Map<String, Object> values = valuesList.get(0);
        List<Map<String, Object>> createList = new ArrayList<>();
        for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
            // The call goes through rs.call, so getCreateData runs as a model method. A key it
            // does not know, such as alarm_retention_policy from createDefault, yields an empty
            // list and is left out.
            List<Map<String, Object>> newItem = (List<Map<String, Object>>) rs.call("getCreateData", new Object[]{valuesEntry.getKey(), valuesEntry.getValue()});
            if (CollectionUtils.isNotEmpty(newItem)) {
                createList.addAll(newItem);
            }
        }
        // When no entry produced a row, iiot_system_configuration is not touched at all.
        if (CollectionUtils.isNotEmpty(createList)) {
            RecordSet sysConfigRs = rs.getMeta().get("iiot_system_configuration");
            sysConfigRs.create(createList);
        }

        return rs;
    }

    /**
     * Turns one form field into rows with key, value and a fixed description. default_db,
     * warm_retention_policy and cold_retention_policy each give one row. alarms gives four rows
     * per list entry; an entry with type iiot_tdengine and id 2 gives keys
     * store.iiot_tdengine.2.alarm_type, .alarm_condition, .alarm_threshold and .alarm_content. The
     * alarms value must be a List of Maps for the cast to succeed.
     */
    public List<Map<String, Object>> getCreateData(RecordSet rs, String key, Object value) {
        switch (key) {
            case "default_db":
                Map<String, Object> ddMap = new HashMap<String, Object>() {{
                    put("key", StoreConfig.default_db_key);
                    put("value", value);
                    put("description", "时序数据存储的默认数据库配置，如需修改，请移步到系统运维-存储管理页面修改");
                }};
                return new ArrayList<Map<String, Object>>() {{
                    add(ddMap);
                }};
            case "warm_retention_policy":
                Map<String, Object> wrpMap = new HashMap<String, Object>() {{
                    put("key", StoreConfig.warm_retention_policy_key);
                    put("value", value);
                    put("description", "时序数据存储的温数据保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
                }};
                return new ArrayList<Map<String, Object>>() {{
                    add(wrpMap);
                }};
            case "cold_retention_policy":
                Map<String, Object> crpMap = new HashMap<String, Object>() {{
                    put("key", StoreConfig.cold_retention_policy_key);
                    put("value", value);
                    put("description", "时序数据存储的冷数据保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
                }};
                return new ArrayList<Map<String, Object>>() {{
                    add(crpMap);
                }};
            case "alarms":
                List<Map<String, Object>> alarms = new ArrayList<>();
                for (Map<String, Object> alarm : (List<Map<String, Object>>) value) {
                    alarms.add(new HashMap<String, Object>() {{
                        // Here the key takes the store type from the alarm entry's own "type".
                        // That lets createDefault seed alarms for influxdb and tdengine in one
                        // pass, whereas updateConfig and getSearchResultItem take the type from
                        // elsewhere.
                        put("key", String.format(StoreConfig.alarm_type_key, MapUtils.getString(alarm, "type"), MapUtils.getString(alarm, "id")));
                        put("value", MapUtils.getString(alarm, "alarm_type"));
                        put("description", "时序数据存储的告警策略配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }});
                    alarms.add(new HashMap<String, Object>() {{
                        put("key", String.format(StoreConfig.alarm_condition_key, MapUtils.getString(alarm, "type"), MapUtils.getString(alarm, "id")));
                        put("value", MapUtils.getString(alarm, "alarm_condition"));
                        put("description", "时序数据存储的告警条件配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }});
                    alarms.add(new HashMap<String, Object>() {{
                        put("key", String.format(StoreConfig.alarm_threshold_key, MapUtils.getString(alarm, "type"), MapUtils.getString(alarm, "id")));
                        // MapUtils.getString turns the numeric threshold into text, so 50.00 is
                        // written as "50.0".
                        put("value", MapUtils.getString(alarm, "alarm_threshold"));
                        put("description", "时序数据存储的告警阈值（G）配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }});
                    alarms.add(new HashMap<String, Object>() {{
                        put("key", String.format(StoreConfig.alarm_content_key, MapUtils.getString(alarm, "type"), MapUtils.getString(alarm, "id")));
                        put("value", MapUtils.getString(alarm, "alarm_content"));
                        put("description", "时序数据存储的告警内容配置，如需修改，请移步到系统运维-存储管理页面修改");
                    }});
                }
                return alarms;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Ignores filter, properties, paging and order. It returns a list of at most one synthetic
     * record, built for the store model that time_series_store currently reports, and an empty
     * list when that record has no values.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> results = new ArrayList<>();
        String storeModelType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        Map<String, Object> result = (Map<String, Object>) rs.call("getSearchResultItem", new Object[]{storeModelType});
        if (MapUtils.isNotEmpty(result)) {
            results.add(result);
        }
        return results;
    }

    /**
     * Works like search, but the store type comes from the filter parameter storeModelType. This
     * lets callers read the alarm settings of a storage type other than the current default.
     */
    @SDK.MethodService(name = "searchByStoreModelType", description = "根据数据存储类型获取配置信息")
    public List<Map<String, Object>> searchByStoreModelType(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String storeModelType = (String) filter.getParameter("storeModelType");
        List<Map<String, Object>> results = new ArrayList<>();
        Map<String, Object> result = (Map<String, Object>) rs.call("getSearchResultItem", new Object[]{storeModelType});
        if (MapUtils.isNotEmpty(result)) {
            results.add(result);
        }
        return results;
    }

    /**
     * Builds the single configuration record in the shape that create accepts. It fetches the
     * three fixed keys plus four alarm keys per node in one Filter.in query and folds the matching
     * rows back into named fields. With three dnodes that is 3 + 12 = 15 keys. The query reads at
     * most 100 rows, which covers up to 24 nodes (3 + 4 × 24 = 99).
     */
    public Map<String, Object> getSearchResultItem(RecordSet rs, String storeModelType) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");

        List<String> properties = new ArrayList<>(Arrays.asList(
                default_db_key,
                warm_retention_policy_key,
                cold_retention_policy_key
        ));
        List<String> alarmProperties = new ArrayList<>();

        // For iiot_tdengine and iiot_influxdb this throws AppException when no system database of
        // that type exists. For any other type it returns an empty list, so only the fixed keys
        // are queried and no alarms field is produced.
        List<Map<String, Object>> nodeList = (List<Map<String, Object>>) rs.call("getSeriesStoreNodeList", new Object[]{storeModelType});
        for (Map<String, Object> node : nodeList) {
            alarmProperties.add(String.format(StoreConfig.alarm_type_key, storeModelType, node.get("id")));
            alarmProperties.add(String.format(StoreConfig.alarm_condition_key, storeModelType, node.get("id")));
            alarmProperties.add(String.format(StoreConfig.alarm_threshold_key, storeModelType, node.get("id")));
            alarmProperties.add(String.format(StoreConfig.alarm_content_key, storeModelType, node.get("id")));
        }
        if (CollectionUtils.isNotEmpty(alarmProperties)) {
            properties.addAll(alarmProperties);
        }

        List<Map<String, Object>> configs = configRs.search(Filter.in("key", properties), Arrays.asList("key", "value"), 100, 0, "");
        Map<String, Object> alarmItem = new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        for (Map<String, Object> config : configs) {
            String key = MapUtils.getString(config, "key");
            if (key.equals(default_db_key)) {
                String db = MapUtils.getString(config, "value");
                // The stored placeholder time_series_store means no concrete backend has been
                // chosen, and callers see it as an empty string.
                if ("time_series_store".equals(db)) {
                    db = "";
                }
                result.put("default_db", db);
            } else if (key.equals(warm_retention_policy_key)) {
                result.put("warm_retention_policy", config.get("value"));
            } else if (key.equals(cold_retention_policy_key)) {
                result.put("cold_retention_policy", config.get("value"));
            } else if (key.startsWith("store") && key.contains("alarm")) {
                alarmItem.put(key, config.get("value"));
            }
        }

        // Every node gets an entry even when nothing is stored for it. In that case its type,
        // condition and content are null and its threshold is 0.0, the getDoubleValue default.
        List<Map<String, Object>> alarms = new ArrayList<>();
        for (Map<String, Object> node : nodeList) {
            Map<String, Object> alarm = new HashMap<>();
            alarm.put("id", MapUtils.getString(node, "id"));
            alarm.put("name", MapUtils.getString(node, "name"));
            String alarmTypeKey = String.format(StoreConfig.alarm_type_key, storeModelType, MapUtils.getString(node, "id"));
            alarm.put("alarm_type", MapUtils.getString(alarmItem, alarmTypeKey));
            String alarmConditionKey = String.format(StoreConfig.alarm_condition_key, storeModelType, MapUtils.getString(node, "id"));
            alarm.put("alarm_condition", MapUtils.getString(alarmItem, alarmConditionKey));
            String alarmThresholdKey = String.format(StoreConfig.alarm_threshold_key, storeModelType, MapUtils.getString(node, "id"));
            alarm.put("alarm_threshold", MapUtils.getDoubleValue(alarmItem, alarmThresholdKey));
            String alarmContentKey = String.format(StoreConfig.alarm_content_key, storeModelType, MapUtils.getString(node, "id"));
            alarm.put("alarm_content", MapUtils.getString(alarmItem, alarmContentKey));
            alarms.add(alarm);
        }
        // With no nodes the alarms field is left out instead of being set to an empty list.
        if (CollectionUtils.isNotEmpty(alarms)) {
            result.put("alarms", alarms);
        }

        return result;
    }

    /**
     * default_db carries the type of an iiot_db_config row. The first matching row must exist and
     * its testConnection must return exactly the success message, otherwise AppException reports
     * the store type together with the returned text. The config is only written, and init only
     * run, after these checks pass, so a failed check leaves the stored settings unchanged.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String storeModelType = MapUtils.getString(values, "default_db");
        RecordSet dbs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", storeModelType), 1, 0, "");
        if (null == dbs || !dbs.any()) {
            throw new AppException("找不到数据库配置");
        }
        String testResult = (String) dbs.call("testConnection");
        if (!"连通性测试通过".equals(testResult)) {
            throw new AppException(String.format("数据库%s连接失败，请前往数据库管理查看数据库配置是否正确，并确认数据库能成功连接：%s", storeModelType, testResult));
        }

        rs.call("updateConfig", new Object[]{values});
        // init reads back the values just saved and applies them to the storage backend.
        rs.call("init");
        return rs;
    }

    /**
     * Writes each recognised field through setValue on iiot_system_configuration, and ignores
     * other keys. Alarm keys take the store type from default_db in the same values map, not from
     * each alarm's own type. Saved alarms therefore belong to the newly selected backend.
     */
    public void updateConfig(RecordSet rs, Map<String, Object> values) {
        String storeModelType = MapUtils.getString(values, "default_db");
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
            switch (valuesEntry.getKey()) {
                case "default_db":
                    configRs.call("setValue", new Object[]{StoreConfig.default_db_key, valuesEntry.getValue()});
                    break;
                case "warm_retention_policy":
                    configRs.call("setValue", new Object[]{StoreConfig.warm_retention_policy_key, valuesEntry.getValue()});
                    break;
                case "cold_retention_policy":
                    configRs.call("setValue", new Object[]{StoreConfig.cold_retention_policy_key, valuesEntry.getValue()});
                    break;
                case "alarms":
                    List<Map<String, Object>> alarms = (List<Map<String, Object>>) valuesEntry.getValue();
                    for (Map<String, Object> alarm : alarms) {
                        String alarmTypeKey = String.format(StoreConfig.alarm_type_key, storeModelType, MapUtils.getString(alarm, "id"));
                        configRs.call("setValue", new Object[]{alarmTypeKey, MapUtils.getString(alarm, "alarm_type")});
                        String alarmConditionKey = String.format(StoreConfig.alarm_condition_key, storeModelType, MapUtils.getString(alarm, "id"));
                        configRs.call("setValue", new Object[]{alarmConditionKey, MapUtils.getString(alarm, "alarm_condition")});
                        String alarmThresholdKey = String.format(StoreConfig.alarm_threshold_key, storeModelType, MapUtils.getString(alarm, "id"));
                        // The threshold is stored as a number here. A missing or non-numeric value
                        // becomes 0.0.
                        configRs.call("setValue", new Object[]{alarmThresholdKey, MapUtils.getDoubleValue(alarm, "alarm_threshold")});
                        String alarmContentKey = String.format(StoreConfig.alarm_content_key, storeModelType, MapUtils.getString(alarm, "id"));
                        configRs.call("setValue", new Object[]{alarmContentKey, MapUtils.getString(alarm, "alarm_content")});
                    }
                default:
            }
        }
    }

    /**
     * Supplies the options for the default_db selector: up to 1000 databases flagged as both
     * system and time-series, each labelled by name. The option value is the database type, not
     * its id, because update and init look databases up by type.
     */
    public List<Map<String, Object>> lookup(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_db_config").search(Filter.equal("is_sys_db", true).and(Filter.equal("is_time_series_db", true)), Arrays.asList("name", "type"), 1000, 0, "");
        return valuesList.stream().map(p -> new HashMap<String, Object>() {{
            put("label", p.get("name"));
            put("value", p.get("type"));
        }}).collect(Collectors.toList());
    }

    /**
     * Reads the first configuration record and does nothing when there is none, or when default_db
     * is blank or still the placeholder. Otherwise a system database of that type must exist, or
     * it throws. It then sets that type as the default on time_series_store, initialises the
     * backend model of the same name with the stored connection details, and creates the database
     * and the four value tables that are missing, so repeated runs only add what is absent.
     */
    public void init(RecordSet rs) {
        List<Map<String, Object>> valuesList = rs.search(null, Arrays.asList(
                "default_db",
                "warm_retention_policy",
                "cold_retention_policy",
                "alarm_retention_policy",
                "alarms"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }
        String storeModel = MapUtils.getString(valuesList.get(0), "default_db");
        if (StringUtils.isBlank(storeModel) || "time_series_store".equals(storeModel)) {
            return;
        }
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(Filter.equal("type", storeModel).and(Filter.equal("is_sys_db", true)), Arrays.asList("url", "database", "username", "password"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbValuesList)) {
            throw new AppException("找不到数据库配置，初始化失败");
        }
        rs.getMeta().get("time_series_store").call("setDefault_store_model", new Object[]{storeModel});

        String url = MapUtils.getString(dbValuesList.get(0), "url");
        String database = MapUtils.getString(dbValuesList.get(0), "database");
        String username = MapUtils.getString(dbValuesList.get(0), "username");
        String password = MapUtils.getString(dbValuesList.get(0), "password");
        // The default_db value also serves as the model name looked up in getMeta, for example
        // iiot_tdengine.
        rs.getMeta().get(storeModel).call("init", new Object[]{url, database, username, password});

        if (!(boolean) rs.getMeta().get(storeModel).call("existsDB", new Object[]{database})) {
            rs.getMeta().get(storeModel).call("createDB", new Object[]{database});
        }
        // All four tables share the same columns and tags and differ only in the type of
        // current_value. The string table's BINARY(40960) width is the limit that
        // getStringMaxLength reports for iiot_tdengine.
        if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", new Object[]{database, "device_tag_value_string"})) {
            rs.getMeta().get(storeModel).call("createTable", new Object[]{
                database, "device_tag_value_string",
                " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BINARY(40960)) " +
                        "TAGS (entity_id BINARY(64), custom_property_id BINARY(128))"});
        }
        if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", new Object[]{database, "device_tag_value_boolean"})) {
            rs.getMeta().get(storeModel).call("createTable", new Object[]{
                database, "device_tag_value_boolean",
                " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BOOL) " +
                        "TAGS (entity_id BINARY(64), custom_property_id BINARY(128))"});
        }
        if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", new Object[]{database, "device_tag_value_int"})) {
            rs.getMeta().get(storeModel).call("createTable", new Object[]{
                database, "device_tag_value_int",
                " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BIGINT) " +
                        "TAGS (entity_id BINARY(64), custom_property_id BINARY(128))"});
        }
        if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", new Object[]{database, "device_tag_value_double"})) {
            rs.getMeta().get(storeModel).call("createTable", new Object[]{
                database, "device_tag_value_double",
                " (time TIMESTAMP,entity_name BINARY(64),name BINARY(64),ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value DOUBLE) " +
                        "TAGS (entity_id BINARY(64), custom_property_id BINARY(128))"});
        }
        // 只有集群部署才需要发布订阅,单机部署只需要更新默认依赖
        if (!"SINGLE".equals(StoreConstant.DEPLOYMENT)) {
            // The message is "update|" followed by the store model, for example
            // "update|iiot_tdengine", published on the iiot:queue:data:store_model channel.
            RecordSet redis = rs.getMeta().get("redis_utils");
            String message = String.format("update|%s", storeModel);
            redis.call("publish", new Object[]{"iiot:queue:data:store_model", message});
        }
    }

    /**
     * Seeds the configuration through rs.create with the placeholder default database, 365 warm
     * days, 0 cold days and four disk alarms (influxdb node 1 and tdengine nodes 1 to 3, each ">
     * 50" G). alarm_retention_policy has no mapping in getCreateData and is not stored. The create
     * method above skips everything when a configuration already exists.
     */
    public void createDefault(RecordSet rs) {
        rs.create(new HashMap<String, Object>() {{
            put("default_db", "time_series_store");
            put("warm_retention_policy", 365);
            put("cold_retention_policy", 0);
            put("alarm_retention_policy", 180);
            put("alarms", new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("type", "iiot_influxdb");
                    put("id", "1");
                    put("alarm_type", "disk");
                    put("alarm_condition", ">");
                    put("alarm_threshold", 50.00);
                    // #store# is replaced with the measured disk size when checkAlarm raises this
                    // alarm.
                    put("alarm_content", "磁盘占用达到预警值#store#G");
                }});
                add(new HashMap<String, Object>() {{
                    put("type", "iiot_tdengine");
                    put("id", "1");
                    put("alarm_type", "disk");
                    put("alarm_condition", ">");
                    put("alarm_threshold", 50.00);
                    put("alarm_content", "磁盘占用达到预警值#store#G");
                }});
                add(new HashMap<String, Object>() {{
                    put("type", "iiot_tdengine");
                    put("id", "2");
                    put("alarm_type", "disk");
                    put("alarm_condition", ">");
                    put("alarm_threshold", 50.00);
                    put("alarm_content", "磁盘占用达到预警值#store#G");
                }});
                add(new HashMap<String, Object>() {{
                    put("type", "iiot_tdengine");
                    put("id", "3");
                    put("alarm_type", "disk");
                    put("alarm_condition", ">");
                    put("alarm_threshold", 50.00);
                    put("alarm_content", "磁盘占用达到预警值#store#G");
                }});
            }});
        }});
    }

    /**
     * Puts the stored values back to the defaults createDefault seeds: placeholder database, 365
     * and 0 retention days, and for each node of the current store type a "> 50" disk alarm with
     * the default content. It changes only config rows and does not change the default store model
     * on time_series_store, which also chooses the nodes reset here.
     */
    public void reset(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        RecordSet config = configRs.find(Filter.equal("key", default_db_key), 1, 0, "");
        config.update(new HashMap<String, Object>() {{
            put("value", "time_series_store");
        }});
        RecordSet warm = configRs.find(Filter.equal("key", warm_retention_policy_key), 1, 0, "");
        warm.update(new HashMap<String, Object>() {{
            put("value", 365);
        }});
        RecordSet cold = configRs.find(Filter.equal("key", cold_retention_policy_key), 1, 0, "");
        cold.update(new HashMap<String, Object>() {{
            put("value", 0);
        }});

        // The node list follows the store model currently set on time_series_store, so alarms for
        // other store types keep their values.
        String storeModelType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<Map<String, Object>> nodeList = (List<Map<String, Object>>) rs.call("getSeriesStoreNodeList", new Object[]{storeModelType});
        for (Map<String, Object> node : nodeList) {
            String alarmTypeKey = String.format(StoreConfig.alarm_type_key, storeModelType, node.get("id"));
            RecordSet alarm_type = configRs.find(Filter.equal("key", alarmTypeKey), 1, 0, "");
            alarm_type.update(new HashMap<String, Object>() {{
                put("value", "disk");
            }});
            String alarmConditionKey = String.format(StoreConfig.alarm_condition_key, storeModelType, node.get("id"));
            RecordSet alarm_condition = configRs.find(Filter.equal("key", alarmConditionKey), 1, 0, "");
            alarm_condition.update(new HashMap<String, Object>() {{
                put("value", ">");
            }});
            String alarmThresholdKey = String.format(StoreConfig.alarm_threshold_key, storeModelType, node.get("id"));
            RecordSet alarm_threshold = configRs.find(Filter.equal("key", alarmThresholdKey), 1, 0, "");
            alarm_threshold.update(new HashMap<String, Object>() {{
                put("value", 50.00);
            }});
            String alarmContentKey = String.format(StoreConfig.alarm_content_key, storeModelType, node.get("id"));
            RecordSet alarm_content = configRs.find(Filter.equal("key", alarmContentKey), 1, 0, "");
            alarm_content.update(new HashMap<String, Object>() {{
                put("value", "磁盘占用达到预警值#store#G");
            }});
        }
    }

    /**
     * Checks disk usage against the saved alarms. It stops when there is no configuration record,
     * more than one, or no concrete default_db. For each node of the current store type it reads
     * the disk size from the backend filtered by cluster_node_id. It then checks only alarms whose
     * id equals that node id; for example alarm id 2 applies only to dnode 2.
     */
    public void checkDish(RecordSet rs) {
        List<Map<String, Object>> valuesList = rs.search(null, Arrays.asList("default_db", "alarm_condition", "alarm_threshold", "alarm_content"), 1000, 0, "");
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() > 1) {
            return;
        }

        String storeModelName = MapUtils.getString(valuesList.get(0), "default_db");
        if (StringUtils.isBlank(storeModelName) || "time_series_store".equals(storeModelName)) {
            return;
        }

        // Without an alarms field the list is empty, and no check runs for any node.
        List<Map<String, Object>> alarms = (List<Map<String, Object>>) MapUtils.getObject(valuesList.get(0), "alarms", new ArrayList<Map<String, Object>>());

        // Nodes come from time_series_store's default, while disk sizes come from the model named
        // by default_db. init sets the first from the second, so the two normally agree.
        String storeModelType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<Map<String, Object>> nodeList = (List<Map<String, Object>>) rs.call("getSeriesStoreNodeList", new Object[]{storeModelType});
        for (Map<String, Object> node : nodeList) {
            Filter filter = Filter.equal("cluster_node_id", MapUtils.getString(node, "id"));
            // The result is unboxed to a primitive double, so getDiskSize must return a non-null
            // number.
            double diskSize = (double) rs.getMeta().get(storeModelName).call("getDiskSize", new Object[]{filter});
            for (Map<String, Object> alarm : alarms) {
                if (!StringUtils.equals(MapUtils.getString(node, "id"), MapUtils.getString(alarm, "id"))) {
                    continue;
                }
                double threshold = MapUtils.getDoubleValue(alarm, "alarm_threshold");
                String content = MapUtils.getString(alarm, "alarm_content");
                String condition = MapUtils.getString(alarm, "alarm_condition");
                // Alarms with no condition or content are skipped. A missing threshold is still
                // checked, as 0.0.
                if (condition == null || content == null) {
                    continue;
                }
                checkAlarm(rs, diskSize, threshold, content, condition);
            }
        }
    }

    /**
     * Evaluates one comparison and does nothing for an operator other than >, >=, < or <=. For
     * example, a disk size of 62.5 with threshold 50 and ">" raises an alarm. The content then
     * shows 62.5000 in place of #store#, and the condition text reads disk space >50.0G. The alarm
     * is written to iiot_store_alarm_history and then passed to notice as a one-element list.
     */
    private void checkAlarm(RecordSet rs, double diskSize, double threshold, String content, String condition) {
        boolean isNeedAlarm = false;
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
            default:
        }

        // 如果需要告警，则发送告警信息
        if (isNeedAlarm) {
            content = content.replace("#store#", String.format("%.4f", diskSize));
            // The lambda-like anonymous map initialiser needs an effectively final copy, because
            // content was reassigned above.
            String finalContent = content;
            String conditionStr = String.format("磁盘空间%s%sG", condition, threshold);
            HashMap<String, Object> map = new HashMap<String, Object>() {{
                put("time", DateUtils.formatDateSeconds(new Date()));
                put("condition", conditionStr);
                put("content", finalContent);
            }};
            RecordSet storeAlarmHistoryRs = rs.getMeta().get("iiot_store_alarm_history");
            storeAlarmHistoryRs.create(map);
            storeAlarmHistoryRs.call("notice", new Object[]{Arrays.asList(map)});
        }

        // Runs after every check, whether or not an alarm was written, so checkDish closes the
        // business data access once per matching alarm.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    /**
     * Returns 40960, the width of the tdengine string column created in init, only when default_db
     * is iiot_tdengine. With no configuration, a blank or placeholder database, or any other
     * backend, it returns Integer.MAX_VALUE.
     */
    public int getStringMaxLength(RecordSet rs) {
        List<Map<String, Object>> valuesList = rs.search(null, Collections.singletonList("default_db"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            return Integer.MAX_VALUE;
        }
        String storeModel = MapUtils.getString(valuesList.get(0), "default_db");
        if (StringUtils.isBlank(storeModel) || "time_series_store".equals(storeModel)) {
            return Integer.MAX_VALUE;
        }
        if ("iiot_tdengine".equals(storeModel)) {
            return 40960;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * getSeriesStoreNodeList 获取时序存储的节点信息
     *
     * @param rs 记录集
     * @param storeModelType 时序存储类型
     * @return List<Map < String, Object>> 节点信息
     */
    @SDK.MethodService(name = "getSeriesStoreNodeList", description = "获取时序存储的节点信息")
    public List<Map<String, Object>> getSeriesStoreNodeList(RecordSet rs, String storeModelType) {
        List<Map<String, Object>> nodeList = new ArrayList<>();
        RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
        if (storeModelType.equals("iiot_tdengine")) {
            List<Map<String, Object>> dbList = dbConfigRs.search(Filter.AND(Filter.equal("is_sys_db", true), Filter.equal("type", storeModelType)), Collections.singletonList("*"), 1, 0, "");
            if (null == dbList || dbList.isEmpty()) {
                throw new AppException(String.format("系统没有设置默认数据库【%s】", storeModelType));
            }
            Map<String, Object> db = dbList.get(0);
            String dbUrl = MapUtils.getString(db, "url");
            String dbUser = MapUtils.getString(db, "username");
            String dbPassword = MapUtils.getString(db, "password");
            String dbDatabase = MapUtils.getString(db, "database");

            try (Connection conn = DatasourceUtils.getConnection(DataSourceType.TDENGINE, dbUrl, dbDatabase, dbUser, dbPassword);
                 Statement stmt = conn.createStatement();
                 ResultSet resultSet = stmt.executeQuery("SHOW DNODES")) {
                while (resultSet.next()) {
                    Map<String, Object> node = new HashMap<>();
                    node.put("id", resultSet.getString("id"));
                    node.put("name", resultSet.getString("endpoint").split(":")[0]);
                    nodeList.add(node);
                }
            } catch (Exception ex) {
                // Any failure in opening the connection or reading dnodes, including a bad url or
                // credentials, is wrapped in a single AppException.
                throw new AppException("获取数据存储的节点信息失败，请检查【数据库管理】是否正确配置TDengine数据源信息", ex);
            }
        } else if (storeModelType.equals("iiot_influxdb")) {
            List<Map<String, Object>> dbList = dbConfigRs.search(Filter.AND(Filter.equal("is_sys_db", true), Filter.equal("type", storeModelType)), Collections.singletonList("*"), 1, 0, "");
            if (null == dbList || dbList.isEmpty()) {
                throw new AppException(String.format("系统没有设置默认数据库【%s】", storeModelType));
            }
            Map<String, Object> db = dbList.get(0);
            nodeList.add(new HashMap<String, Object>() {{
                put("id", "1");
                put("name", MapUtils.getString(db, "url").replace("http://", "").split(":")[0]);
            }});
        }

        return nodeList;
    }

    /**
     * Fixed config keys for the three scalar fields. The alarm formats take the store type first
     * and the node id second.
     */
    static final String default_db_key = "store.default";
    static final String warm_retention_policy_key = "store.warm_retention_policy";
    static final String cold_retention_policy_key = "store.cold_retention_policy";
    static final String alarm_type_key = "store.%s.%s.alarm_type";
    static final String alarm_condition_key = "store.%s.%s.alarm_condition";
    static final String alarm_threshold_key = "store.%s.%s.alarm_threshold";
    static final String alarm_content_key = "store.%s.%s.alarm_content";

    /**
     * default_db is required. Its values are handled as database type strings by update, init and
     * lookup.
     */
    static Property default_db = Property.ManyToOne("iiot_db_config").displayName("数据存储").isRequired();
    /**
     * Warm retention must lie between 30 and 2000 days. Its default of 365 matches what
     * createDefault and reset write.
     */
    static Property warm_retention_policy = Property.Integer().displayName("温数据（天）").description("工况过期策略").defaultValue(365).minValue(30).maxValue(2000).isRequired();
    /**
     * Cold retention may be 0 to 3650 days, with 0 as the default that createDefault and reset
     * write.
     */
    static Property cold_retention_policy = Property.Integer().displayName("冷数据（天）").description("工况过期策略").defaultValue(0).minValue(0).maxValue(3650).isRequired();
    /**
     * Each alarm entry is a map that carries id, alarm_type, alarm_condition, alarm_threshold and
     * alarm_content, plus type when passed to create.
     */
    static Property alarms = Property.List(Map.class).displayName("监控报警配置").description("监控报警策略").isRequired();
}
