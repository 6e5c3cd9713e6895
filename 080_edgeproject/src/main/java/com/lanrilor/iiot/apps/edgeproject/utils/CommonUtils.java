/*
 * Looks up a model's RecordSet by name from a Meta and turns any lookup failure into a logged
 * EdgeProjectException. The RecordSet overload delegates through that record set's own meta.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.exception.EdgeProjectException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <strong>Title:工程协同相关服务</strong> <br/>
 **/
public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    public static RecordSet getRecordSetByModelName(RecordSet rs,String mName){
        return getRecordSetByModelName(rs.getMeta(),mName);
    }

    public static RecordSet getRecordSetByModelName(Meta meta,String mName){
        try{
            return meta.get(mName);
        }catch (Exception e){
            String message = String.format("获取模型【%s】失败，请检查模型是否存在",mName);
            LOGGER.error(message,e);
            // The original exception is kept as the cause, so callers such as SysConfigUtils can
            // see why the model lookup failed.
            throw new EdgeProjectException(message,e);
        }
    }

}
