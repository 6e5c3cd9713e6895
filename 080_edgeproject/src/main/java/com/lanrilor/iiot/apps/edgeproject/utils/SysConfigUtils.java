/*
 * Reads configuration values first through the getByKey call on the iiot_system_configuration
 * model, then from ConfigUtils when that result is blank. getByKey throws EdgeProjectException
 * when both sources are blank, while getByKeyOrDefault falls back to the caller's default. The
 * RecordSet overloads pass through the record set's meta.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.exception.EdgeProjectException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <strong>Title:系统配置相关服务</strong> <br/>
 **/
public class SysConfigUtils {


    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    public static String getByKey(RecordSet rs,String key){
        return getByKey(rs.getMeta(),key);
    }

    public static String getByKeyOrDefault(RecordSet rs,String key,String defaultValue){
        return getByKeyOrDefault(rs.getMeta(),key,defaultValue);
    }

    /**
     * 按优先级获取参数，都未获取到时抛出异常
     * @param meta     meta
     * @param key      key
     * @return         value
     */
    public static String getByKey(Meta meta,String key){
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta,"iiot_system_configuration");
        // Blank covers null, empty and whitespace-only strings, so a whitespace-only value in
        // system configuration still defers to the configuration file.
        String value = (String) sysConfigRs.call("getByKey",key);
        if(StringUtils.isBlank(value)){
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取",key);
            value = ConfigUtils.get(key);
            if(StringUtils.isBlank(value)){
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】",key);
                LOGGER.error(message);
                throw new EdgeProjectException(message);
            }
        }
        return value;
    }

    public static String getByKeyOrDefault(Meta meta,String key,String defaultValue){
        // A missing configuration model still throws, through CommonUtils, even in this defaulting
        // variant.
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta,"iiot_system_configuration");
        String value = (String) sysConfigRs.call("getByKey",key);
        if(StringUtils.isBlank(value)){
            value = ConfigUtils.get(key);
            if(StringUtils.isBlank(value)){
                // The default is returned as given, even if it is null or blank, and no exception
                // is raised.
                value = defaultValue;
            }
        }
        return value;
    }

}
