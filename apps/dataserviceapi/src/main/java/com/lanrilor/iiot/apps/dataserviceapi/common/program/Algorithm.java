/*
 * Algorithm description with a display name, a description and a list of AlgorithmInfo categories
 * that starts empty.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.program;

import java.util.ArrayList;
import java.util.List;

public class Algorithm {
    public String name;
    public String display_name;
    public String description;
    public List<AlgorithmInfo> categories = new ArrayList<>();
}
