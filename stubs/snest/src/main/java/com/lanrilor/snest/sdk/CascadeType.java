/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

public enum CascadeType {
    NONE, DELETE
}
