/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The host's file endpoints that gateways reach from the URLs in their orders, on the attachments (meta_attachment):
 * GET /api/file/download?id=&lt;attachment id or key&gt; answers the file; POST /api/file/upload (multipart) stores
 * each file as an attachment and answers {id, key, name} (a list when several files are sent).
 */
public class FileServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"/download".equals(req.getPathInfo())) {
            resp.sendError(404);
            return;
        }
        BaseContextHandler.setMeta(new Meta());
        try {
            RecordSet att = BaseContextHandler.getMeta().get("meta_attachment");
            String id = req.getParameter("id");
            List<Map<String, Object>> rows = id == null ? new ArrayList<>()
                    : att.search(Filter.OR(Filter.equal("id", id), Filter.equal("key", id)), Arrays.asList("key", "name"), 1, 0, null);
            if (rows.isEmpty()) {
                resp.sendError(404, "no file " + id);
                return;
            }
            String name = String.valueOf(rows.get(0).get("name"));
            resp.setContentType("application/octet-stream");
            resp.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            try (InputStream in = att.call("getObject", rows.get(0).get("key"))) {
                in.transferTo(resp.getOutputStream());
            }
        } finally {
            BaseContextHandler.remove();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String ct = req.getContentType() == null ? "" : req.getContentType().toLowerCase();
        if (!"/upload".equals(req.getPathInfo()) || !ct.startsWith("multipart/")) {
            resp.sendError(404);
            return;
        }
        BaseContextHandler.setMeta(new Meta());
        try {
            RecordSet att = BaseContextHandler.getMeta().get("meta_attachment");
            List<Object> stored = new ArrayList<>();
            for (Part p : req.getParts()) {
                if (p.getSubmittedFileName() != null) {
                    stored.add(att.call("putObject", p.getInputStream(), p.getSubmittedFileName(), null));
                }
            }
            BaseContextHandler.getMeta().commit();
            resp.setContentType("application/json;charset=UTF-8");
            resp.getOutputStream().write(JSON.toJSONString(stored.size() == 1 ? stored.get(0) : stored).getBytes(StandardCharsets.UTF_8));
        } finally {
            BaseContextHandler.remove();
        }
    }
}
