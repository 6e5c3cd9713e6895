package com.lanrilor.iiot.apps.msg.common;

import java.util.HashMap;
import java.util.Map;

public class FilterFpConstant {
    public static Map<String,String> specialMap = new HashMap<>();
    static {
        specialMap.put("\0", "");
        specialMap.put("\u0001", "");
        specialMap.put("\u0002", "");
        specialMap.put("\u0003", "");
        specialMap.put("\u0004", "");
        specialMap.put("\u0005", "");
        specialMap.put("\u0006", "");
        specialMap.put("\u0007", "");
        specialMap.put("\b", "");
        specialMap.put("\u000b", "");
        specialMap.put("\f", "");
        specialMap.put("\u000e", "");
        specialMap.put("\u000f", "");
        specialMap.put("\u0010", "");
        specialMap.put("\u0011", "");
        specialMap.put("\u0012", "");
        specialMap.put("\u0013", "");
        specialMap.put("\u0014", "");
        specialMap.put("\u0015", "");
        specialMap.put("\u0016", "");
        specialMap.put("\u0017", "");
        specialMap.put("\u0018", "");
        specialMap.put("\u0019", "");
        specialMap.put("\u001a", "");
        specialMap.put("\u001b", "");
        specialMap.put("\u001c", "");
        specialMap.put("\u001d", "");
        specialMap.put("\u001e", "");
        specialMap.put("\u001f", "");
        specialMap.put("&", "");
        specialMap.put(">", "");
        specialMap.put("\n", "");
        specialMap.put("\r", "");
        specialMap.put("\t", "");
        // 过滤单引号，替换成空格
        specialMap.put("'", " ");
    }
}
