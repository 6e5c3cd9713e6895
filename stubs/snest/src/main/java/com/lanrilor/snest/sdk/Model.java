/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.core.Registry;

/** Base class of the builder-style models: fields are static {@link Property} builders. */
public class Model {
    /** A Meta bound to this model. */
    public Meta getMeta() {
        return new Meta(Registry.nameOf(getClass()));
    }
}
