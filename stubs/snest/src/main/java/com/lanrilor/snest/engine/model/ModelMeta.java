/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.model;

import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model: its name, app, type, parents, the classes that define it (its own definition first,
 * then its mixins) and its fields. Fields and services of the parents are seen through
 * {@link #getProperties()} / {@link #getServices()}.
 */
public class ModelMeta extends BaseMeta {
    private ModelTypeEnum type = ModelTypeEnum.Buss;
    private List<String> parents = new ArrayList<>();
    private boolean isAbstract;
    private boolean autoLog;
    private String displayPropertyName;
    private String orderBy;
    private final List<Class<?>> classes = new ArrayList<>();
    // apps add fields and services at run time from several threads: both maps are synchronized
    private Map<String, PropertyMeta> ownProperties = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    // a model built at run time as registered (Meta#getBaseMeta): its properties are its own only
    private boolean ownOnly;
    private Map<String, ServiceMeta> services = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private List<String> removeServices = new ArrayList<>();
    private List<ModelMeta> sons = new ArrayList<>();

    public ModelTypeEnum getType() {
        return type;
    }

    public void setType(ModelTypeEnum type) {
        this.type = type;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents == null ? new ArrayList<>() : new ArrayList<>(parents);
        Registry.changed();
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setIsAbstract(Bool value) {
        this.isAbstract = value == Bool.True;
    }

    public boolean isAutoLog() {
        return autoLog;
    }

    public void setAutoLog(boolean autoLog) {
        this.autoLog = autoLog;
    }

    public String getDisplayPropertyName() {
        return displayPropertyName;
    }

    public void setDisplayPropertyName(String displayPropertyName) {
        this.displayPropertyName = displayPropertyName;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getModelName() {
        return name;
    }

    public String getTableName() {
        return name;
    }

    /** The classes that define this model: its own definition first, then its mixins. */
    public List<Class<?>> getClasses() {
        return classes;
    }

    public Map<String, PropertyMeta> getOwnProperties() {
        return ownProperties;
    }

    /** The fields every model defined by a class has: id, the create/update user and date, the tenant (models built at run time list only their own). */
    private static final String[][] BUILT_IN = {{"id", "主键", "String"}, {"create_user", "创建人", "ManyToOne"},
            {"create_date", "创建时间", "DateTime"}, {"update_user", "修改人", "ManyToOne"}, {"update_date", "修改时间", "DateTime"},
            {"tenant_id", "租户", "String"}};
    private volatile Map<String, PropertyMeta> builtIn;
    private boolean classDefined;

    /** Set by the registry for a model built from its classes. */
    public void setClassDefined(boolean classDefined) {
        this.classDefined = classDefined;
        builtIn = null;
    }

    private Map<String, PropertyMeta> builtIn() {
        Map<String, PropertyMeta> b = builtIn;
        if (b == null) {
            b = new LinkedHashMap<>();
            if (classDefined) {
                for (String[] f : BUILT_IN) {
                    PropertyMeta p = new PropertyMeta();
                    p.setName(f[0]);
                    p.setId(getName() + "." + f[0]);
                    p.setDisplayName(f[1]);
                    p.setDataType(f[2]);
                    if ("ManyToOne".equals(f[2])) {
                        p.setTargetModel("rbac_user");
                    }
                    p.setModel(this);
                    p.getAttrs().put("name", f[0]);
                    p.getAttrs().put("data_type", f[2]);
                    p.getAttrs().put("display_name", f[1]);
                    b.put(f[0], p);
                }
            }
            builtIn = b;
        }
        return b;
    }

    /**
     * The view of a model built at run time as it was registered: the same model (same own field
     * and service maps), but its {@link #getPropertiesMap()} is the live map of its own fields only.
     * A model defined by a class is its own view.
     */
    public ModelMeta ownView() {
        if (classDefined || ownOnly) {
            return this;
        }
        ModelMeta v = new ModelMeta();
        v.id = id;
        v.name = name;
        v.displayName = displayName;
        v.description = description;
        v.appName = appName;
        v.attrs = attrs;
        v.type = type;
        v.parents = parents;
        v.isAbstract = isAbstract;
        v.autoLog = autoLog;
        v.displayPropertyName = displayPropertyName;
        v.orderBy = orderBy;
        v.classes.addAll(classes);
        v.ownProperties = ownProperties;
        v.services = services;
        v.removeServices = removeServices;
        v.sons = sons;
        v.ownOnly = true;
        return v;
    }

    /**
     * id, the parents' fields, the own fields (own win), then the create/update fields; for the
     * own view of a model built at run time ({@link #ownView()}) the live map of its own fields.
     */
    public Map<String, PropertyMeta> getPropertiesMap() {
        if (ownOnly) {
            return ownProperties;
        }
        Map<String, PropertyMeta> all = new LinkedHashMap<>();
        if (builtIn().containsKey("id")) {
            all.put("id", builtIn().get("id"));
        }
        for (String p : parents) {
            ModelMeta pm = Registry.model(p);
            if (pm != null && pm != this) {
                all.putAll(pm.getPropertiesMap());
            }
        }
        synchronized (ownProperties) {
            all.putAll(ownProperties);
        }
        for (String[] f : BUILT_IN) {
            PropertyMeta had = all.get(f[0]);
            if (had == null || (had.getModel() != null && had.getModel().builtIn().get(f[0]) == had)) {
                PropertyMeta mine = builtIn().get(f[0]);
                if (mine != null) {
                    all.put(f[0], mine);
                } else {
                    all.remove(f[0]);
                }
            }
        }
        return all;
    }

    public Collection<PropertyMeta> getProperties() {
        if (ownOnly) {
            synchronized (ownProperties) {
                return new ArrayList<>(ownProperties.values());
            }
        }
        return getPropertiesMap().values();
    }

    /** A synchronized map (as {@link #getPropertiesMap()} of an own view hands out) is kept as is, shared. */
    public void setProperties(Map<String, PropertyMeta> properties) {
        if (properties != null && properties.getClass() == ownProperties.getClass()) {
            ownProperties = properties;
            return;
        }
        synchronized (ownProperties) {
            ownProperties.clear();
            if (properties != null) {
                ownProperties.putAll(properties);
            }
        }
    }

    public boolean existsProperty(String name) {
        return getProperty(name) != null;
    }

    /** The own field of that name, else the nearest parent's (as {@link #getPropertiesMap()}). */
    public PropertyMeta getProperty(String name) {
        return findProperty(name, new java.util.HashSet<>());
    }

    private PropertyMeta findProperty(String name, java.util.Set<ModelMeta> seen) {
        if (!seen.add(this)) {
            return null;
        }
        PropertyMeta own = ownProperties.get(name);
        if (own != null) {
            return own;
        }
        for (int i = parents.size() - 1; i >= 0; i--) {
            ModelMeta pm = Registry.model(parents.get(i));
            PropertyMeta p = pm == null ? null : pm.findProperty(name, seen);
            if (p != null && (p.getModel() == null || p.getModel().builtIn().get(name) != p)) {
                return p;
            }
        }
        return builtIn().get(name);
    }

    public void addProperty(PropertyMeta property) {
        if (property.getModel() == null) {
            property.setModel(this);
        }
        ownProperties.put(property.getName(), property);
    }

    public Map<String, ServiceMeta> getServicesMap() {
        Map<String, ServiceMeta> all = new LinkedHashMap<>();
        for (String p : parents) {
            ModelMeta pm = Registry.model(p);
            if (pm != null && pm != this) {
                all.putAll(pm.getServicesMap());
            }
        }
        Map<String, ServiceMeta> own = services;
        synchronized (own) {
            all.putAll(own);
        }
        for (String r : removeServices) {
            all.remove(r);
        }
        return all;
    }

    public Collection<ServiceMeta> getServices() {
        return getServicesMap().values();
    }

    public void setServices(Map<String, ServiceMeta> services) {
        this.services = java.util.Collections.synchronizedMap(services == null ? new LinkedHashMap<>() : new LinkedHashMap<>(services));
    }

    public ServiceMeta getService(String name) {
        return getServicesMap().get(name);
    }

    public void addService(ServiceMeta service) {
        services.put(service.getName(), service);
    }

    public Map<String, ServiceMeta> getOwnServices() {
        return services;
    }

    public List<String> getRemoveServices() {
        return removeServices;
    }

    public void setRemoveServices(List<String> removeServices) {
        this.removeServices = removeServices == null ? new ArrayList<>() : removeServices;
    }

    /** Models whose parent this model is. */
    public List<ModelMeta> getSons() {
        List<ModelMeta> all = new ArrayList<>(sons);
        for (ModelMeta m : Registry.models().values()) {
            if (m.getParents().contains(name) && !all.contains(m)) {
                all.add(m);
            }
        }
        return all;
    }

    public void setSons(List<ModelMeta> sons) {
        this.sons = sons == null ? new ArrayList<>() : sons;
    }

    public boolean isStored() {
        return type == ModelTypeEnum.Buss;
    }

    public List<String> getParentsOrEmpty() {
        return parents == null ? Collections.emptyList() : parents;
    }
}
