/*
 * Enumerates data source kinds, each with an integer code and two names; of looks a constant up by
 * code, ofL2 by its second name.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

public enum SourceType {

    TDENGINE(1000, "TDENGINE", "iiot_tdengine"),NULL(9999, "UNKNOWN", "UNKNOWN");

    private final Integer value;
    private final String label1;
    private final String label2;

    /**
     * Codes are 1000 and 9999, so of(1000) gives TDENGINE and any other code, or null, gives NULL.
     */
    public static SourceType of(Integer type){
        if(Objects.isNull(type)){
            return NULL;
        }
        SourceType[] values = SourceType.values();
        for(SourceType t : values){
            if(t.value.equals(type)){
                return t;
            }
        }
        return NULL;
    }

    /**
     * Exact, case-sensitive match on label2: "iiot_tdengine" gives TDENGINE, "IIOT_TDENGINE" gives
     * NULL, and since NULL's own label2 is "UNKNOWN", that string also resolves to NULL.
     */
    public static SourceType ofL2(String lable2){
        if(Objects.isNull(lable2)){
            return NULL;
        }
        SourceType[] values = SourceType.values();
        for(SourceType t : values){
            if(t.label2.equals(lable2)){
                return t;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL1(){
        return label1;
    }

    public String getL2(){
        return label2;
    }

    private SourceType(Integer value, String label1, String label2) {
        this.value = value;
        this.label1 = label1;
        this.label2 = label2;
    }
}
