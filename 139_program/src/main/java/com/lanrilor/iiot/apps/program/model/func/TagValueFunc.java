/*
 * Reads and writes property values of thing entities for script functions. It resolves an entity
 * mark to an entity id, the id to a model id, and the model id plus property name to a custom
 * property id, through calls on other models reached via rs.getMeta(). All plain getters go
 * through getTagValueByType, which takes the current value from a real-time search and every other
 * field from the entity's tag-value record. setTagValue chooses its write path from the property's
 * source code. Debug variants consult a MockScriptParam list first, and the CheckParams methods
 * check argument counts.
 */
package com.lanrilor.iiot.apps.program.model.func;

import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.iiot.apps.program.common.message.Entity;
import com.lanrilor.iiot.apps.program.common.message.Message;
import com.lanrilor.iiot.apps.program.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物实体获取值相关的处理函数
 **/
@SDK.Model(name = "iiot_program_tag_value_func", displayName = "物实体获取值相关的处理函数", type = SDK.Model.ModelType.Data)
public class TagValueFunc extends Model {
	private static final Logger logger = LoggerFactory.getLogger(TagValueFunc.class);

	/**
	 * Previous value comes from the "old_value" column of the tag-value record, not from the
	 * real-time search used for the current value.
	 */
	public Object getPreTagValue(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "old_value");
	}

	public Object getTagValue(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "value");
	}

	public Object getTagQs(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "qs");
	}

	/**
	 * Each timestamp getter differs only in the column name passed, so adding another field means
	 * adding one more wrapper with its column name.
	 */
	public Object getTagTs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "ts");
    }

    public Object getPreTagTs(RecordSet rs, String entityMark, String propertyName) {
	 	return getTagValueByType(rs, entityMark, propertyName, "old_basic_ts");
    }

    public Object getTagCloudTs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "cloud_ts");

    }

    public Object getTagBasicTs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "basic_ts");
    }

	/**
     * @param rs
     * @param entityMark 物标识
     * @param propertyName
     * @param type
     * @return
     */
    private Object getTagValueByType(RecordSet rs, String entityMark, String propertyName, String type) {
        // Blank arguments throw, whereas an unknown mark only yields null below, so callers see an
        // error only for empty input.
        if (StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)) {
            throw new UserException("参数不能为空");
        }

        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);

        if (StringUtils.isBlank(entityId)) {
            return null;
        }

        // The model id must be resolved first because getCustomPropertyId needs both the model id
        // and the property name.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity", new String[0]).call("getModelId", entityId);

        String customPropertyId = (String) rs.getMeta().get("iiot_thing_property", new String[0]).call("getCustomPropertyId", modelId, propertyName);

        // Only "value" uses searchRealData, called with one-element sets for the entity and the
        // property.
        if ("value".equals(type)) {
            List<Map<String, Object>> valueMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property", new String[0]).call("searchRealData", Collections.singleton(entityId), Collections.singleton(customPropertyId));

            if (CollectionUtils.isEmpty(valueMapList)) {
                return null;
            }

            // Only the first returned map is read; if it has no "value" key the result is null.
            return valueMapList.get(0).get("value");
        } else {
            // Any other type is used directly as a column name on the tag-value record, e.g. "qs"
            // returns tagValue.get("qs").
            RecordSet tagValue = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue", new String[0]).call("getTagValue", entityId, customPropertyId);

            // A null or empty tag-value record yields null rather than an exception.
            if (tagValue != null && tagValue.any()) {
                return tagValue.get(type);
            } else {
                return null;
            }
        }
    }



	/**
	 * 修改值
	 *
	 * @param rs
	 * @param entityMark
	 * @param propertyName
	 * @param obj
	 */
	public void setTagValue(RecordSet rs, String entityMark, String propertyName, Object obj) {
        // Unlike the getters, there is no blank check here; a mark that resolves to no id makes
        // the call return with no effect.
        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
		if (entityId == null) {
			return;
		}
		String modelId = (String) rs.getMeta().get("iiot_thing_entity", new String[0]).call("getModelId", entityId);

		String customPropertyId = (String) rs.getMeta().get("iiot_thing_property", new String[0]).call("getCustomPropertyId", modelId, propertyName);

		Filter filterProperty = Filter.equal("entity_id", entityId).and(Filter.equal("custom_property_id", customPropertyId));

		// Looks up the property row for this entity and custom property to read its id and
		// property_source; only the first row returned is used.
		List<Map<String, Object>> properties = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property", new String[0]).call("search", filterProperty, Arrays.asList("id", "name", "property_source"), 1, 0, null);

		// Without a matching row nothing is written and no error is raised.
		if (properties == null || properties.size() == 0) {
			return;
		}
		Map<String, Object> propertyData = properties.get(0);

		// Source "1" builds an update message and hands it to sendOrderToDevice with the client_id
		// and sn carried in the message params.
		if ("1".equals(propertyData.get("property_source"))) {
			Message msg = MessageHelper.getPropertyUpdateMsg(rs, entityId, customPropertyId, obj);
			Entity entity = msg.data.params;
			if (entity == null) {
				return;
			}
			try {
				rs.getMeta().get("iiot_thing_order", new String[0]).call("sendOrderToDevice", entity.client_id, entity.sn, msg);
			} catch (Exception e) {
				logger.error("setTagValue函数执行异常，物标识：{}, 属性:{}, 值:{}", entityMark, customPropertyId, obj, e);
			}

		} else if ("2".equals(propertyData.get("property_source"))) {
			// Source "2" is rejected with an error naming the mark and property id.
			throw new UserException("物标识为" + entityMark + "的逻辑变量" + customPropertyId + "不支持setTagValue函数");
		} else if ("3".equals(propertyData.get("property_source"))) {
			// Source "3" updates the stored real-time value by browsing the property row's id and
			// passing a one-entity list. Any other source value leaves everything unchanged.
			List<String> entityIds = new ArrayList<>();
			entityIds.add(entityId);
			rs.getMeta().get("iiot_thing_property", new String[0]).browse(new String[]{propertyData.get("id").toString()}).call("updateRealtimeValue", entityIds, obj);

		}
	}

	/**
	 * Writes into the mock list instead of storage. An empty or null list, blank arguments or a
	 * null value all return silently.
	 */
	public void setTagValueDebug(RecordSet rs, String entityMark, String propertyName, Object obj, List<MockScriptParam> mockScriptParamList) {
		if (mockScriptParamList == null || mockScriptParamList.size() == 0) {
			return;
		}

		if (StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName) || obj == null) {
			return;
		}

		String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
		String modelId = (String) rs.getMeta().get("iiot_thing_entity", new String[0]).call("getModelId", entityId);
		String customPropertyId = (String) rs.getMeta().get("iiot_thing_property", new String[0]).call("getCustomPropertyId", modelId, propertyName);

		for (MockScriptParam mockScriptParam : mockScriptParamList) {
			// The first entry whose dataType is "1", whose mark matches and whose dataId equals
			// the resolved custom property id receives the value and has wirteFlag set. Later
			// entries are not checked.
			if (("1".equals(mockScriptParam.dataType)) && entityMark.equals(mockScriptParam.entityMark) && customPropertyId.equals(mockScriptParam.dataId)) {
				mockScriptParam.value = obj;
				mockScriptParam.wirteFlag = true;
				return;
			}
		}

		// Reached only when no entry matched, so a debug write requires a matching mock entry.
		throw new UserException("物标识为" + entityMark + ",属性为" + propertyName + "的属性没有设置虚拟赋值");

	}

	/**
	 * 获取值校验参数
	 *
	 * @param rs
	 * @param params
	 */
	public void getTagValueCheckParams(RecordSet rs, List<Object> params) {
		// Counts checked here are 2 for the getters (mark and property name) and 3 for setTagValue
		// (mark, name and value).
		if (params == null) {
			throw new UserException("参数不能为空");
		} else if (params.size() != 2) {
			throw new UserException("参数个数应为2, 当前参数个数为" + params.size());
		}
	}

	/**
	 * 获取前值校验参数
	 *
	 * @param rs
	 * @param params
	 */
	public void getPreTagValueCheckParams(RecordSet rs, List<Object> params) {
		if (params == null) {
			throw new UserException("参数不能为空");
		} else if (params.size() != 2) {
			throw new UserException("参数个数应为2, 当前参数个数为" + params.size());
		}
	}

	/**
	 * 设置值校验参数
	 *
	 * @param rs
	 * @param params
	 */
	public void setTagValueCheckParams(RecordSet rs, List<Object> params) {
		if (params == null) {
			throw new UserException("参数不能为空");
		} else if (params.size() != 3) {
			throw new UserException("参数个数应为3, 当前参数个数为" + params.size());
		}
	}

	/**
	 * 调试用
	 */
	public Object getTagValueDebug(RecordSet rs, String entityMark, String propertyName, List<MockScriptParam> mockScriptParamList) {
		// Unlike setTagValueDebug, blank arguments throw here instead of returning silently.
		if (StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)) {
			throw new UserException("参数不能为空");
		}

		// The custom property id is resolved before the loop because mock entries are matched on
		// it through dataId.
		String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
		String modelId = (String) rs.getMeta().get("iiot_thing_entity", new String[0]).call("getModelId", entityId);
		String customPropertyId = (String) rs.getMeta().get("iiot_thing_property", new String[0]).call("getCustomPropertyId", modelId, propertyName);

		if (mockScriptParamList != null && mockScriptParamList.size() > 0) {
			for (MockScriptParam mockParamItem : mockScriptParamList) {
				// Only entries for which isPropertyParam() is true are considered. The first one
				// matching both mark and property id wins, and its value is returned even if it is
				// null.
				if (mockParamItem.isPropertyParam()) {
					if (entityMark.equals(mockParamItem.entityMark) && customPropertyId.equals(mockParamItem.dataId)) {
						return mockParamItem.value;
					}
				}
			}
		}

		// The stored lookup gets the property name and resolves the custom property id itself.
		return getTagValue(rs, entityMark, propertyName);
	}

	/**
	 * 调试用
	 */
	public Object getPreTagValueDebug(RecordSet rs, String entityMark, String propertyName, List<MockScriptParam> mockScriptParamList) {
		if (StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)) {
			throw new UserException("参数不能为空");
		}

		String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
		String modelId = (String) rs.getMeta().get("iiot_thing_entity", new String[0]).call("getModelId", entityId);
		String customPropertyId = (String) rs.getMeta().get("iiot_thing_property", new String[0]).call("getCustomPropertyId", modelId, propertyName);

		// The same entries serve the current-value debug lookup, so a matched mock makes the
		// previous and current values identical.
		if (mockScriptParamList != null && mockScriptParamList.size() > 0) {
			for (MockScriptParam mockParamItem : mockScriptParamList) {
				if (mockParamItem.isPropertyParam()) {
					if (entityMark.equals(mockParamItem.entityMark) && customPropertyId.equals(mockParamItem.dataId)) {
						return mockParamItem.value;
					}
				}
			}
		}

		// The stored lookup gets the property name and resolves the custom property id itself.
		return getPreTagValue(rs, entityMark, propertyName);
	}

	/**
	 * These debug variants take a List of Map and delegate straight to the stored lookup, so mock
	 * entries never affect quality or timestamp results.
	 */
	public Object getTagQsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockScriptParamList) {
		return getTagQs(rs, entityMark, propertyName);
	}

	public Object getTagTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockScriptParamList) {
		return getTagTs(rs, entityMark, propertyName);
	}

    public Object getPreTagTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockScriptParamList) {
        return getPreTagTs(rs, entityMark, propertyName);
    }

    public Object getTagCloudTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockScriptParamList) {
        return getTagCloudTs(rs, entityMark, propertyName);
    }

    public Object getTagBasicTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockScriptParamList) {
        return getTagBasicTs(rs, entityMark, propertyName);
    }


}
