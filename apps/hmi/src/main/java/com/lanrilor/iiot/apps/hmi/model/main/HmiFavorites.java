/*
 * Stores each user's favorites as one record keyed by a unique user_id, holding a map from
 * favorite type to a list of content strings. hmiFavorites looks up that record and creates it if
 * it is missing. Otherwise it parses the stored map from JSON, adds or removes the content under
 * the given type, and writes the whole map back.
 */
package com.lanrilor.iiot.apps.hmi.model.main;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * hmi收藏模型
 *
 */
@Model(name = "iiot_hmi_favorites", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "hmi收藏模型")
public class HmiFavorites extends BaseModel<HmiFavorites> {
    @Property(displayName = "账户ID", displayForModel = true)
    @Validate.NotBlank
    @Validate.Unique
    private String user_id;
    @Property(displayName = "用户收藏map")
    private Map<String, List<String>> contain_map;

    @MethodService(name = "hmiFavorites", description = "HMI收藏")
    public boolean hmiFavorites(RecordSet rs, String userId, String content, String favoriteType, boolean isSave) throws JsonProcessingException {
        // Limit 1 and offset 0 return at most one row, which is enough because user_id is unique.
        List<Map<String, Object>> valueList = rs.search(Filter.equal("user_id", userId), Arrays.asList("id", "contain_map"), 1, 0, null);
        // For a new user, an unsave call still creates a record, but with only user_id and no map.
        if (valueList.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put("user_id", userId);
            if (isSave) {
                Map<String, List<String>> saveMap = new HashMap<>();
                saveMap.put(favoriteType, Collections.singletonList(content));
                map.put("contain_map", saveMap);
            }
            rs.create(map);
        } else {
            Map<String, Object> map = valueList.get(0);
            if (map.containsKey("contain_map") && map.get("contain_map") != null) {
                ObjectMapper mapper = new ObjectMapper();
                // The stored value is turned back into text with toString() and parsed as JSON,
                // e.g. {"image":["a"]}, which yields fresh mutable lists even when an immutable
                // singletonList was saved earlier.
                Map<String, List<String>> containMap = mapper.readValue(map.get("contain_map").toString(), new TypeReference<Map<String, List<String>>>() {
                });
                if (isSave) {
                    // Saving skips duplicates: with ["a"], saving "a" leaves the list unchanged,
                    // while saving "b" gives ["a","b"].
                    if(!containMap.containsKey(favoriteType)){
                        containMap.put(favoriteType, new ArrayList<>());
                        containMap.get(favoriteType).add(content);
                    }else{
                        List<String> list = containMap.get(favoriteType);
                        if(!list.contains(content)){
                            list.add(content);
                        }
                    }
                }else {
                    // Unsaving under an unknown type still adds that type with an empty list.
                    if(!containMap.containsKey(favoriteType)){
                        containMap.put(favoriteType, new ArrayList<>());
                    }else{
                        // List.remove(Object) drops only the first match and does nothing if
                        // content is absent.
                        containMap.get(favoriteType).remove(content);
                    }
                }
                map.put("contain_map", containMap);
            } else {
                // When the record exists but has no map, an unsave writes the row back unchanged.
                Map<String, List<String>> saveMap = new HashMap<>();
                if (isSave) {
                    saveMap.put(favoriteType, Collections.singletonList(content));
                    map.put("contain_map", saveMap);
                }
            }
            // The map carries the id returned by the search, which identifies the row to update.
            rs.update(map);
        }
        // Always true; failures surface only as exceptions, such as JsonProcessingException while
        // parsing.
        return true;
    }
}
