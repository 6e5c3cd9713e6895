/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.model.ServiceMeta;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.ManyToOne;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The models: found on the class path (classes under com.lanrilor annotated @SDK.Model or @Model),
 * each built from its own class, its mixins (parent = its own name) and its parents; models added at
 * run time join the same registry.
 */
public final class Registry {
    private static final Logger log = LoggerFactory.getLogger(Registry.class);
    private static final Map<String, ModelMeta> MODELS = new ConcurrentHashMap<>();
    private static final Map<String, BaseMeta> METAS = new ConcurrentHashMap<>();
    private static final Set<String> APPS = new TreeSet<>();
    private static final Map<String, List<Class<?>>> CHAINS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();
    private static volatile boolean scanned;

    private Registry() {
    }

    // ---- lookup ----

    public static ModelMeta model(String nameOrId) {
        if (nameOrId == null) {
            return null;
        }
        ModelMeta m = MODELS.get(nameOrId);
        if (m == null) {
            BaseMeta b = METAS.get(nameOrId);
            if (b instanceof ModelMeta) {
                m = (ModelMeta) b;
            }
        }
        return m;
    }

    public static Map<String, ModelMeta> models() {
        return MODELS;
    }

    public static Map<String, BaseMeta> metas() {
        return METAS;
    }

    public static Set<String> apps() {
        synchronized (APPS) {
            return new TreeSet<>(APPS);
        }
    }

    public static boolean hasApp(String app) {
        String n = norm(app);
        for (String a : apps()) {
            if (norm(a).equals(n)) {
                return true;
            }
        }
        return false;
    }

    private static String norm(String app) {
        return app == null ? "" : app.replace("_", "").toLowerCase();
    }

    public static BaseMeta baseMeta(String id) {
        BaseMeta b = METAS.get(id);
        return b != null ? b : MODELS.get(id);
    }

    /**
     * A property joins the model its parent path (or its model) names. A model added at run time
     * by its base meta is found by its name too (a class-defined model of that name keeps it).
     */
    public static void registerBaseMeta(BaseMeta meta) {
        if (meta.getId() != null) {
            METAS.put(meta.getId(), meta);
        }
        if (meta instanceof ModelMeta && meta.getName() != null) {
            ModelMeta named = MODELS.get(meta.getName());
            if (named == null || named.getClasses().isEmpty()) {
                registerModel((ModelMeta) meta);
            }
        }
        if (meta instanceof PropertyMeta) {
            ModelMeta owner = ownerOf((PropertyMeta) meta);
            if (owner != null) {
                owner.addProperty((PropertyMeta) meta);
            }
        }
    }

    private static ModelMeta ownerOf(PropertyMeta p) {
        ModelMeta owner = p.getParentPath() == null ? null : model(p.getParentPath());
        return owner != null ? owner : p.getModel();
    }

    public static void removeBaseMeta(String id) {
        BaseMeta b = METAS.remove(id);
        if (b instanceof ModelMeta && MODELS.get(b.getName()) == b) {
            removeModel(b.getName());
        }
        if (b instanceof PropertyMeta) {
            ModelMeta owner = ownerOf((PropertyMeta) b);
            if (owner != null && owner.getOwnProperties().get(b.getName()) == b) {
                owner.getOwnProperties().remove(b.getName());
            }
        }
    }

    /** A model built at run time joins the registry (by name, and by id when it has one). */
    public static void registerModel(ModelMeta model) {
        if (model.getName() == null) {
            model.setName(model.getId());
        }
        MODELS.put(model.getName(), model);
        if (model.getId() != null) {
            METAS.put(model.getId(), model);
        }
        synchronized (model.getOwnProperties()) {
            for (PropertyMeta p : model.getOwnProperties().values()) {
                if (p.getModel() == null) {
                    p.setModel(model);
                }
            }
        }
        if (model.getAppName() != null) {
            synchronized (APPS) {
                APPS.add(model.getAppName());
            }
        }
        changed();
    }

    public static void removeModel(String name) {
        MODELS.remove(name);
        changed();
    }

    public static void changed() {
        CHAINS.clear();
        Dispatcher.clearCache();
    }

    /**
     * One instance per model class. It is made outside any map lock: a model's constructor (or its
     * class's static init) may itself reach other models, from this thread or another.
     */
    public static Object instance(Class<?> cls) {
        Object o = INSTANCES.get(cls);
        if (o != null) {
            return o;
        }
        Object made;
        try {
            java.lang.reflect.Constructor<?> k = cls.getDeclaredConstructor();
            k.setAccessible(true);
            made = k.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create model class " + cls.getName(), e);
        }
        Object prev = INSTANCES.putIfAbsent(cls, made);
        return prev != null ? prev : made;
    }

    /**
     * The classes whose methods a call on the model looks through, most derived first: the
     * model's mixins (the last found first), its own class, then each parent's chain.
     */
    public static List<Class<?>> chain(ModelMeta m) {
        String key = m.getName() + "@" + System.identityHashCode(m);
        List<Class<?>> c = CHAINS.get(key);
        if (c == null) {
            LinkedHashSet<Class<?>> out = new LinkedHashSet<>();
            buildChain(m, out, new LinkedHashSet<>());
            c = new ArrayList<>(out);
            CHAINS.put(key, c);
        }
        return c;
    }

    private static void buildChain(ModelMeta m, LinkedHashSet<Class<?>> out, Set<String> seen) {
        if (m == null || !seen.add(m.getName())) {
            return;
        }
        List<Class<?>> own = new ArrayList<>(m.getClasses());
        for (int i = own.size() - 1; i >= 0; i--) {
            out.add(own.get(i));
        }
        for (String p : m.getParents()) {
            buildChain(model(p), out, seen);
        }
    }

    /** Model names along the chain: the model first, then parents (depth first). */
    public static List<String> lineage(ModelMeta m) {
        List<String> out = new ArrayList<>();
        collect(m, out);
        return out;
    }

    private static void collect(ModelMeta m, List<String> out) {
        if (m == null || out.contains(m.getName())) {
            return;
        }
        out.add(m.getName());
        for (String p : m.getParents()) {
            collect(model(p), out);
        }
    }

    public static boolean isScanned() {
        return scanned;
    }

    // ---- scan ----

    /** Finds every model class under com.lanrilor on the class path and builds the models. */
    public static synchronized void scan() {
        if (scanned) {
            return;
        }
        List<Class<?>> classes = new ArrayList<>();
        try (ScanResult sr = new ClassGraph().enableClassInfo().enableAnnotationInfo()
                .acceptPackages("com.lanrilor").scan()) {
            for (String ann : Arrays.asList(SDK.Model.class.getName(), Model.class.getName())) {
                for (io.github.classgraph.ClassInfo ci : sr.getClassesWithAnnotation(ann)) {
                    try {
                        Object parent = ci.getAnnotationInfo(ann).getParameterValues().getValue("parent");
                        if (parent instanceof Object[]) {
                            List<String> names = new ArrayList<>();
                            for (Object o : (Object[]) parent) {
                                names.add(String.valueOf(o));
                            }
                            parent = String.join(",", names);
                        }
                        if (parent instanceof String) {
                            PARENTS.put(ci.getName(), (String) parent);
                        }
                        classes.add(ci.loadClass());
                    } catch (Throwable e) {
                        log.warn("model class {} cannot be loaded: {}", ci.getName(), e.toString());
                    }
                }
            }
        }
        classes.sort(Comparator.comparing(Class::getName));
        Map<String, List<Class<?>>> bases = new LinkedHashMap<>();
        Map<String, List<Class<?>>> mixins = new LinkedHashMap<>();
        for (Class<?> c : classes) {
            String name = nameOf(c);
            if (name == null || name.isEmpty()) {
                continue;
            }
            if (name.equals(parentOf(c).trim())) {
                mixins.computeIfAbsent(name, k -> new ArrayList<>()).add(c);
            } else {
                bases.computeIfAbsent(name, k -> new ArrayList<>()).add(c);
            }
        }
        Set<String> names = new LinkedHashSet<>(bases.keySet());
        names.addAll(mixins.keySet());
        for (String name : names) {
            List<Class<?>> own = new ArrayList<>();
            List<Class<?>> b = bases.getOrDefault(name, new ArrayList<>());
            // Two plain definitions of one name: the one with more methods is taken as the fuller one
            // and put last, where its methods win.
            b.sort(Comparator.comparingInt((Class<?> c) -> c.getDeclaredMethods().length).thenComparing(Class::getName));
            own.addAll(b);
            List<Class<?>> mx = new ArrayList<>(mixins.getOrDefault(name, new ArrayList<>()));
            if (!b.isEmpty()) {
                // Mixins from the model's own app first; another app's mixin extends them (its methods win).
                String owner = appOf(b.get(b.size() - 1));
                mx.sort(Comparator.comparing((Class<?> c) -> !appOf(c).equals(owner)).thenComparing(Class::getName));
            }
            own.addAll(mx);
            MODELS.put(name, build(name, own));
        }
        scanned = true;
        changed();
        log.info("registry: {} models from {} classes in {} apps", MODELS.size(), classes.size(), APPS.size());
    }

    public static String nameOf(Class<?> c) {
        SDK.Model a = c.getAnnotation(SDK.Model.class);
        if (a != null) {
            return a.name();
        }
        Model b = c.getAnnotation(Model.class);
        if (b != null) {
            return b.name().isEmpty() ? b.value() : b.name();
        }
        return null;
    }

    /**
     * parent as the class file holds it (a name, or several joined by commas): a class compiled when
     * SDK.Model's parent was a single String is read the same way.
     */
    private static final Map<String, String> PARENTS = new ConcurrentHashMap<>();

    private static String parentOf(Class<?> c) {
        String known = PARENTS.get(c.getName());
        if (known != null) {
            return known;
        }
        SDK.Model a = c.getAnnotation(SDK.Model.class);
        if (a != null) {
            return String.join(",", a.parent());
        }
        Model b = c.getAnnotation(Model.class);
        return b != null ? b.parent() : "";
    }

    /** iiot_&lt;app&gt; from the package com.lanrilor.iiot.apps.&lt;app&gt;...; other packages: the segment after com.lanrilor. */
    public static String appOf(Class<?> c) {
        String p = c.getPackage() == null ? "" : c.getPackage().getName();
        String prefix = "com.lanrilor.iiot.apps.";
        if (p.startsWith(prefix)) {
            String rest = p.substring(prefix.length());
            int dot = rest.indexOf('.');
            return "iiot_" + (dot < 0 ? rest : rest.substring(0, dot));
        }
        String[] parts = p.split("\\.");
        return parts.length > 2 ? parts[2] : p;
    }

    private static ModelMeta build(String name, List<Class<?>> own) {
        ModelMeta m = new ModelMeta();
        m.setName(name);
        m.setId(name);
        m.setClassDefined(true);
        Class<?> first = own.get(0);
        boolean hasBase = !name.equals(parentOf(first).trim());
        m.setAppName(appOf(hasBase ? own.get(own.size() - 1 - countMixins(name, own)) : first));
        for (Class<?> c : own) {
            synchronized (APPS) {
                APPS.add(appOf(c));
            }
        }
        List<String> parents = new ArrayList<>();
        for (Class<?> c : own) {
            String p = parentOf(c);
            if (p != null && !p.trim().isEmpty() && !p.trim().equals(name)) {
                for (String x : p.split(",")) {
                    if (!x.trim().isEmpty() && !parents.contains(x.trim())) {
                        parents.add(x.trim());
                    }
                }
            }
        }
        m.setParents(parents);
        m.setType(ModelTypeEnum.Buss);
        for (Class<?> c : own) {
            boolean mixin = name.equals(parentOf(c).trim());
            SDK.Model a = c.getAnnotation(SDK.Model.class);
            Model b = c.getAnnotation(Model.class);
            if (!mixin || own.size() == countMixins(name, own)) {
                if (a != null) {
                    m.setType(ModelTypeEnum.valueOf(a.type().name()));
                    m.setDisplayName(a.displayName());
                    m.setDescription(a.description());
                    m.setIsAbstract(a.isAbstract());
                    m.setAutoLog(a.isAutoLog() == Bool.True);
                    m.setOrderBy(a.orderBy());
                } else if (b != null) {
                    m.setType(ModelTypeEnum.valueOf(b.type().name()));
                    m.setDisplayName(b.displayName());
                    m.setDescription(b.description());
                    m.setIsAbstract(b.isAbstract());
                    m.setAutoLog(b.isAutoLog() == Bool.True);
                    m.setOrderBy(b.orderBy());
                }
            }
            m.getClasses().add(c);
            readProperties(m, c);
            readServices(m, c);
        }
        m.getAttrs().put("name", name);
        m.getAttrs().put("type", m.getType().name());
        m.getAttrs().put("parents", String.join(",", parents));
        return m;
    }

    private static int countMixins(String name, List<Class<?>> own) {
        int n = 0;
        for (Class<?> c : own) {
            if (name.equals(parentOf(c).trim())) {
                n++;
            }
        }
        return n;
    }

    private static void readServices(ModelMeta m, Class<?> c) {
        for (Method meth : c.getMethods()) {
            if (meth.getDeclaringClass() == Object.class) {
                continue;
            }
            Class<?>[] pt = meth.getParameterTypes();
            boolean annotated = meth.isAnnotationPresent(MethodService.class) || meth.isAnnotationPresent(SDK.MethodService.class);
            if (!annotated && (pt.length == 0 || !RecordSet.class.isAssignableFrom(pt[0]))) {
                continue;
            }
            ServiceMeta s = new ServiceMeta();
            s.setName(meth.getName());
            s.setId(m.getAppName() + "." + m.getName() + "." + meth.getName() + "@Service:master");
            s.setModel(m);
            s.setMethod(meth);
            MethodService ms = meth.getAnnotation(MethodService.class);
            SDK.MethodService sm = meth.getAnnotation(SDK.MethodService.class);
            if (ms != null) {
                s.setDescription(ms.description());
                s.setAuth(ms.auth());
            } else if (sm != null) {
                s.setDescription(sm.description());
                s.setAuth(sm.auth());
            }
            s.setDisplayName(meth.getName());
            m.addService(s);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void readProperties(ModelMeta m, Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            PropertyMeta p = null;
            if (Modifier.isStatic(f.getModifiers()) && com.lanrilor.snest.sdk.Property.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    com.lanrilor.snest.sdk.Property prop = (com.lanrilor.snest.sdk.Property) f.get(null);
                    if (prop == null) {
                        continue;
                    }
                    p = new PropertyMeta();
                    p.setName(f.getName());
                    Map<String, Object> s = prop.getSettings();
                    p.setDataType(typeName(prop.getDataType()));
                    p.setDisplayName((String) s.get("displayName"));
                    p.setDescription((String) s.get("description"));
                    // the host keeps a list or map default as JSON text, as the annotation style does, and a Bool as a boolean
                    Object dv = s.get("defaultValue") instanceof com.lanrilor.snest.engine.model.Bool
                            ? (Object) ((com.lanrilor.snest.engine.model.Bool) s.get("defaultValue")).value() : s.get("defaultValue");
                    p.setDefaultValue(dv instanceof java.util.Collection || dv instanceof Map ? com.alibaba.fastjson.JSON.toJSONString(dv) : dv);
                    p.setStore(!Boolean.FALSE.equals(s.get("store")));
                    p.setDbIndex(Boolean.TRUE.equals(s.get("dbIndex")));
                    p.setRequired(Boolean.TRUE.equals(s.get("required")));
                    p.setUnique(Boolean.TRUE.equals(s.get("unique")));
                    p.setReadonly(Boolean.TRUE.equals(s.get("readonly")));
                    p.setLength(s.get("length") instanceof Integer ? (Integer) s.get("length") : 0);
                    p.setTargetModel((String) s.get("targetModel"));
                    p.setTargetProperty((String) s.get("targetProperty"));
                    p.setComputeMethod((String) s.get("computeMethod"));
                    if (s.get("values") instanceof Map) {
                        p.setValues((Map) s.get("values"));
                    }
                    if (s.get("javaType") instanceof Class) {
                        p.setJavaType(((Class<?>) s.get("javaType")).getName());
                        if (prop.getDataType() == DataType.OBJECT) {
                            p.setDeserializeJavaType(((Class<?>) s.get("javaType")).getName());
                        }
                    }
                    p.getAttrs().putAll(s);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            } else if (!Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(com.lanrilor.snest.sdk.annotation.meta.Property.class)) {
                com.lanrilor.snest.sdk.annotation.meta.Property a = f.getAnnotation(com.lanrilor.snest.sdk.annotation.meta.Property.class);
                ManyToOne mto = f.getAnnotation(ManyToOne.class);
                OneToMany otm = f.getAnnotation(OneToMany.class);
                if (a == null && mto == null && otm == null) {
                    continue;
                }
                p = new PropertyMeta();
                p.setName(f.getName());
                if (a != null) {
                    p.setDisplayName(a.displayName());
                    p.setDataType(a.dataType() == DataType.DEFAULT ? typeOfJava(f.getType()) : typeName(a.dataType()));
                    p.setDefaultValue(a.defaultValue().isEmpty() ? null : a.defaultValue());
                    p.setStore(a.store());
                    p.setDbIndex(a.dbIndex());
                    p.setUnique(a.unique());
                    p.setReadonly(a.readonly());
                    p.setLength(a.length());
                    p.setComputeMethod(a.computeMethod().isEmpty() ? null : a.computeMethod());
                    if (!a.dateFormat().isEmpty()) {
                        p.getAttrs().put("dateFormat", a.dateFormat());
                    }
                    if (!a.columnName().isEmpty()) {
                        p.setColumnName(a.columnName());
                    }
                } else {
                    p.setDataType(typeOfJava(f.getType()));
                }
                if (f.isAnnotationPresent(Validate.NotBlank.class)) {
                    p.setRequired(true);
                }
                readValidations(p, f);
                Selection sel = f.getAnnotation(Selection.class);
                if (sel != null) {
                    Map<String, String> vals = new LinkedHashMap<>();
                    for (Option o : sel.values().length > 0 ? sel.values() : sel.value()) {
                        vals.put(o.value(), o.label());
                    }
                    p.setValues(vals);
                    if (a == null || a.dataType() == DataType.DEFAULT) {
                        p.setDataType("Selection");
                    }
                }
                if (mto != null) {
                    p.setDataType("ManyToOne");
                    p.setTargetModel(mto.targetModel().isEmpty() ? modelNameOfType(f.getType()) : mto.targetModel());
                    com.lanrilor.snest.sdk.annotation.orm.JoinColumn jc = f.getAnnotation(com.lanrilor.snest.sdk.annotation.orm.JoinColumn.class);
                    if (jc != null && !jc.name().isEmpty() && !jc.name().equals(f.getName())) {
                        // the field holds the joined record's key, stored in the join column
                        p.setColumnName(jc.name());
                    }
                }
                if (otm != null) {
                    p.setDataType("OneToMany");
                    p.setTargetModel(otm.targetModel());
                    p.setTargetProperty(otm.targetProperty());
                    p.setStore(false);
                }
                p.setJavaType(f.getType().getName());
            }
            if (p != null) {
                p.setModel(m);
                p.setId(m.getName() + "." + p.getName());
                p.getAttrs().put("name", p.getName());
                p.getAttrs().put("data_type", p.getDataType());
                m.addProperty(p);
            }
        }
    }

    /** The field's Validate annotations, kept as the builder style keeps them (minValue, maxValue, validationType, unique). */
    private static void readValidations(PropertyMeta p, Field f) {
        Validate.Min min = f.getAnnotation(Validate.Min.class);
        Validate.Max max = f.getAnnotation(Validate.Max.class);
        Validate.Range range = f.getAnnotation(Validate.Range.class);
        Validate.Pattern pattern = f.getAnnotation(Validate.Pattern.class);
        if (min != null) {
            p.getAttrs().put("minValue", min.value());
        }
        if (max != null) {
            p.getAttrs().put("maxValue", max.value());
        }
        if (range != null && range.min() != Long.MIN_VALUE) {
            p.getAttrs().put("minValue", range.min());
        }
        if (range != null && range.max() != Long.MAX_VALUE) {
            p.getAttrs().put("maxValue", range.max());
        }
        if (pattern != null && !pattern.regexp().isEmpty()) {
            p.getAttrs().put("validationType", pattern.regexp());
        }
        if (f.isAnnotationPresent(Validate.Unique.class)) {
            p.setUnique(true);
        }
    }

    private static String modelNameOfType(Class<?> t) {
        String n = nameOf(t);
        return n == null ? "" : n;
    }

    public static String typeName(DataType t) {
        switch (t) {
            case TEXT:
                return "Text";
            case INTEGER:
                return "Integer";
            case LONG:
                return "Long";
            case DOUBLE:
            case FLOAT:
                return "Double";
            case BOOLEAN:
                return "Boolean";
            case DATE:
                return "Date";
            case DATE_TIME:
                return "DateTime";
            case SELECTION:
            case ENUM:
                return "Selection";
            case LIST:
                return "List";
            case MAP:
                return "Map";
            case OBJECT:
                return "Object";
            case FILE:
                return "File";
            case MANY_TO_ONE:
                return "ManyToOne";
            case ONE_TO_MANY:
                return "OneToMany";
            default:
                return "String";
        }
    }

    public static String typeOfJava(Class<?> t) {
        if (t == Integer.class || t == int.class || t == Short.class || t == short.class) {
            return "Integer";
        }
        if (t == Long.class || t == long.class) {
            return "Long";
        }
        if (t == Double.class || t == double.class || t == Float.class || t == float.class
                || t == java.math.BigDecimal.class) {
            return "Double";
        }
        if (t == Boolean.class || t == boolean.class) {
            return "Boolean";
        }
        if (Date.class.isAssignableFrom(t) || t == java.time.LocalDateTime.class) {
            return "DateTime";
        }
        if (Collection.class.isAssignableFrom(t) || t.isArray()) {
            return "List";
        }
        if (Map.class.isAssignableFrom(t)) {
            return "Map";
        }
        if (t == String.class || t.isEnum()) {
            return "String";
        }
        return "Object";
    }
}
