/*
 * Returns the meta_view record set, or ui_view_seed when meta_view has no model bound.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class SeedModelUtils {

    public static RecordSet getSeedViewModel(RecordSet rs) {
        RecordSet seedRs = rs.getMeta().get("meta_view");
        if (seedRs.getModel() == null) {
            seedRs = rs.getMeta().get("ui_view_seed");
        }
        return seedRs;
    }
}
