/*
 * Starts any pending driver upgrades for a device each time that device sends an MQTT ping. onPing
 * first runs the extension step and then the inherited ping handling. The extension step finds the
 * device's job-detail rows still marked to_be_pushed and starts an upgrade for each row's drive.
 * Errors in that step are logged and swallowed, so the inherited handling always runs afterwards.
 */
package com.lanrilor.iiot.apps.edgedrive.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "mqtt_server_handler",
        parent = "mqtt_server_handler",
        displayName = "mqtt服务端处理器",
        type = Model.ModelType.Data)
public class MqttServerHandlerExt extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandlerExt.class);

    /**
     * clientId is used as the thing_entity value of job-detail rows and as the single target
     * passed to executeUpgrade.
     */
    public void onPing(RecordSet rs, String clientId) {
        logger.info("驱动管理-->MqttServerHandlerExt onPing开始");
        // 逻辑扩展
        onPingExt(rs, clientId);
        // 父类逻辑
        rs.callSuper(MqttServerHandlerExt.class, "onPing", clientId);
    }

    private RecordSet getSessionsByEntity(RecordSet rs, String entity_id) {
        return (RecordSet) rs.getMeta().get("net_manager")
                .call("findSessions", "netty_channel", "iiot_access", "1", entity_id);
    }

    private void onPingExt(RecordSet rs, String clientId) {
        try {
            // 向终端设备推送待推送的驱动升级任务
            Filter filter = Filter.equal("status", "to_be_pushed");
            filter.and(Filter.equal("thing_entity", clientId));
            // At most 10000 pending rows are read, and all fields are requested.
            List<Map<String, Object>> job_details = rs.getMeta().get("iiot_edge_drive_job_detail").search(filter, Collections.singletonList("*"),10000, 0, "");
            if (Objects.isNull(job_details) || job_details.size() == 0) {
                return;
            }
            RecordSet upgradeSchedule = rs.getMeta().get("iiot_drive_upgrade_schedule");
            // One executeUpgrade call is made per row, so a drive with two pending rows for this
            // client is started twice.
            for (Map<String, Object> job_detail_map : job_details) {
                String driveId = (String) job_detail_map.get("drive_id");
                upgradeSchedule.call("executeUpgrade",driveId,Collections.singleton(clientId));
            }
        } catch (Exception e) {
            logger.error("驱动管理-->接收到MQTT PING处理失败：", e);
        } finally {
            // This runs on every path, including the early return when nothing is pending, so the
            // Buss data access for this meta is always closed before the inherited onPing runs.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }

    }

}
