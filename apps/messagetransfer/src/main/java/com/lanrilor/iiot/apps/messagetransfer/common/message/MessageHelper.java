/*
 * Builds the outgoing protocol messages: a fixed Pong reply, plus Message objects for data
 * reports, subscribe responses and unsubscribe responses. Each Message builder stamps a new
 * sequence number from UniqueIdGenerator's shared counter and the current time in milliseconds,
 * sets reporter to "iiot", and wraps its payload in a Data body.
 */
package com.lanrilor.iiot.apps.messagetransfer.common.message;

import com.lanrilor.iiot.apps.messagetransfer.common.UniqueIdGenerator;

import java.util.ArrayList;

/**
 * @Description: 消息帮助类
 */
public class MessageHelper {

	/**
	 * Returned as fixed JSON text rather than a Message object, so it carries no seq or ts.
	 */
	public static String getPongMessage() {
		return "{\"reporter\":\"iiot\",\"type\":\"Pong\"}";
	}

	public static Message getReportDataMessage(ArrayList<Entity> models) {
		Message message = new Message();
		message.seq = (long) UniqueIdGenerator.getId();
		message.ts = System.currentTimeMillis();
		message.reporter = "iiot";
		message.type = "DataReport";
		Data data = new Data();
		data.type = "ReportData";
		data.models = models;
		message.data = data;
		return message;
	}

	public static Message getSubscribeResponse(ArrayList<Entity> models) {
		Message message = new Message();
		message.seq = (long) UniqueIdGenerator.getId();
		message.ts = System.currentTimeMillis();
		message.reporter = "iiot";
		message.type = "Subscribe";
		Data data = new Data();
		data.type = "Response";
		data.models = models;
		message.data = data;
		return message;
	}

	public static Message getUnSubResponse(boolean isSuccess) {
		Message message = new Message();
		message.seq = (long) UniqueIdGenerator.getId();
		message.ts = System.currentTimeMillis();
		message.reporter = "iiot";
		message.type = "UnSubscribe";
		Data data = new Data();
		data.type = "Response";
		data.value = Boolean.toString(isSuccess);
		message.data = data;
		return message;
	}

}
