/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** Common part of the model, property and service metadata: an id, a name and an attribute map. */
public class BaseMeta {
    protected String id;
    protected String name;
    protected String displayName;
    protected String description;
    protected String appName;
    protected Map<String, Object> attrs = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        this.attrs = attrs == null ? new LinkedHashMap<>() : attrs;
    }

    public Object getAttr(String key) {
        return attrs.get(key);
    }

    public void setAttr(String key, Object value) {
        attrs.put(key, value);
    }

    public Object getAttr(String key, Object defaultValue) {
        Object v = attrs.get(key);
        return v == null ? defaultValue : v;
    }

    public String getAttrAsStr(String key, String defaultValue) {
        String v = getAttrAsStr(key);
        return v == null ? defaultValue : v;
    }

    public String getAttrAsStr(String key) {
        Object v = attrs.get(key);
        return v == null ? null : v.toString();
    }

    public Integer getAttrAsInt(String key) {
        Object v = attrs.get(key);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Integer getAttrAsInt(String key, Integer defaultValue) {
        Integer v = getAttrAsInt(key);
        return v == null ? defaultValue : v;
    }

    public Boolean getAttrAsBool(String key) {
        Object v = attrs.get(key);
        return v == null ? null : (v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + (id != null ? id : name) + ")";
    }
}
