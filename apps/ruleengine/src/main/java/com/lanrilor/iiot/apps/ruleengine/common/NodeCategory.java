/*
 * Holds a node category's display data: identity, name, description, active flag, icon, icon
 * position and background color. Instances come either from explicit values or from a map with
 * snake_case keys, where the color is parsed from comma-separated text. Only the icon position and
 * the color can change after construction, and clone gives the copy its own Color object.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumIconPosition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class NodeCategory implements Cloneable {

    private final String id;

    private final String name;

    private final String description;

    private final Boolean isActive;

    private final String icon;

    private EnumIconPosition iconPosition;

    private Color bgColor;

    public NodeCategory(String id, String name, String description, Boolean isActive, String icon, EnumIconPosition iconPosition, Color bgColor) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isActive = isActive;
        this.icon = icon;
        this.iconPosition = iconPosition;
        this.bgColor = bgColor;
    }

    /**
     * Reads snake_case keys. A missing "is_active" gives false, and a missing string key gives
     * null.
     */
    public NodeCategory(Map<String, Object> nodeCategoryMap) {
        this.id = MapUtils.getString(nodeCategoryMap, "id");
        this.name = MapUtils.getString(nodeCategoryMap, "name");
        this.description = MapUtils.getString(nodeCategoryMap, "description");
        this.isActive = MapUtils.getBooleanValue(nodeCategoryMap, "is_active");
        this.icon = MapUtils.getString(nodeCategoryMap, "icon");
        this.iconPosition = EnumIconPosition.of(MapUtils.getString(nodeCategoryMap, "icon_position"));
        try {
            // bg_color is "r,g,b" text, so "12,34,56" gives Color(12, 34, 56); parts past the
            // third are ignored.
            String bgColorStr = MapUtils.getString(nodeCategoryMap, "bg_color");
            List<Integer> bgColorList = new ArrayList<>(3);
            for (String bgColorItem : bgColorStr.split(",")) {
                bgColorList.add(Integer.parseInt(bgColorItem));
            }
            this.bgColor = new Color(bgColorList.get(0), bgColorList.get(1), bgColorList.get(2));
        } catch (Exception e) {
            // A missing value, a non-integer part (including one with a space after a comma),
            // fewer than three parts or a component outside 0 to 255 all fall back to light grey
            // 230,230,230.
            this.bgColor = new Color(230, 230, 230);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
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

    @Override
    public NodeCategory clone() {
        try {
            NodeCategory nodeCategoryCloned = (NodeCategory) super.clone();
            nodeCategoryCloned.setIconPosition(this.iconPosition);
            // Rebuilding the Color from its RGB int gives the clone an opaque copy of its own
            // instead of a shared reference.
            nodeCategoryCloned.setBgColor(new Color(this.bgColor.getRGB()));
            return nodeCategoryCloned;
        } catch (Exception e) {
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【NodeCategory】实例发生异常", e);
        }
    }

}
