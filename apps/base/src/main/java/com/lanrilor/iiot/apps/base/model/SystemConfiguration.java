/*
 * Stores configuration rows keyed by a unique key and serves reads through the Redis hash
 * "iiot:system_configuration:map", which acts as a read-through cache in front of the table. The
 * cached getters check the hash first; on a blank result they query the table and write what they
 * find back into the hash. The uncached getters always query the table. Writes keep the hash in
 * step: setByKey and update write the new value into it, while create and delete remove the
 * affected keys so the next read reloads them. update also publishes "key|old|new" on a queue
 * channel, and search adds a computed highlight flag based on how recently a row was updated.
 */
package com.lanrilor.iiot.apps.base.model;

import com.lanrilor.iiot.apps.base.common.BaseConstants;
import com.lanrilor.iiot.apps.base.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_system_configuration",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        displayName = "IIOT 系统配置",
        isAutoLog = Bool.True)
public class SystemConfiguration extends BaseModel<SystemConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(SystemConfiguration.class);

    @Property(displayName = "配置类别", dataType = DataType.STRING, length = 64,
            toolTips = "请输入配置类别"
    )
    @Validate.NotBlank
    private String category;

    /**
     * Levels are stored as the option strings, and a new row gets "10" unless another level is
     * given.
     */
    @Property(displayName = "配置级别", dataType = DataType.SELECTION,
            toolTips = "请输入配置级别",
            defaultValue = "10"
    )
    @Selection(values = {
            @Option(label = "普通", value = "10"),
            @Option(label = "重要", value = "20"),
            @Option(label = "高危", value = "30"),
            @Option(label = "UNKNOWN", value = "9999")
    })
    private String level;

    /**
     * The pattern needs at least one character and rejects a key that starts or ends with
     * whitespace; this key is also the field name used in the Redis hash.
     */
    @Property(displayName = "配置键", dataType = DataType.STRING, length = 100,
            toolTips = "请输入配置键",
            unique = true
    )
    @Validate.Pattern(regexp = "^(?!\\s).*[^\\s]$")
    @Validate.NotBlank
    private String key;

    @Property(displayName = "配置值", dataType = DataType.STRING, length = 2000,
            toolTips = "请输入配置值"
    )
    @Validate.NotBlank
    private String value;

    @Property(displayName = "描述", dataType = DataType.STRING, length = 500,
            toolTips = "请输入描述"
    )
    private String description;

    /**
     * Not stored in the table; search fills it in on each returned row.
     */
    @Property(displayName = "高亮标识", store = false)
    private Boolean is_high_light;

    @Property(displayName = "不可编辑", defaultValue = "false")
    private Boolean unmodifiable;

    @Property(displayName = "是否不能热更", defaultValue = "false")
    private Boolean un_hot_update;

    @MethodService(description = "获取指定键的值（有缓存）")
    public String getByKey(RecordSet rs, String key) {
        // The "redis_utils" record set runs Redis commands by name through call.
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        String value = (String) redisRs.call("hget", "iiot:system_configuration:map", key);
        // A cached blank string counts as a miss, so the table is queried again on each call for
        // that key.
        if (StringUtils.isBlank(value)) {
            // Limit 1, offset 0 and no order are enough because the key is unique, so at most one
            // row matches.
            List<Map<String, Object>> valuesList = rs.search(Filter.equal("key", key), Collections.singletonList("value"), 1, 0, "");
            if (CollectionUtils.isEmpty(valuesList)) {
                logger.warn("系统配置-->缺少键【{}】记录，请通知管理员添加相关配置", key);
                // A missing row is not cached, so every call for that key queries the table and
                // logs the warning again.
                return null;
            }
            value = MapUtils.getString(valuesList.get(0), "value");
            // Caching the loaded value lets later calls for the key skip the table query.
            redisRs.call("hset", "iiot:system_configuration:map", key, value);
        }
        return value;
    }

    @MethodService(description = "携带默认值获取指定键的值（有缓存）")
    public String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        // Same lookup as getByKey, except that a missing row yields the supplied default instead
        // of null.
        String value = (String) redisRs.call("hget", "iiot:system_configuration:map", key);
        if (StringUtils.isBlank(value)) {
            List<Map<String, Object>> valuesList = rs.search(Filter.equal("key", key), Collections.singletonList("value"), 1, 0, "");
            if (CollectionUtils.isEmpty(valuesList)) {
                logger.warn("系统配置-->缺少键【{}】记录，请通知管理员添加相关配置，否则将使用默认值【{}】", key, defaultValue);
                // The default is written into the cache, so later calls with the same key return
                // it from the cache without querying or warning, even if a different default is
                // passed, until a row for the key is created.
                redisRs.call("hset", "iiot:system_configuration:map", key, defaultValue);
                return defaultValue;
            }
            value = MapUtils.getString(valuesList.get(0), "value");
            redisRs.call("hset", "iiot:system_configuration:map", key, value);
        }
        return value;
    }

    @MethodService(description = "获取指定键的值（没有缓存）")
    public String getByKeyWithoutCache(RecordSet rs, String key) {
        // Reads the table directly and neither reads nor writes the hash, so it sees the stored
        // row even when the hash holds an older value.
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("key", key), Collections.singletonList("value"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.warn("缺少系统配置，键【{}】, 请通知管理员添加相关配置", key);
            return null;
        }
        return MapUtils.getString(valuesList.get(0), "value");
    }

    @MethodService(description = "携带默认值获取指定键的值（没有缓存）")
    public String getByKeyOrDefaultWithoutCache(RecordSet rs, String key, String defaultValue) {
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("key", key), Collections.singletonList("value"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.warn("缺少系统配置，键【{}】, 请通知管理员添加相关配置，否则将使用默认值", key);
            // Unlike getByKeyOrDefault, the default is returned here but not cached.
            return defaultValue;
        }
        return MapUtils.getString(valuesList.get(0), "value");
    }

    @MethodService(description = "设置指定键的值")
    public Boolean setByKey(RecordSet rs, String key, String value) {
        // Only an existing row is changed; an unknown key returns false without creating a row or
        // touching the hash.
        RecordSet config = rs.find(Filter.equal("key", key), 1, 0, "");
        if (config != null && config.any()) {
            config.update(new HashMap<String, Object>() {
                {
                    put("value", value);
                }
            });

            RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
            redisRs.call("hset", "iiot:system_configuration:map", key, value);
            return true;
        }
        return false;
    }

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The base create runs first, and the keys leave the cache only after it returns.
        RecordSet result = (RecordSet) rs.callSuper(SystemConfiguration.class, "create", valuesList);
        // As in delete, the keys leave the cache, so a default cached while a key had no row is
        // replaced by the row's value on the next read.
        removeKeysFromCache(rs, valuesList);
        return result;
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The current row is loaded before the base update so that its key and old value are still
        // known for the cache write and the message.
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.warn("缺少系统配置，键【{}】, 修改失败", MapUtils.getString(values, "key"));
            // When no row has this id, nothing is updated, the hash is left alone and rs is
            // returned as given.
            return rs;
        }

        rs = (RecordSet) rs.callSuper(SystemConfiguration.class, "update", values);
        // The hash write and the publish happen only when the value is among the changed fields;
        // edits to other fields leave the cache alone.
        if (values.containsKey("value")) {
            String key = MapUtils.getString(valuesList.get(0), "key");
            String oldValue = MapUtils.getString(valuesList.get(0), "value");
            String newValue = MapUtils.getString(values, "value");

            RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
            redisRs.call("hset", "iiot:system_configuration:map", key, newValue);

            // For example, key "a" changed from "1" to "2" publishes "a|1|2".
            String message = String.format("%s|%s|%s", key, oldValue, newValue);
            redisRs.call("publish", "iiot:queue:data:config_update", message);
        }
        return rs;
    }

    @MethodService(description = "搜索原始数据")
    public List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A null filter becomes an empty Filter before the base search runs.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // Calls the base search directly, so rows come back without the is_high_light flag added
        // by the search below.
        return (List<Map<String, Object>>) rs.callSuper(SystemConfiguration.class, "search", filter, properties, limit, offset, order);
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        if (Objects.isNull(filter)) {
            filter = new Filter();
        }

        // 此处复制新对象，避免直接修改入参
        List<String> propertiesCopy = new ArrayList<>(properties);

        // isContains records whether the caller already gets update_date, either by name or
        // through "*". When it does not, the column is added for the highlight check and removed
        // again before returning.
        boolean isContains = true;
        if (!(propertiesCopy.contains("*") || propertiesCopy.contains("update_date"))) {
            propertiesCopy.add("update_date");
            isContains = false;
        }

        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(SystemConfiguration.class, "search", filter, propertiesCopy, limit, offset, order);

        if (CollectionUtils.isEmpty(valuesList)) {
            // A null or empty result becomes a new empty list, so callers never get null.
            return new ArrayList<>();
        }

        for (Map<String, Object> values : valuesList) {
            String strUpdateDate = MapUtils.getString(values, "update_date");
            if (StringUtils.isNotBlank(strUpdateDate)) {
                // The text must match BaseConstants.DATE_SECOND_DTF; LocalDateTime.parse throws
                // DateTimeParseException for any other format.
                LocalDateTime updateDate = LocalDateTime.parse(strUpdateDate, BaseConstants.DATE_SECOND_DTF);
                // A row is highlighted while its update time plus HIGH_LIGHT_THRESHOLD days is
                // still in the future. With a threshold of 3, a row updated at 10:00 stays
                // highlighted until 10:00 three days later.
                if (updateDate.plusDays(BaseConstants.HIGH_LIGHT_THRESHOLD).isAfter(LocalDateTime.now())) {
                    values.put("is_high_light", true);
                } else {
                    values.put("is_high_light", false);
                }
            } else {
                // Rows without an update date are never highlighted.
                values.put("is_high_light", false);
            }

            if (!isContains) {
                // Only a column that this method added is stripped, so callers who asked for
                // update_date still receive it.
                values.remove("update_date");
            }
        }

        return valuesList;
    }

    @MethodService(description = "删除")
    public boolean delete(RecordSet rs) {
        // The rows are read before deleting because their keys are needed afterwards to clear the
        // hash.
        List<Map<String, Object>> valuesList = rs.search(Filter.in("id", rs.getIds()), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.warn("缺少系统配置，删除失败");
            // When none of the ids match, the method logs a warning and reports success without
            // deleting anything.
            return true;
        }

        boolean deleteResult = (Boolean) rs.callSuper(SystemConfiguration.class, "delete");
        // The delete is flushed and committed before the hash entries are removed, so a read that
        // misses after the hdel finds the row already gone instead of reloading it.
        rs.getMeta().flush();
        rs.getMeta().commit();

        removeKeysFromCache(rs, valuesList);
        return deleteResult;
    }

    private void removeKeysFromCache(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Blank keys are dropped and duplicates collapsed before the whole list is passed to one
        // hdel call.
        List<String> keyList = valuesList.stream()
                .map(m -> MapUtils.getString(m, "key"))
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
        redisRs.call("hdel", "iiot:system_configuration:map", keyList);
    }

    @MethodService(description = "清理系统配置缓存")
    public void clearCache(RecordSet rs) {
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
        // Deletes the entire hash; each key is reloaded from the table on its next cached read.
        redisRs.call("del", Collections.singletonList("iiot:system_configuration:map"));
        logger.info("清理系统配置缓存");
    }

}
