/*
 * Adds a protocol type to the existing thing model, limited to MQTT or OPCUA and defaulting to
 * MQTT, the same value entity search puts in when the field is blank.
 */
package com.lanrilor.iiot.apps.accessopcua.model.ext;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

@Model(name = "iiot_thing_model", parent = "iiot_thing_model",  type = Model.ModelType.Buss, isAutoLog = Bool.True, displayFormat = "{name}")
public class ThingModelExt extends BaseModel<ThingModelExt> {

    @Property(displayName = "协议类型", defaultValue = "MQTT")
    @Selection(values = {@Option(label = "MQTT", value = "MQTT"), @Option(label = "OPCUA", value = "OPCUA")})
    private String protocol_type;

}
