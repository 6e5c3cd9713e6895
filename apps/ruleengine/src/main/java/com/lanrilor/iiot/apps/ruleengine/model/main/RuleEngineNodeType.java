/*
 * Declares the persisted node type model, a set of annotated fields with no methods of its own.
 * Each type belongs to one category through category_id. The category search loads types by that
 * field and sorts them by category_id then sequence, so these two fields decide which category
 * lists a type and in what position.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎节点类型
 */
@Model(name = "iiot_ruleengine_node_type", type = Model.ModelType.Buss, displayName = "规则引擎流程节点类型", displayFormat = "{name}")
public class RuleEngineNodeType extends BaseModel<RuleEngineNodeType> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeType.class);

    /**
     * Sort key within a category when types are loaded for the category search.
     */
    @Property(displayName = "节点类型排序号", dataType = DataType.INTEGER)
    private Integer sequence;

    @Property(displayName = "节点类型名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String name;

    /**
     * Required; holds the id of the owning category and is matched against category ids to group
     * types.
     */
    @Property(displayName = "节点类别", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String category_id;

    @Property(displayName = "节点类型标签", dataType = DataType.STRING, length = 1024)
    private String label;

    @Property(displayName = "节点类型描述", dataType = DataType.STRING, length = 500)
    private String description;

    /**
     * Free-form key/value data stored as an object, with a declared length of 20480.
     */
    @Property(displayName = "节点类型扩展信息", dataType = DataType.OBJECT, length = 20480)
    private Map<String, Object> extensions;

    @Property(displayName = "节点类型是否启用", defaultValue = "1")
    private Boolean is_active;

    @Property(displayName = "节点类型图标", dataType = DataType.STRING, length = 1024)
    private String icon;

    /**
     * Only LEFT or RIGHT are offered as options, and LEFT is the default.
     */
    @Property(displayName = "节点类型图标位置", dataType = DataType.SELECTION, length = 16, defaultValue = "LEFT")
    @Selection(values = {
            @Option(label = "左侧", value = "LEFT"),
            @Option(label = "右侧", value = "RIGHT")
    })
    private String icon_position;

    @Property(displayName = "节点类型背景颜色", dataType = DataType.STRING, length = 16)
    private String bg_color;

    /**
     * Kept as a string that defaults to "1.0.0".
     */
    @Property(displayName = "节点类型版本", dataType = DataType.STRING, length = 16, defaultValue = "1.0.0")
    private String version;

    /**
     * Both connection flags default to "0", so a new type allows neither input nor output unless
     * they are set.
     */
    @Property(displayName = "节点类型是否允许输入", defaultValue = "0")
    private Boolean is_input_allowed;

    @Property(displayName = "节点类型是否允许输出", defaultValue = "0")
    private Boolean is_output_allowed;
}
