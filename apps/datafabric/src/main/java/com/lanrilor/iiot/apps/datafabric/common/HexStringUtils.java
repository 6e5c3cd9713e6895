package com.lanrilor.iiot.apps.datafabric.common;

import java.nio.charset.StandardCharsets;

/**
 * Text values of TDengine models are stored as the upper-case hex string of their UTF-8 bytes.
 */
public class HexStringUtils {

    public static String stringToHex(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Bytes are signed. Without the mask, 0xE4 would give "ffffffe4" instead of "e4".
            String hv = Integer.toHexString(b & 0xFF);
            // Pads to two digits: 0x0A gives "a", appended as "0a". Example: "A" becomes "41", and
            // "é" becomes "C3A9".
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString().toUpperCase();
    }

    public static String hexToString(String hex) {
        // Anything that is not even-length hex is returned as it is. Text that happens to be valid
        // hex, such as "BEEF", is decoded.
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            return hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Byte sequences that are not valid UTF-8 become replacement characters.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
