/*
 * Resolves aggregation models from the record set's metadata by their original ids, and builds
 * aggregate model names and ids by joining parts with underscores.
 */
package com.lanrilor.iiot.apps.program.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggModelUtil {
	private static final Logger logger = LoggerFactory.getLogger(AggModelUtil.class);
	
	public static ModelMeta getModelById(RecordSet rs, String id){
		// The App argument is set on the record set's metadata before each lookup.
		rs.getMeta().addArgument("App", ProgramConstant.THING_APP_NAME);
		id= AggDataUtil.transOriginalId2FinalId(id);
		// Two lookups: the final id finds a model, then that model's name is looked up again; null
		// if the first finds nothing.
		ModelMeta result = rs.getMeta().get(id).getModel();
		if(result == null){
            return null;
        }
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
	}
	
	public static ModelMeta getModelByOriginId(RecordSet rs, String id){
		rs.getMeta().addArgument("App", ProgramConstant.THING_APP_NAME);
		id= AggDataUtil.transOriginalId2FinalId(id);
		// Unlike getModelById, this returns the base metadata for the final id without the second
		// lookup by name.
		return rs.getMeta().getBaseMeta(id);
	}

	public static String getAggModelName(String modelName, String aggName, String entityId) {
		// A null, empty or whitespace-only entity id drops the last part, so ("m", "avg", "")
		// gives "m_avg" and ("m", "avg", "e1") gives "m_avg_e1".
		if (StringUtils.isBlank(entityId)) {
			return modelName + "_" + aggName;
		}
		return modelName + "_" + aggName + "_" + entityId;
	}

	public static String getAggModelId(String modelId, String aggRuleId, String entityId) {
		if (StringUtils.isBlank(entityId)) {
			return modelId + "_" + aggRuleId;
		}
		return modelId + "_" + aggRuleId + "_" + entityId;
	}
}
