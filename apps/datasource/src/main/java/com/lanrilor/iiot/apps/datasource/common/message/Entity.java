/*
 * Per-entity record inside message data; DataSet fills id, mode and subps, keyed by event name,
 * then group, then property ids.
 */
package com.lanrilor.iiot.apps.datasource.common.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {
    public String id;
    public String client_id;

    public Map<String, Map<String, Object>> ps;

    public Map<String, Map<String, ArrayList<String>>> subps;

    public ArrayList<String> unsubps;

    public String order;

    public String ordertype;

    public String mode;//连接模式
}
