/*
 * Supplies fixed definitions for the two built-in system tags, System_IsOnLine and
 * System_WorkState. isSmdcSystemTag checks a name against them. getSystemTagJson returns the
 * matching definition parsed into a map, or null for any other name.
 */
package com.lanrilor.iiot.apps.config.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class SmdcSysTagUtils {
  public static Boolean isSmdcSystemTag(String tagName) {
    // Null input is false, because the literal is the receiver of equals.
    return Boolean.valueOf((("System_IsOnLine".equals(tagName)) || ("System_WorkState".equals(tagName))));
  }

  public static Map<String, Object> getSystemTagJson(String tagName) {
    Map<String, Object> map;
    String str = null;
    if ("System_IsOnLine".equals(tagName)) {
      str = getSystemIsOnLineStr();
    } else if ("System_WorkState".equals(tagName)) {
      str = getSystemWorkStateStr();
    }
    if (str == null) {
      return null;
    }
    // The JSON is parsed again on each call, so every caller gets its own map and may modify it
    // without affecting others.
    map = (Map<String, Object>) JSONObject.parseObject(str, Map.class);
    return map;
  }

  public static String getSystemIsOnLineStr() {
    // Boolean tag template. Its Name field must stay equal to the literal checked in
    // isSmdcSystemTag.
    return "{\n          \"ClassType\": \"BoolIOTag\",\n          \"Address\": {\n            \"BitNo\": \"\",\n            \"Length\": 1,\n            \"RwMode\": 1,\n            \"Cycle\": 500\n          },\n          \"LinkTagFullName\": \"\",\n          \"ReadWriteMode\": 1,\n          \"TagType\": 2,\n          \"Name\": \"System_IsOnLine\",\n          \"Description\": \"true:Online false:Offline\"\n        }";
  }

  public static String getSystemWorkStateStr() {
    // Int32 tag template. The empty ValueTable object parses to an empty map.
    return "{\n          \"ClassType\": \"Int32IOTag\",\n          \"MaxValue\": 6,\n          \"ValueTable\": {},\n          \"Address\": {\n            \"BitNo\": \"\",\n            \"Length\": 1,\n            \"DataType\": 10,\n            \"RwMode\": 1,\n            \"Cycle\": 500\n          },\n          \"LinkTagFullName\": \"\",\n          \"ReadWriteMode\": 1,\n          \"TagType\": 2,\n          \"Name\": \"System_WorkState\",\n          \"Description\": \"0:UKnown 1:Running 2:Standby 3:Fault 4:Off\"\n        }";
  }
}
