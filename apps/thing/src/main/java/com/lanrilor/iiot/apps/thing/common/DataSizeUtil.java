/*
 * Formats a byte count as text with one decimal place and a binary unit from B up to TB.
 */
package com.lanrilor.iiot.apps.thing.common;

public class DataSizeUtil {
    /**
     * 数字标识大小
     */
    public static String getSizeStr(Integer size) {
        return getSizeStr(Long.parseLong(size.toString()));
    }

    /**
     * 数字标识大小
     */
    public static String getSizeStr(Long size) {
        if ((size == null) || (size == 0)) {
            return "0B";
        }

        String[] unit = new String[] {"B", "KB", "MB", "GB", "TB"};
        Long[] unitSize = new Long[unit.length];
        for (int i=0; i<unit.length; i++) {
            if (i==0) {
                unitSize[i] = 1L;
            } else {
                unitSize[i] = unitSize[i-1] * 1024L;
            }
        }

        for (int i=unitSize.length-1; i>0; i--) {
            // Picks the largest unit strictly below the size, so 1536 gives "1.5KB". Exactly 1024
            // is not greater than 1024 and falls through to "1024B". Sizes up to 1024, and
            // negative sizes, keep the byte unit.
            if (size > unitSize[i]) {
                return String.format("%.1f", (float) size.longValue() * 1.0 / unitSize[i]) + unit[i];
            }
        }

        return size + unit[0];
    }

}
