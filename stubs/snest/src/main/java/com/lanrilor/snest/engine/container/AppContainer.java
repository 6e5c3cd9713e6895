/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.container;

import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.LinkedHashMap;
import java.util.Map;

/** The models of one app. */
public class AppContainer extends MetaContainer {
    private final String appName;

    public AppContainer(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public Map<String, ModelMeta> getModels() {
        Map<String, ModelMeta> m = new LinkedHashMap<>();
        for (Map.Entry<String, ModelMeta> e : Registry.models().entrySet()) {
            if (appName.equals(e.getValue().getAppName())) {
                m.put(e.getKey(), e.getValue());
            }
        }
        return m;
    }
}
