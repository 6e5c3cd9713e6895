/*
 * Identifies a data source kind by a numeric string code, with each constant also carrying a plain
 * name and a third string that can be looked up on its own. Lookup by code and lookup by third
 * string both return NULL rather than throwing on null or unknown input. toL2Map pairs each real
 * code with its third string.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum DataSourceType {
    TDENGINE ("1000", "TDENGINE", "iiot_tdengine"),
    INFLUXDB ("1001", "INFLUXDB", "iiot_influxdb"),
    NULL ("9999", "UNKNOWN", "UNKNOWN")
    ;
    
    private final String v;
    private final String l1;
    private final String l2;
    
    public static DataSourceType of(String value) {
        if (Objects.isNull(value)) {
            return NULL;
        }
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType t : values) {
            if (t.v.equals(value)) {
                return t;
            }
        }
        return NULL;
    }
    
    /**
     * Matching uses exact, case-sensitive equals on the third constructor argument; "UNKNOWN"
     * resolves to NULL itself, the same result as an unmatched string.
     */
    public static DataSourceType ofL2(String lable2) {
        if (Objects.isNull(lable2)) {
            return NULL;
        }
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType t : values) {
            if (t.l2.equals(lable2)) {
                return t;
            }
        }
        return NULL;
    }
    
    public String getV() {
        return v;
    }
    
    public String getL1() {
        return l1;
    }
    
    public String getL2() {
        return l2;
    }
    
    DataSourceType(String value, String label1, String label2) {
        this.v = value;
        this.l1 = label1;
        this.l2 = label2;
    }
    
    /**
     * Map values are the third strings, not the plain names from getL1.
     */
    public static Map<String, String> toL2Map(){
        Map<String,String>map=new HashMap<>();
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType t: values) {
            map.put(t.getV(),t.getL2());
        }
        //移除null
        map.remove(NULL.getV());
        return map;
    }
}
