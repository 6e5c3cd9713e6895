/*
 * Issues rolling 2-byte little-endian counters, one sequence per scene key, cycling from minRange
 * up to maxRange and back. The counters live in a static map guarded by the synchronized
 * getNextHexMessage. A scene's range is fixed on its first call; later calls must still pass a
 * valid range but do not change it. Values above 32767 are cut to their low 16 bits by the short
 * cast.
 */
package com.lanrilor.iiot.apps.node.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * BinaryUtils
 * <p>
 * 该类提供静态方法，用于将一个重复循环的整形数字转为2字节小端序数组，
 * 且可以根据数字范围、场景标识自动增长。
 */
public final class BinaryUtils {
    private static final Map<String, SceneData> sceneDataMap = new HashMap<>();

    private static class SceneData {
        int currentNumber;
        int minRange;
        int maxRange;

        SceneData(int minRange, int maxRange) {
            this.currentNumber = minRange;
            this.minRange = minRange;
            this.maxRange = maxRange;
        }
    }

    public synchronized static byte[] getNextHexMessage(String scene, int minRange, int maxRange) {
        if (minRange < 0 || maxRange <= minRange) {
            throw new IllegalArgumentException("Invalid range");
        }

        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));
        // The current value is encoded before the increment, so the first call returns minRange
        // itself; for example, 258 gives {0x02, 0x01}.
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) sceneData.currentNumber).array();
        increment(sceneData);
        return bytes;
    }

    private static void increment(SceneData sceneData) {
        sceneData.currentNumber++;
        // maxRange is inclusive: with range 1 to 3, the calls yield 1, 2, 3, 1, 2, and so on.
        if (sceneData.currentNumber > sceneData.maxRange) {
            sceneData.currentNumber = sceneData.minRange;
        }
    }
}
