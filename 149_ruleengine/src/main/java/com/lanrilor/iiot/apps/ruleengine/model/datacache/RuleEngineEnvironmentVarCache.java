/*
 * Declares a cache data model of rule flow environment variables, each a unique name with a typed
 * text value.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumEnvVarDataType;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 规则流程环境变量缓存
 */
@SDK.Model(name = "iiot_ruleengine_environment_var_cache",
        parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎流程环境变量缓存",
        displayFormat = "{name}")
public class RuleEngineEnvironmentVarCache extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineEnvironmentVarCache.class);

    /**
     * Variable names are required, unique, indexed and at most 128 characters.
     */
    static Property key = Property.String()
            .length(128)
            .isRequired()
            .displayName("变量名")
            .isUnique()
            .isDbIndex();
    /**
     * Type codes come from EnumEnvVarDataType, and TEXT is the default.
     */
    static Property data_type = Property.Enum()
            .length(16)
            .displayName("变量数据类型")
            .values(EnumEnvVarDataType.toMap())
            .defaultValue(EnumEnvVarDataType.TEXT.getCode());
    /**
     * Required, and stored as text whatever data_type says.
     */
    static Property value = Property.Text()
            .isRequired()
            .displayName("变量值");


}
