/*
 * Resolves property metadata for a model in a RecordSet's meta, either by property name or by a
 * custom id attribute. Both methods convert the incoming model id with DataUtil2, look the model
 * up, then look it up again under that model's name before searching it, and return null when the
 * first lookup finds no model.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {
	private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

	public static PropertyMeta getProperty(RecordSet rs, String model_id, String property_name) {
		String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
		ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();
		if (model != null) {
			String name = model.getName();
			// The property search runs on the meta entry keyed by the model's name, not the one
			// keyed by the converted id.
			model = rs.getMeta().get(name).getModel();
		} else {
			logger.error("找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
			return null;
		}
		return model.getProperty(property_name);
	}

	public static PropertyMeta getPropertyById(RecordSet rs, String model_id, String property_id) {
		model_id = DataUtil2.transOriginalId2FinalId(model_id);
		ModelMeta model = rs.getMeta().get(model_id).getModel();
		if (model != null) {
			String name = model.getName();
			model = rs.getMeta().get(name).getModel();
		} else {
			return null;
		}
		String id;
		PropertyMeta result = null;
		Collection<PropertyMeta> properties = model.getProperties();
		for (PropertyMeta property : properties) {
			id = property.getAttrAsStr(RuleEngineConstant.CUSTOM_PROPERTY_ID);
			// Properties lacking the custom id attribute never match; the first match in iteration
			// order wins.
			if (property_id.equals(id)) {
				result = property;
				break;
			}
		}
		// Null when no property carries the requested id.
		return result;
	}
}
