/*
 * Plain data holder grouping a list of Property entries under an id and a name.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

public class Entity {
    public String Id;

    public String Name;

    public List<Property> Properties;

}
