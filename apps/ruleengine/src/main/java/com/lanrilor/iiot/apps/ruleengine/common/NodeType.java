/*
 * Describes one rule-engine node type, built either from explicit values or from a database row
 * given as a map, and can deep-copy itself. The map constructor turns each column into a typed
 * field. It parses the extensions JSON text and an "r,g,b" background-colour string, falling back
 * to an empty map or light gray when those can't be read. Identity and display fields are final,
 * while category, extensions, icon position and background colour have setters. clone uses those
 * setters to give the copy its own mutable parts.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumIconPosition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 节点类型信息
 *
 */
public class NodeType implements Cloneable {

    /**
     * 节点ID
     */
    private final String id;
    /**
     * 节点name
     */
    private final String name;
    /**
     * 节点类目
     */
    private NodeCategory category;
    /**
     * 节点显示名称
     */
    private final String label;
    /**
     * 节点说明
     */
    private final String description;
    /**
     * 节点扩展信息
     */
    private Map<String, Object> extensions;
    /**
     * 状态：是否激活使用
     */
    private final boolean isActive;
    /**
     * 节点展示图标
     */
    private final String icon;
    /**
     * 节点展示图标位置
     */
    private EnumIconPosition iconPosition;
    /**
     * 节点展示图标背景色
     */
    private Color bgColor;
    /**
     * 版本
     */
    private final String version;
    /**
     * 是否允许输入
     */
    private final boolean isInputAllowed;
    /**
     * 是否允许输出
     */
    private final boolean isOutputAllowed;

    public NodeType(String id,
                    String name,
                    NodeCategory category,
                    String label,
                    String description,
                    Map<String, Object> extensions,
                    Boolean isActive,
                    String icon,
                    EnumIconPosition iconPosition,
                    Color bgColor,
                    String version,
                    boolean isInputAllowed,
                    boolean isOutputAllowed) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.label = label;
        this.description = description;
        this.extensions = extensions;
        this.isActive = isActive;
        this.icon = icon;
        this.iconPosition = iconPosition;
        this.bgColor = bgColor;
        this.version = version;
        this.isInputAllowed = isInputAllowed;
        this.isOutputAllowed = isOutputAllowed;
    }

    /**
     * Missing keys leave the string fields null and the three flags false, since
     * MapUtils.getBooleanValue returns false for an absent key.
     */
    public NodeType(Map<String, Object> nodeTypeMap) {
        this.id = MapUtils.getString(nodeTypeMap, "id");
        this.name = MapUtils.getString(nodeTypeMap, "name");
        this.category = new NodeCategory(MapUtils.getMap(nodeTypeMap, "category"));

        this.label = MapUtils.getString(nodeTypeMap, "label");
        this.description = MapUtils.getString(nodeTypeMap, "description");

        try {
            // A blank or missing string gives an empty map; text that can't be read as a JSON
            // object is caught below and also ends as an empty map.
            String extensionsJsonStr = MapUtils.getString(nodeTypeMap, "extensions");
            this.extensions = StringUtils.isNotBlank(extensionsJsonStr) ? RuleEngineConstant.OBJECT_MAPPER.readValue(extensionsJsonStr, new TypeReference<Map<String, Object>>() {
            }) : new HashMap<>();
        } catch (Exception e) {
            this.extensions = new HashMap<>();
        }

        this.isActive = MapUtils.getBooleanValue(nodeTypeMap, "is_active");
        this.icon = MapUtils.getString(nodeTypeMap, "icon");
        this.iconPosition = EnumIconPosition.of(MapUtils.getString(nodeTypeMap, "icon_position"));

        // 特殊转换，因数据库字段是字符串表示，需要转换为 Color 对象
        try {
            // Expects "r,g,b" with no spaces: "64,128,255" becomes Color(64, 128, 255), and parts
            // after the third are ignored. A null string, a part like " 128", fewer than three
            // parts or a value outside 0 to 255 throws and lands on the fallback.
            String bgColorStr = MapUtils.getString(nodeTypeMap, "bg_color");
            List<Integer> bgColorList = new ArrayList<>(3);
            for (String bgColorItem : bgColorStr.split(",")) {
                bgColorList.add(Integer.parseInt(bgColorItem));
            }
            this.bgColor = new Color(bgColorList.get(0), bgColorList.get(1), bgColorList.get(2));
        } catch (Exception e) {
            // Light gray fallback used for every parse failure above.
            this.bgColor = new Color(230, 230, 230);
        }

        this.version = MapUtils.getString(nodeTypeMap, "version");

        this.isInputAllowed = MapUtils.getBooleanValue(nodeTypeMap, "is_input_allowed");
        this.isOutputAllowed = MapUtils.getBooleanValue(nodeTypeMap, "is_output_allowed");
    }

    /**
     * 获取节点ID
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public NodeCategory getCategory() {
        return category;
    }

    public void setCategory(NodeCategory category) {
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public Boolean getActive() {
        return isActive;
    }

    public String getIcon() {
        return icon;
    }

    public EnumIconPosition getIconPosition() {
        return iconPosition;
    }

    public void setIconPosition(EnumIconPosition iconPosition) {
        this.iconPosition = iconPosition;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public void setBgColor(Color bgColor) {
        this.bgColor = bgColor;
    }

    public String getVersion() {
        return version;
    }

    public boolean getInputAllowed() {
        return isInputAllowed;
    }

    public boolean getOutputAllowed() {
        return this.isOutputAllowed;
    }

    @Override
    public NodeType clone() {
        try {
            // super.clone copies every field by reference. The immutable strings and flags can be
            // shared, but category, extensions and bgColor are replaced below so that edits to the
            // copy don't reach the original.
            NodeType nodeTypeCloned = (NodeType) super.clone();
            // 可变属性重新包装为新实例
            nodeTypeCloned.setCategory(this.category.clone());

            // Only a non-empty map is copied; when extensions is empty or null, the clone keeps
            // the original's reference. The copy is shallow, so values nested inside the map are
            // still shared.
            if (MapUtils.isNotEmpty(this.extensions)) {
                nodeTypeCloned.setExtensions(new HashMap<>(this.extensions));
            }

            nodeTypeCloned.setIconPosition(this.iconPosition);
            // Rebuilt from the packed RGB int, giving an equal but separate Color.
            nodeTypeCloned.setBgColor(new Color(this.bgColor.getRGB()));

            return nodeTypeCloned;
        } catch (Exception e) {
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【NodeType】实例发生异常", e);
        }
    }

}
