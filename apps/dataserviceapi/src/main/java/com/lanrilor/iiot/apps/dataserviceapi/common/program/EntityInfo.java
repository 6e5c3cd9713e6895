/*
 * Entity description with a display name, a description and an EntityProperty list that starts
 * empty.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.program;

import java.util.ArrayList;
import java.util.List;

public class EntityInfo {
    public String name;
    public String display_name;
    public String description;
    public List<EntityProperty> properties = new ArrayList<>();
}
