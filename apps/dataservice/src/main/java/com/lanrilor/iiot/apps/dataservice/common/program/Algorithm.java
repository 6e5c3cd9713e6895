/*
 * Describes an algorithm by name, display name and description, with an AlgorithmInfo categories
 * list that starts empty.
 */
package com.lanrilor.iiot.apps.dataservice.common.program;

import java.util.ArrayList;
import java.util.List;

public class Algorithm {
    public String name;
    public String display_name;
    public String description;
    public List<AlgorithmInfo> categories = new ArrayList<>();
}
