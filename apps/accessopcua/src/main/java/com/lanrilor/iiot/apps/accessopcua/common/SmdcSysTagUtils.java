/*
 * Recognises two built-in virtual tags by exact name and supplies a fixed definition for each,
 * either as JSON text or as a parsed map. getSystemTagJson picks the text by name and parses it
 * with fastjson. The name checks in isSmdcSystemTag and in getSystemTagJson must list the same two
 * names, or the two methods will disagree about which tags exist.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class SmdcSysTagUtils {

    /**
     * Matching is exact and case-sensitive. A null name returns false, because the constant is the
     * receiver of equals.
     */
    public static Boolean isSmdcSystemTag(String Name){
        if(       "System_IsOnLine".equals(Name)
               || "System_WorkState".equals(Name)
        ){
            return true;
        }
        return false;
    }

    /**
     * 获取虚拟变量的json对象
     */
    public static Map<String,Object> getSystemTagJson(String Name){
        String jsonStr = null;
        if("System_IsOnLine".equals(Name)){
            jsonStr = getSystemIsOnLineStr();
        } else if("System_WorkState".equals(Name)){
            jsonStr = getSystemWorkStateStr();
        }



        // Unknown or null names end here with null rather than an empty map.
        if(null == jsonStr){
            return null;
        }

        // Each call parses the text again, so every caller gets its own map. The nested Address
        // object comes back as a nested map.
        return JSONObject.parseObject(jsonStr, Map.class);
    }

    public static String getSystemIsOnLineStr(){
        return "{\n" +
                "          \"ClassType\": \"BoolIOTag\",\n" +
                "          \"Address\": {\n" +
                "            \"BitNo\": \"\",\n" +
                "            \"Length\": 1,\n" +
                "            \"RwMode\": 1,\n" +
                "            \"Cycle\": 500\n" +
                "          },\n" +
                "          \"LinkTagFullName\": \"\",\n" +
                "          \"ReadWriteMode\": 1,\n" +
                "          \"TagType\": 2,\n" +
                "          \"Name\": \"System_IsOnLine\",\n" +
                "          \"Description\": \"true:Online false:Offline\"\n" +
                "        }";
    }

    public static String getSystemWorkStateStr(){
        return "{\n" +
                "          \"ClassType\": \"Int32IOTag\",\n" +
                "          \"MaxValue\": 6,\n" +
                "          \"ValueTable\": {},\n" +
                "          \"Address\": {\n" +
                "            \"BitNo\": \"\",\n" +
                "            \"Length\": 1,\n" +
                "            \"DataType\": 10,\n" +
                "            \"RwMode\": 1,\n" +
                "            \"Cycle\": 500\n" +
                "          },\n" +
                "          \"LinkTagFullName\": \"\",\n" +
                "          \"ReadWriteMode\": 1,\n" +
                "          \"TagType\": 2,\n" +
                "          \"Name\": \"System_WorkState\",\n" +
                "          \"Description\": \"0:UKnown 1:Running 2:Standby 3:Fault 4:Off\"\n" +
                "        }";
    }



}
