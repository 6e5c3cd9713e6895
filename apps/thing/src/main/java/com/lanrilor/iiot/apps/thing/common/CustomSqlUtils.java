/*
 * Runs raw SQL against the relational store. Queries go through the record set's own accessor,
 * while updates go through a short-lived separate meta that is committed and closed on its own.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.db.relationdb.RelationDBAccessor;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSqlUtils {
    private static final Logger logger = LoggerFactory.getLogger(CustomSqlUtils.class);

    private CustomSqlUtils(){}

    public static List<Map<String, Object>> query(RecordSet rs, String sql) {
        RelationDBAccessor da = rs.getMeta().getRelationDBAccessor();
        da.executeWithoutAuth(sql);
        return da.fetchMapAll();
    }

    public static void execute(RecordSet rs, String sql) {
        if (StringUtils.isBlank(sql)) {
            return;
        }
        // The statement runs and commits through the new meta's accessor rather than through the
        // accessor of rs's meta.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            // The new meta is made the context meta while the statement runs. The finally block
            // closes its data access and the meta itself, then restores rs's meta, even when
            // execute or commit throws.
            BaseContextHandler.setMeta(meta);
            RelationDBAccessor da = meta.getRelationDBAccessor();
            da.execute(sql);
            da.commit();
        } finally {
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
            meta.close();
            BaseContextHandler.setMeta(rs.getMeta());
        }
    }


}
