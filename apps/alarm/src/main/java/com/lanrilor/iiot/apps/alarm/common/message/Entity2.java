/*
 * Same fields as Entity, except each inner ps map is a LinkedHashMap, so it keeps its keys in
 * insertion order.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description DataReport中的Model对象
 */
public class Entity2 {
    public String id;
    public String mode;
    public ArrayList<String> unsubps;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public Map<String, LinkedHashMap<String,Object>> ps;
}
