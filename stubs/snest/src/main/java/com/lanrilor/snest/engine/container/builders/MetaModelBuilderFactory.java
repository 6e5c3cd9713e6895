/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.container.builders;

import com.lanrilor.snest.engine.container.MetaContainer;
import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;

/** Adds models built at run time to the registry. */
public final class MetaModelBuilderFactory {
    private MetaModelBuilderFactory() {
    }

    public static MetaModelBuilder getMetaModelBuilder(ModelTypeEnum type) {
        return new MetaModelBuilder();
    }

    public static class MetaModelBuilder {
        public void buildAdd(ModelMeta model, MetaContainer container) {
            Registry.registerModel(model);
        }

        public void buildRemove(ModelMeta model, MetaContainer container) {
            Registry.removeModel(model.getName());
        }
    }
}
