/*
 * One reported model: an id, a mode, nested ps and subps maps, and the unsubps string list.
 */
package com.lanrilor.iiot.apps.msg.common.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {
    public String id;
    public Map<String, Map<String, Object>> ps;
    public String mode;
    public Map<String, Map<String, ArrayList<String>>> subps;
    public ArrayList<String> unsubps;
}
