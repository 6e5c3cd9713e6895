/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.data.access;

import com.lanrilor.snest.engine.container.Meta;

/** Data access of one kind of model. */
public interface ModelDataAccess {
    void close(Meta meta);
}
