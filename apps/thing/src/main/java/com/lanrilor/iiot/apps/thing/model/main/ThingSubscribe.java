/*
 * Stores which session subscribed to which property of which entity, as a data model under
 * iiot_cache_model with three required, indexed string fields; deleteBySessionId removes all of
 * one session's subscriptions.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

/**
 * 缓存model
 */
@SDK.Model(
        name = "iiot_thing_subscribe",
        parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "订阅信息"
)
public class ThingSubscribe {

    static Property session_id = Property.String().displayName("会话ID").isRequired().isDbIndex();

    static Property entity_id = Property.String().displayName("物实体ID").isRequired().isDbIndex();

    static Property property_id = Property.String().displayName("属性ID").isRequired().isDbIndex();

    public void deleteBySessionId(RecordSet rs, String session_id) {
        // Finds every record with this session_id, with no limit, offset or order, and returns
        // without deleting when none match.
        RecordSet recordSet = rs.find(Filter.equal("session_id", session_id), null, null, null);
        if (recordSet == null || !recordSet.any()) return;
        recordSet.delete();
    }
}
