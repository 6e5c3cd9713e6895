package com.lanrilor.iiot.apps.dataservicewebsocket.common.message;

import java.util.ArrayList;
import java.util.Map;

/**
 * One entity of a subscribe request or response: subps / unsubps name the subscribed properties,
 * ps holds the current values; group and business_id tag the subscriber's rows.
 */
public class Entity {
    public String id;
    public String mode;
    public String group;
    public String business_id;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public ArrayList<String> unsubps;
    public Map<String, Map<String, Object>> ps;
}
