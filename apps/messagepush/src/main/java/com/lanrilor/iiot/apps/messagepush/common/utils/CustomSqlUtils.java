/*
 * Runs raw SQL against the business model data store. query fetches every resulting row as a map.
 * execute runs a statement on a newly created meta, commits it, closes that meta and puts the
 * caller's meta back on the thread context.
 */
package com.lanrilor.iiot.apps.messagepush.common.utils;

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

    private CustomSqlUtils(){}

    /**
     * Runs the SQL on the shared Buss data access and fetches every row as a map; the caller's
     * meta stays open.
     */
    public static List<Map<String, Object>> query(RecordSet rs, String sql){
        BussModelDataAccess bussModelDataAccess = (BussModelDataAccess) ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss);
        RelationDBAccessor dataAccessor = bussModelDataAccess.getRelationDBAccessor();
        dataAccessor.execute(sql);
        return dataAccessor.fetchMapAll();
    }

    /**
     * Returns at once for null, empty or whitespace-only SQL. Otherwise the statement runs and
     * commits on its own meta rather than on the caller's.
     */
    public static void execute(RecordSet rs, String sql){
        if (StringUtils.isBlank(sql)){
            return;
        }
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            RelationDBAccessor da = meta.getRelationDBAccessor();
            da.execute(sql);
            da.commit();
        }finally {
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
            meta.close();
            BaseContextHandler.setMeta(rs.getMeta());
        }
    }
}
