/*
 * Computes a table-driven CRC-16 using reflected polynomial 0xA001, start value 0xFFFF and no
 * final XOR. The 256-entry table is built once in the static block and shared by every overload.
 * checkCRC16 compares a trailing two-byte value with the CRC of the bytes before it.
 */
package com.lanrilor.iiot.apps.edgedrive.common;

public class CRC16 {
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

    public static int getCRC16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    public static int getCRC16(Byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    public static int getCRC16(byte[] bytes, int endIndex) {
        // Zero means the whole array, so an end index of 0 can never select an empty prefix.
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
        // The second-to-last byte is the high byte and the last is the low byte. Arrays shorter
        // than two bytes throw; a two-byte array passes end 0 below and so is checked over all of
        // itself.
        int expectedCrc = ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
        int calculatedCrc = getCRC16(bytes, bytes.length - 2);
        return expectedCrc == calculatedCrc;
    }
}
