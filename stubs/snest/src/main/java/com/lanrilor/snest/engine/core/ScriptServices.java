/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ServiceMeta;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/** Services attached to a model at run time as a script (Groovy): rs and args are bound. */
final class ScriptServices {
    private ScriptServices() {
    }

    static final class Result {
        final Object value;

        Result(Object value) {
            this.value = value;
        }
    }

    static Result tryRun(RecordSet rs, String name, Object[] args) {
        ServiceMeta s = rs.getModel().getService(name);
        if (s == null || !s.isScript() || s.getScript() == null) {
            return null;
        }
        Binding b = new Binding();
        b.setVariable("rs", rs);
        b.setVariable("args", args);
        return new Result(new GroovyShell(b).evaluate(s.getScript()));
    }
}
