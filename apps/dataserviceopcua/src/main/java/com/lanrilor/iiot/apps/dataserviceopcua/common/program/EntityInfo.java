/*
 * Data holder for one entity: name, display name, description and an initially empty property
 * list.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.program;

import java.util.ArrayList;
import java.util.List;

public class EntityInfo {
    public String name;
    public String display_name;
    public String description;
    public List<EntityProperty> properties = new ArrayList<>();
}
