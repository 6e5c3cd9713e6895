/*
 * Model entry with an id and a ps map of insertion-ordered LinkedHashMaps.
 */
package com.lanrilor.iiot.apps.common.forward.bo.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entity2 {
    public String id;

    public Map<String, LinkedHashMap<String, Object>> ps;
}
