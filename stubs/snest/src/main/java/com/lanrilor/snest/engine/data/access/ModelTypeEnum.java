/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.data.access;

/** Buss: a table in the engine's database; Data and Memory: records kept in memory. */
public enum ModelTypeEnum {
    Buss, Data, Memory
}
