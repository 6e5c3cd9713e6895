/*
 * Records a runtime dll version for an entity and drive; DriveJob matches this version against a
 * job's wait_upgrade_version to find the entities to upgrade.
 */
package com.lanrilor.iiot.apps.edgedrive.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

@Model(name = "iiot_edge_drive_job_history", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "驱动任务升级历史详情")
public class DriveJobHistory extends BaseModel {

    @Property(displayName = "实体ID")
    private String entity_id;
    @Property(displayName = "升级运行时dll版本号")
    private String version;
    @Property(displayName = "驱动ID")
    private String drive_id;
}
