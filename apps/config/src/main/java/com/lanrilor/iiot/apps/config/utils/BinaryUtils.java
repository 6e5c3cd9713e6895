/*
 * Hands out wrapping sequence numbers per scene name, either as a short or as two little-endian
 * bytes, from one shared static map. Both public getters are synchronized on the class, so callers
 * of either method share one counter per scene.
 */
package com.lanrilor.iiot.apps.config.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按场景生成循环递增序列号的工具类，序列号可取为 short 或小端两字节数组
 */
public final class BinaryUtils {
    /**
     * 缓存场景数据
     */
    private static final Map<String,SceneData> sceneDataMap = new HashMap<>();

    /**
     * Lists each byte as its signed decimal value, e.g. {-1, 16} gives "[-1, 16]".
     */
    public static String byteArrayToString(byte[] byteArray){
        List<Integer> result = new ArrayList();
        for (byte b : byteArray){
            result.add(Integer.parseInt(String.valueOf(b)));
        }
        return result.toString();
    }

    /**
     * 场景数据实体
     */
    private static class SceneData {
        int currentNumber; // 当前数字
        int minRange;      // 设置缓存时的最小范围
        int maxRange;      // 设置缓存时的最大范围

        SceneData(int minRange, int maxRange) {
            this.currentNumber = minRange;
            this.minRange = minRange;
            this.maxRange = maxRange;
        }
    }

    /**
     * 设置范围缓存的数字，并缓存该范围，下次直接获取
     *
     * @param scene    场景
     * @param minRange 最小范围
     * @param maxRange 最大范围
     * @return 当前序列（小端两字节）
     */
    public static synchronized byte[] getNextHexMessage(String scene, int minRange, int maxRange) {
        if (minRange < 0 || maxRange <= minRange) {
            throw new IllegalArgumentException("Invalid range");
        }
        // The range stored on a scene's first call stays fixed; later calls with other bounds are
        // still checked but read and advance the first counter.
        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));
        // Only the low 16 bits are kept: 258 becomes {2, 1}, and numbers above 65535 repeat
        // earlier byte pairs.
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) sceneData.currentNumber).array();
        increment(sceneData);
        return bytes;
    }

    /**
     * 设置范围缓存的数字，并缓存该范围，下次直接获取
     *
     * @param scene    场景
     * @param minRange 最小范围
     * @param maxRange 最大范围
     * @return 当前序列
     */
    public static synchronized short getNextSequence(String scene, int minRange, int maxRange) {
        if (minRange < 0 || maxRange <= minRange) {
            throw new IllegalArgumentException("Invalid range");
        }
        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));
        short seq = (short) sceneData.currentNumber;
        increment(sceneData);
        return seq;
    }

    /**
     * 递增并重置循环
     *
     * @param sceneData 场景数据
     */
    private static void increment(SceneData sceneData) {
        // The value is read before this step, so min 1 and max 3 yield 1, 2, 3, 1, with maxRange
        // inclusive.
        if (++sceneData.currentNumber > sceneData.maxRange) {
            sceneData.currentNumber = sceneData.minRange; // 重置为最小范围值
        }
    }
}
