/*
 * Defines the net_handler data model, which inherits iiot_cache_model. Its records store the
 * channel they belong to as a model name plus a record id. getChannel resolves those two fields
 * back to the channel record and returns null when either field is blank or the lookup throws.
 */
package com.lanrilor.iiot.apps.net.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
		name = "net_handler",
		parent = "iiot_cache_model",
		type = SDK.Model.ModelType.Data,
		displayName = "网络通讯处理器"
)
public class NetHandler extends Model {

	final static Logger logger = LoggerFactory.getLogger(NetChannel.class);

	static Property flag = Property.String().displayName("通道标识，一般为app名称");

	/**
	 * Together with channel_id, this names the record that getChannel loads; both must be
	 * non-blank for the lookup to run.
	 */
	static Property channel_model_name = Property.String().displayName("通道模型名称");

	static Property channel_id = Property.String().displayName("通道ID");

	//向某个通道发送数据
	public void send(RecordSet rs, byte[] data) {

	}

	//通道接收数据时会回调handler中的回调函数
	public void receive(RecordSet rs, String topic, byte[] buffer) {

	}

	//获取处理器所属的channel
	public RecordSet getChannel(RecordSet rs) {
		// Any exception from reading the fields or from the model lookup and browse is logged and
		// turned into null. Callers therefore get null both for unset fields and for failed
		// lookups.
		try {
			String modelName = rs.getStr("channel_model_name");
			String channelId = rs.getStr("channel_id");
			if (StringUtils.isBlank(modelName) || StringUtils.isBlank(channelId)) {
				return null;
			} else {
				return rs.getMeta().get(modelName).browse(channelId);
			}
		} catch (Exception ex) {
			logger.error("NetHandler服务，getChannel异常:", ex);
			return null;
		}
	}

	/**
	 * 启动handler服务
	 */
	public Boolean start(RecordSet rs) {
		return true;
	}

	/**
	 * 停止handler服务
	 */
	public Boolean stop(RecordSet rs) {
		return true;
	}
}
