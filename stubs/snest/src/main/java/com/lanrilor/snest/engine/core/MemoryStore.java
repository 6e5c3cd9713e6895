/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Records of the Data / Memory models, kept in this process. */
public final class MemoryStore implements Store {
    static final MemoryStore INSTANCE = new MemoryStore();
    private final Map<String, Map<String, Map<String, Object>>> data = new ConcurrentHashMap<>();

    private Map<String, Map<String, Object>> table(ModelMeta m) {
        return data.computeIfAbsent(m.getName(), k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @Override
    public void insert(ModelMeta m, String id, Map<String, Object> values) {
        Map<String, Object> rec = new ConcurrentHashMapNull();
        rec.putAll(values);
        rec.put("id", id);
        table(m).put(id, rec);
    }

    @Override
    public void update(ModelMeta m, List<String> ids, Map<String, Object> values) {
        for (String id : ids) {
            Map<String, Object> rec = table(m).get(id);
            if (rec != null) {
                rec.putAll(values);
                rec.put("id", id);
            }
        }
    }

    @Override
    public void delete(ModelMeta m, List<String> ids) {
        for (String id : ids) {
            table(m).remove(id);
        }
    }

    @Override
    public List<Map<String, Object>> read(ModelMeta m, List<String> ids, List<String> fields) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Map<String, Object>> t = table(m);
        for (String id : ids) {
            Map<String, Object> rec = t.get(id);
            if (rec != null) {
                out.add(project(m, rec, fields));
            }
        }
        return out;
    }

    private Map<String, Object> project(ModelMeta m, Map<String, Object> rec, List<String> fields) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", rec.get("id"));
        if (SqlStore.allFields(fields)) {
            for (PropertyMeta p : m.getProperties()) {
                row.put(p.getName(), rec.get(p.getName()));
            }
            for (Map.Entry<String, Object> e : rec.entrySet()) {
                row.putIfAbsent(e.getKey(), e.getValue());
            }
        } else {
            for (String f : fields) {
                row.put(f, rec.get(f));
            }
        }
        return row;
    }

    private List<Map<String, Object>> matching(ModelMeta m, Filter filter) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> all;
        Map<String, Map<String, Object>> t = table(m);
        synchronized (t) {
            all = new ArrayList<>(t.values());
        }
        for (Map<String, Object> rec : all) {
            if (filter == null || filter.matches(rec)) {
                out.add(rec);
            }
        }
        return out;
    }

    @Override
    public List<Map<String, Object>> search(ModelMeta m, Filter filter, List<String> fields, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> rows = matching(m, filter);
        Comparator<Map<String, Object>> cmp = comparator(order);
        if (cmp != null) {
            rows.sort(cmp);
        }
        int from = offset == null || offset < 0 ? 0 : offset;
        int to = limit == null || limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = from; i < to; i++) {
            out.add(project(m, rows.get(i), fields));
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Map<String, Object>> comparator(String order) {
        if (order == null || order.trim().isEmpty()) {
            return null;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : order.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String f = w[0];
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Map<String, Object>> c = (a, b) -> {
                Object x = a.get(f);
                Object y = b.get(f);
                if (x == null || y == null) {
                    return x == y ? 0 : (x == null ? -1 : 1);
                }
                if (x instanceof Comparable && x.getClass() == y.getClass()) {
                    return ((Comparable) x).compareTo(y);
                }
                return x.toString().compareTo(y.toString());
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }

    @Override
    public long count(ModelMeta m, Filter filter) {
        return matching(m, filter).size();
    }

    /** A concurrent map that takes null values (kept as absent). */
    static final class ConcurrentHashMapNull extends ConcurrentHashMap<String, Object> {
        @Override
        public Object put(String key, Object value) {
            if (value == null) {
                return remove(key);
            }
            return super.put(key, value);
        }

        @Override
        public void putAll(Map<? extends String, ?> m) {
            for (Map.Entry<? extends String, ?> e : m.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }
}
