/*
 * Hands out cyclic sequence numbers per named scene, either as a short or as two little-endian
 * bytes. Both public methods validate the range, fetch or create the scene's counter from one
 * shared map, read the current value and then advance it, all under the class lock.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 报文序号生成:固定一个不重复的区间，不停循环使用，当超出了最大值，从重头开始
 */
public final class BinaryUtils {

    /**
     * Guarded by the class lock that both synchronized methods hold. A scene's range is fixed by
     * its first call; later calls with other bounds reuse the stored range.
     */
    private static final Map<String, SceneData> sceneDataMap = new HashMap<>();

    /**
     * 场景配置信息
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
     * 按场景生成序号，2字节
     *
     * @param scene         场景
     * @param seqMinInclude 区间
     * @param seqMaxInclude 区间
     */
    public static synchronized byte[] getNextHexMessage(String scene, int seqMinInclude, int seqMaxInclude) {
        if (seqMinInclude < 0 || seqMaxInclude <= seqMinInclude) {
            throw new IllegalArgumentException("Invalid range");
        }
        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(seqMinInclude, seqMaxInclude));

        // 转换成字节数组
        byte[] result = ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) sceneData.currentNumber)
                .array();
        // The value is read before advancing, so a new scene's first number is its minimum; a
        // current value of 258 gives the bytes {0x02, 0x01}.
        increment(sceneData);
        return result;
    }

    /**
     * 按场景生成序号
     *
     * @param scene         场景
     * @param seqMinInclude 区间
     * @param seqMaxInclude 区间
     */
    public static synchronized short getNextSequence(String scene, int seqMinInclude, int seqMaxInclude) {
        if (seqMinInclude < 0 || seqMaxInclude <= seqMinInclude) {
            throw new IllegalArgumentException("Invalid range");
        }
        SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(seqMinInclude, seqMaxInclude));

        short result = (short) sceneData.currentNumber;
        increment(sceneData);
        return result;
    }

    private static void increment(SceneData sceneData) {
        // Wraps past the inclusive maximum back to the minimum, so a range of 1..3 yields 1, 2, 3,
        // 1; values above 32767 turn negative once cast to short.
        if (++sceneData.currentNumber > sceneData.maxRange) {
            sceneData.currentNumber = sceneData.minRange;
        }
    }

}
