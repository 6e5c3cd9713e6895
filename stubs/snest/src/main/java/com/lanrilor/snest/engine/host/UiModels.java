/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Host models of the web front end (menus and views): plain records; nothing renders them here. */
public final class UiModels {
    private UiModels() {
    }

    @SDK.Model(name = "ui_menu", displayName = "菜单", type = SDK.Model.ModelType.Buss)
    public static class UiMenu extends Model {
        static Property name = Property.String().displayName("名称");
        static Property url = Property.String().displayName("地址");
        static Property parent_id = Property.String().displayName("上级");
        static Property display_name = Property.String().displayName("显示名称");
        static Property parent_ids = Property.String().displayName("上级菜单");
        static Property active = Property.Boolean().displayName("启用");
        static Property product_line = Property.Boolean().displayName("产品线");
        static Property product = Property.String().displayName("产品");
        static Property sequence = Property.Double().displayName("排序");
        static Property model = Property.String().displayName("模型");
        static Property view = Property.String().displayName("视图");

        /** The stored menus (menus are read from the table on each request; nothing is cached). */
        public List<Map<String, Object>> loadMenu(RecordSet rs) {
            List<Map<String, Object>> menus = rs.search(null, null, 0, 0, "sequence");
            menus.forEach(m -> m.put("originId", m.get("id")));
            return menus;
        }
    }

    @SDK.Model(name = "ui_view", displayName = "视图", type = SDK.Model.ModelType.Buss)
    public static class UiView extends Model {
        static Property name = Property.String().displayName("名称");
        static Property model = Property.String().displayName("模型").isDbIndex();
        static Property type = Property.String().displayName("类型");
        static Property arch = Property.Text().displayName("结构");

        /** The named fields of a model (all when none named) under "fields": name to its settings. */
        public Map<String, Object> loadFields(RecordSet rs, String modelName, List<String> fields) {
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            RecordSet m = rs.getMeta().get(modelName);
            if (m.getModel() != null) {
                m.getModel().getProperties().forEach(p -> {
                    if (fields == null || fields.isEmpty() || fields.contains(p.getName())) {
                        Map<String, Object> f = new java.util.LinkedHashMap<>(p.getAttrs());
                        f.put("name", p.getName());
                        f.put("type", p.getDataType());
                        f.put("dataType", p.getDataType());
                        if (p.getValues() != null) {
                            // options as the front end gets them: [{value, label}]
                            f.put("values", p.getValues());
                        }
                        if (p.getDefaultValue() != null) {
                            f.put("defaultValue", p.getDefaultValue());
                        }
                        f.put("displayName", p.getDisplayName());
                        out.put(p.getName(), f);
                    }
                });
            }
            Map<String, Object> result = new java.util.LinkedHashMap<>();
            result.put("fields", out);
            return result;
        }
    }

    @SDK.Model(name = "ui_view_seed", displayName = "视图种子", type = SDK.Model.ModelType.Buss)
    public static class UiViewSeed extends Model {
        static Property key = Property.String().displayName("键").isDbIndex();
        static Property model = Property.String().displayName("模型").isDbIndex();
        static Property type = Property.String().displayName("类型");
        static Property arch = Property.Text().displayName("结构");
        static Property name = Property.String().displayName("名称");
        static Property body = Property.Text().displayName("内容");
    }

    @SDK.Model(name = "meta_product_line", displayName = "产品线", type = SDK.Model.ModelType.Buss)
    public static class MetaProductLine extends Model {
        static Property display_name = Property.String().displayName("名称");
    }

    @SDK.Model(name = "base_file", displayName = "文件", type = SDK.Model.ModelType.Data)
    public static class BaseFile extends Model {
        /** Stores each uploaded file as an attachment; returns their {id, key, name}. */
        public List<Map<String, Object>> upload(RecordSet rs, List<com.lanrilor.snest.engine.utils.MultipartFileWrapper> files) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (com.lanrilor.snest.engine.utils.MultipartFileWrapper f : files) {
                out.add(rs.getMeta().get("meta_attachment").call("putObject", f.getInputStream(), f.getOriginalFilename(), null));
            }
            return out;
        }
    }
}
