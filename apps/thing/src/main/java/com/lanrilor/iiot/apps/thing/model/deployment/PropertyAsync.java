/*
 * Sets a new realtime value for one property on a group of entities, read from a pipe-separated
 * message of flag, property ID, a JSON array of entity IDs and the value. In distributed
 * deployments, only entities that ApiProxy reports as running under the current service are
 * updated. Otherwise every listed entity is passed to executeUpdateRealtimeValue on the
 * iiot_thing_property record.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_property_async",
           parent = "iiot_base_deployment",
           type = SDK.Model.ModelType.Data,
           displayName = "属性同步模型")
public class PropertyAsync extends Model {

  private static final Logger logger = LoggerFactory.getLogger(ModelAsync.class);

  public String analysisMessageFlag(RecordSet rs, String message) {
    String[] arrays = message.split("\\|");
    return arrays[0];
  }

  public void updateRealtimeValue(RecordSet rs, String message) {
    String[] messageParams = message.split("\\|");
    // Exactly four fields are required, and the value is passed on as the raw string.
    if (messageParams.length != 4) {
      logger.error("修改常量失败，消息内容不正确：{}", message);
      return;
    }
    String propertyId = messageParams[1];
    List<String> entityIds = JSON.parseArray(messageParams[2], String.class);
    Object value = messageParams[3];
    if (CollectionUtils.isEmpty(entityIds)) {
      logger.warn("设备服务-->修改常量，实体ID列表不能为空");
      return;
    }
    List<String> runningEntityIds = null;

    // The sidecar list limits which entities this instance may update; an empty list stops the
    // update entirely.
    if (ThingConstant.DEPLOYMENT.equals("distributed") || ThingConstant.DEPLOYMENT.equals("docker-distributed")) {
      RecordSet sideCar = rs.getMeta().get("ApiProxy");
      runningEntityIds = (List<String>)sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
      if (CollectionUtils.isEmpty(runningEntityIds)) {
        return;
      }
    } else {
      runningEntityIds = entityIds;
    }
    // Copying leaves entityIds unchanged. For example, listed [a,b,c] and running [b,c,d] send
    // [b,c]. An empty intersection still reaches the property call.
    List<String> sendEntityIds = new ArrayList<>(entityIds);
    sendEntityIds.retainAll(runningEntityIds);

    rs.getMeta().get("iiot_thing_property")
        .browse(propertyId).call("executeUpdateRealtimeValue", sendEntityIds, value);
  }
}
