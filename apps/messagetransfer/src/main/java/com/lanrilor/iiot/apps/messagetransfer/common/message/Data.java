package com.lanrilor.iiot.apps.messagetransfer.common.message;

import java.util.ArrayList;

/**
 * @Description: 数据体
 */
public class Data {

	/**
	 * 类型
	 */
	public String type;

	/**
	 * 数据
	 */
	public ArrayList<Entity> models;

	/**
	 * 字符串格式值
	 */
	public String value;

}
