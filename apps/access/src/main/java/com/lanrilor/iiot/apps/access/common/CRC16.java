/*
 * Computes a table-driven, bit-reflected 16-bit CRC that starts from 0xFFFF and applies no final
 * XOR, and it checks frames whose last two bytes hold that CRC.
 */
package com.lanrilor.iiot.apps.access.common;

/**
 * CRC16 校验
 */
public class CRC16 {
    private static final int[] table = new int[256];

    static {
        // Each of the 256 entries is the remainder of one byte value after eight shift steps; the
        // table is built once at class load.
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
            table[i] = crc;
        }
    }

    public static int getCRC16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // Masking with 0xFF cancels the sign extension of negative bytes, so the table index
            // stays within 0 to 255.
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    /**
     * 获取CRC16
     *
     * @param endIndex 结束索引号，如果设置为0，则取全部数组
     */
    public static int getCRC16(byte[] bytes, int endIndex) {
        if (endIndex == 0) {
            endIndex = bytes.length;
        }
        int crc = 0xFFFF;
        for (int i = 0; i < endIndex; i++) {
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ bytes[i]) & 0xFF];
        }
        return crc;
    }

    public static boolean checkCRC16(byte[] bytes) {
        // The stored CRC is read high byte first from the last two positions and compared with the
        // CRC computed over all earlier bytes.
        int expectedCrc = ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
        int calculatedCrc = getCRC16(bytes, bytes.length - 2);
        return expectedCrc == calculatedCrc;
    }
}
