/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.container.load;

/** The engine's run mode (engine.run.mode). */
public enum WebMode {
    SINGLE("single"), DISTRIBUTED("distributed");

    private final String value;

    WebMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static WebMode of(String mode) {
        if (mode != null) {
            for (WebMode m : values()) {
                if (m.value.equalsIgnoreCase(mode.trim()) || m.name().equalsIgnoreCase(mode.trim())) {
                    return m;
                }
            }
            if (mode.toLowerCase().contains("distributed")) {
                return DISTRIBUTED;
            }
        }
        return SINGLE;
    }
}
