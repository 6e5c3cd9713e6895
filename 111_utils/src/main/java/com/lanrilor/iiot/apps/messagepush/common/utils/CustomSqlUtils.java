/*
 * Static helper that executes a raw SQL string through the business-model relational accessor and
 * returns the fetched rows as a list of maps.
 */
package com.lanrilor.iiot.apps.messagepush.common.utils;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.BussModelDataAccess;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.db.relationdb.RelationDBAccessor;

import java.util.List;
import java.util.Map;

public class CustomSqlUtils {

    //禁止new对象
    private CustomSqlUtils(){};

    /**
     * The record set is used only for the metadata passed to close; the SQL runs as given.
     */
    public static List<Map<String,Object>> query(RecordSet rs, String sql) {
        BussModelDataAccess bussModelDataAccess = (BussModelDataAccess) ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss);
        RelationDBAccessor dataAccessor = bussModelDataAccess.getRelationDBAccessor();
        dataAccessor.execute(sql);
        List<Map<String, Object>> result = dataAccessor.fetchMapAll();
        // If execute or fetch throws, this close step is skipped.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        return result;
    }

}
