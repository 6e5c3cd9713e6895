/*
 * Runs SQL through the platform's relational accessors. query reads all rows as maps from the
 * shared business-model accessor, while execute runs and commits a statement on a new meta of its
 * own.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.BussModelDataAccess;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.db.relationdb.RelationDBAccessor;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CustomSqlUtils {

    private CustomSqlUtils() {
    }

    /**
     * Runs a read query on the shared business accessor; the caller's meta stays open.
     */
    public static List<Map<String, Object>> query(RecordSet rs, final String sql) {
        BussModelDataAccess bussModelDataAccess = (BussModelDataAccess) ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss);
        //获取RelationDBAccessor
        RelationDBAccessor dataAccessor = bussModelDataAccess.getRelationDBAccessor();
        //执行查询
        dataAccessor.execute(sql);
        return dataAccessor.fetchMapAll();
    }

    public static void execute(RecordSet rs, final String sql) {
        // A null or blank statement does nothing.
        if (StringUtils.isBlank(sql)) {
            return;
        }
        // The new meta is made from the caller's and put in the context for the call, so the
        // commit touches only the new meta's accessor.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            RelationDBAccessor da = meta.getRelationDBAccessor();
            da.execute(sql);
            da.commit();
        } finally {
            // Runs even when execute or commit throws: the caller's meta goes back into the
            // context before the new meta's business access and the meta itself are closed.
            BaseContextHandler.setMeta(rs.getMeta());
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
            meta.close();
        }
    }
}
