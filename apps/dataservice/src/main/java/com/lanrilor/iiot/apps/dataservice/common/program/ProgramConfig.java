/*
 * Top-level holder for a program's models; the list starts empty.
 */
package com.lanrilor.iiot.apps.dataservice.common.program;

import java.util.ArrayList;
import java.util.List;

public class ProgramConfig{
    public List<ModelInfo> models= new ArrayList<>();
}
