/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.container;

import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.model.loaders.AppDataInfo;

/** Entry to the registry of apps and models. */
public final class EngineContainer {
    private static final MetaContainer DYNAMIC = new MetaContainer();
    private static final AppGroupContainer GROUP = new AppGroupContainer();

    private EngineContainer() {
    }

    /** The container that models added at run time join. */
    public static MetaContainer getDynamicContainer() {
        return DYNAMIC;
    }

    public static AppGroupContainer getBaseAppGroupContainer() {
        return GROUP;
    }

    public static AppGroupContainer getBussinessAppGroupContainer() {
        return GROUP;
    }

    /** The app if it is in the build, else null. */
    public static AppDataInfo getAppDataInfo(String app, String tag) {
        return Registry.apps().contains(app) ? new AppDataInfo(app, tag) : null;
    }
}
