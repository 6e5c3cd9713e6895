/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.model.service.node;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/** The input parameters of a service method. */
public class InParameterMeta {
    private final Method method;

    public InParameterMeta(Method method) {
        this.method = method;
    }

    /** Names of the parameters an HTTP call passes (the leading RecordSet left out). */
    public List<String> getHttpParameterNames() {
        List<String> names = new ArrayList<>();
        if (method != null) {
            for (Parameter p : method.getParameters()) {
                if (!com.lanrilor.snest.engine.data.RecordSet.class.isAssignableFrom(p.getType())) {
                    names.add(p.getName());
                }
            }
        }
        return names;
    }

    /** The parameters (the leading RecordSet left out) as field metadata. */
    public java.util.Collection<com.lanrilor.snest.engine.model.BaseMeta> listCompositions() {
        List<com.lanrilor.snest.engine.model.BaseMeta> out = new ArrayList<>();
        if (method != null) {
            for (Parameter p : method.getParameters()) {
                if (com.lanrilor.snest.engine.data.RecordSet.class.isAssignableFrom(p.getType())) {
                    continue;
                }
                com.lanrilor.snest.engine.model.PropertyMeta pm = new com.lanrilor.snest.engine.model.PropertyMeta();
                pm.setName(p.getName());
                pm.setJavaType(p.getType().getName());
                pm.setDataType(com.lanrilor.snest.engine.core.Registry.typeOfJava(p.getType()));
                pm.getAttrs().put("name", p.getName());
                out.add(pm);
            }
        }
        return out;
    }

    public Method getMethod() {
        return method;
    }
}
