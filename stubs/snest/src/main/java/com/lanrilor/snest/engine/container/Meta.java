/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.container;

import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.db.relationdb.RelationDBAccessor;
import com.lanrilor.snest.engine.host.HostStartup;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The environment of one call: user, tenant, context and arguments. {@link #get(String, String...)}
 * gives a RecordSet of a model (by name or by the id of a model added at run time).
 */
public class Meta implements AutoCloseable {
    private String modelName;
    private String userId = "admin";
    private String tenantId = HostStartup.TENANT;
    private String userName = "admin";
    private List<String> roleList = new ArrayList<>();
    private boolean admin = true;
    private boolean error;
    private Map<String, Object> context = new HashMap<>();
    private Map<String, Object> arguments = new HashMap<>();
    private RelationDBAccessor accessor;

    public Meta() {
    }

    public Meta(String modelName) {
        this.modelName = modelName;
    }

    /** A Meta of the given user with the given context. */
    public Meta(String userId, Map<String, Object> context) {
        this.userId = userId;
        this.context = context == null ? new HashMap<>() : context;
    }

    /** A new Meta of the same user and context (its own database work). */
    public Meta createNewMeta() {
        Meta m = copy();
        m.modelName = null;
        return m;
    }

    /** Writes pending work: statements run in auto-commit, so nothing is pending. */
    public void flush() {
    }

    public void commit() {
    }

    public void rollback() {
    }

    @Override
    public void close() {
        if (accessor != null) {
            accessor.close();
        }
    }

    /** A RecordSet of the model holding the given ids (none: an empty RecordSet). */
    public RecordSet get(String model, String... ids) {
        ModelMeta mm = Registry.model(model);
        if (mm == null && tenantId != null && model != null && model.startsWith(tenantId + ".")) {
            // the host names a tenant's models "<tenant>.<name>"; the stand-in keeps them under their name
            model = model.substring(tenantId.length() + 1);
            mm = Registry.model(model);
        }
        RecordSet rs = new RecordSet(this, mm, model);
        if (ids != null && ids.length > 0) {
            return rs.browse(Arrays.asList(ids));
        }
        return rs;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Meta copy() {
        Meta m = new Meta(modelName);
        m.userId = userId;
        m.tenantId = tenantId;
        m.userName = userName;
        m.roleList = new ArrayList<>(roleList);
        m.admin = admin;
        m.context = new HashMap<>(context);
        m.arguments = new HashMap<>(arguments);
        return m;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        Object t = context.get("token");
        return t == null ? null : t.toString();
    }

    public List<String> getRoleList() {
        return roleList;
    }

    public void setRoleList(List<String> roleList) {
        this.roleList = roleList == null ? new ArrayList<>() : roleList;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context == null ? new HashMap<>() : context;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments == null ? new HashMap<>() : arguments;
    }

    public void addArgument(String key, Object value) {
        arguments.put(key, value);
    }

    public Object getArgument(String key) {
        return arguments.get(key);
    }

    public synchronized RelationDBAccessor getRelationDBAccessor() {
        if (accessor == null) {
            accessor = new RelationDBAccessor();
        }
        return accessor;
    }

    // ---- models added at run time ----

    public MetaContainer getCurrentMetaContainer() {
        return EngineContainer.getDynamicContainer();
    }

    /** The meta of that id as registered: a model built at run time lists only its own fields there. */
    @SuppressWarnings("unchecked")
    public <T extends BaseMeta> T getBaseMeta(String id) {
        BaseMeta b = Registry.baseMeta(id);
        return (T) (b instanceof ModelMeta ? ((ModelMeta) b).ownView() : b);
    }

    public void registerBaseMeta(BaseMeta meta) {
        stampTenant(meta);
        Registry.registerBaseMeta(meta);
    }

    public void registerMemoryModel(ModelMeta model) {
        stampTenant(model);
        Registry.registerModel(model);
    }

    public void registerMemoryBaseMeta(BaseMeta meta) {
        stampTenant(meta);
        Registry.registerBaseMeta(meta);
        if (meta instanceof PropertyMeta && ((PropertyMeta) meta).getModel() != null) {
            ((PropertyMeta) meta).getModel().addProperty((PropertyMeta) meta);
        }
    }

    /** A model added at run time belongs to the tenant of the Meta that adds it (attribute tenant_id). */
    private void stampTenant(BaseMeta meta) {
        if (meta instanceof ModelMeta && tenantId != null && meta.getAttr("tenant_id") == null) {
            meta.setAttr("tenant_id", tenantId);
        }
    }

    public void removeBaseMeta(String id) {
        Registry.removeBaseMeta(id);
    }
}
