/*
 * Same fields as Entity, except that each inner ps map is a LinkedHashMap, so its keys keep their
 * insertion order.
 */
package com.lanrilor.iiot.apps.thing.common.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Entity2 {

    public String id;
    public String mode;
    public ArrayList<String> unsubps;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public Map<String, LinkedHashMap<String, Object>> ps;

}
