/*
 * Rewrites ids for thing models with the iiot_thing prefix, converting between original and final
 * ids and turning a record map into model metadata.
 */
package com.lanrilor.iiot.apps.program.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.Map;

public class DataUtil2 {
	public static ModelMeta transMap2ModelMeta(Map<String, Object> rec){
		if(!rec.containsKey("id")){
			throw new UserException("必须显式设置id");
		}
		// The caller's map is changed in place to hold the final id.
		rec.put("id", transOriginalId2FinalId(rec.get("id")));
		return DataUtil.transMap2ModelMeta(rec);
	}

	/**
	 * 最终的模型Id为：iiot_thing.{original_id}，取第一个.之后的部分作为original_id
	 */
	public static String transFinalId2OriginalId(String final_id){
		// Cuts at the first dot, so "iiot_thing.a.b" gives "a.b", and a string with no dot comes
		// back whole.
		return final_id.substring(final_id.indexOf(".")+1);
	}
	public static String transOriginalId2FinalId(Object original_id){
		return "iiot_thing."+original_id;
	}
}
