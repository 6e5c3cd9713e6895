/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.data.access;

import com.lanrilor.snest.engine.container.Meta;

public final class ModelDataAccessFactory {
    private static final BussModelDataAccess BUSS = new BussModelDataAccess();
    private static final ModelDataAccess MEMORY = new ModelDataAccess() {
        @Override
        public void close(Meta meta) {
        }
    };

    private ModelDataAccessFactory() {
    }

    public static ModelDataAccess getDataAccess(ModelTypeEnum type) {
        return type == ModelTypeEnum.Buss ? BUSS : MEMORY;
    }
}
