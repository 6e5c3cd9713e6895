package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

/**
 * Field names are capitalised to match the serialised key names.
 */
public class AutoRegisterModel {
    /**
     * 平台分类
     */
	public String DeviceType;
	/**
	 * 组织节点 可不传
	 */
	public String DeviceNode;
	/**
	 * 组织标识 组织平台的唯一标识
	 */
	public String Mark;
	/**
	 * 平台账号 组织平台的账号
	 */
	public String Account;
	/**
	 * 平台密码 组织平台的密码
	 */
	public String Password;
	/**
	 * 所属组织 所属组织的名称
	 */
	public String Group;
	/**
	 * 匹配方式 0为绑定设备标识 1为所有设备
	 */
	public String MatchMode;
	/**
	 * 匹配标识 绑定到的设备标识（采集程序内的设备名称）
	 */
	public String LinkMark;
	/**
	 * 链路标识
	 */
	public String Link;
}
