/*
 * Runs raw SQL through the engine's relational accessor. query reads through the caller's own
 * Meta. execute opens a fresh Meta, installs it as the context Meta for the statement and the
 * commit, then closes it and puts the record set's Meta back.
 */
package com.lanrilor.iiot.apps.factory.common;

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

    private CustomSqlUtils() {

    }

    public static List<Map<String, Object>> query(RecordSet rs, String sql) {
        RelationDBAccessor da = rs.getMeta().getRelationDBAccessor();
        // Uses executeWithoutAuth, whereas execute below calls plain execute on its new Meta.
        da.executeWithoutAuth(sql); // 执行sql
        return da.fetchMapAll(); // 在获取resultSet数据前要先execute sql语句，否则取不到值
    }

    public static void execute(RecordSet rs, String sql) {
        // Null, empty or whitespace-only SQL returns before any Meta is created.
        if (StringUtils.isBlank(sql)) {
            return;
        }

        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            RelationDBAccessor da = meta.getRelationDBAccessor();
            da.execute(sql); // 执行sql
            da.commit();
        }
        finally {
            // Runs even when the statement or commit throws, so the new Meta is always closed.
            // Afterwards the context holds the record set's Meta, not whatever was set before the
            // call.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta); // 在数据库操作后要关闭连接
            meta.close();
            BaseContextHandler.setMeta(rs.getMeta());
        }
    }
}
