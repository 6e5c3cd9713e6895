/*
 * Shares one static concurrent set of tag strings, kept in natural string order.
 */
package com.lanrilor.iiot.apps.thing.common.datacache;

import java.util.concurrent.ConcurrentSkipListSet;

public class TagValueCache {

    /**
     * 按周期保存的标签缓存
     */
    public static final ConcurrentSkipListSet<String> cycleSaveModeTagValueList = new ConcurrentSkipListSet<String>();

}
