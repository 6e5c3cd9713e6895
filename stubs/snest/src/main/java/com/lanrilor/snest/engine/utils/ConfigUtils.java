/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Settings of config/application.properties; system properties win. The folder is the system
 * property {@code snest.config.dir}, else the nearest {@code config/} walking up from the working directory.
 */
public final class ConfigUtils {
    private static volatile Properties application;

    private ConfigUtils() {
    }

    public static File configDir() {
        String dir = System.getProperty("snest.config.dir");
        if (dir != null && !dir.isEmpty()) {
            return new File(dir);
        }
        File cur = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (cur != null) {
            File c = new File(cur, "config");
            if (new File(c, "application.properties").isFile() || new File(c, "dbcp.properties").isFile()) {
                return c;
            }
            cur = cur.getParentFile();
        }
        return new File("config");
    }

    /** Reads config/&lt;name&gt;; a missing file gives empty Properties. */
    public static Properties load(String name) {
        Properties p = new Properties();
        File f = new File(configDir(), name);
        if (f.isFile()) {
            try (InputStream in = Files.newInputStream(f.toPath());
                 Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + f, e);
            }
        }
        return p;
    }

    private static Properties app() {
        Properties p = application;
        if (p == null) {
            synchronized (ConfigUtils.class) {
                if (application == null) {
                    application = load("application.properties");
                }
                p = application;
            }
        }
        return p;
    }

    /** Forgets the loaded file (tests that change the config folder). */
    public static void reload() {
        application = null;
    }

    public static String get(String key) {
        if (key == null) {
            return null;
        }
        String v = System.getProperty(key);
        return v != null ? v : app().getProperty(key);
    }

    public static String getOrDefault(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }

    public static int getInt(String key, int defaultValue) {
        String v = get(key);
        if (v == null || v.trim().isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(v.trim());
    }

    public static Integer getInt(String key) {
        String v = get(key);
        return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static String getKeyFromConfigFile(String key) {
        return get(key);
    }

    public static String getKeyFromConfigFileOrDefault(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public static String getByKey(String key) {
        return get(key);
    }

    public static String getByKey(RecordSet rs, String key) {
        return get(key);
    }

    public static String getByKey(Meta meta, String key) {
        return get(key);
    }

    public static String getByKeyOrDefault(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }
}
