/*
 * Applies constant property changes carried by messages of the form flag|propertyId|JSON entity id
 * array|value|timestamp. In a distributed deployment the entity ids are narrowed to those served
 * by the current process, and the update then goes to executeUpdateRealtimeValue on the property
 * record.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.model.cache.EntityInfoCache;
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
        displayName = "属性同步模型，目前只有常量修改需要同步")
public class PropertyAsync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ModelAsync.class);

    /**
     * Returns the first field without checking how many fields there are.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        return arrays[0];
    }

    public void updateRealtimeValue(RecordSet rs, String message) {
        String[] messageParams = message.split("\\|");
        // Exactly five fields are required; an empty trailing timestamp is dropped by split and
        // fails this check.
        if (messageParams.length != 5) {
            logger.error("修改常量失败，消息内容不正确：{}", message);
            return;
        }
        String propertyId = messageParams[1];
        List<String> entityIds = JSON.parseArray(messageParams[2], String.class);
        // The value is passed on as the raw string.
        Object value = messageParams[3];
        String tsStr = messageParams[4];

        if (CollectionUtils.isEmpty(entityIds)) {
            logger.warn("建模服务-->修改常量，实体ID列表不能为空");
            return;
        }
        List<String> runningEntityIds = null;
        // 多进程分布部署时，需要筛选出当前进程下的实体ID
        if (ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            // 获取当前服务进程的实体列表
            runningEntityIds = EntityInfoCache.getEntityIdsByService(rs, ThingConstant.CURRENT_SERVICE_NAME);
            // 当前进程无实体则不执行
            if (CollectionUtils.isEmpty(runningEntityIds)) {
                return;
            }
        } else {
            runningEntityIds = entityIds;
        }
        // 过滤出当前进程下的实体id列表
        List<String> sendEntityIds = new ArrayList<>(entityIds);
        // Keeps only ids that are also running here: [a, b, c] against [b, c, d] gives [b, c]. In
        // a non-distributed deployment every id is kept, and an empty result is still sent.
        sendEntityIds.retainAll(runningEntityIds);
        // 转换时间戳类型
        Long ts = Long.parseLong(tsStr);
        // 执行修改
        ThingConstant.Rs.RS_THING_PROPERTY.browse(propertyId).call("executeUpdateRealtimeValue", sendEntityIds, value, ts);
    }

}
