/*
 * Table-driven CRC-16 with the reflected polynomial 0xA001, start value 0xFFFF and no final XOR,
 * plus a check for frames that end in that CRC written high byte first.
 */
package com.lanrilor.iiot.apps.node.common;

public class CRC16 {
    /**
     * Built once at class load: entry i is byte i after eight shift-and-XOR rounds.
     */
    private static final int[] table = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
            table[i] = crc;
        }
    }

    // 计算CRC16校验和
    public static int getCRC16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // The register's low byte XOR the input byte picks the table entry, and the high byte
            // shifts down; the 0xFF mask also strips sign extension from negative bytes.
            crc = (crc >> 8 & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    // 计算CRC16校验和-Byte
    public static int getCRC16(Byte[] bytes) {
        int crc = 0xFFFF;
        for (Byte b : bytes) {
            crc = (crc >> 8 & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    // 计算CRC16校验和
    public static int getCRC16(byte[] bytes, int endIndex) {
        // Zero means the whole array, so an empty prefix cannot be requested.
        if (endIndex == 0) {
            // 计算所有字符的CRC-16校验和
            endIndex = bytes.length;
        }

        int crc = 0xFFFF;
        for (int i = 0; i < endIndex; i++) {
            crc = (crc >> 8 & 0xFF) ^ table[(crc ^ bytes[i]) & 0xFF];
        }
        return crc;
    }

    // 校验CRC16校验和
    public static boolean checkCRC16(byte[] bytes) {
        // The array must hold at least two bytes; the CRC covers every byte before them.
        int crcInMessage = ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
        int crcCalculated = getCRC16(bytes, bytes.length - 2);

        return crcInMessage == crcCalculated;
    }

}
