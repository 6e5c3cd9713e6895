/*
 * Computes a table-driven CRC-16 using the reflected polynomial 0xA001 and start value 0xFFFF,
 * with no final XOR (the CRC-16/MODBUS parameters). checkCRC16 tests a frame whose last two bytes
 * hold the CRC, high byte first.
 */
package com.lanrilor.iiot.apps.config.common;

public class CRC16 {
    private static final int[] table = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x1) != 0) {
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
            // The & 0xFF mask keeps the index in 0..255 even for negative bytes, whose sign
            // extension only sets bits above bit 7.
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    public static int getCRC16(Byte[] bytes) {
        int crc = 0xFFFF;
        // Each Byte is unboxed, so a null element throws NullPointerException.
        for (byte b : bytes) {
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    public static int getCRC16(byte[] bytes, int endIndex) {
        // An endIndex of 0 means the whole array; any other value covers bytes[0] through
        // bytes[endIndex-1].
        if (endIndex == 0){ endIndex = bytes.length;}
        int crc = 0xFFFF;
        for (int i = 0; i < endIndex; i++) {
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ bytes[i]) & 0xFF];
        }
        return crc;
    }

    public static boolean checkCRC16(byte[] bytes) {
        // Takes the second-to-last byte as the high byte of the stored CRC. Arrays shorter than
        // two bytes throw ArrayIndexOutOfBoundsException.
        int expectedCrc = (bytes[bytes.length - 2] & 0xFF) << 8 | (bytes[bytes.length - 1]  & 0xFF);
        int calculatedCrc = getCRC16(bytes, bytes.length - 2);
        return expectedCrc == calculatedCrc;
    }
}
