/*
 * Turns record maps into aggregation model or property metadata by rewriting the map's id into the
 * prefixed final form and tagging the result with the thing app name. Also converts between
 * original and final ids, and from a rule engine id to a model id.
 */
package com.lanrilor.iiot.apps.program.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

public class AggDataUtil {
	
	public static ModelMeta transMap2ModelMeta(Map<String, Object> rec){
		if(!rec.containsKey("id")){
			throw new UserException("必须显式设置id");
		}
		// The caller's map is changed in place, so it carries the final id afterwards, and passing
		// the same map twice adds the prefix twice.
		rec.put("id", transOriginalId2FinalId(rec.get("id")));
		ModelMeta model = DataUtil.transMap2ModelMeta(rec);
		model.setAppName(ProgramConstant.THING_APP_NAME);
		return model;
	}

	public static PropertyMeta transMap2PropertyMeta(Map<String, Object> rec){
		if(!rec.containsKey("id")){
			throw new UserException("必须显式设置id");
		}
		rec.put("id", transOriginalId2FinalId(rec.get("id")));
		PropertyMeta p = DataUtil.transMap2PropertyMeta(rec);
		p.setAppName(ProgramConstant.THING_APP_NAME);
		return p;
	}
	
	/**
	 * 最终的模型Id为：{THING_APP_NAME}.agg.{original_id}，取最后一个.之后的部分作为original_id
	 */
	public static String transFinalId2OriginalId(String final_id){
		// For example "{THING_APP_NAME}.agg.temp" gives "temp", and an original id that itself
		// contains a dot comes back only as its last segment.
		return final_id.substring(final_id.lastIndexOf(".")+1);
	}
	public static String transOriginalId2FinalId(Object original_id){
		return ProgramConstant.THING_APP_NAME + ".agg." + original_id;
	}

	/**
	 * An aggregation's rule engine id is "aggregation_" + its model id.
	 */
	public static String getAggModelIdByRuleEngineId(String ruleEngineId){
		// replaceFirst removes the first occurrence anywhere in the string, not only at the start;
		// "aggregation_m1" gives "m1".
		return ruleEngineId.replaceFirst("aggregation_", "");
	}
}
