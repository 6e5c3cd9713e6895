/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.core.Registry;

/** Base class of the annotation-style models: fields carry {@code @Property}. */
public class BaseModel<T> {
    /** A Meta bound to this model. */
    public Meta getMeta() {
        return new Meta(Registry.nameOf(getClass()));
    }
}
