/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.container;

import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.Map;

/** A view of the registry: models by name and metadata by id. */
public class MetaContainer {
    /** Every model by name, after mixins and parents are applied. */
    public Map<String, ModelMeta> getFinalModelMap() {
        return Registry.models();
    }

    public Map<String, ModelMeta> getModels() {
        return Registry.models();
    }

    /** Metadata by id; what is put here is seen by {@link Meta#getBaseMeta}. */
    public Map<String, BaseMeta> getMetas() {
        return Registry.metas();
    }
}
