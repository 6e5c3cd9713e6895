/*
 * Command body stored in Data.params; MessageHelper fills id, client_id, sn, ordertype and ps,
 * leaving mode, subps, unsubps and order null.
 */
package com.lanrilor.iiot.apps.program.common.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {
    public String id;
    public Map<String, Object> ps;
    public String mode;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public ArrayList<String> unsubps;
    public String client_id; //云端物实体唯一标识
    public String sn;
    public String ordertype;
    public String order;
}
