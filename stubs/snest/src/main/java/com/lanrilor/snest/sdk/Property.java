/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.DateProperty;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.DoubleProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.FileProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ListProperty;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.MapProperty;
import com.lanrilor.snest.sdk.properties.ObjectProperty;
import com.lanrilor.snest.sdk.properties.OneToManyProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder of a model field for the builder-style models: {@code static Property name = Property.String()...}.
 * The registry reads the collected settings through {@link #getSettings()}.
 */
@SuppressWarnings("unchecked")
public abstract class Property<T extends Property<T>> {
    protected final DataType dataType;
    protected final Map<String, Object> settings = new LinkedHashMap<>();

    protected Property(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    protected T set(String key, Object value) {
        settings.put(key, value);
        return (T) this;
    }

    public static StringProperty String() {
        return new StringProperty();
    }

    public static TextProperty Text() {
        return new TextProperty();
    }

    public static IntegerProperty Integer() {
        return new IntegerProperty();
    }

    public static LongProperty Long() {
        return new LongProperty();
    }

    public static DoubleProperty Double() {
        return new DoubleProperty();
    }

    public static BooleanProperty Boolean() {
        return new BooleanProperty();
    }

    public static DateProperty Date() {
        return new DateProperty();
    }

    public static DateTimeProperty DateTime() {
        return new DateTimeProperty();
    }

    public static EnumProperty Enum() {
        return new EnumProperty();
    }

    public static FileProperty File() {
        return new FileProperty();
    }

    public static ListProperty List() {
        return new ListProperty(null);
    }

    public static ListProperty List(Class<?> elementType) {
        return new ListProperty(elementType);
    }

    public static MapProperty Map() {
        return new MapProperty();
    }

    public static ObjectProperty Object(Class<?> javaType) {
        return new ObjectProperty(javaType);
    }

    public static ManyToOneProperty ManyToOne(String targetModel) {
        return new ManyToOneProperty(targetModel);
    }

    public static OneToManyProperty OneToMany(String targetModel, String targetProperty) {
        return new OneToManyProperty(targetModel, targetProperty);
    }

    public T displayName(String v) {
        return set("displayName", v);
    }

    public T description(String v) {
        return set("description", v);
    }

    public T tooltips(String v) {
        return set("tooltips", v);
    }

    public T defaultValue(Object v) {
        return set("defaultValue", v);
    }

    public T length(int v) {
        return set("length", v);
    }

    public T isRequired() {
        return set("required", true);
    }

    public T isRequired(Bool v) {
        return set("required", v == Bool.True);
    }

    public T isStore(Bool v) {
        return set("store", v == Bool.True);
    }

    public T isDbIndex() {
        return set("dbIndex", true);
    }

    public T isDbIndex(Bool v) {
        return set("dbIndex", v == Bool.True);
    }

    public T isUnique() {
        return set("unique", true);
    }

    public T isReadonly() {
        return set("readonly", true);
    }

    public T isDisplayForModel() {
        return set("displayForModel", true);
    }

    public T password() {
        return set("password", true);
    }

    public T computeMethod(String v) {
        return set("computeMethod", v);
    }

    public T values(Map<?, ?> v) {
        return set("values", v);
    }

    public T minValue(Number v) {
        return set("minValue", v);
    }

    public T maxValue(Number v) {
        return set("maxValue", v);
    }

    public T scale(int v) {
        return set("scale", v);
    }

    public T validationType(String v) {
        return set("validationType", v);
    }

    public T dateFormat(String v) {
        return set("dateFormat", v);
    }

    public T dateFormat() {
        return set("dateFormat", "yyyy-MM-dd HH:mm:ss");
    }

    public T format(String v) {
        return set("dateFormat", v);
    }

    public T dateRange(Object from, Object to) {
        settings.put("dateRangeFrom", from);
        return set("dateRangeTo", to);
    }

    public T onDelete(String v) {
        return set("onDelete", v);
    }
}
