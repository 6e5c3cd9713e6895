/*
 * Plain carrier for one entity in a message, with id, mode, nested maps ps and subps, the unsubps
 * list and an old_value map.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Entity2 {
    public String id;
    public String mode;
    /**
     * Each inner LinkedHashMap keeps its entries in insertion order.
     */
    public Map<String, LinkedHashMap<String, Object>> ps;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public ArrayList<String> unsubps;
    public Map<String, Object> old_value;
}
