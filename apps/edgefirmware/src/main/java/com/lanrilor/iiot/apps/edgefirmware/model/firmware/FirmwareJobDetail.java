/*
 * Defines the detail record that ties one job to one thing entity. It keeps the entity name and
 * firmware version copied at creation time, plus an upgrade status and timeout. FirmwareJob
 * creates these rows as to_be_pushed and later counts them by status.
 */
package com.lanrilor.iiot.apps.edgefirmware.model.firmware;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.HashMap;

/**
 * IIOT固件升级任务详情
 */
@SDK.Model(name = "iiot_edge_firmware_job_detail", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "固件升级实体明细")
public class FirmwareJobDetail extends Model {

    static Property firmware_id = Property.ManyToOne("iiot_edge_firmware").displayName("固件升级").isDbIndex().isRequired();
    /**
     * Indexed because FirmwareJob searches details by job_id both for statistics and for the
     * finish check.
     */
    static Property job_id = Property.ManyToOne("iiot_edge_firmware_job").displayName("固件升级任务").isDbIndex().isRequired();
    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").isRequired();
    static Property thing_entity_name = Property.String().displayName("物实体名称").isRequired();
    static Property version = Property.String().displayName("固件版本号").length(128).isRequired();
    /**
     * FirmwareJob treats success and failed as finished states; the statistics map has one counter
     * for each of these five keys.
     */
    static Property status = Property.Enum().displayName("升级状态").isRequired().values(new HashMap<String, String>() {
        {
            put("to_be_pushed", "待推送");
            put("pushed", "已推送");
            put("upgrading", "升级中");
            put("failed", "升级失败");
            put("success", "升级成功");
        }
    }).isDbIndex().defaultValue("to_be_pushed");
    static Property detail = Property.Text().displayName("详情");
    static Property timeout = Property.DateTime().displayName("超时时间");

}
