/*
 * Declares the iiot_dataflow_draft model, the editable copy of a flow stored under the same id as
 * its iiot_dataflow record. It repeats the flow's fields and adds the main program fields, which
 * release copies onto the rule engine and getFlow returns for the draft view.
 */
package com.lanrilor.iiot.apps.flow.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

@Model(name = "iiot_dataflow_draft", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "连接流管理草稿")
public class DataflowDraft extends BaseModel<DataflowDraft> {

    @Property(displayName = "连接流名称", length = 128)
    @Validate.NotBlank
    private String name;

    @Property(displayName = "描述", length = 500)
    private String description;

    /**
     * Unlike the flow's field, this one has no selection dictionary or default.
     */
    @Property(displayName = "运行状态")
    private String run_status;

    @Property(displayName = "启用状态", dataType = DataType.STRING)
    @Validate.NotBlank
    private String is_enable;

    @Property(displayName = "标签", length = 2580)
    private String label;

    @Property(displayName = "分组", length = 2048, dataType = DataType.LIST)
    @Validate.NotBlank
    private String group_id;

    @Property(displayName = "规则引擎id", length = 100, dataType = DataType.STRING)
    private String rule_engine_id;

    @Property(displayName = "规则类型", length = 100, dataType = DataType.STRING)
    private String rule_engine_type;

    @Property(displayName = "规则名称", length = 100, dataType = DataType.STRING)
    private String rule_engine_name;

    /**
     * Defaults to "1", the same value getFlow shows when this is blank.
     */
    @Property(displayName = "主程序", dataType = DataType.STRING, defaultValue = "1")
    private String main_program;

    @Property(displayName = "主程序表达式", dataType = DataType.TEXT)
    private String main_program_expression;

    /**
     * Declared as OBJECT data while held in a Java String.
     */
    @Property(displayName = "主程序脚本", dataType = DataType.OBJECT)
    private String main_program_script;

    @Property(displayName = "同步配置名称", dataType = DataType.STRING)
    private String mqtt_forward_config_id;

    /**
     * release copies both forward config ids to the rule engine and the live flow.
     */
    @Property(displayName = "同步配置名称", dataType = DataType.STRING)
    private String rabbitmq_forward_config_id;
}
