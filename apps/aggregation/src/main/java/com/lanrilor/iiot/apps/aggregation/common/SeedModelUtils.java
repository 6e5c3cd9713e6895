/*
 * Picks the view metadata record set from a record set's meta, using meta_view and falling back to
 * ui_view_seed.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class SeedModelUtils {
    public static RecordSet getSeedViewModel(RecordSet rs) {
        RecordSet seedRs = rs.getMeta().get("meta_view");
        // A meta_view entry with no model triggers the fallback. The second lookup is returned
        // whether or not it has a model.
        if (seedRs.getModel() == null) {
            seedRs = rs.getMeta().get("ui_view_seed");
        }
        return seedRs;
    }
}
