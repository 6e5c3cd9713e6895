/*
 * Parses pipe-delimited drive upgrade messages (a flag, then a drive id, then a JSON array of
 * entity ids) and looks up each entity's sessions through the net_manager model.
 */
package com.lanrilor.iiot.apps.edgedrive.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_drive_upgrade_schedule",
        parent = "iiot_base_deployment",
        type = Model.ModelType.Data,
        displayName = "驱动升级任务调度模型")
public class DriveUpgradeSchedule extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(DriveUpgradeSchedule.class);

    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // With fewer than three fields there is no entity list, so null means no flag; "a|b" gives
        // null, "a|b|[]" gives "a".
        if (arrays.length < 3) {
            return null;
        }
        return arrays[0];
    }

    public void upgrade(RecordSet rs, String message) {
        // Messages with fewer than three fields throw ArrayIndexOutOfBoundsException here, because
        // the field count is not checked.
        String[] arrays = message.split("\\|");
        String driveId = arrays[1];
        String entityIds_str = arrays[2];
        //格式转换
        List<String> entityIds = JSON.parseArray(entityIds_str, String.class);

        RecordSet netManagerRs = rs.getMeta().get("net_manager");
        for (String entityId:entityIds) {
            // The findSessions result is cast to RecordSet for each entity id.
            RecordSet session = (RecordSet) netManagerRs.call("findSessions", new Object[]{"netty_channel", "iiot_access",
                    "1", entityId});
            if (!Objects.isNull(session) && !session.any()) {

            }
        }
    }

}
