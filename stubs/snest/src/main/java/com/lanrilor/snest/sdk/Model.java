/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.core.Defaults;
import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

/** Base class of the builder-style models: fields are static {@link Property} builders. */
public class Model {
    /** A Meta bound to this model. */
    public Meta getMeta() {
        return new Meta(Registry.nameOf(getClass()));
    }

    // The engine's operations; a model overrides them, the engine runs the most derived one.

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) throws Exception {
        return Defaults.create(rs, valuesList);
    }

    /** Object: a model's update may answer the record set or a Boolean. */
    public Object update(RecordSet rs, Map<String, Object> values) throws Exception {
        return Defaults.update(rs, values);
    }

    public boolean delete(RecordSet rs) {
        return Defaults.delete(rs);
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) throws Exception {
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
}
