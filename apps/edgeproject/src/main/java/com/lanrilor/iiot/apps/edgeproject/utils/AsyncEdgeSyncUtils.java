/*
 * Runs one search on the iiot_thing_entity model inside a superuser Meta that exists only for the
 * call, then releases it in finally.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

public class AsyncEdgeSyncUtils {
    public static List<Map<String, Object>> doSearchEntity(Filter filter,
                                                           List<String> properties,
                                                           Integer limit, Integer offset,
                                                           String order) {
        // Starts as null so the finally block still runs cleanly if createMeta throws.
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet thingEntityRs =
                    CommonUtils.getRecordSetByModelName(meta, "iiot_thing_entity");
            // Filter, columns, limit, offset and order are passed unchanged to RecordSet.search.
            return thingEntityRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
}
