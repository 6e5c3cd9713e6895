/*
 * Describes a method by name, display name and description, with a MethodInfo categories list that
 * starts empty.
 */
package com.lanrilor.iiot.apps.dataservice.common.program;

import java.util.ArrayList;
import java.util.List;

public class Method {
    public String name;
    public String display_name;
    public String description;
    public List<MethodInfo> categories = new ArrayList<>();
}
