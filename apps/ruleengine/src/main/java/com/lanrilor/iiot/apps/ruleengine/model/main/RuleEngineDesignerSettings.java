/*
 * Stores the rule engine flow canvas settings: debugger and editor option maps, switches for the
 * deploy, palette and sidebar menus, and a remote-call flag, with no logic of its own.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_designer_settings",
        type = Model.ModelType.Buss,
        displayName = "规则引擎流程画布设置",
        displayFormat = "{name}")
public class RuleEngineDesignerSettings extends BaseModel<RuleEngineDesignerSettings> {

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineDesignerSettings.class);

	@Property(displayName = "调试器设置", dataType = DataType.MAP, length = 5120)
	private Map<String, Object> debug;

	@Property(displayName = "编辑器设置", dataType = DataType.MAP, length = 5120)
	private Map<String, Object> editor;

	@Property(displayName = "是否启用流程部署菜单")
	@JsonProperty(value = "menu-deploymenu-item-flow")
	private Boolean menu_deploymenu_item_flow;

	@Property(displayName = "是否启用全局部署菜单")
	@JsonProperty(value = "menu-deploymenu-item-full")
	private Boolean menu_deploymenu_item_full;

	@Property(displayName = "是否启用节点部署菜单")
	@JsonProperty(value = "menu-deploymenu-item-node")
	private Boolean menu_deploymenu_item_node;

	@Property(displayName = "是否启用调色板菜单")
	@JsonProperty(value = "menu-menu-item-palette")
	private Boolean menu_menu_item_palette;

	@Property(displayName = "是否启用侧边栏菜单")
	@JsonProperty(value = "menu-menu-item-sidebar")
	private Boolean menu_menu_item_sidebar;

	@Property(displayName = "是否启用远程调用")
	private Boolean telemetryEnabled;


}
