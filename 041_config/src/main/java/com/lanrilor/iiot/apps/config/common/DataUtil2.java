/*
 * Turns raw attribute maps into model and property metadata owned by the iiot_thing app. Each
 * turns the map's bare id into a prefixed id before handing the map to the engine's DataUtil.
 * transFinalId2OriginalId reverses that prefixing.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

public class DataUtil2 {
  public static ModelMeta transMap2ModelMeta(Map<String, Object> model){
    // The caller's map is changed in place: its "id" entry is replaced with the prefixed form. A
    // map without "id" throws MetaException before any conversion happens.
    if(model.containsKey("id")){
      model.put("id", transOriginalId2FinalId(model.get("id")));
    }else{
      throw new MetaException("必须显式设置id");
    }
    ModelMeta ret = DataUtil.transMap2ModelMeta(model);
    ret.setAppName(EdgeConfigConstants.THING_APP_NAME);

    return ret;
  }

  public static PropertyMeta transMap2PropertyMeta(Map<String, Object> property){
    if(property.containsKey("id")){
      property.put("id", transOriginalId2FinalId(property.get("id")));
    }else{
      throw new MetaException("必须显式设置id");
    }
    PropertyMeta ret = DataUtil.transMap2PropertyMeta(property);
    ret.setAppName(EdgeConfigConstants.THING_APP_NAME);
    return ret;
  }

  public static String transFinalId2OriginalId(String final_id){
    // Keeps the text after the first dot, so "iiot_thing.pump" gives "pump". With no dot, indexOf
    // gives -1, so the whole string is returned.
    return final_id.substring(final_id.indexOf(".") + 1);
  }

  public static String transOriginalId2FinalId(Object original_id){
    return EdgeConfigConstants.THING_APP_NAME + "."  + original_id;
  }
}
