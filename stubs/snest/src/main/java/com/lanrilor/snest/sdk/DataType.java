/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

public enum DataType {
    STRING, TEXT, INTEGER, LONG, DOUBLE, FLOAT, BOOLEAN, DATE, DATE_TIME, SELECTION, ENUM, LIST, MAP, OBJECT, FILE,
    MANY_TO_ONE, ONE_TO_MANY, DEFAULT
}
