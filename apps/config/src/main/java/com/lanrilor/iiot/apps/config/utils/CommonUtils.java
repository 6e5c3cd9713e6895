/*
 * Looks up a model's RecordSet by name through Meta, turning any lookup failure into a logged
 * EdgeConfigException that names the model.
 */
package com.lanrilor.iiot.apps.config.utils;

import com.lanrilor.iiot.apps.config.common.exception.EdgeConfigException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    public static RecordSet getRecordSetByModelName(RecordSet rs,String mName){
        // Delegates with the meta of rs, so both overloads share one error path.
        return getRecordSetByModelName(rs.getMeta(),mName);
    }
    public static RecordSet getRecordSetByModelName(Meta meta,String mName){
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在",mName);
            LOGGER.error(message,e);
            throw new EdgeConfigException(message,e);
        }
    }
}
