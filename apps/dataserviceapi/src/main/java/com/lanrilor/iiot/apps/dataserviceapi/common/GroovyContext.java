/*
 * Keeps a per-thread parameter map for Groovy script runs; GroovyUtils.execute stores each run's
 * variables here, and getParams reads them back on the same thread.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import java.util.HashMap;
import java.util.Map;

public class GroovyContext {

    public static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<>();

    private static class GroovyContextHolder {
        /**
         * Holder class: INSTANCE is created when getInstance first touches it.
         */
        private static final GroovyContext INSTANCE = new GroovyContext();
    }

    /**
     * 获取单例实例
     */
    public static GroovyContext getInstance() {
        return GroovyContextHolder.INSTANCE;
    }

    /**
     * 获取当前线程的参数，未设置时返回空Map
     */
    public static Map<String, Object> getParams() {
        // When nothing is set, a new empty map is returned each time and is not stored, so writes
        // into it are lost.
        Map<String, Object> result = context.get();
        if (result == null) {
            result = new HashMap<>();
        }
        return result;
    }

    /**
     * 设置当前线程的参数
     */
    public static void setParams(Map<String, Object> params) {
        context.set(params);
    }

}
