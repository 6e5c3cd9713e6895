/*
 * Top-level protocol envelope; @JSONType fixes fastjson's output field order to seq, ts, reporter,
 * type, data.
 */
package com.lanrilor.iiot.apps.common.forward.bo.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = { "seq", "ts", "reporter", "type", "data" })
public class Message {
	public Long seq;
	public Long ts;
	public String reporter;
	public String type;
	public Data data;
}
