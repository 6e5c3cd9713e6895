/*
 * Hands out, per scene name, a counter cycling through an inclusive range as two little-endian
 * bytes; state lives in a static map guarded by the synchronized entry method.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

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

    public static synchronized byte[] getNextHexMessage(String scene, int minRange, int maxRange) {
        if (minRange < 0 || maxRange <= minRange) {
            throw new IllegalArgumentException("Invalid range");
        }

        // The first call for a scene fixes its range; later calls with other bounds reuse the
        // stored ones.
        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));

        // The cast keeps the low 16 bits, so 258 yields bytes 0x02, 0x01.
        byte[] bytes = ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) sceneData.currentNumber)
                .array();

        increment(sceneData);

        return bytes;
    }

    /**
     * Wraps after maxRange inclusive: range 1 to 3 gives 1, 2, 3, 1.
     */
    private static void increment(SceneData sceneData) {
        sceneData.currentNumber++;
        if (sceneData.currentNumber > sceneData.maxRange) {
            sceneData.currentNumber = sceneData.minRange;
        }
    }
}
