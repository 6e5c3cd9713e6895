/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.data.util;

import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds model and field metadata from a map (models made at run time). */
public final class DataUtil {
    private DataUtil() {
    }

    public static ModelMeta transMap2ModelMeta(Map<String, Object> data) {
        ModelMeta m = new ModelMeta();
        m.setAttrs(new LinkedHashMap<>(data));
        m.setId(str(data.get("id")));
        m.setName(str(data.getOrDefault("name", data.get("id"))));
        m.setDisplayName(str(data.get("display_name")));
        m.setDescription(str(data.get("description")));
        Object parents = data.get("parents");
        List<String> ps = new ArrayList<>();
        if (parents instanceof List) {
            for (Object o : (List<?>) parents) {
                ps.add(String.valueOf(o));
            }
        } else if (parents != null && !parents.toString().trim().isEmpty()) {
            ps.addAll(Arrays.asList(parents.toString().split(",")));
        }
        m.setParents(ps);
        Object type = data.get("type");
        if (type != null) {
            for (ModelTypeEnum t : ModelTypeEnum.values()) {
                if (t.name().equalsIgnoreCase(type.toString())) {
                    m.setType(t);
                }
            }
        } else {
            m.setType(ModelTypeEnum.Memory);
        }
        return m;
    }

    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> data) {
        PropertyMeta p = new PropertyMeta();
        p.setAttrs(new LinkedHashMap<>(data));
        p.setId(str(data.get("id")));
        p.setName(str(data.get("name")));
        p.setDisplayName(str(data.get("display_name")));
        p.setDescription(str(data.get("description")));
        Object dt = data.get("data_type");
        if (dt != null) {
            p.setDataType(dt.toString());
        }
        p.setDefaultValue(data.get("default_value"));
        Object store = data.get("store");
        if (store != null) {
            p.setStore(Boolean.parseBoolean(store.toString()) || "1".equals(store.toString()));
        }
        return p;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
