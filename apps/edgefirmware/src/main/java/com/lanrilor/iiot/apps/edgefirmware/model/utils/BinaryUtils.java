/*
 * Turns byte arrays into lowercase hex text and issues per-scene counters as two-byte
 * little-endian messages. getNextHexMessage keeps one SceneData per scene name in a shared static
 * map, guarded by the class lock, encodes the current value, then calls increment, which wraps
 * back to the minimum after the maximum.
 */
package com.lanrilor.iiot.apps.edgefirmware.model.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public final class BinaryUtils {

    private static final Map<String, SceneData> sceneDataMap = new HashMap<>();

    public static String byteArrayToHexString(byte[] byteArray) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : byteArray) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead of
            // a sign-extended "ffffffff".
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                // If the byte is a single digit, add a leading zero
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    private static class SceneData {
        int currentNumber;
        int minRange;
        int maxRange;

        SceneData(int minRange, int maxRange) {
            currentNumber = minRange;
            this.minRange = minRange;
            this.maxRange = maxRange;
        }
    }

    public static synchronized byte[] getNextHexMessage(String scene, int minRange, int maxRange) {
        if (minRange < 0 || maxRange <= minRange) {
            throw new IllegalArgumentException("Invalid range");
        }

        // The range arguments only take effect on a scene's first call; later calls reuse the
        // stored range.
        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));

        // The short cast keeps the low 16 bits, so 258 becomes the bytes 0x02, 0x01.
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) sceneData.currentNumber).array();

        increment(sceneData);
        return bytes;
    }

    private static void increment(SceneData sceneData) {
        sceneData.currentNumber++;
        // With range 5..7, successive calls yield 5, 6, 7, 5.
        if (sceneData.currentNumber > sceneData.maxRange) {
            sceneData.currentNumber = sceneData.minRange;
        }
    }

}
