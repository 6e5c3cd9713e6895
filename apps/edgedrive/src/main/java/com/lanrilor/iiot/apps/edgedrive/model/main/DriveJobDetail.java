/*
 * Holds one row per thing entity in a drive upgrade job. DriveJob creates each row in the
 * to_be_pushed status, with copies of the drive's version fields and the job's upgrade mode.
 * DriveJob also counts these rows by status for its statistics and treats success and failed as
 * finished when it decides whether to close the job.
 */
package com.lanrilor.iiot.apps.edgedrive.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.CascadeType;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.JoinColumn;
import com.lanrilor.snest.sdk.annotation.orm.ManyToOne;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

@Model(name = "iiot_edge_drive_job_detail", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "驱动任务详情模型")
public class DriveJobDetail extends BaseModel<DriveJobDetail> {

    /**
     * Deleting the referenced drive cascades to its detail rows.
     */
    @ManyToOne(displayName = "驱动管理", cascade = CascadeType.DELETE, targetModel = "iiot_edge_drive")
    @JoinColumn(name = "drive_id", referencedProperty = "id")
    @Validate.NotBlank
    private Drive drive_id;

    /**
     * targetModel points this link at the job model, and deleting a job cascades to its details.
     */
    @ManyToOne(displayName = "驱动任务", cascade = CascadeType.DELETE, targetModel = "iiot_edge_drive_job")
    @JoinColumn(name = "job_id", referencedProperty = "id")
    @Validate.NotBlank
    private Drive job_id;

    @Property(displayName = "物实体")
    @Validate.NotBlank
    private String thing_entity;

    @Property(displayName = "物实体名称")
    @Validate.NotBlank
    private String thing_entity_name;

    /**
     * DriveJob fills this with the drive's running dll version at the moment the job is created.
     */
    @Property(displayName = "驱动版本号", length = 128)
    private String version;

    /**
     * DriveJob's statistics count exactly these five values, and success and failed are the two
     * end states that checkAllEntitiesUpgraded counts as finished.
     */
    @Property(displayName = "升级状态", defaultValue = "to_be_pushed")
    @Selection(values = {
            @Option(label = "待推送", value = "to_be_pushed"),
            @Option(label = "已推送", value = "pushed"),
            @Option(label = "升级中", value = "upgrading"),
            @Option(label = "升级失败", value = "failed"),
            @Option(label = "升级成功", value = "success")
    })
    private String status;

    @Property(displayName = "详情", length = 1024)
    private String detail;

    @Property(displayName = "超时时间", dataType = DataType.DATE_TIME)
    private String timeout;

    @Property(displayName = "配置文件版本号")
    private String config_version;
    @Property(displayName = "运行时dll版本号")
    private String running_dll_version;
    @Property(displayName = "开发时dll版本号")
    private String dev_dll_version;

    /**
     * Copied from the owning job when the detail is created.
     */
    @Property(displayName = "升级模式", defaultValue = "manual_confirmation")
    @Selection(values = {
            @Option(label = "静默升级", value = "silent_upgrade"),
            @Option(label = "手动确认", value = "manual_confirmation")
    })
    private String upgrade_mode;
}
