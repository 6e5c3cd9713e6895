/*
 * Defines the database-type model with two required string properties, a key and a value. Its
 * search runs the inherited search through rs.callSuper and, when that returns nothing for an
 * unfiltered query, substitutes a built-in list of seven key/value pairs. searchOrigin runs the
 * same inherited search with no fallback.
 */
package com.lanrilor.iiot.apps.dbmanagement.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

@SDK.Model(name = "iiot_db_config_type", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据库类型")
public class DbConfigType extends Model {

    /**
     * The built-in entries use these property names as their map keys, so renaming a property
     * means updating those entries too.
     */
    static Property db_type_key = Property.String().displayName("数据库类型key").isRequired();
    static Property db_type_value = Property.String().displayName("数据库类型value").isRequired();

    public DbConfigType() {
    }


    // Falls back to a built-in list of supported database types when no records are stored
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Passes every argument through unchanged to the inherited search.
        List<Map<String, Object>> resultList = rs.callSuper(DbConfigType.class, "search", filter, properties, limit, offset, order);
        // Only an unfiltered (null or empty filter) query falls back; offset and limit are applied
        // to the built-in list, while properties and order are not.
        if (CollectionUtils.isEmpty(resultList) && (filter == null || filter.isEmpty())) {
            // A new list is created rather than appended to, because an empty result may also be
            // null.
            resultList = new ArrayList<>();

            resultList.add(new HashMap<String, Object>() {{
                put("db_type_key", "InfluxDB");
                put("db_type_value", "iiot_influxdb");
            }});
            resultList.add(new HashMap<String, Object>() {{
                put("db_type_key", "TDengine");
                put("db_type_value", "iiot_tdengine");
            }});
            resultList.add(new HashMap<String, Object>() {{
                put("db_type_key", "Mysql");
                put("db_type_value", "iiot_mysql");
            }});
            resultList.add(new HashMap<String, Object>() {{
                put("db_type_key", "Oceanbase");
                put("db_type_value", "iiot_oceanbase");
            }});
            resultList.add(new HashMap<String, Object>() {{
                put("db_type_key", "Postgresql");
                put("db_type_value", "iiot_postgresql");
            }});
            resultList.add(new HashMap<String, Object>() {{
                put("db_type_key", "Oracle");
                put("db_type_value", "iiot_oracle");
            }});
            resultList.add(new HashMap<String, Object>() {{
                put("db_type_key", "GaussDB");
                put("db_type_value", "iiot_gaussdb");
            }});
            // The offset is clamped into 0..size, so a negative offset starts at 0 and one past
            // the end gives an empty list; e.g. offset 9 gives from = 7.
            int from = offset == null ? 0 : Math.min(Math.max(offset, 0), resultList.size());
            // A null or non-positive limit means no limit; e.g. offset 5 with limit 10 gives to =
            // min(15, 7) = 7, returning two entries.
            int to = (limit == null || limit <= 0) ? resultList.size() : Math.min(from + limit, resultList.size());
            // Copies the view so the result does not share the list it was cut from.
            resultList = new ArrayList<>(resultList.subList(from, to));
        }
        return resultList;
    }

    /**
     * A null or empty result is returned as is.
     */
    public List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> resultList = rs.callSuper(DbConfigType.class, "search", filter, properties, limit, offset, order);
        return resultList;
    }
}
