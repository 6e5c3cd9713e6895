/*
 * Declares a data model named iiot_ruleengine_environment_var_cache under iiot_cache_model that
 * stores one variable per record. Each record has an indexed non-blank key, a type code and a
 * non-blank text value. It defines no methods, so storage and validation come only from its
 * annotations and BaseModel.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
   name = "iiot_ruleengine_environment_var_cache",
   parent = "iiot_cache_model",
   type = Model.ModelType.Data,
   displayName = "规则引擎流程环境变量缓存",
   displayFormat = "{name}"
)
public class RuleEngineEnvironmentVarCache extends BaseModel<RuleEngineEnvironmentVarCache> {
   private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineEnvironmentVarCache.class);
   @Property(
      displayName = "变量名",
      dataType = DataType.STRING,
      length = 128,
      dbIndex = true
   )
   @Validate.NotBlank
   private String key;
   /**
    * Codes are str, num, bool, json, bin, env and cert, defaulting to str; the value field holds
    * text whatever type is chosen.
    */
   @Property(
      displayName = "变量数据类型",
      dataType = DataType.SELECTION,
      length = 16,
      defaultValue = "str"
   )
   @Selection(
      values = {@Option(
   label = "文本",
   value = "str"
), @Option(
   label = "数字",
   value = "num"
), @Option(
   label = "布尔值",
   value = "bool"
), @Option(
   label = "JSON",
   value = "json"
), @Option(
   label = "二进制",
   value = "bin"
), @Option(
   label = "环境变量",
   value = "env"
), @Option(
   label = "证书",
   value = "cert"
)}
   )
   private String data_type;
   @Property(
      displayName = "变量值",
      dataType = DataType.TEXT
   )
   @Validate.NotBlank
   private String value;
}
