/*
 * Builds a "propertyupdate" order message that sets one or more property values on a thing entity.
 * The entity is looked up through the record set. A direct-connected entity is addressed by its
 * own id and "mark"; any other entity is addressed through the record named by its "gateway"
 * field. The single-value overload wraps its pair in a map and calls the map version.
 */
package com.lanrilor.iiot.apps.program.common.message;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.lanrilor.iiot.apps.program.common.ProgramConstant.IIOT_THING_ENTITY;

public class MessageHelper {

    /**
     * Wraps the single property in a one-entry map and delegates to the map version.
     */
    public static Message getPropertyUpdateMsg(RecordSet rs, String entityId, String customPropertyId, Object value) {
        Map<String,Object> propertyIdValue = new LinkedHashMap<>();
        propertyIdValue.put(customPropertyId, value);
        return getPropertyUpdateMsg(rs, entityId, propertyIdValue);
    }

    public static Message getPropertyUpdateMsg(RecordSet rs, String entityId, Map<String,Object> propertyIdValue) {
        // A single timestamp serves as both requestId and ts, so they always match; for example
        // 1234 gives requestId "1234" and ts 1234.
        Long currentTimeMillis = System.currentTimeMillis();

        Message msg = new Message();
        msg.requestId = currentTimeMillis + "";
        msg.ts = currentTimeMillis;//时间毫秒
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";

        // An anonymous subclass with an instance initializer sets dataType when the Data object is
        // created.
        msg.data = new Data(){{
            dataType = "Request";
        }};

        Entity msgEntity = new Entity();
        msgEntity.id = entityId;

        // Fails with AppException when the id matches no entity record.
        RecordSet entity = rs.getMeta().get(IIOT_THING_ENTITY).browse(entityId);
        if(entity == null || !entity.any()){
            throw new AppException("找不到物实体" + entityId);
        }

        // For any networkmode other than "directConn", client_id and sn come from the gateway
        // record rather than the entity itself.
        msgEntity.client_id = entity.getStr("networkmode").equals("directConn")?entity.getId():rs.getMeta().get(IIOT_THING_ENTITY).browse(entity.getStr("gateway")).getId();
        msgEntity.sn = entity.getStr("networkmode").equals("directConn")?entity.getStr("mark"):rs.getMeta().get(IIOT_THING_ENTITY).browse(entity.getStr("gateway")).getStr("mark");
        msgEntity.ordertype = "propertyupdate";

        // Copies into a new LinkedHashMap, so later changes to the caller's map do not reach the
        // message and insertion order is kept.
        Map<String,Object> map_temp = new LinkedHashMap<>();
        map_temp.putAll(propertyIdValue);

        msgEntity.ps = map_temp;//设置值

        msg.data.params = msgEntity;

        return msg;
    }

}
