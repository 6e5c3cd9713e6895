package com.lanrilor.iiot.apps.base.model.scope;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

/**
 * @filename: FactoryScope.java
 * @description: 作用域模型
 */
@Model(name = "iiot_factory_scope", displayName = "作用域模型", displayFormat = "{name}",
        isAbstract = Bool.True
)
public class FactoryScope extends BaseModel<FactoryScope> {}
