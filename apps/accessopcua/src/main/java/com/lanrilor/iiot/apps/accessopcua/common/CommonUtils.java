/*
 * Looks up a model's record set by name from a record set's meta or a meta directly, turning any
 * lookup exception into a logged AppException.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 通过模型名称获取模型对应的结果集
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return CommonUtils.getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 通过模型名称获取模型对应的结果集
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any exception from meta.get is logged with the model name and rethrown as AppException
        // carrying the original cause, so callers see one exception type.
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new AppException(message, e);
        }
    }

}
