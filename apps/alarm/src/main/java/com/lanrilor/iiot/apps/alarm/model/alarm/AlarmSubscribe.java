/*
 * Defines the subscription cache model linking a session id to an entity id with an optional
 * group. Blank fields are filled with empty strings on create and update, and every subscription
 * of a session can be removed on request.
 */
package com.lanrilor.iiot.apps.alarm.model.alarm;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_alarm_subscribe", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "订阅信息")
public class AlarmSubscribe {

    static Property session_id = Property.String().displayName("会话ID").isRequired().isDbIndex();

    static Property entity_id = Property.String().displayName("物实体ID").isRequired().isDbIndex();

    static Property group= Property.String().displayName("分组").isDbIndex();



    /**
     * Each record missing a field gets an empty string for it before the parent create runs.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> values) {
        for (Map<String, Object> valueItem : values) {
            valueItem.putIfAbsent("session_id","");
            valueItem.putIfAbsent("entity_id","");
            valueItem.putIfAbsent("group","");
        }
        return (RecordSet) rs.callSuper(AlarmSubscribe.class, "create", values);
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // putIfAbsent only acts on a key already present, so it turns an explicit null into an
        // empty string while absent fields stay absent and untouched by the update.
        if (values.containsKey("session_id")) {
            values.putIfAbsent("session_id","");
        }
        if (values.containsKey("entity_id")) {
            values.putIfAbsent("entity_id","");
        }
        if (values.containsKey("group")) {
            values.putIfAbsent("group","");
        }
        return (RecordSet) rs.callSuper(AlarmSubscribe.class, "update", values);
    }

    /**
     * 根据sessionId删除订阅数据
     *
     * @param session_id
     */
    public void deleteBySessionId(RecordSet rs,String session_id) {
        RecordSet queryRs = rs.find(Filter.equal("session_id", session_id), null, null, null);
        // Deletes only when the filter matched at least one record.
        if (queryRs != null &&  queryRs.any()) {
            queryRs.delete();
        }
    }


}
