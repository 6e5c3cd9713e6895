package com.lanrilor.iiot.apps.base.common.loki.third_party;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a text's UTF-8 bytes, for the Basic auth header.
 */
public class Base64Coder {

    public static String encodeString(String s) {
        // UTF-8 is fixed, so non-ASCII credentials encode alike on every platform.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
