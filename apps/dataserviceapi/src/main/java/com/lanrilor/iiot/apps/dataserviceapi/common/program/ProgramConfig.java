/*
 * Top-level configuration that groups the model, entity and algorithm lists, each starting empty.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.program;

import java.util.ArrayList;
import java.util.List;

public class ProgramConfig {
    public List<ModelInfo> models = new ArrayList<>();
    public List<EntityInfo> entities = new ArrayList<>();
    public List<Algorithm> algorithms = new ArrayList<>();

}
