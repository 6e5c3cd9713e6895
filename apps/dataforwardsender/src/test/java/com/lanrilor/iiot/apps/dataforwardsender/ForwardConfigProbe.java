package com.lanrilor.iiot.apps.dataforwardsender;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Test probe standing in for a consumer app's forward config model (as iiot_forwardconfig_opcua is): stored configs
 * that the rule engine reads through searchWithPropertyIds once their ids come over iiot:queue:data:forward:rule_engine.
 */
@Model(name = "forward_sender_test_config", type = Model.ModelType.Data, displayName = "forward sender test config")
public class ForwardConfigProbe extends BaseModel<ForwardConfigProbe> {

    @Property(displayName = "model")
    private String thing_model_id;

    @Property(displayName = "all entities")
    private Boolean use_all_entity;

    /**
     * Both id lists are LIST columns of length 10000 holding string ids.
     */
    @Property(displayName = "entities", dataType = DataType.LIST, length = 10000)
    private List<String> thing_entity_ids;

    @Property(displayName = "properties", dataType = DataType.LIST, length = 10000)
    private List<String> property_ids;

    @Property(displayName = "event mode")
    private String event_mode;

    @Property(displayName = "dispatcher")
    private String dispatcher_config;

    /**
     * The signature matches the service the rule engine calls. properties is ignored and every
     * column ("*") comes back, whatever property ids are asked for.
     */
    public List<Map<String, Object>> searchWithPropertyIds(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return rs.search(filter, Collections.singletonList("*"), limit, offset, order);
    }
}
