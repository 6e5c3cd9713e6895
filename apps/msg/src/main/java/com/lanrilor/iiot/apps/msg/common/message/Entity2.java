/*
 * One reported model like Entity, but each ps value is a LinkedHashMap, so property order survives
 * copying and re-serialization.
 */
package com.lanrilor.iiot.apps.msg.common.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Entity2 {
    public String id;
    public Map<String, LinkedHashMap<String, Object>> ps;
    public String mode;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public ArrayList<String> unsubps;
}
