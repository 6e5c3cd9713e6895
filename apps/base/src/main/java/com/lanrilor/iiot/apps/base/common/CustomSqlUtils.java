/*
 * Runs raw SQL strings against the business relational database, either reading rows back as maps
 * or executing a statement and committing it.
 */
package com.lanrilor.iiot.apps.base.common;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行自定义SQL
 */
public class CustomSqlUtils {

    private static final Logger logger = LoggerFactory.getLogger(CustomSqlUtils.class);

    private CustomSqlUtils() {
    }

    /**
     * Runs on the shared business accessor, not a new meta, and leaves the caller's meta open.
     * No commit is issued, so this is meant for reads.
     */
    public static List<Map<String, Object>> query(RecordSet rs, String sql) {
        BussModelDataAccess bussModelDataAccess = (BussModelDataAccess) ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss);
        RelationDBAccessor dataAccessor = bussModelDataAccess.getRelationDBAccessor();
        dataAccessor.execute(sql);
        return dataAccessor.fetchMapAll();
    }

    public static void execute(RecordSet rs, String sql) {
        // A null, empty or whitespace-only statement does nothing.
        if (StringUtils.isBlank(sql)) { return; }

        // The statement runs and commits on a new meta created from the caller's, not on the
        // caller's meta itself.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            // The context meta is switched for the duration so engine code that reads the context
            // sees the new meta.
            BaseContextHandler.setMeta(meta);
            RelationDBAccessor da = meta.getRelationDBAccessor();
            da.execute(sql);
            da.commit();
        } finally {
            // Runs even when execute or commit throws: the caller's meta is put back in context
            // first, then the new meta is released through the business data access and closed.
            BaseContextHandler.setMeta(rs.getMeta());
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
            meta.close();
        }
    }


}
