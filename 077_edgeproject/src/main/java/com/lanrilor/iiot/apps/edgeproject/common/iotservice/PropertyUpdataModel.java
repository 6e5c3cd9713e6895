/*
 * Carries a device's Id, Mark, Name and its Property list; getId exposes the Id.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

public class PropertyUpdataModel {
    public String Id;
    public String Mark;
    public String Name;
    public List<Property> Properties;

    public String getId() {
        return Id;
    }
}
