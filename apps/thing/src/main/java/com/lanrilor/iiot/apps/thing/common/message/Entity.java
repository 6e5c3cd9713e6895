/*
 * One model entry: id, mode, unsubscribed names, a nested subps map and ps, a map of value maps.
 */
package com.lanrilor.iiot.apps.thing.common.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {

    public String id;
    public String mode;
    public ArrayList<String> unsubps;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public Map<String, Map<String, Object>> ps;

}
