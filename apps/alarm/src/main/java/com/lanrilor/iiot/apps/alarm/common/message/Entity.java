/*
 * One model entry of a message: id, mode, and the unsubps, subps and ps collections, with ps
 * nesting maps.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import java.util.ArrayList;
import java.util.Map;

/**
 * @Description DataReport中的Model对象
 */
public class Entity {
    public String id;
    public String mode;
    public ArrayList<String> unsubps;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public Map<String, Map<String, Object>> ps;
}
