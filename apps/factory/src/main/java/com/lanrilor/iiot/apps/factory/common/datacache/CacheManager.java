package com.lanrilor.iiot.apps.factory.common.datacache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*更新内存缓存*/
public class CacheManager {

    /*key:工厂实体id,value:version*/
    public static final Map<String, Long> factoryEntityStatusUpdateQueue = new ConcurrentHashMap<>();
}
