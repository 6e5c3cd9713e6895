/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.model;

import com.lanrilor.snest.engine.data.service.ApiSpec;
import com.lanrilor.snest.engine.model.service.node.InParameterMeta;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

/** A service (method) of a model: a Java method, or a script attached at run time. */
public class ServiceMeta extends BaseMeta {
    private ModelMeta model;
    private Method method;
    private boolean isScript;
    private String script;
    private String auth;

    public ModelMeta getModel() {
        return model;
    }

    public void setModel(ModelMeta model) {
        this.model = model;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public boolean isScript() {
        return isScript;
    }

    public void setScript(Bool isScript) {
        this.isScript = isScript == Bool.True;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public ServiceMeta getMethodMeta() {
        return this;
    }

    public java.util.List<String> getParameterNames() {
        return getInParamMeta().getHttpParameterNames();
    }

    public java.util.List<String> getHttpParameterNames() {
        return getInParamMeta().getHttpParameterNames();
    }

    public InParameterMeta getInParamMeta() {
        return new InParameterMeta(method);
    }

    /** Parameter name to spec, in declaration order, the leading RecordSet left out. */
    public Map<String, ApiSpec> getArgsSpec(ModelMeta modelMeta) {
        Map<String, ApiSpec> result = new LinkedHashMap<>();
        if (method == null) {
            return result;
        }
        for (Parameter p : method.getParameters()) {
            if (com.lanrilor.snest.engine.data.RecordSet.class.isAssignableFrom(p.getType())) {
                continue;
            }
            result.put(p.getName(), new ApiSpec(p.getType().getSimpleName(), p.getName()));
        }
        return result;
    }
}
