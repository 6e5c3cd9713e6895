/*
 * Extends iiot_thing_entity with a one-to-many list of iiot_thing_order records joined on
 * entity_id, which are removed in cascade when the entity is deleted.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(
        name = "iiot_thing_entity",
        parent = "iiot_thing_entity"
)
public class ThingOrderEntityExt extends Model {
    // 一对多 物实体指令
    static Property iiot_thing_order_entity_ids = Property.OneToMany("iiot_thing_order", "entity_id")
            .onDelete("cascade")
            .displayName("物实体指令");
}
