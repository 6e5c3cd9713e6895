/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.sdk.BaseModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a method of a model by name: the most derived class along the model's chain that has a
 * method of that name fitting the arguments; past the chain, the engine's own operation
 * (create, update, delete, search, find, count, read, get, browse).
 */
public final class Dispatcher {
    private static final Map<Class<?>, Map<String, List<Method>>> METHODS = new ConcurrentHashMap<>();

    private Dispatcher() {
    }

    static void clearCache() {
        // the method tables depend on classes only; nothing to drop
    }

    /** A method found for a call, with the arguments it is to get. */
    public static final class Target {
        public final Class<?> owner;
        public final Method method;
        public final Object[] args;

        Target(Class<?> owner, Method method, Object[] args) {
            this.owner = owner;
            this.method = method;
            this.args = args;
        }
    }

    public static Object call(RecordSet rs, String name, Object[] args, Class<?> after) {
        ModelMeta m = rs.getModel();
        if (m == null) {
            throw new AppException("模型不存在: %s", rs.getModelName());
        }
        if (args == null) {
            args = new Object[]{null};
        }
        Target t = find(m, rs, name, args, after);
        if (t != null) {
            return invoke(t, rs);
        }
        if (Defaults.has(name)) {
            return Defaults.invoke(rs, name, args);
        }
        ScriptServices.Result sr = ScriptServices.tryRun(rs, name, args);
        if (sr != null) {
            return sr.value;
        }
        throw new AppException("模型%s没有方法%s(%d个参数)", m.getName(), name, args.length);
    }

    /** Is there a model method (not the engine's own) of that name fitting these arguments? */
    public static Target find(ModelMeta m, RecordSet rs, String name, Object[] args, Class<?> after) {
        List<Class<?>> chain = Registry.chain(m);
        int start = 0;
        if (after != null) {
            int idx = chain.indexOf(after);
            if (idx < 0) {
                for (int i = 0; i < chain.size(); i++) {
                    if (after.isAssignableFrom(chain.get(i))) {
                        idx = i;
                    }
                }
            }
            String afterModel = idx < 0 && !Defaults.has(name) ? Registry.nameOf(after) : null;
            ModelMeta other = afterModel == null ? null : Registry.model(afterModel);
            if (other != null) {
                // a class of another model, for a method the engine has not: what comes after it in its own model's chain
                chain = Registry.chain(other);
                idx = chain.indexOf(after);
            }
            // a class that is not in the model's chain: the engine's own operation
            start = idx < 0 ? chain.size() : idx + 1;
        }
        for (int i = start; i < chain.size(); i++) {
            Class<?> c = chain.get(i);
            List<Method> ms = methods(c).get(name);
            if (ms == null || ms.isEmpty()) {
                continue;
            }
            for (int strict = 1; strict >= 0; strict--) {
                for (Method meth : ms) {
                    Object[] bound = bind(meth, rs, args, strict == 1);
                    if (bound != null) {
                        return new Target(c, meth, bound);
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, List<Method>> methods(Class<?> k) {
        Map<String, List<Method>> known = METHODS.get(k);
        if (known != null) {
            return known;
        }
        // built outside any map lock (reading the methods may load classes)
        {
            Map<String, List<Method>> map = new ConcurrentHashMap<>();
            for (Method meth : k.getMethods()) {
                Class<?> d = meth.getDeclaringClass();
                if (d == Object.class || d == BaseModel.class || d == com.lanrilor.snest.sdk.Model.class
                        || d.getName().startsWith("java.")) {
                    continue;
                }
                meth.setAccessible(true);
                map.computeIfAbsent(meth.getName(), x -> new ArrayList<>()).add(meth);
                String alias = serviceName(meth);
                if (alias != null && !alias.equals(meth.getName())) {
                    map.computeIfAbsent(alias, x -> new ArrayList<>()).add(meth);
                }
            }
            for (List<Method> l : map.values()) {
                // methods that take the RecordSet first are tried first, then by parameter count
                l.sort((a, b) -> {
                    int ra = takesRs(a) ? 0 : 1;
                    int rb = takesRs(b) ? 0 : 1;
                    return ra != rb ? ra - rb : a.getParameterCount() - b.getParameterCount();
                });
            }
            Map<String, List<Method>> prev = METHODS.putIfAbsent(k, map);
            return prev != null ? prev : map;
        }
    }

    /** The service name a @MethodService gives the method (name or value), or null. */
    static String serviceName(Method m) {
        com.lanrilor.snest.sdk.annotation.meta.MethodService a = m.getAnnotation(com.lanrilor.snest.sdk.annotation.meta.MethodService.class);
        if (a != null) {
            String n = a.name().isEmpty() ? a.value() : a.name();
            return n.isEmpty() ? null : n;
        }
        com.lanrilor.snest.sdk.SDK.MethodService b = m.getAnnotation(com.lanrilor.snest.sdk.SDK.MethodService.class);
        return b == null || b.name().isEmpty() ? null : b.name();
    }

    static boolean takesRs(Method m) {
        return m.getParameterCount() > 0 && RecordSet.class.isAssignableFrom(m.getParameterTypes()[0]);
    }

    /** The arguments for the method, or null when they do not fit. */
    static Object[] bind(Method m, RecordSet rs, Object[] args, boolean strict) {
        if (takesRs(m)) {
            Object[] full = new Object[args.length + 1];
            full[0] = rs;
            System.arraycopy(args, 0, full, 1, args.length);
            Object[] b = fit(m, full, strict);
            if (b != null) {
                return b;
            }
            // the caller passed the RecordSet again as first argument: its records (of this model) are the ones acted on
            if (args.length > 0 && args[0] instanceof RecordSet) {
                Object[] again = args.clone();
                RecordSet given = (RecordSet) args[0];
                again[0] = given.getModelName().equals(rs.getModelName()) ? rs.browse(given.getIds()) : rs;
                return fit(m, again, strict);
            }
            return null;
        }
        return fit(m, args, strict);
    }

    private static Object[] fit(Method m, Object[] args, boolean strict) {
        Class<?>[] pt = m.getParameterTypes();
        Type[] gt = m.getGenericParameterTypes();
        if (m.isVarArgs()) {
            int fixed = pt.length - 1;
            if (args.length == pt.length && (args[fixed] == null || pt[fixed].isInstance(args[fixed]))) {
                // array passed as it is
            } else if (args.length >= fixed) {
                Class<?> comp = pt[fixed].getComponentType();
                Object arr = java.lang.reflect.Array.newInstance(comp, args.length - fixed);
                for (int i = fixed; i < args.length; i++) {
                    Object v = convert(args[i], comp, comp, strict);
                    if (v == NO) {
                        return null;
                    }
                    java.lang.reflect.Array.set(arr, i - fixed, v);
                }
                Object[] out = new Object[pt.length];
                for (int i = 0; i < fixed; i++) {
                    Object v = convert(args[i], pt[i], gt[i], strict);
                    if (v == NO) {
                        return null;
                    }
                    out[i] = v;
                }
                out[fixed] = arr;
                return out;
            }
        }
        if (pt.length != args.length) {
            return null;
        }
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object v = convert(args[i], pt[i], gt[i], strict);
            if (v == NO) {
                return null;
            }
            out[i] = v;
        }
        return out;
    }

    static final Object NO = new Object();

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /** The value as the parameter type, or NO. Strict: only what Java itself would pass. */
    public static Object convert(Object v, Class<?> type, Type generic, boolean strict) {
        if (v == null) {
            return type.isPrimitive() ? NO : null;
        }
        Class<?> bt = box(type);
        if (bt.isInstance(v)) {
            return v;
        }
        if (strict) {
            return NO;
        }
        try {
            if (v instanceof Number && Number.class.isAssignableFrom(bt)) {
                return TypeUtils.cast(v, bt, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
            }
            if (bt == String.class) {
                return v instanceof Map || v instanceof List ? JSON.toJSONString(v) : v.toString();
            }
            if (bt == com.lanrilor.snest.engine.rule.Filter.class && (v instanceof List || v instanceof String)) {
                return v instanceof String ? com.lanrilor.snest.engine.rule.Filter.parse((String) v)
                        : com.lanrilor.snest.engine.rule.Filter.parse((List<?>) v);
            }
            if (RecordSet.class.isAssignableFrom(bt) || v instanceof RecordSet) {
                return NO;
            }
            if (v instanceof String && (Map.class.isAssignableFrom(bt) || List.class.isAssignableFrom(bt))) {
                String s = ((String) v).trim();
                if (!(s.startsWith("{") || s.startsWith("["))) {
                    return NO;
                }
                return TypeUtils.cast(JSON.parse(s), generic, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
            }
            if (v instanceof Object[] && List.class.isAssignableFrom(bt)) {
                return new ArrayList<>(Arrays.asList((Object[]) v));
            }
            if (v instanceof String && (Number.class.isAssignableFrom(bt) || bt == Boolean.class)) {
                return TypeUtils.cast(((String) v).trim(), bt, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
            }
            if (v instanceof Number && bt == Boolean.class) {
                return ((Number) v).intValue() != 0;
            }
            if (bt.isInterface() && !(java.util.Collection.class.isAssignableFrom(bt) || Map.class.isAssignableFrom(bt))) {
                return NO;
            }
            if (!(v instanceof Map || v instanceof java.util.Collection || v instanceof CharSequence || v instanceof Number
                    || v instanceof Boolean || v instanceof java.util.Date || v.getClass().isArray() || v.getClass().isEnum())) {
                // an object of another class with the same fields: through its JSON form
                v = JSON.toJSON(v);
            }
            return TypeUtils.cast(v, generic, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        } catch (RuntimeException e) {
            return NO;
        }
    }

    public static Object invoke(Target t, RecordSet rs) {
        try {
            Object target = Modifier.isStatic(t.method.getModifiers()) ? null : Registry.instance(t.owner);
            return t.method.invoke(target, t.args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException) {
                throw (RuntimeException) c;
            }
            if (c instanceof Error) {
                throw (Error) c;
            }
            throw new AppException(String.valueOf(c.getMessage()), c);
        } catch (IllegalAccessException e) {
            throw new AppException(e.getMessage(), e);
        }
    }
}
