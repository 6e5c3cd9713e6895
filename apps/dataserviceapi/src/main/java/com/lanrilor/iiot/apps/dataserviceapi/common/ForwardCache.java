/*
 * Holds static caches for forwarding: entity info, model-to-entity id lists, last report times,
 * and two lazily built maps from a type_key default to a model name. Both builders scan every
 * final model in the current meta container and keep those whose parents include a base model,
 * either iiot_forwardconfig or iiot_forward_client. For each kept model they read the default
 * value of its type_key property and record it as a key. After the first call that finds any
 * match, later calls return the filled map without scanning again.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ForwardCache {

    public static Map<String, Map<String, String>> entityInfoCache = new ConcurrentHashMap<>();

    public static Map<String, Tuple<Long, List<String>>> model2EntityIds = new HashMap<>();

    public static Map last_reportdata_time = new HashMap();

    private static Map forwardConfigType2Model = new HashMap();

    private static Map forwardConfigType2ClientModel = new HashMap();

    public static Map<String,String> getForwardConfigType2Model(RecordSet rs){
        // The cache counts as built only once it holds an entry, so if no child model has a
        // type_key, every call scans all models again.
        if(!forwardConfigType2Model.isEmpty()){
            return forwardConfigType2Model;
        }
        String currentModelName = "iiot_forwardconfig";
        List<String> model_names = new ArrayList<>();
        ModelMeta modelMeta = null;

        for (Map.Entry<String, ModelMeta> entry : rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()) {
            modelMeta = entry.getValue();
            // Keeps models that list iiot_forwardconfig among their parents.
            if (modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }
        for(String model_name:model_names){
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            // Only the first property named type_key is used, and its default value becomes the
            // key; if two models share a default, the one scanned last wins.
            Optional<PropertyMeta> typeKeyOptional = properties.stream().filter(property -> property.getName().equals("type_key")).findFirst();
            if(typeKeyOptional.isPresent()) {
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                forwardConfigType2Model.put(typeKey,model_name);
            }
        }
        return forwardConfigType2Model;
    }
    public static Map<String,String> getForwardConfigType2ClientModel(RecordSet rs){
        // Same lazy rule as the config map: it is built by the first call that finds any match and
        // is then shared by every caller.
        if(!forwardConfigType2ClientModel.isEmpty()){
            return forwardConfigType2ClientModel;
        }
        String currentModelName = "iiot_forward_client";
        List<String> model_names = new ArrayList<>();
        ModelMeta modelMeta = null;

        for (Map.Entry<String, ModelMeta> entry : rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()) {
            modelMeta = entry.getValue();
            // The base model here is iiot_forward_client, so this map leads from a type_key to a
            // client model name.
            if (modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }
        for(String model_name:model_names){
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            Optional<PropertyMeta> typeKeyOptional = properties.stream().filter(property -> property.getName().equals("type_key")).findFirst();
            if(typeKeyOptional.isPresent()) {
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                forwardConfigType2ClientModel.put(typeKey,model_name);
            }
        }
        return forwardConfigType2ClientModel;
    }
}
