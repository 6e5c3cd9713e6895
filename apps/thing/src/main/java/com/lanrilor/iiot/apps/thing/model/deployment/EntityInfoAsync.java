/*
 * Handles entity sync messages split on '|' through the shared record sets in ThingConstant.Rs
 * rather than the rs parameter. analysisMessageFlag extracts the type, stop ends the live sessions
 * of the listed entities, and updateOnlineVersion writes online_version onto each listed entity
 * that exists.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_entity_info_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "实体处理模型")
public class EntityInfoAsync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EntityInfoAsync.class);

    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            // The format error goes to the shared RS_LOG rather than a log record set taken from
            // rs.
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->实体处理模型同步消息格式错误：" + message);
            return null;
        }
        return  arrays[0];
    }

    public void stop(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdByMsg = arrays[1];
        if (StringUtils.isBlank(entityIdByMsg)) {
            logger.info("建模服务-->设备停用同步结束，id为空：{}", message);
            return;
        }
        String[] entityIds = entityIdByMsg.split(",");
        logger.info("建模服务-->设备停用同步：{}", Arrays.asList(entityIds));
        for (String entityId: entityIds) {
            // Each entity's sessions are found independently; when there are none, the entity is
            // only logged.
            RecordSet clientSessions = (RecordSet)rs.getMeta().get("net_manager").call("findSessions","netty_channel", "iiot_access", "1", entityId);
            if (clientSessions != null && clientSessions.any()) {
                logger.info("建模服务-->设备停用同步，强制断开mqtt连接, 物实体：{}", entityId);
                // The offline reason is set before exit so that it is in place while the sessions
                // are ended.
                CacheManager.directEntityOffLineReason.put(entityId, "entity_disable");
                clientSessions.call("exit");
            } else {
                logger.info("建模服务-->设备停用同步：没有该实体{}会话， 无需断开", entityId);
            }
        }
        logger.info("建模服务-->设备停用同步已完成:{}", entityIdByMsg);
    }

    //在线版本更新
    public void updateOnlineVersion(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // The expected layout is "type|id[,id]|version".
        String entityIdByMsg = arrays[1];
        String onlineVersion = arrays[2];
        if (StringUtils.isBlank(entityIdByMsg)) {
            logger.info("建模服务-->更新在线状态版本同步结束，id为空：{}", message);
            return;
        }
        String[] entityIds = entityIdByMsg.split(",");
        Map<String, Object> values = new HashMap<>();
        // The version is parsed before any record is touched, so a non-numeric version throws
        // NumberFormatException and updates nothing. The same map is reused for every entity.
        values.put("online_version", Integer.valueOf(onlineVersion));
        logger.info("建模服务-->更新在线状态版本同步：{}, 版本: {}", entityIds, onlineVersion);
        for (String entityId: entityIds) {
            // Ids with no matching record are skipped, so browse and update run only for existing
            // entities.
            long count = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.equal("id", entityId));
            if (count > 0) {
                ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId).update(values);
            }
        }
    }
}
