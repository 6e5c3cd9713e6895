/*
 * Reduces dotted variable paths to the set of property ids they reference, keeping each id only
 * once.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import java.util.HashSet;
import java.util.Set;

public class TransferHelper {
    /**
     * 获取属性id：取变量按"."拆分后的第三段，含"._entityId"的变量统一记为"._entityId"，结果去重
     *
     * @param variables 变量集合，拆分后须为4段或5段
     * @return 属性id集合
     */
    public static Set<String> getPidsByVariables(Set<String> variables) {
        Set<String> result = new HashSet<>();
        for (String variable : variables) {
            String[] vs = variable.split("\\.");
            // This check runs before the segment count is tested, so any variable containing
            // ._entityId becomes one marker whatever its length.
            if (variable.contains("._entityId")) {
                result.add("._entityId");
                continue;

            }
            String pid;
            // The 4-segment and 5-segment forms both take the third segment, so "a.b.temp.c" gives
            // "temp"; any other count throws and aborts the whole call.
            if (vs.length == 4) {
                //属性模板触发
                //事件参数模板
                //自定义属性模板
                pid = vs[2];
            } else if (vs.length == 5) {
                //子属性
                pid = vs[2];
            } else {
                throw new IllegalArgumentException("消息格式不正确,请检查代码片段：【" + variable + "】");
            }
            result.add(pid);
        }
        return result;

    }
}
