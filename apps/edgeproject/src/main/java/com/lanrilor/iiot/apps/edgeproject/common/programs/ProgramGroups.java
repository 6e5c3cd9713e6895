/*
 * Recursive program group: a named node holding programs and nested subgroups.
 */
package com.lanrilor.iiot.apps.edgeproject.common.programs;

import java.util.List;

public class ProgramGroups {
    public String Name;
    public String Description;

    public List<Programs> Programs;
    public List<ProgramGroups> ProgramGroups;
}
