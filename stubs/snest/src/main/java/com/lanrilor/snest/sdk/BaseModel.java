/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.core.Defaults;
import com.lanrilor.snest.engine.core.Engine;
import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Base class of the annotation-style models (fields carry {@code @Property}); an instance may also hold values as a record. */
public class BaseModel<T> extends java.util.HashMap<String, Object> {
    /** The Meta of the current call (the thread's), else a Meta bound to this model. */
    public Meta getMeta() {
        Meta current = com.lanrilor.snest.engine.context.BaseContextHandler.getMeta();
        return current != null ? current : new Meta(Registry.nameOf(getClass()));
    }

    // The engine's operations; a model overrides them, the engine runs the most derived one.

    public Object create(RecordSet rs, List<Map<String, Object>> valuesList) throws Exception {
        return Defaults.create(rs, valuesList);
    }

    public Object update(RecordSet rs, Map<String, Object> values) throws Exception {
        return Defaults.update(rs, values);
    }

    public boolean delete(RecordSet rs) {
        return Defaults.delete(rs);
    }

    /** Rows as maps; a model may answer rows of its own record class (e.g. List&lt;KeyLog&gt;). */
    public List<? extends Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) throws Exception {
        return Defaults.search(rs, filter, properties, limit, offset, order);
    }

    public RecordSet find(RecordSet rs, Filter filter, Integer limit, Integer offset, String order) {
        return Defaults.find(rs, filter, limit, offset, order);
    }

    public List<Map<String, Object>> read(RecordSet rs, List<String> properties) {
        return Defaults.read(rs, properties);
    }

    public long count(RecordSet rs, Filter filter) {
        return Defaults.count(rs, filter);
    }

    public Object get(RecordSet rs, String propertyName) {
        return Defaults.get(rs, propertyName);
    }

    /** Records whose field contains the keyword (within the filter), for pickers. */
    public List<Map<String, Object>> lookup(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        Filter f = Filter.copyTo(filter);
        if (keyword != null && !keyword.isEmpty() && field != null) {
            f.and(Filter.like(field, keyword));
        }
        return Defaults.search(rs, f, null, limit, offset, order);
    }

    public void startUp(RecordSet rs) throws InterruptedException {
    }

    public void beforeUpdate(RecordSet rs) throws InterruptedException {
    }

    public void set(String name, Object value) {
        put(name, value);
    }

    public String getStr(String name) {
        Object v = super.get(name);
        return v == null ? null : v.toString();
    }

    // An instance as one record of its model (values in the map): create, search, select.

    public String getId() {
        return getStr("id");
    }

    @SuppressWarnings("unchecked")
    public T setId(String id) {
        put("id", id);
        return (T) this;
    }

    public Date getDate(String name) {
        Object v = super.get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return v instanceof Number ? new Date(((Number) v).longValue()) : com.alibaba.fastjson.util.TypeUtils.castToDate(v);
    }

    public Long getLong(String name) {
        Object v = super.get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Float getFloat(String name) {
        Object v = super.get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(v.toString().trim());
    }

    /** Stores the instance's values as a new record of its model; its id is then set. */
    @SuppressWarnings("unchecked")
    public T create() {
        RecordSet created = getMeta().get(Registry.nameOf(getClass())).create(new java.util.HashMap<>(this));
        if (created != null && created.any()) {
            put("id", created.getId());
        }
        return (T) this;
    }

    /** Records of this model as instances of its class. */
    @SuppressWarnings("unchecked")
    public List<T> search(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<T> out = new ArrayList<>();
        for (Map<String, Object> row : getMeta().get(Registry.nameOf(getClass())).search(filter, properties, limit, offset, order)) {
            try {
                BaseModel<T> one = getClass().getDeclaredConstructor().newInstance();
                one.putAll(row);
                out.add((T) one);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** The first record matching the filter, or null. */
    public T select(Filter filter) {
        List<T> l = search(filter, null, 1, 0, null);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Runs the task on the engine's executor with the current call's Meta. */
    public void runAsync(Runnable task) {
        Meta meta = com.lanrilor.snest.engine.context.BaseContextHandler.getMeta();
        Engine.executor().execute(() -> Engine.withMeta(meta, () -> {
            task.run();
            return null;
        }));
    }
}
