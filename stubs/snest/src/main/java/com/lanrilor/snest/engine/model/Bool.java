/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.model;

public enum Bool {
    True, False;

    public boolean value() {
        return this == True;
    }
}
