/*
 * Keeps per-thread script data in a static ThreadLocal map: setParams installs a map for the
 * current thread and getParams reads it back. Because the data lives in the static field rather
 * than the lazily created singleton, each thread sees only its own map.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

@SDK.Model(name = "iiot_program_context", parent = "iiot_program_base_func", displayName = "用户编程上下文", type = SDK.Model.ModelType.Data)

/**
 * 用户属性上下文，用于在同一线程中进行数据共享
 */
public class ProgramContext extends Model {


    public static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<>();


    private static ProgramContext instance;

    public static ProgramContext getInstance() {
        if (instance == null) {
            synchronized (ProgramContext.class) {
                if (instance == null) {
                    instance = new ProgramContext();
                }
                return instance;
            }
        }
        return instance;
    }


    public static Map<String, Object> getParams() {
        Map<String, Object> result = context.get();
        // When nothing was set, a fresh empty map is returned but not stored, so anything written
        // to it is lost unless it is passed to setParams.
        if (result == null) {
            result = new HashMap<>();
        }
        return result;
    }

    public static void setParams(Map<String, Object> params) {
        // The map is stored as given. Passing null makes later getParams calls fall back to a
        // fresh empty map.
        context.set(params);
    }


}
