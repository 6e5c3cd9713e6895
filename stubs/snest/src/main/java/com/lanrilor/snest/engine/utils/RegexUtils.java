/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Named regular expressions and matching. */
public final class RegexUtils {
    private static final Map<String, String> REGEX = new HashMap<>();

    static {
        REGEX.put("ip", "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
        REGEX.put("ipv4", REGEX.get("ip"));
        REGEX.put("ipv6", "^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$|^(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4})*)?)::(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4})*)?)$");
        REGEX.put("domain", "^(?=.{1,253}$)([a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}$");
        REGEX.put("port", "^([0-9]|[1-9]\\d{1,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5])$");
        REGEX.put("email", "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
        REGEX.put("number", "^-?\\d+(\\.\\d+)?$");
        REGEX.put("integer", "^-?\\d+$");
    }

    private RegexUtils() {
    }

    public static String getRegex(String name) {
        String r = REGEX.get(name);
        if (r == null) {
            throw new IllegalArgumentException("no regular expression named " + name);
        }
        return r;
    }

    public static boolean match(String regex, String value) {
        return value != null && Pattern.compile(regex).matcher(value).matches();
    }
}
