/*
 * Same envelope and fastjson field order as Message, but its body is a Data2 holding Entity2
 * models.
 */
package com.lanrilor.iiot.apps.common.forward.bo.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = { "seq", "ts", "reporter", "type", "data" })
public class Message2 {
	public Long seq;
	public Long ts;
	public String reporter;
	public String type;
	public Data2 data;
}
