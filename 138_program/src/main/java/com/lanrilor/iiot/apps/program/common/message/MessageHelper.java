/*
 * Builds a propertyupdate command message that sets one custom property of a thing entity to a
 * value. The message is addressed through the entity itself when its networkmode is directConn and
 * through its gateway record otherwise.
 */
package com.lanrilor.iiot.apps.program.common.message;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageHelper {

    public static Message getPropertyUpdateMsg(RecordSet rs, String entityId, String customPropertyId, Object value) {

        // One timestamp feeds both requestId and ts, so the two match.
        Long currentTimeMillis = System.currentTimeMillis();
        // 构造消息
        Message msg = new Message();
        msg.requestId = currentTimeMillis + "";
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";
        msg.data = new Data() {{
            dataType = "Request";
        }};

        Entity msgEntity = new Entity();
        msgEntity.id = entityId;
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
        // Unknown entity ids fail here, before any addressing is attempted.
        if (entity == null || !entity.any()) {
            throw new UserException("找不到物实体" + entityId);
        }
        // For an entity that is not directConn, the gateway record is browsed once here and again
        // for sn.
        msgEntity.client_id = entity.getStr("networkmode").equals("directConn")
                ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();

        msgEntity.sn = entity.getStr("networkmode").equals("directConn")
                ? entity.getStr("mark") : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");

        msgEntity.ordertype = "propertyupdate";

        // ps holds exactly one entry: the property id mapped to the new value.
        Map<String, Object> map_temp = new LinkedHashMap<>();
        map_temp.put(customPropertyId, value);
        msgEntity.ps = map_temp;
        msg.data.params = msgEntity;
        return msg;
    }


}
