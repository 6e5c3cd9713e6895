/*
 * Defines a persisted data model recording websocket subscriptions, each linking a session,
 * client, group and business to one property of one entity. It also removes all of a session's
 * subscriptions: it queries the given record set by session_id, deletes any matches, then calls
 * clearSessionCache with that session id.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

@Model(name = "iiot_dataservice_websocket_subscribe", parent = "iiot_dataservice_websocket_subscribe", type =
        Model.ModelType.Data, displayName = "订阅信息")
public class WebsocketSubscribe extends BaseModel {

    @Validate.NotBlank
    @Property(displayName = "会话ID", dbIndex = true)
    private String session_id;

    @Validate.NotBlank
    @Property(displayName = "物实体ID", dbIndex = true)
    private String entity_id;

    @Validate.NotBlank
    @Property(displayName = "属性ID", dbIndex = true)
    private String property_id;

    @Validate.NotBlank
    @Property(displayName = "客户端ID")
    private String client_id;

    @Validate.NotBlank
    @Property(displayName = "分组", dbIndex = true)
    private String group;

    @Validate.NotBlank
    @Property(displayName = "业务ID", dbIndex = true)
    private String business_id;

    public void deleteBySessionId(RecordSet rs,String session_id) {
        RecordSet recordSet = rs.find(Filter.equal("session_id", session_id), null, null,null);
        // A null or empty result skips the delete, so an unknown session id is harmless.
        if (recordSet != null && recordSet.any()) {
            recordSet.delete();
        }
        // Runs even when nothing matched, so the session's cache is cleared in every case.
        rs.call("clearSessionCache", session_id);
    }
}
