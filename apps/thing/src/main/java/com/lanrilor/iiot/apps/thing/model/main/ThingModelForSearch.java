/*
 * Adds to the iiot_thing_model model a service that hands its arguments to the parent model's
 * search and returns the rows as maps.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelForSearch extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingModelForSearch.class);

    @SDK.MethodService(description = "查询物模型列表")
    public List<Map<String, Object>> search_origin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The cast checks only that the result is a List; its elements' types are not checked
        // here.
        return (List<Map<String, Object>>) rs.callSuper(null, "search", filter, properties, limit, offset, order);
    }
}
