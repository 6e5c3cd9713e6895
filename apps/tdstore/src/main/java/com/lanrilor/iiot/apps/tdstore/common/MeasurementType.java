/*
 * Maps a short value type name to the TDengine measurement that stores it and back, with UNKNOWN
 * as the fallback for both lookups.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.util.Objects;

public enum MeasurementType {
    MEASUREMENT_STRING("string", "device_tag_value_string"),
    MEASUREMENT_BOOLEAN("boolean", "device_tag_value_boolean"),
    MEASUREMENT_INT("int", "device_tag_value_int"),
    MEASUREMENT_DOUBLE("double", "device_tag_value_double"),
    UNKNOWN("unknown", "unknown");

    private final String value;
    private final String label;

    /**
     * Exact, case-sensitive match on value: of("int") gives MEASUREMENT_INT, whose label is
     * device_tag_value_int, while of("INT") or null gives UNKNOWN.
     */
    public static MeasurementType of(String type) {
        if (Objects.isNull(type)) {
            return UNKNOWN;
        }

        MeasurementType[] values = values();
        for (MeasurementType t : values) {
            if (t.value.equals(type)) {
                return t;
            }
        }
        return UNKNOWN;
    }

    /**
     * Same scan keyed on label, so passing a measurement name such as device_tag_value_double
     * returns MEASUREMENT_DOUBLE.
     */
    public static MeasurementType ofL(String label) {
        if (Objects.isNull(label)) {
            return UNKNOWN;
        }

        MeasurementType[] values = values();
        for (MeasurementType t : values) {
            if (t.label.equals(label)) {
                return t;
            }
        }
        return UNKNOWN;
    }

    public String getV() {
        return value;
    }

    public String getL() {
        return label;
    }

    MeasurementType(String value, String label) {
        this.value = value;
        this.label = label;
    }
}
