/*
 * Looks up a named RecordSet from rs.getMeta(), preferring the "meta_view" or "meta_menu" entry
 * and falling back to "ui_view_seed" or "ui_menu" when the preferred one has no model.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class SeedModelUtils {

    /**
     * 方法说明：判断版本是否大于2.9
     */
    public static Boolean greaterThen29(RecordSet rs) {
        // Returns true exactly when the "meta_view" entry has a model, the same test
        // getSeedViewModel uses to choose it.
        RecordSet seedRs = rs.getMeta().get("meta_view");
        if (seedRs.getModel() == null) {
            return false;
        }
        return true;
    }

    public static RecordSet getSeedViewModel(RecordSet rs) {
        RecordSet seedRs = rs.getMeta().get("meta_view");
        if (seedRs.getModel() == null) {
            seedRs = rs.getMeta().get("ui_view_seed");
        }
        return seedRs;
    }

    public static RecordSet getMenuModel(RecordSet rs) {
        RecordSet seedRs = rs.getMeta().get("meta_menu");
        if (seedRs.getModel() == null) {
            seedRs = rs.getMeta().get("ui_menu");
        }
        return seedRs;
    }

}
