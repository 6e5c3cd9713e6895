/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.utils.MultipartFileWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON-RPC 2.0 on POST /root/rpc/service: params {app, model, service, args{name: value, ids},
 * context, tag}. Arguments are matched to the method's parameters by name. A multipart request
 * carries the JSON in the form field "data" (or the query) and the files in the other parts.
 */
public class RpcServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(RpcServlet.class);

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        Object id = null;
        List<MultipartFileWrapper> files = new ArrayList<>();
        try {
            String body;
            String ct = req.getContentType() == null ? "" : req.getContentType().toLowerCase();
            if (ct.startsWith("multipart/")) {
                body = null;
                for (Part p : req.getParts()) {
                    if (p.getSubmittedFileName() != null) {
                        try (InputStream in = p.getInputStream()) {
                            files.add(new MultipartFileWrapper(p.getName(), p.getSubmittedFileName(), p.getContentType(), in.readAllBytes()));
                        }
                    } else if ("data".equals(p.getName()) || "body".equals(p.getName())) {
                        try (InputStream in = p.getInputStream()) {
                            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                }
                if (body == null) {
                    body = req.getParameter("data");
                }
                if (body == null) {
                    JSONObject params = new JSONObject();
                    params.put("model", req.getParameter("model"));
                    params.put("service", req.getParameter("service"));
                    params.put("app", req.getParameter("app"));
                    params.put("args", new JSONObject());
                    JSONObject o = new JSONObject();
                    o.put("id", req.getParameter("id"));
                    o.put("params", params);
                    body = o.toJSONString();
                }
            } else {
                try (InputStream in = req.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            JSONObject rpc = JSON.parseObject(body);
            id = rpc.get("id");
            JSONObject params = rpc.getJSONObject("params");
            if (params == null) {
                throw new IllegalArgumentException("no params");
            }
            BaseContextHandler.set("request", req);
            BaseContextHandler.set("response", resp);
            if (!files.isEmpty()) {
                req.setAttribute("files", files);
                BaseContextHandler.set("files", files);
            }
            Object result = run(params, files);
            Meta called = BaseContextHandler.getMeta();
            if (resp.isCommitted() || (called != null && called.getArguments().containsKey("@file_return"))) {
                // the method wrote the answer (a download) itself
                return;
            }
            JSONObject out = new JSONObject(true);
            out.put("jsonrpc", "2.0");
            out.put("id", id);
            out.put("result", result instanceof RecordSet ? ((RecordSet) result).idList() : result);
            write(resp, out);
        } catch (Throwable e) {
            Throwable c = e;
            while (c.getCause() != null && (c instanceof java.lang.reflect.InvocationTargetException || c.getMessage() == null)) {
                c = c.getCause();
            }
            log.warn("rpc failed: {}", c.toString(), e);
            if (resp.isCommitted()) {
                return;
            }
            resp.resetBuffer();
            JSONObject err = new JSONObject(true);
            err.put("message", c.getMessage() == null ? c.toString() : c.getMessage());
            err.put("type", c.getClass().getSimpleName());
            JSONObject out = new JSONObject(true);
            out.put("jsonrpc", "2.0");
            out.put("id", id);
            out.put("error", err);
            write(resp, out);
        } finally {
            BaseContextHandler.remove();
        }
    }

    private static void write(HttpServletResponse resp, JSONObject out) throws IOException {
        resp.setStatus(200);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(JSON.toJSONString(out, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the service named in the params. */
    static Object run(JSONObject params, List<MultipartFileWrapper> files) {
        String model = params.getString("model");
        String service = params.getString("service");
        JSONObject args = params.getJSONObject("args");
        if (args == null) {
            args = new JSONObject();
        }
        Meta meta = new Meta();
        JSONObject ctx = params.getJSONObject("context");
        if (ctx != null) {
            meta.getContext().putAll(ctx);
            if (ctx.getString("uid") != null && !ctx.getString("uid").isEmpty()) {
                meta.setUserId(ctx.getString("uid"));
                meta.setRoleList(Defaults.ids(meta.get("rbac_user", ctx.getString("uid")).get("role_ids")));
                // the caller is the administrator only when it is the host's own superuser
                meta.setAdmin("rbac_user_superuser".equals(ctx.getString("uid")));
            }
        }
        BaseContextHandler.setMeta(meta);
        RecordSet rs = meta.get(model);
        ModelMeta mm = rs.getModel();
        if (mm == null) {
            throw new com.lanrilor.snest.engine.exception.AppException("模型不存在: %s", model);
        }
        Object ids = args.get("ids");
        if (ids != null) {
            rs = rs.browse(Defaults.ids(ids));
        }
        Method m = method(mm, service, args, files);
        if (m == null) {
            if (Defaults.has(service)) {
                return defaultService(rs, service, args);
            }
            throw new com.lanrilor.snest.engine.exception.AppException("模型%s没有服务%s", model, service);
        }
        Parameter[] ps = m.getParameters();
        List<Object> call = new ArrayList<>();
        int start = Dispatcher.takesRs(m) ? 1 : 0;
        for (int i = start; i < ps.length; i++) {
            Parameter p = ps[i];
            Object v = args.get(p.getName());
            if (v == null && i == start && "create".equals(service)) {
                v = records(args);
                if (v instanceof Map && List.class.isAssignableFrom(p.getType())) {
                    List<Object> one = new ArrayList<>();
                    one.add(v);
                    v = one;
                }
            }
            if (v == null && List.class.isAssignableFrom(p.getType()) && !files.isEmpty() && isFileList(p)) {
                v = files;
            } else if (v == null && p.getType() == MultipartFileWrapper.class && !files.isEmpty()) {
                v = files.get(0);
            } else if (v != null) {
                Object c = Dispatcher.convert(v, p.getType(), p.getParameterizedType(), false);
                v = c == Dispatcher.NO ? v : c;
            } else if (p.getType().isPrimitive()) {
                // an argument not given: the primitive's zero
                v = p.getType() == boolean.class ? Boolean.FALSE : Dispatcher.convert(0, p.getType(), p.getType(), false);
            }
            call.add(v);
        }
        // a service that a @MethodService names: its method by the method's own name (a plain method may share the service's name)
        return rs.call(service.equals(Dispatcher.serviceName(m)) ? m.getName() : service, call.toArray());
    }

    /** The records to create, under either name the front end uses. */
    private static Object records(Map<String, Object> args) {
        return args.get("valuesList") != null ? args.get("valuesList") : args.get("values");
    }

    private static boolean isFileList(Parameter p) {
        return p.getParameterizedType().getTypeName().contains(MultipartFileWrapper.class.getName());
    }

    private static Method method(ModelMeta mm, String service, Map<String, Object> args, List<MultipartFileWrapper> files) {
        Method best = null;
        int bestScore = -1;
        for (Class<?> c : Registry.chain(mm)) {
            for (Method m : c.getMethods()) {
                if (!(m.getName().equals(service) || service.equals(Dispatcher.serviceName(m))) || m.getDeclaringClass() == Object.class
                        || m.getDeclaringClass() == com.lanrilor.snest.sdk.Model.class || m.getDeclaringClass() == com.lanrilor.snest.sdk.BaseModel.class
                        || m.getDeclaringClass().getName().startsWith("java.")) {
                    continue;
                }
                // the method a @MethodService names for this service before a plain method of that name
                int score = service.equals(Dispatcher.serviceName(m)) && !service.equals(m.getName()) ? 1000 : 0;
                for (Parameter p : m.getParameters()) {
                    if (args.containsKey(p.getName())) {
                        score++;
                    }
                }
                if (score > bestScore) {
                    best = m;
                    bestScore = score;
                }
            }
            if (best != null) {
                return best;
            }
        }
        return best;
    }

    @SuppressWarnings("unchecked")
    private static Object defaultService(RecordSet rs, String service, JSONObject args) {
        com.lanrilor.snest.engine.rule.Filter f = args.get("filter") == null ? new com.lanrilor.snest.engine.rule.Filter()
                : args.get("filter") instanceof String ? com.lanrilor.snest.engine.rule.Filter.parse(args.getString("filter"))
                : com.lanrilor.snest.engine.rule.Filter.parse((List<Object>) args.get("filter"));
        List<String> props = args.get("properties") == null ? null : args.getJSONArray("properties").toJavaList(String.class);
        switch (service) {
            case "search":
                return rs.search(f, props, args.getInteger("limit"), args.getInteger("offset"), args.getString("order"));
            case "count":
                return rs.count(f);
            case "read":
                return rs.read(props);
            case "create": {
                Object v = records(args);
                RecordSet r = v instanceof List ? rs.create((List<Map<String, Object>>) v) : rs.create((Map<String, Object>) v);
                return r == null ? null : r.idList();
            }
            case "update":
                return rs.update((Map<String, Object>) args.get("values"));
            case "delete":
                return rs.delete();
            default:
                return rs.call(service);
        }
    }

    static Map<String, Object> of(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }
}
