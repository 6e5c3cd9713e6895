/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A model field: its data type, storage and display settings. */
public class PropertyMeta extends BaseMeta {
    /** The columns the engine adds to each stored model. */
    public static final List<String> LOG_ACCESS_COLUMNS =
            Collections.unmodifiableList(Arrays.asList("create_user", "create_date", "update_user", "update_date"));

    private String dataType = "String";
    private Object defaultValue;
    private boolean store = true;
    private boolean dbIndex;
    private boolean required;
    private boolean unique;
    private boolean readonly;
    private int length;
    private String columnName;
    private String javaType;
    private String deserializeJavaType;
    private String targetModel;
    private String targetProperty;
    private String computeMethod;
    private Map<?, ?> values;
    private ModelMeta model;
    private String parentPath;
    private ClassLoader classLoader = PropertyMeta.class.getClassLoader();

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isStore() {
        return store;
    }

    public void setStore(boolean store) {
        this.store = store;
    }

    public boolean isDbIndex() {
        return dbIndex;
    }

    public void setDbIndex(boolean dbIndex) {
        this.dbIndex = dbIndex;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getColumnName() {
        return columnName == null ? name : columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public String getDeserializeJavaType() {
        return deserializeJavaType;
    }

    public void setDeserializeJavaType(String deserializeJavaType) {
        this.deserializeJavaType = deserializeJavaType;
    }

    public String getTargetModel() {
        return targetModel;
    }

    public void setTargetModel(String targetModel) {
        this.targetModel = targetModel;
    }

    public String getTargetProperty() {
        return targetProperty;
    }

    public void setTargetProperty(String targetProperty) {
        this.targetProperty = targetProperty;
    }

    public String getComputeMethod() {
        return computeMethod;
    }

    public void setComputeMethod(String computeMethod) {
        this.computeMethod = computeMethod;
    }

    /** The options of an enum field as the host gives them: [{value, label}], null when it has none. */
    public List<Map<String, Object>> getValues() {
        if (values == null) {
            return null;
        }
        List<Map<String, Object>> options = new java.util.ArrayList<>();
        values.forEach((k, v) -> {
            Map<String, Object> o = new java.util.LinkedHashMap<>();
            o.put("value", k);
            o.put("label", v);
            options.add(o);
        });
        return options;
    }

    public void setValues(Map<?, ?> values) {
        this.values = values;
    }

    public ModelMeta getModel() {
        return model;
    }

    public void setModel(ModelMeta model) {
        this.model = model;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public boolean isManyToOne() {
        return "ManyToOne".equals(dataType);
    }

    public boolean isOneToMany() {
        return "OneToMany".equals(dataType);
    }
}
