package com.lanrilor.iiot.apps.messagetransfer.common.message;

import java.util.ArrayList;
import java.util.Map;

/**
 * @Description: 数据对象
 */
public class Entity {

	/**
	 * 消息来源设备ID
	 */
	public String id;

	/**
	 * 自定节点ID
	 */
    public String client_id;

	/**
	 * 属性列表 (Property ID -> (LocalPropertyId -> Value))
	 */
    public Map<String, Map<String, Object>> ps;

	/**
	 * 订阅的属性列表 (QualityType -> (Property ID -> 列表))
	 */
    public Map<String, Map<String, ArrayList<String>>> subps;

	/**
	 * 退订的属性列表
	 */
    public ArrayList<String> unsubps;

	/**
	 * 订单量类型
	 */
    public String ordertype;

	/**
	 * 订单量
	 */
    public String order;

	public String mode;

}
