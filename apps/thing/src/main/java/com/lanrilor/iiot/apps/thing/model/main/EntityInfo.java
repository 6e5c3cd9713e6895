/*
 * Fills in defaults before entity cache records are created or updated, then hands the values to
 * the parent model's implementation. create reads the sort value of every existing record and
 * takes the maximum. It numbers the new records after that maximum in list order, and puts empty
 * strings and false into absent optional fields.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 实体缓存模型
 **/
@SDK.Model(name = "iiot_entity_info", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "实体缓存模型")
public class EntityInfo extends Model {

    static Property model_id = Property.String().displayName("物模型ID").isRequired().isDbIndex();
    static Property account = Property.String().displayName("账号");
    static Property password = Property.String().displayName("密码");
    static Property gateway = Property.String().displayName("网关").isDbIndex();
    static Property mark = Property.String().displayName("物标识").isDbIndex();
    static Property keep_original_message = Property.Boolean().displayName("报文保留").defaultValue(Bool.False);
    static Property first_original_message_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("首次报文时间");
    static Property sort = Property.Integer().displayName("排序").defaultValue(0);

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Reads up to 100000 existing sort values; an empty table leaves the starting value at 0.
        List<Map<String, Object>> list = rs.search(new Filter(), Collections.singletonList("sort"), 100000, 0, "");
        int sort = 0;
        if (CollectionUtils.isNotEmpty(list)) {
            // MapUtils.getIntValue yields 0 for a missing or null sort.
            sort = list.stream().map(p -> MapUtils.getIntValue(p, "sort")).max(Comparator.comparingInt(p -> p)).orElse(0);
        }
        for (Map<String, Object> valueItem : valuesList) {
            // Map.putIfAbsent also fills a key that is present but mapped to null.
            valueItem.putIfAbsent("account", "");
            valueItem.putIfAbsent("password", "");
            valueItem.putIfAbsent("gateway", "");
            valueItem.putIfAbsent("keep_original_message", false);
            valueItem.putIfAbsent("first_original_message_time", "");
            valueItem.putIfAbsent("mark", "");
            // Example: an existing maximum of 7 and three new rows give sorts 8, 9 and 10. The
            // counter also advances for a row that brings its own sort, so that row still uses up
            // a number.
            sort++;
            valueItem.putIfAbsent("sort", sort);
        }
        return rs.callSuper(EntityInfo.class, "create", valuesList);
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Keys given with a null value are set to empty values; keys that are absent are left
        // out, so an update that omits these fields keeps their stored values.
        values.replace("account", null, "");
        values.replace("password", null, "");
        values.replace("gateway", null, "");
        values.replace("keep_original_message", null, false);
        values.replace("first_original_message_time", null, "");
        values.replace("mark", null, "");
        return rs.callSuper(EntityInfo.class, "update", values);
    }

}
