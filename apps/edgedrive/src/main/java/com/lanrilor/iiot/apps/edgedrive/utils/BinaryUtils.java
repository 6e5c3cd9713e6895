/*
 * Hands out cyclic per-scene counters, keyed by scene name in one static map that both public
 * methods share, so using one scene name with both advances a single counter. The first call for a
 * scene fixes its range. Each call returns the current value and then advances it, wrapping from
 * maxRange back to minRange. The methods are synchronized, so concurrent callers never receive the
 * same value for a scene within one cycle.
 */
package com.lanrilor.iiot.apps.edgedrive.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 十六进制相关工具类
 */
public final class BinaryUtils {

    /**
     * Entries are never removed, so each scene's counter lasts as long as the class.
     */
    private static final Map<String, SceneData> sceneDataMap = new HashMap<>();


    /**
     * Mutable counter state for one scene; currentNumber always stays within minRange..maxRange.
     */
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

    /**
     * 获取下一个十六进制数据包
     * @param scene 场景
     * @param minRange 从最小值开始循环
     * @param maxRange 循环递增至最大值
     * @return 十六进制数据包
     */
    public static synchronized byte[] getNextHexMessage(String scene, int minRange, int maxRange) {
        // Validation runs on every call, but for an existing scene the passed range is otherwise
        // ignored.
        if (minRange < 0 || maxRange <= minRange) {
            throw new IllegalArgumentException("Invalid range");
        }

        // Only the first call for a scene creates its entry, so a later call with a different
        // range keeps the original one.
        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));
        // The value is written as two little-endian bytes, e.g. 0x0102 becomes {0x02, 0x01};
        // values above 65535 lose their high bits.
        byte[] resp = ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) sceneData.currentNumber)
                .array();

        increment(sceneData);

        return resp;
    }

    /**
     * 获取下一个十六进制块号
     * @param scene 场景
     * @param minRange 从最小值开始循环
     * @param maxRange 循环递增至最大值
     * @return 十六进制块号
     */
    public static synchronized short getNextSequence(String scene, int minRange, int maxRange) {
        if (minRange < 0 || maxRange <= minRange) {
            throw new IllegalArgumentException("Invalid range");
        }

        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));
        // Values from 32768 to 65535 come out negative, e.g. 40000 becomes -25536.
        short sequence = (short) sceneData.currentNumber;

        increment(sceneData);

        return sequence;
    }

    /**
     * 数据递增
     * @param sceneData 场景数据
     */
    private static void increment(SceneData sceneData) {
        // With minRange 1 and maxRange 3, successive values are 1, 2, 3, 1, 2.
        sceneData.currentNumber++;
        if (sceneData.currentNumber > sceneData.maxRange) {
            sceneData.currentNumber = sceneData.minRange;
        }
    }
}
