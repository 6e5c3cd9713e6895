/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.boot;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.core.Dispatcher;
import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.core.RpcServlet;
import com.lanrilor.snest.engine.core.SqlStore;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.servlet.MultipartConfigElement;
import java.util.ArrayList;
import java.util.List;

/**
 * Boots the engine over every app on the class path: settings, model registry, tables, then
 * each model named *_startup gets startUp(rs). One engine per JVM: start() again returns it.
 */
public final class EngineBoot {
    private static final Logger log = LoggerFactory.getLogger(EngineBoot.class);
    private static EngineBoot engine;
    private final List<String> started = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private Server server;
    private int port;

    private EngineBoot() {
    }

    public static synchronized EngineBoot start() {
        if (engine != null) {
            return engine;
        }
        EngineBoot e = new EngineBoot();
        engine = e;
        Registry.scan();
        e.createTables();
        e.startApps();
        return e;
    }

    /** A fresh Meta (the admin user). */
    public Meta meta() {
        return new Meta();
    }

    /** Names of the startup models whose startUp ran without error, and of those that failed. */
    public List<String> startedApps() {
        return new ArrayList<>(started);
    }

    public List<String> failedApps() {
        return new ArrayList<>(failed);
    }

    private void createTables() {
        for (ModelMeta m : Registry.models().values()) {
            if (m.getType() == ModelTypeEnum.Buss && !m.isAbstract()) {
                try {
                    SqlStore.table(m);
                } catch (RuntimeException ex) {
                    log.error("table of model {} cannot be created: {}", m.getName(), ex.getMessage());
                }
            }
        }
    }

    private List<String> startupModels() {
        List<String> names = new ArrayList<>();
        for (String n : Registry.models().keySet()) {
            if (n.endsWith("_startup")) {
                names.add(n);
            }
        }
        // the host's own startup (superuser and its token) first, then the apps by name
        names.sort((a, b) -> a.startsWith("snest_") != b.startsWith("snest_") ? (a.startsWith("snest_") ? -1 : 1) : a.compareTo(b));
        return names;
    }

    /**
     * Each startUp on its own thread (one app's start may wait for another's), begun in
     * {@link StartOrder}: the next one begins when the one before has ended or has run for
     * snest.startup.grace ms (default 3000).
     */
    private void startApps() {
        List<Thread> threads = new ArrayList<>();
        List<String> apps = new ArrayList<>();
        for (String name : startupModels()) {
            if (name.startsWith("snest_")) {
                startOne(name);
            } else {
                apps.add(name);
            }
        }
        long grace = Long.parseLong(ConfigUtils.getOrDefault("snest.startup.grace", "3000").trim());
        for (String name : StartOrder.order(apps)) {
            Thread t = new Thread(() -> startOne(name), "startup-" + name);
            t.setDaemon(true);
            t.start();
            threads.add(t);
            try {
                t.join(grace);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // then all are awaited, up to snest.startup.wait ms (default 60000) in all; one still
        // running after that (e.g. polling for another app that failed) goes on in the background
        long until = System.currentTimeMillis() + Long.parseLong(ConfigUtils.getOrDefault("snest.startup.wait", "60000").trim());
        for (Thread t : threads) {
            try {
                t.join(Math.max(1, until - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (t.isAlive()) {
                log.warn("{} is still running; the engine goes on without waiting for it", t.getName());
            }
        }
    }

    private void startOne(String name) {
        {
            Meta meta = meta();
            BaseContextHandler.setMeta(meta);
            try {
                RecordSet rs = meta.get(name);
                if (Dispatcher.find(rs.getModel(), rs, "startUp", new Object[0], null) != null) {
                    log.info("starting {}", name);
                    rs.call("startUp");
                }
                synchronized (started) {
                    started.add(name);
                }
            } catch (Throwable ex) {
                synchronized (started) {
                    failed.add(name);
                }
                log.error("start of {} failed", name, ex);
            } finally {
                BaseContextHandler.remove();
            }
        }
    }

    /**
     * Serves JSON-RPC on 127.0.0.1 at server.port (system property first); 0 gives a free port.
     * Returns the port.
     */
    public synchronized int startHttp() {
        if (server != null) {
            return port;
        }
        int wanted = Integer.parseInt(ConfigUtils.getOrDefault("server.port", "0").trim());
        Server s = new Server();
        ServerConnector c = new ServerConnector(s);
        c.setHost("127.0.0.1");
        c.setPort(wanted);
        s.addConnector(c);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath("/");
        ServletHolder h = new ServletHolder(new RpcServlet());
        h.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir"), 100L << 20, 110L << 20, 1 << 20));
        ctx.addServlet(h, "/root/rpc/service");
        ServletHolder files = new ServletHolder(new com.lanrilor.snest.engine.core.FileServlet());
        files.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir"), 100L << 20, 110L << 20, 1 << 20));
        ctx.addServlet(files, "/api/file/*");
        s.setHandler(ctx);
        try {
            s.start();
        } catch (Exception ex) {
            throw new IllegalStateException("HTTP endpoint cannot start on port " + wanted + ": " + ex.getMessage(), ex);
        }
        server = s;
        port = c.getLocalPort();
        log.info("JSON-RPC on http://127.0.0.1:{}/root/rpc/service", port);
        return port;
    }

    public int port() {
        return port;
    }

    /** Each startup's stop(rs), then the HTTP endpoint is closed. */
    public synchronized void stop() {
        for (String name : startupModels()) {
            Meta meta = meta();
            BaseContextHandler.setMeta(meta);
            try {
                RecordSet rs = meta.get(name);
                if (Dispatcher.find(rs.getModel(), rs, "stop", new Object[0], null) != null) {
                    rs.call("stop");
                }
            } catch (Throwable ex) {
                log.warn("stop of {} failed: {}", name, ex.toString());
            } finally {
                BaseContextHandler.remove();
            }
        }
        if (server != null) {
            try {
                server.stop();
            } catch (Exception ex) {
                log.warn("HTTP endpoint stop: {}", ex.toString());
            }
            server = null;
        }
        synchronized (EngineBoot.class) {
            if (engine == this) {
                engine = null;
            }
        }
    }
}
