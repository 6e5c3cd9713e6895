/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Host model meta_app: the apps in the build. */
@SDK.Model(name = "meta_app", displayName = "应用", type = SDK.Model.ModelType.Data)
public class MetaApp extends Model {
    static Property name = Property.String().displayName("名称");

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String app : Registry.apps()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", app);
            r.put("name", app);
            if (filter == null || filter.matches(r)) {
                out.add(r);
            }
        }
        return out;
    }
}
