/*
 * Declares the database-type model of key/value pairs and changes its search so an unfiltered
 * query with no stored records still returns seven default pairs. search runs the inherited search
 * through the record set, and only in that case builds and pages the defaults, ignoring properties
 * and order for them. searchOrigin runs the same inherited search with no fallback, so callers can
 * tell whether records are actually stored.
 */
package com.lanrilor.iiot.apps.dbmanagement.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 数据库类型
 */
@Model(name = "iiot_db_config_type",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据库类型"
)
public class DbConfigType extends BaseModel<DbConfigType> {

    /**
     * Key and value are declared as annotated model properties, and each must be non-blank.
     */
    @Property(displayName = "数据库类型key")
    @Validate.NotBlank
    static String db_type_key;

    @Property(displayName = "数据库类型value")
    @Validate.NotBlank
    static String db_type_value;

    // Falls back to the built-in database types when no records are stored
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Delegates to the inherited search with every argument unchanged.
        List<Map<String, Object>> resultList = (List) rs.callSuper(DbConfigType.class, "search", filter, properties, limit, offset, order);
        // Null or empty both count as no stored records; only an unfiltered (null or empty
        // filter) query then falls back, with offset and limit applied to the defaults.
        if (CollectionUtils.isEmpty(resultList) && (filter == null || filter.isEmpty())) {
            // A fresh list is needed because the stored result may be null.
            resultList = new ArrayList<>();
            // Each default is an anonymous HashMap filled in its initializer under the same two
            // property names as stored records.
            resultList.add(new HashMap<String, Object>() {
                {
                    put("db_type_key", "InfluxDB");
                    put("db_type_value", "iiot_influxdb");
                }
            });
            resultList.add(new HashMap<String, Object>() {
                {
                    put("db_type_key", "TDengine");
                    put("db_type_value", "iiot_tdengine");
                }
            });
            resultList.add(new HashMap<String, Object>() {
                {
                    put("db_type_key", "Mysql");
                    put("db_type_value", "iiot_mysql");
                }
            });
            resultList.add(new HashMap<String, Object>() {
                {
                    put("db_type_key", "Oceanbase");
                    put("db_type_value", "iiot_oceanbase");
                }
            });
            resultList.add(new HashMap<String, Object>() {
                {
                    put("db_type_key", "Postgresql");
                    put("db_type_value", "iiot_postgresql");
                }
            });
            resultList.add(new HashMap<String, Object>() {
                {
                    put("db_type_key", "Oracle");
                    put("db_type_value", "iiot_oracle");
                }
            });
            resultList.add(new HashMap<String, Object>() {
                {
                    put("db_type_key", "GaussDB");
                    put("db_type_value", "iiot_gaussdb");
                }
            });
            // Offset is clamped into 0..7, and a null or non-positive limit means no cap: offset
            // 5, limit 5 gives from 5, to min(10, 7) = 7, so two entries; offset 9 gives from 7
            // and an empty list.
            int from = offset == null ? 0 : Math.min(Math.max(offset, 0), resultList.size());
            int to = (limit == null || limit <= 0) ? resultList.size() : Math.min(from + limit, resultList.size());
            // Copying detaches the result from the sublist view of the temporary list.
            resultList = new ArrayList<>(resultList.subList(from, to));
        }
        return resultList;
    }

    public List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return (List) rs.callSuper(DbConfigType.class, "search", filter, properties, limit, offset, order);
    }

}
