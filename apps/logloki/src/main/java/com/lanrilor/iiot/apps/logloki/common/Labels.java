package com.lanrilor.iiot.apps.logloki.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * 一条loki日志流的标签集合
 */
public class Labels {

    public static final String LEVEL = "level";

    /**
     * The TreeMap keeps labels sorted by key, so the same label set always serialises in the same
     * order. It also cannot hold a null key.
     */
    private final Map<String, String> map = new TreeMap<>();

    /**
     * 设置日志级别标签
     */
    public Labels level(String level) {
        map.put(LEVEL, level);
        return this;
    }

    /**
     * 追加一组标签，同名标签被覆盖；空值的标签不写入（loki不接受空标签值）
     */
    public Labels l(Map<String, String> labels) {
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            // Entries with a null key or a null/empty value are skipped. A later call overwrites
            // same-named labels, including level.
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public Map<String, String> getMap() {
        return map;
    }
}
