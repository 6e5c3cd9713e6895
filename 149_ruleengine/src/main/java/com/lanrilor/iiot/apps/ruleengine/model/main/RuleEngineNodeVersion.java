/*
 * Declares the business model iiot_ruleengine_node_version, with isAutoLog set to Bool.True,
 * holding one saved version of a flow node. A row ties a node id to a rule engine version id and
 * carries a numeric version, a status from EnumVersionStatus and a copy of the node's name, group,
 * type, description, active flag, settings, extension text and output wires. The class has no
 * methods, so every rule here is expressed through property settings.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点版本
 */
@SDK.Model(name = "iiot_ruleengine_node_version",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "规则引擎流程节点历史版本",
        displayFormat = "{name}")
public class RuleEngineNodeVersion extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeVersion.class);

    /**
     * Both ids in this block are required and flagged isDbIndex.
     */
    static Property rule_engine_version_id = Property.String()
            .length(64)
            .isRequired()
            .displayName("规则引擎版本ID")
            .isDbIndex();
    static Property node_id = Property.String()
            .length(64)
            .isRequired()
            .displayName("节点ID")
            .isDbIndex();

    /**
     * Numeric Long, not the dotted string used by RuleEngineNodeType.version.
     */
    static Property version = Property.Long()
            .isRequired()
            .displayName("版本");
    /**
     * Status codes come from EnumVersionStatus.toMap(), and a row starts as DESIGNING unless
     * another code is given.
     */
    static Property version_status = Property.Enum()
            .length(16)
            .isRequired()
            .displayName("版本状态")
            .values(EnumVersionStatus.toMap())
            .defaultValue(EnumVersionStatus.DESIGNING.getCode());
    static Property name = Property.String()
            .length(128)
            .isRequired()
            .displayName("节点名称");
    static Property group_id = Property.String()
            .length(128)
            .displayName("组id");
    static Property type_id = Property.String()
            .length(64)
            .isRequired()
            .displayName("节点类型");
    static Property description =
            Property.String()
                    .length(500)
                    .displayName("节点描述");
    /**
     * Required but defaulted to true, so a row created without a value still gets one.
     */
    static Property is_active = Property.Boolean().isRequired()
            .displayName("节点是否启用")
            .defaultValue(true);
    /**
     * extensions is optional Text while settings below is required Text; neither sets a length.
     */
    static Property extensions = Property.Text()
            .displayName("节点扩展信息");
    static Property settings = Property.Text()
            .isRequired()
            .displayName("节点配置项");
    /**
     * A List property whose element class is List, with length 4096.
     */
    static Property wires = Property.List(List.class)
            .length(4096)
            .displayName("节点输出连线");

}
