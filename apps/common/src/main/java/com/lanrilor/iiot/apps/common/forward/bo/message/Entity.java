/*
 * Describes one model entry with id, mode, group, the subps and unsubps collections, a ps map of
 * property maps per group, old_value and business_id; MessageHelper's parser sets only id and ps.
 */
package com.lanrilor.iiot.apps.common.forward.bo.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {

	public String id;

	public String mode;

	public String group;

	public Map<String, Map<String, ArrayList<String>>> subps;

	public ArrayList<String> unsubps;

	/**
	 * value是单个group下的所有属性:"ps":{"company":{"qs":{"company_update_user_id":1,"company_id":1,"company_name":1}}}
	 */
	public Map<String, Map<String, Object>> ps;

	public Map<String, Object> old_value;

    public String business_id;

}
