/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

/** Where the records of a model are kept. */
public interface Store {
    void insert(ModelMeta m, String id, Map<String, Object> values);

    void update(ModelMeta m, List<String> ids, Map<String, Object> values);

    void delete(ModelMeta m, List<String> ids);

    /** Rows of the ids, in the order of the ids (missing ids left out). */
    List<Map<String, Object>> read(ModelMeta m, List<String> ids, List<String> fields);

    List<Map<String, Object>> search(ModelMeta m, Filter filter, List<String> fields, Integer limit, Integer offset, String order);

    long count(ModelMeta m, Filter filter);

    static Store of(ModelMeta m) {
        return m.isStored() ? SqlStore.INSTANCE : MemoryStore.INSTANCE;
    }
}
