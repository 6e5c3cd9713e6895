package com.lanrilor.iiot.apps.datafabric.utils;

import com.lanrilor.iiot.apps.datafabric.common.HexStringUtils;

public class ConvertUtils {

    /**
     * Same result as stringToHex: upper-case hex of the UTF-8 bytes, and null stays null.
     */
    public static String toHex(String s) {
        return HexStringUtils.stringToHex(s);
    }
}
