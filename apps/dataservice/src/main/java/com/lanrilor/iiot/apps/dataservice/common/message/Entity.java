package com.lanrilor.iiot.apps.dataservice.common.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subscription spec for one entity; maps are keyed by property id.
 */
public class Entity {
    public String id;// 实体id
    public String mode;// 模式:子属性订阅方式为"tree"
    public Map<String, Map<String, Object>> ps;//属性模板，参考属性模板入参,(属性id为根节点)
    public Map<String, Map<String, List<String>>> subps;//属性id映射各属性下的多个子属性
    public ArrayList<String> unsubps;//属性id下的多个解订阅属性
    public String group;// 分组属性
    public String business_id;// 自定义业务id
}
