/*
 * Hands out rolling two-byte little-endian sequence numbers that are kept separately for each
 * scene name, and formats byte arrays as signed integer lists for logs. All counters live in one
 * static map that is shared by every caller; getNextHexMessage is synchronized, so reading and
 * advancing a counter happen under the class lock. A scene's range is fixed by the first call that
 * names it.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryUtils {

  /**
   * Holds the next number to hand out, which stays within minRange..maxRange inclusive.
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

  private static final Map<String, SceneData> sceneDataMap = new HashMap<>();

  /**
   * With scene range 1..3, calls return 1, 2, 3, 1 and so on, and the value 1 is returned as bytes
   * {0x01, 0x00}; only the low 16 bits of the number survive the short cast.
   */
  public static synchronized byte[] getNextHexMessage(String scene, int minRange, int maxRange) {
    if (minRange < 0 || maxRange <= minRange) {
      throw new IllegalArgumentException("Invalid range");
    }

    // 获取或创建当前场景的数据
    SceneData sceneData = sceneDataMap.computeIfAbsent(scene, k -> new SceneData(minRange, maxRange));

    // 获取当前值并转换为2个字节的小端序列
    byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) sceneData.currentNumber)
        .array();

    // 更新流水号
    increment(sceneData);

    return bytes;
  }

  private static void increment(SceneData sceneData) {
    sceneData.currentNumber++;
    if (sceneData.currentNumber > sceneData.maxRange) {
      sceneData.currentNumber = sceneData.minRange;
    }
  }

  /**
   * Bytes are signed, so {0x01, 0xFF} becomes "[1, -1]".
   */
  public static String byteArrayToString(byte[] byteArray) {
    List<Integer> result = new ArrayList<>();
    for (byte b : byteArray) {
      result.add(Integer.parseInt(String.valueOf(b)));
    }
    return result.toString();
  }
}
