/*
 * Resolves InfluxDB field type names to constants that also carry the Avro type name for the same
 * data. Matching ignores case and surrounding whitespace, and NULL covers blank or unknown names.
 * INTEGER maps to LONG and FLOAT to DOUBLE.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import com.taosdata.jdbc.utils.StringUtils;

public enum InfluxDBDataType {
    NULL("NULL","NULL"),
    BOOLEAN("BOOLEAN","BOOLEAN"),
    STRING("STRING","STRING"),
    INTEGER("INTEGER","LONG"),
    FLOAT("FLOAT","DOUBLE"),
    ;
    private final String influxdbTypeName;
    private final String avroTypeName;

    InfluxDBDataType(String influxdbTypeName, String avroTypeName) {
        this.influxdbTypeName = influxdbTypeName;
        this.avroTypeName = avroTypeName;
    }

    public String getInfluxdbTypeName() {
        return influxdbTypeName;
    }

    public String getAvroTypeName() {
        return avroTypeName;
    }

    /**
     * A blank check comes before trimming. Whitespace-only input trims to "", which matches no
     * constant, so it also yields NULL. " float " gives FLOAT.
     */
    public static InfluxDBDataType ofInfluxdbTypeName(String influxdbTypeName) {
        if (StringUtils.isEmpty(influxdbTypeName)) {
            return NULL;
        }
        influxdbTypeName = influxdbTypeName.trim().toUpperCase();
        InfluxDBDataType[] types = InfluxDBDataType.values();
        for (InfluxDBDataType type : types) {
            if (influxdbTypeName.equals(type.getInfluxdbTypeName())) {
                return type;
            }
        }
        return NULL;
    }
}
