/*
 * Resolves model metadata in the iiot_thing app from bare ids. Every lookup first sets the "App"
 * argument on the record set's metadata, so that argument stays set on the passed RecordSet after
 * the call. Ids are prefixed through DataUtil2 before lookup.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelUtil {
  private static final Logger logger = LoggerFactory.getLogger(ModelUtil.class);

  /**
   * Resolves in two steps. It finds the model by its prefixed id, then looks it up again by that
   * model's name and returns the second result.
   */
  public static ModelMeta getModelById(RecordSet rs, String modelId) {
    rs.getMeta().addArgument("App", EdgeConfigConstants.THING_APP_NAME);
    modelId = DataUtil2.transOriginalId2FinalId(modelId);
    ModelMeta oldModel = rs.getMeta().get(modelId).getModel();
    if(oldModel == null) {
      return null;
    }
    String oldModelName = oldModel.getName();

    return rs.getMeta().get(oldModelName).getModel();
  }

  /**
   * 按原始ID从iiot_thing应用中获取基础模型元数据
   * @param rs
   * @param modelId
   * @return
   */
  public static ModelMeta getOriginalModelById(RecordSet rs, String modelId) {
    rs.getMeta().addArgument("App", EdgeConfigConstants.THING_APP_NAME);
    modelId = DataUtil2.transOriginalId2FinalId(modelId);
    return (ModelMeta) rs.getMeta().getBaseMeta(modelId);
  }

  /**
   * Walks the "parents" attribute upward, feeding each value back in as a bare id. If A's parent
   * is B and B has a blank parent, the result is [B]. The walk stops early if a model lookup
   * returns null.
   */
  public static List<String> getParentIds(RecordSet rs, String modelId) {
    List<String> parents = new ArrayList<>();
    while(StringUtils.isNotBlank(modelId)) {
      ModelMeta model = getOriginalModelById(rs, modelId);
      if(model == null) {
        return parents;
      }
      String model2 = model.getAttrAsStr("parents");
      if(StringUtils.isNotBlank(model2)) {
        parents.add(model2);
      }
      modelId = model2;
    }
    return parents;
  }
}
