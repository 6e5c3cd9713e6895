/*
 * Declares the persisted model for a historical snapshot of one flow node, with auto-logging
 * turned on for the model. Each record ties a node_id to a rule_engine_version_id, both required
 * and indexed. It also keeps the node's name, type, settings and output wires for that version.
 * There are no methods; storage and validation come from the annotations.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_node_version", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "规则引擎流程节点历史版本", displayFormat = "{name}")
public class RuleEngineNodeVersion extends BaseModel<RuleEngineNodeVersion> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeVersion.class);

    /**
     * Indexed, as is node_id, so the snapshots of one node or of one engine version can be looked
     * up by that id.
     */
    @Property(displayName = "节点所属规则引擎版本ID", dataType = DataType.STRING, length = 64, dbIndex = true)
    @Validate.NotBlank
    private String rule_engine_version_id;

    @Property(displayName = "节点ID", dataType = DataType.STRING, length = 64, dbIndex = true)
    @Validate.NotBlank
    private String node_id;

    /**
     * A numeric version held as a Long, unlike the string version on node types.
     */
    @Property(displayName = "版本号", dataType = DataType.LONG)
    private Long version;

    /**
     * Status of this version, offered as one of designing, executing, stopped or end.
     */
    @Property(displayName = "版本状态", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {
            @Option(label = "配置中", value = "designing"),
            @Option(label = "运行中", value = "executing"),
            @Option(label = "已停用", value = "stopped"),
            @Option(label = "已结束", value = "end")
    })
    private String version_status;

    @Property(displayName = "节点名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String name;

    @Property(displayName = "节点组别", dataType = DataType.STRING, length = 128)
    private String group_id;

    /**
     * Required id of the node's type.
     */
    @Property(displayName = "节点类型", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String type_id;

    @Property(displayName = "节点描述", dataType = DataType.STRING, length = 500)
    private String description;

    /**
     * A primitive boolean, so unlike the Boolean flags on categories and types it can never be
     * null.
     */
    @Property(displayName = "节点是否启用", defaultValue = "1")
    private boolean is_active;

    @Property(displayName = "节点扩展信息", dataType = DataType.OBJECT)
    private Map<String, Object> extensions;

    /**
     * Required configuration map, with a declared length of 20480.
     */
    @Property(displayName = "节点配置项", dataType = DataType.OBJECT, length = 20480)
    @Validate.NotBlank
    private Map<String, Object> settings;

    /**
     * Output connections as a nested list of strings, with a declared length of 4096.
     */
    @Property(displayName = "节点输出连线", dataType = DataType.LIST, length = 4096)
    private List<List<String>> wires;

}
