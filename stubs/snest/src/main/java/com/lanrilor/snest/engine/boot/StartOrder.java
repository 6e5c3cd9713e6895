/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.boot;

import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.model.ModelMeta;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.Resource;
import io.github.classgraph.ScanResult;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The order in which the apps' startUps begin: an app that names another app's models (string
 * constants in its classes, e.g. get("iiot_thing_startup")) starts after that app; in a cycle the
 * app whose models the others name most starts first, then by name.
 */
final class StartOrder {
    private StartOrder() {
    }

    static List<String> order(List<String> startupModels) {
        Map<String, String> appOfStartup = new HashMap<>();
        for (String s : startupModels) {
            ModelMeta m = Registry.model(s);
            appOfStartup.put(s, m == null ? s : m.getAppName());
        }
        Map<String, String> ownerOfModel = new HashMap<>();
        for (ModelMeta m : Registry.models().values()) {
            ownerOfModel.put(m.getName(), m.getAppName());
        }
        Map<String, Map<String, Set<String>>> deps = dependencies(ownerOfModel);
        List<String> left = new ArrayList<>(startupModels);
        List<String> out = new ArrayList<>();
        while (!left.isEmpty()) {
            String next = null;
            for (String s : left) {
                if (!dependsOnAny(s, left, appOfStartup, deps)) {
                    next = s;
                    break;
                }
            }
            if (next == null) {
                int best = -1;
                for (String s : left) {
                    int n = 0;
                    for (String o : left) {
                        if (!o.equals(s)) {
                            n += deps.getOrDefault(appOfStartup.get(o), new HashMap<>()).getOrDefault(appOfStartup.get(s), new HashSet<>()).size();
                        }
                    }
                    if (n > best) {
                        best = n;
                        next = s;
                    }
                }
            }
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    private static boolean dependsOnAny(String s, List<String> left, Map<String, String> appOfStartup, Map<String, Map<String, Set<String>>> deps) {
        Map<String, Set<String>> d = deps.getOrDefault(appOfStartup.get(s), new HashMap<>());
        for (String o : left) {
            if (!o.equals(s) && d.containsKey(appOfStartup.get(o))) {
                return true;
            }
        }
        return false;
    }

    /** App to the apps whose model names its classes hold as constants, with those names. */
    private static Map<String, Map<String, Set<String>>> dependencies(Map<String, String> ownerOfModel) {
        Map<String, Map<String, Set<String>>> deps = new HashMap<>();
        try (ScanResult sr = new ClassGraph().enableClassInfo().acceptPackages("com.lanrilor").scan()) {
            for (ClassInfo ci : sr.getAllClasses()) {
                Resource r = ci.getResource();
                if (r == null || ci.getPackageName().startsWith("com.lanrilor.snest.engine")) {
                    continue;
                }
                String app = appOfPackage(ci.getPackageName());
                try {
                    for (String c : constants(r.load())) {
                        String owner = ownerOfModel.get(c);
                        if (owner != null && !owner.equals(app)) {
                            deps.computeIfAbsent(app, k -> new HashMap<>()).computeIfAbsent(owner, k -> new HashSet<>()).add(c);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // a class that cannot be read adds no dependency
                }
            }
        }
        return deps;
    }

    private static String appOfPackage(String p) {
        String prefix = "com.lanrilor.iiot.apps.";
        if (p.startsWith(prefix)) {
            String rest = p.substring(prefix.length());
            int dot = rest.indexOf('.');
            return "iiot_" + (dot < 0 ? rest : rest.substring(0, dot));
        }
        String[] parts = p.split("\\.");
        return parts.length > 2 ? parts[2] : p;
    }

    /** The text constants (CONSTANT_Utf8) of a class file. */
    static List<String> constants(byte[] classFile) throws IOException {
        List<String> out = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile));
        in.readInt();
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    out.add(in.readUTF());
                    break;
                case 5:
                case 6:
                    in.skipBytes(8);
                    i++;
                    break;
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                    in.skipBytes(4);
                    break;
                case 15:
                    in.skipBytes(3);
                    break;
                default:
                    in.skipBytes(2);
            }
        }
        return out;
    }
}
