/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.data.access;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.db.relationdb.RelationDBAccessor;

/** Data access of the Buss models: the engine's relational database. */
public class BussModelDataAccess implements ModelDataAccess {
    public RelationDBAccessor getRelationDBAccessor() {
        Meta meta = BaseContextHandler.getMeta();
        return meta != null ? meta.getRelationDBAccessor() : new RelationDBAccessor();
    }

    @Override
    public void close(Meta meta) {
        if (meta != null) {
            meta.getRelationDBAccessor().close();
        }
    }
}
