/*
 * Picks a view or menu model from a RecordSet's meta, preferring the meta_ name and falling back
 * to the ui_ name when the first lookup has no model.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class SeedModelUtils {
    public static RecordSet getSeedViewModel(RecordSet rs){
        RecordSet seedRs = rs.getMeta().get("meta_view");
        if (seedRs.getModel() == null){
            seedRs = rs.getMeta().get("ui_view_seed");
        }
        return seedRs;
    }

    public static RecordSet getMenuModel(RecordSet rs){
        RecordSet seedRs = rs.getMeta().get("meta_menu");
        if (seedRs.getModel() == null){
            seedRs = rs.getMeta().get("ui_menu");
        }
        return seedRs;
    }
}
