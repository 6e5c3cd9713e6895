/*
 * Declares a data-only model with three string properties (time, operation, detail) and no
 * methods; its display name says it only backs a front-end view.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_thing_onoff_log",displayName = "实体上下线日志模型，用于辅助前端视图，不起实际后端作用", type = SDK.Model.ModelType.Data)
public class OnOffLog extends Model {

    static Property time = Property.String().displayName("时间");

    static Property operation = Property.String().displayName("动作");

    static Property detail = Property.String().displayName("详细信息");


}
