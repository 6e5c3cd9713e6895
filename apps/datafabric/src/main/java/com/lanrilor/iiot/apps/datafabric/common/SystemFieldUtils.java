package com.lanrilor.iiot.apps.datafabric.common;

/**
 * Tells whether a field name is reserved by the system in three kinds of data: "tags" is reserved
 * in all of them, while thing devices also reserve model_id, entity_id and entity_mark.
 */
public class SystemFieldUtils {

    public static Boolean isThingDeviceSysField(String field) {
        return "tags".equals(field) ||
                "model_id".equals(field) ||
                "entity_id".equals(field) ||
                "entity_mark".equals(field);
    }

    /**
     * A null field yields false here, as in the other two checks.
     */
    public static Boolean isBusinessDataSysField(String field) {
        return "tags".equals(field);
    }

    public static Boolean isDataDictionarySysField(String field) {
        return "tags".equals(field);
    }
}
