/*
 * Derives scheduling batch sizes for history tag jobs from the tag count.
 */
package com.lanrilor.iiot.apps.thing.common;

public class HistoryTagLimitUtils {
    /**
     * 工况调度sizeLimit
     */
    public static int getHistoryTagLimit(int tagCont) {
        if (tagCont >= 100000) {
            return 20;
        }
        // Divides the budget by the tag count: 500 tags give 2000, and 100000 or more give a fixed
        // 20.
        return 1000000 / tagCont;
    }

    /**
     * 保鲜工况调度sizeLimit
     */
    public static int getHistoryTagBitMapLimit(int tagCont) {
        if (tagCont >= 100000) {
            return 20;
        }
        return 100000 / tagCont;
    }
}
