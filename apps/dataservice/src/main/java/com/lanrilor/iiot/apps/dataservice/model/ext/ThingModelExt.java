/*
 * Extends iiot_thing_model so that a thing model cannot be deleted while a forward configuration
 * still uses it. Every record being deleted is checked first against the MQTT configurations and
 * then against the RabbitMQ configurations. The first config found stops the delete with an
 * AppException that names it. If no config uses any of the records, the parent delete runs.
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

@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelExt extends Model {

    public boolean delete(RecordSet rs) {
        // 判断物模型是否已经在mqtt转发配置中被使用
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_mqtt");
        for (RecordSet r : rs) {
            // A limit of 1 is enough, because one referencing config is enough to refuse and to
            // name in the error.
            List<Map<String, Object>> searchMapList = configRs.search(Filter.equal("thing_model_id", r.getId()), Arrays.asList("name"), 1, 0, "");
            if (!Objects.isNull(searchMapList) && !searchMapList.isEmpty()) {
                String existsUsedName = (String) searchMapList.get(0).get("name");
                throw new AppException(String.format("因物模型已被转发配置【%s】使用", existsUsedName));
            }
        }

        // 判断物模型是否已经在rabbitmq转发配置中被使用
        RecordSet configRs1 = rs.getMeta().get("iiot_forwardconfig_rabbitmq");
        for (RecordSet r : rs) {
            List<Map<String, Object>> searchMapList = configRs1.search(Filter.equal("thing_model_id", r.getId()), Arrays.asList("name"), 1, 0, "");
            if (!Objects.isNull(searchMapList) && !searchMapList.isEmpty()) {
                String existsUsedName = (String) searchMapList.get(0).get("name");
                throw new AppException(String.format("因物模型已被转发配置【%s】使用", existsUsedName));
            }
        }
        // Reached only when no record is used by either config model.
        return (Boolean) rs.callSuper(ThingModelExt.class, "delete");
    }
}
