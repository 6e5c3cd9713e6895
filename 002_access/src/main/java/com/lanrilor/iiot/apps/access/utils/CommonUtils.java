/*
 * Looks up a model's RecordSet through a Meta container and turns any lookup failure into a logged
 * AccessException that names the model. The RecordSet overload takes the Meta from the given set
 * and delegates to the Meta overload.
 */
package com.lanrilor.iiot.apps.access.utils;

import com.lanrilor.iiot.apps.access.common.exception.AccessException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 根据模型名称获取RecordSet，获取不到抛出异常
     *
     * @param rs 入参数
     * @param mName 模型名称
     * @return RecordSet
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 根据模型名称获取RecordSet，获取不到抛出异常
     *
     * @param meta Meta对象
     * @param mName 模型名称
     * @return RecordSet
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName){
        // Any exception thrown by meta.get is caught here, not only a missing model, so callers
        // receive an AccessException with the original as its cause.
        try {
            return meta.get(mName);
        } catch (Exception e){
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new AccessException(message, e);
        }
    }
}
