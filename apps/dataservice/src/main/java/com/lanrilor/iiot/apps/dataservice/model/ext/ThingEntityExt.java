/*
 * Guards thing-entity deletion: before the parent delete runs, each record's id is checked against
 * the thing_entity_ids of MQTT forward configs and then RabbitMQ forward configs.
 */
package com.lanrilor.iiot.apps.dataservice.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SDK.Model(name = "iiot_thing_entity",parent = "iiot_thing_entity")
public class ThingEntityExt extends Model {

    public boolean delete(RecordSet rs) {
        //查询该物实体是否被转发配置使用
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_mqtt");
        // Every selected record is checked against MQTT configs before any is checked against
        // RabbitMQ configs.
        for (RecordSet r : rs) {
            // A like match on thing_entity_ids, limited to one row, is enough to block deletion;
            // only the name column is read.
            List<Map<String, Object>> searchMapList = configRs.search(Filter.like("thing_entity_ids", r.getId()),
                    Arrays.asList("name"), 1, 0, "");
            if (!Objects.isNull(searchMapList) && !searchMapList.isEmpty()){
                String existsUsedName =(String) searchMapList.get(0).get("name");
                // The first matching config name is reported, and the AppException aborts the
                // whole batch before anything is deleted.
                throw new AppException(String.format("因物实体已被转发配置【%s】使用",existsUsedName));
            }
        }

        RecordSet configRs1 = rs.getMeta().get("iiot_forwardconfig_rabbitmq");
        for (RecordSet r : rs) {
            List<Map<String, Object>> searchMapList = configRs1.search(Filter.like("thing_entity_ids", r.getId()),
                    Arrays.asList("name"), 1, 0, "");
            if (!Objects.isNull(searchMapList) && !searchMapList.isEmpty()){
                String existsUsedName =(String) searchMapList.get(0).get("name");
                throw new AppException(String.format("因物实体已被转发配置【%s】使用",existsUsedName));
            }
        }
        // Reached only when no checked config references any of the records; the parent delete's
        // boolean result is returned.
        return (boolean) rs.callSuper(ThingEntityExt.class,"delete");
    }

}
