/*
 * Top-level container pairing a list of ModelInfo models with a list of EntityInfo entities, both
 * initially empty.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.program;

import java.util.ArrayList;
import java.util.List;

public class ProgramConfig {
    // meta model
    public List<ModelInfo> models = new ArrayList<>();

    // meta entity
    public List<EntityInfo> entities = new ArrayList<>();
}
