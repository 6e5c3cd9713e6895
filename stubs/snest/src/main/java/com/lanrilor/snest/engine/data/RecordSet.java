/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.data;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.core.Defaults;
import com.lanrilor.snest.engine.core.Dispatcher;
import com.lanrilor.snest.engine.core.Engine;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Records of one model (possibly none), bound to a {@link Meta}. Operations go through the model's
 * chain: a method of that name in the model's classes runs before the engine's own.
 */
public class RecordSet implements Iterable<RecordSet> {
    private final Meta meta;
    private final ModelMeta model;
    private final String modelName;
    private final List<String> ids;
    private volatile Map<String, Object> row;

    public RecordSet(Meta meta, ModelMeta model, String modelName) {
        this(meta, model, modelName, new ArrayList<>());
    }

    public RecordSet(Meta meta, ModelMeta model, String modelName, List<String> ids) {
        this.meta = meta;
        this.model = model;
        this.modelName = model != null ? model.getName() : modelName;
        this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
    }

    public Meta getMeta() {
        return meta;
    }

    /** The model, or null when no model of that name exists. */
    public ModelMeta getModel() {
        return model;
    }

    public String getModelName() {
        return modelName;
    }

    public String[] getIds() {
        return ids.toArray(new String[0]);
    }

    /** The ids as a list (for the engine's own code). */
    public List<String> idList() {
        return new ArrayList<>(ids);
    }

    /** The id of the first record, or null. */
    public String getId() {
        return ids.isEmpty() ? null : ids.get(0);
    }

    public int size() {
        return ids.size();
    }

    public boolean any() {
        return !ids.isEmpty();
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    /** Do the records exist in the store? */
    public boolean exists() {
        return !ids.isEmpty() && Defaults.read(this, Collections.singletonList("id")).size() == ids.size();
    }

    public RecordSet ensureOne() {
        if (ids.size() != 1) {
            throw new AppException("期望单条记录, 实际%d条: %s", ids.size(), modelName);
        }
        return this;
    }

    private ModelMeta need() {
        if (model == null) {
            throw new AppException("模型不存在: %s", modelName);
        }
        return model;
    }

    public RecordSet browse(Collection<?> ids) {
        need();
        return new RecordSet(meta, model, modelName, Defaults.ids(ids));
    }

    public RecordSet browse(String... ids) {
        need();
        return new RecordSet(meta, model, modelName, ids == null ? new ArrayList<>() : Defaults.ids(ids));
    }

    @Override
    public Iterator<RecordSet> iterator() {
        List<RecordSet> each = new ArrayList<>();
        for (String id : ids) {
            each.add(new RecordSet(meta, model, modelName, Collections.singletonList(id)));
        }
        return each.iterator();
    }

    public Stream<RecordSet> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    // ---- calls ----

    /** Runs the model's method of that name (the most derived one fitting the arguments). */
    @SuppressWarnings("unchecked")
    public <T> T call(String name, Object... args) {
        need();
        return (T) Engine.withMeta(meta, () -> Dispatcher.call(this, name, normalize(name, args), null));
    }

    /**
     * Runs the next method of that name down the chain after the given class (at last the engine's
     * own); with no class (null), the engine's own operation, past every model override.
     */
    @SuppressWarnings("unchecked")
    public <T> T callSuper(Class<?> after, String name, Object... args) {
        need();
        if (after == null && Defaults.has(name)) {
            return (T) Engine.withMeta(meta, () -> Defaults.invoke(this, name, normalize(name, args)));
        }
        return (T) Engine.withMeta(meta, () -> Dispatcher.call(this, name, normalize(name, args), after));
    }

    /**
     * Runs the call on the engine's executor. cancel(true) of the answer interrupts the call while it runs
     * (how the apps' removeConsumer ends a consumer's loop).
     */
    public CompletableFuture<Object> callAsync(String name, Object... args) {
        need();
        Meta m = meta == null ? new Meta() : meta.copy();
        RecordSet self = new RecordSet(m, model, modelName, ids);
        AtomicReference<Thread> runner = new AtomicReference<>();
        CompletableFuture<Object> future = new CompletableFuture<Object>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                Thread running = runner.get();
                if (cancelled && mayInterruptIfRunning && running != null) {
                    running.interrupt();
                }
                return cancelled;
            }
        };
        Engine.executor().execute(() -> {
            if (future.isDone()) {
                return;
            }
            runner.set(Thread.currentThread());
            BaseContextHandler.setMeta(m);
            try {
                future.complete(self.call(name, args));
            } catch (Throwable e) {
                if (e instanceof RuntimeException) {
                    org.slf4j.LoggerFactory.getLogger(RecordSet.class).error("async call {}.{} failed", modelName, name, e);
                }
                future.completeExceptionally(e);
            } finally {
                runner.set(null);
                BaseContextHandler.remove();
            }
        });
        return future;
    }

    /** create takes a list of maps; entries whose value is null are left out of each map (as not given). */
    @SuppressWarnings("unchecked")
    private static Object[] normalize(String name, Object[] args) {
        if (args == null) {
            return new Object[]{null};
        }
        if ("create".equals(name) && args.length == 1 && (args[0] instanceof Map || args[0] instanceof List)) {
            List<Object> given = args[0] instanceof Map ? Collections.singletonList(args[0]) : (List<Object>) args[0];
            boolean nulls = false;
            for (Object o : given) {
                nulls |= o instanceof Map && hasNull((Map<String, Object>) o);
            }
            if (!nulls && args[0] instanceof List) {
                return args;
            }
            List<Object> l = new ArrayList<>();
            for (Object o : given) {
                if (o instanceof Map && hasNull((Map<String, Object>) o)) {
                    Map<String, Object> v = new java.util.LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                        if (e.getValue() != null) {
                            v.put(e.getKey(), e.getValue());
                        }
                    }
                    o = v;
                }
                l.add(o);
            }
            return new Object[]{l};
        }
        return args;
    }

    private static boolean hasNull(Map<String, Object> m) {
        for (Object v : m.values()) {
            if (v == null) {
                return true;
            }
        }
        return false;
    }

    // ---- the engine operations ----

    public RecordSet create(Map<String, Object> values) {
        List<Object> l = new ArrayList<>();
        l.add(values);
        return asRecordSet(call("create", l));
    }

    public RecordSet create(List<? extends Map<String, Object>> values) {
        return asRecordSet(call("create", new ArrayList<Object>(values)));
    }

    private RecordSet asRecordSet(Object r) {
        if (r instanceof RecordSet) {
            return (RecordSet) r;
        }
        if (r instanceof Collection) {
            return browse((Collection<?>) r);
        }
        return r == null ? null : browse(String.valueOf(r));
    }

    /** Writes the values to every record of this set. */
    public boolean update(Map<String, Object> values) {
        Object r;
        if (ids.size() > 1 && Dispatcher.find(need(), this, "update", new Object[]{values}, null) != null) {
            for (RecordSet one : this) {
                one.call("update", values);
            }
            r = Boolean.TRUE;
        } else {
            r = call("update", values);
        }
        forgetCache();
        return !(r instanceof Boolean) || (Boolean) r;
    }

    public void set(String field, Object value) {
        Map<String, Object> v = new java.util.HashMap<>();
        v.put(field, value);
        update(v);
    }

    public boolean delete() {
        Object r = call("delete");
        forgetCache();
        return !(r instanceof Boolean) || (Boolean) r;
    }

    public List<Map<String, Object>> search(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return call("search", filter, properties, limit, offset, order);
    }

    public List<Map<String, Object>> search(Filter filter, List<String> properties) {
        return search(filter, properties, 0, 0, null);
    }

    public List<Map<String, Object>> search(Filter filter) {
        return search(filter, null, 0, 0, null);
    }

    public RecordSet find(Filter filter, Integer limit, Integer offset, String order) {
        RecordSet r = call("find", filter, limit, offset, order);
        return r == null ? browse(new ArrayList<>()) : r;
    }

    public RecordSet find(Filter filter) {
        return find(filter, 0, 0, null);
    }

    public long count(Filter filter) {
        Object r = call("count", filter);
        return r == null ? 0L : ((Number) r).longValue();
    }

    public long count() {
        return count(new Filter());
    }

    public List<Map<String, Object>> read(List<String> properties) {
        return call("read", properties);
    }

    public List<Map<String, Object>> read() {
        return read(null);
    }

    /** The field of the (first) record; a related field gives a RecordSet of the related model. */
    public Object get(String field) {
        need();
        return call("get", field);
    }

    public Object get(String field, Object defaultValue) {
        Object v = get(field);
        return v == null ? defaultValue : v;
    }

    public Object getObject(String field) {
        return get(field);
    }

    public String getStr(String field, String defaultValue) {
        String v = getStr(field);
        return v == null ? defaultValue : v;
    }

    public Boolean getBoolean(String field, Boolean defaultValue) {
        Boolean v = getBoolean(field);
        return v == null ? defaultValue : v;
    }

    /** The first record. */
    public RecordSet first() {
        return ids.isEmpty() ? this : new RecordSet(meta, model, modelName, Collections.singletonList(ids.get(0)));
    }

    /** Updates each record given by the "id" of each map with the rest of that map. */
    public boolean batchUpdate(List<Map<String, Object>> valuesList) {
        if (valuesList == null) {
            return true;
        }
        for (Map<String, Object> values : valuesList) {
            Object id = values.get("id");
            if (id == null) {
                throw new AppException("batchUpdate: a row without id");
            }
            // the map goes to the model's update as it is (id included, as a single update gets it)
            Map<String, Object> v = new java.util.LinkedHashMap<>(values);
            browse(id.toString()).update(v);
        }
        return true;
    }

    /** Deletes the records the filter finds. */
    public boolean deleteByFilter(Filter filter) {
        RecordSet found = find(filter, 0, 0, null);
        return !found.any() || found.delete();
    }

    public boolean deleteByFilter(Filter filter, Boolean withCascade) {
        return deleteByFilter(filter);
    }

    public String getStr(String field) {
        Object v = get(field);
        if (v instanceof RecordSet) {
            return ((RecordSet) v).getId();
        }
        return v == null ? null : v.toString();
    }

    public Integer getInt(String field) {
        Object v = get(field);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (!(v instanceof Number) && !v.toString().trim().matches("-?\\d+")) {
            // a date-time field is answered as text
            return com.alibaba.fastjson.util.TypeUtils.castToDate(v).getTime();
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Double getDouble(String field) {
        Object v = get(field);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || Boolean.parseBoolean(s);
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return com.alibaba.fastjson.util.TypeUtils.castToDate(v);
    }

    // ---- record cache ----

    /** All stored fields of the first record (read once). */
    public Map<String, Object> row() {
        Map<String, Object> r = null;
        if (!ids.isEmpty()) {
            List<Map<String, Object>> rows = Defaults.read(new RecordSet(meta, model, modelName, Collections.singletonList(ids.get(0))), null);
            r = rows.isEmpty() ? null : rows.get(0);
            row = r;
        }
        return r;
    }

    public void forgetCache() {
        row = null;
    }

    @Override
    public String toString() {
        return modelName + Arrays.toString(ids.toArray());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecordSet && ((RecordSet) o).modelName.equals(modelName) && ((RecordSet) o).ids.equals(ids);
    }

    @Override
    public int hashCode() {
        return modelName.hashCode() * 31 + ids.hashCode();
    }
}
