/*
 * Resolves which meta entry of a record set serves as its view model; the fallback entry is
 * returned even if its own model is also null.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class SeedModelUtils {

    /**
     * 获取视图模型
     * 优先meta_view，不存在时使用ui_view_seed
     * @param rs
     */
    public static RecordSet getSeedViewModel(RecordSet rs) {
        RecordSet seedRs = rs.getMeta().get("meta_view");
        if (seedRs.getModel() == null) {
            seedRs = rs.getMeta().get("ui_view_seed");
        }
        return seedRs;
    }

}
