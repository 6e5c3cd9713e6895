/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.container;

import com.lanrilor.snest.engine.core.Registry;

import java.util.LinkedHashMap;
import java.util.Map;

/** All apps: "&lt;app&gt;.master" to its container. */
public class AppGroupContainer extends MetaContainer {
    public Map<String, AppContainer> getAppContainerMap() {
        Map<String, AppContainer> m = new LinkedHashMap<>();
        for (String app : Registry.apps()) {
            m.put(app + ".master", new AppContainer(app));
        }
        return m;
    }
}
