/*
 * Builds route menu IDs by adding a fixed prefix to the given ID.
 */
package com.lanrilor.iiot.apps.datafabric.common;

/**
 * 菜单工具
 */
public class MenuUtils {
	//生成新路由菜单ID
	public static String getRouteMenuId(String menuId){
		return "iot_datafabric_" + menuId;
	}
}
