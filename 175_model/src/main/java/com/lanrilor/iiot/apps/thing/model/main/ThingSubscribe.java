/*
 * Declares the subscription data model, whose six string fields are all required, and provides a
 * delete of all records of one session followed by clearing that session's cache.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

@SDK.Model(name = "iiot_thing_subscribe", parent = "iiot_thing_subscribe",
        type = SDK.Model.ModelType.Data,
        displayName = "订阅信息")
public class ThingSubscribe {

    static Property session_id = ((StringProperty) ((StringProperty) Property.String().displayName("会话ID")).isRequired()).isDbIndex();

    static Property entity_id = ((StringProperty) ((StringProperty) Property.String().displayName("物实体ID")).isRequired()).isDbIndex();

    static Property property_id = ((StringProperty) ((StringProperty) Property.String().displayName("属性ID")).isRequired()).isDbIndex();

    /**
     * client_id is the only field here without a database index.
     */
    static Property client_id = ((StringProperty) Property.String().displayName("客户端ID")).isRequired();

    static Property group = ((StringProperty) ((StringProperty) Property.String().displayName("分组")).isRequired()).isDbIndex();

    static Property business_id = ((StringProperty) ((StringProperty) Property.String().displayName("业务ID")).isRequired()).isDbIndex();

    /**
     * 根据session_id删除
     */
    public void deleteBySessionId(RecordSet rs, String session_id) {
        // Null limit, offset and order arguments are passed; rows are deleted only when any match.
        RecordSet recordSet = rs.find(Filter.equal("session_id", session_id), null, null, null);
        if (recordSet != null && recordSet.any()) {
            recordSet.delete();
        }

        // 执行清除缓存
        rs.call("clearSessionCache", session_id);
    }
}
