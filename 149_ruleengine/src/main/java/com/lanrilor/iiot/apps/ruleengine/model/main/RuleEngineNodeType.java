/*
 * Declares the business model iiot_ruleengine_node_type, whose records describe kinds of
 * rule-engine flow nodes. Each record holds a required name and category reference, an ordering
 * number, label and description text, icon and colour styling, a version string and flags for
 * input and output. Each static Property is a field definition built with a fluent builder, and
 * the class has no methods of its own.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumIconPosition;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_node_type",
        type = SDK.Model.ModelType.Buss,
        displayName = "规则引擎流程节点类型",
        displayFormat = "{name}")
public class RuleEngineNodeType extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeType.class);

    /**
     * Ordering key inside a category: RuleEngineNodeCategory.searchWithType sorts attached types
     * by category_id, then by sequence.
     */
    static Property sequence = Property.Integer()
            .displayName("节点类型排序号");
    static Property name = Property.String()
            .length(128)
            .isRequired()
            .displayName("节点类型名称");
    /**
     * Holds the id of an iiot_ruleengine_node_category record, and searchWithType groups types on
     * this value.
     */
    static Property category_id = Property.String()
            .length(64)
            .isRequired()
            .displayName("节点类别");
    static Property label = Property.String()
            .length(1024)
            .displayName("节点类型标签");
    static Property description = Property.String()
            .length(500)
            .displayName("节点类型描述");
    /**
     * Stored as a Map property with length 20480, unlike the Text extensions on
     * RuleEngineNodeVersion.
     */
    static Property extensions = Property.Map()
            .length(20480)
            .displayName("节点类型扩展信息");
    static Property is_active = Property.Boolean()
            .displayName("节点类型是否启用")
            .defaultValue(true);
    static Property icon = Property.String()
            .length(1024)
            .displayName("节点类型图标");
    /**
     * Allowed codes come from EnumIconPosition.toMap(), and a new record defaults to the code of
     * LEFT.
     */
    static Property icon_position = Property.Enum()
            .length(16)
            .displayName("节点类型图标位置")
            .values(EnumIconPosition.toMap())
            .defaultValue(EnumIconPosition.LEFT.getCode());
    static Property bg_color = Property.String()
            .length(16)
            .displayName("节点类型背景颜色");
    /**
     * Dotted string with default "1.0.0", while RuleEngineNodeVersion.version is a Long.
     */
    static Property version = Property.String()
            .length(16)
            .displayName("节点类型版本")
            .defaultValue("1.0.0");
    /**
     * Input and output flags both default to false, so a new type allows neither until set.
     */
    static Property is_input_allowed = Property.Boolean()
            .displayName("节点类型是否允许输入")
            .defaultValue(false);
    static Property is_output_allowed = Property.Boolean()
            .displayName("节点类型是否允许输出")
            .defaultValue(false);

}
