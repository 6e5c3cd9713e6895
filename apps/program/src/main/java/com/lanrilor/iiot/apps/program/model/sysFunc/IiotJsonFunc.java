/*
 * Exposes fastjson serialization and parsing through one shared instance; callers get it from
 * getInstance, and each method delegates straight to a static JSONObject call.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;
import java.util.Map;

@Model(
    name = "iiot_program_iiot_json_func",
    displayName = "用户编程JSON函数",
    type = Model.ModelType.Data
)
public class IiotJsonFunc extends BaseModel<IiotJsonFunc> {

  /**
   * The JVM initializes this holder only on the first getInstance call, so INSTANCE is created
   * once and lazily.
   */
  private static class IiotJsonFuncHolder extends BaseModel<IiotJsonFuncHolder> {
    private static final IiotJsonFunc INSTANCE = new IiotJsonFunc();
  }

  public static IiotJsonFunc getInstance() {
    return IiotJsonFuncHolder.INSTANCE;
  }

  public String toJsonString(Map<String, Object> valueMap) {
    return JSONObject.toJSONString(valueMap);
  }

  public Map parseMap(String valueStr) {
    return JSONObject.parseObject(valueStr, Map.class);
  }

  /**
   * Parsed as a raw List, so the elements are not checked against Map here.
   */
  public List<Map<String, Object>> parseList(String valueStr) {
    return JSONObject.parseObject(valueStr, List.class);
  }

  @SuppressWarnings("unchecked")
  public <T> T parseObject(String valueStr, Class<T> clazz) {
    return JSONObject.parseObject(valueStr, clazz);
  }
}
