package com.lanrilor.iiot.apps.edgeproject.common;

/**
 * Table-driven CRC-16 using the reflected polynomial 0xA001 with initial value 0xFFFF, as used by
 * Modbus RTU.
 */
public class CRC16 {
    private static final int[] table = new int[256];

    static {
        // Builds each of the 256 entries by shifting the byte value eight times with the
        // polynomial, so the hot loop needs one lookup per byte.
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

    public static int getCRC16(Byte[] bytes) {
        int crc = 0xFFFF;
        // Each Byte is unboxed, so a null element throws NullPointerException. An empty array
        // returns 0xFFFF.
        for (byte b : bytes) {
            // The & 0xFF drops the sign extension of negative bytes, and the result stays within 0
            // to 0xFFFF.
            crc = ((crc >> 8) & 0xFF) ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }
}
