/*
 * Computes the Modbus-style CRC-16 (reflected polynomial 0xA001, start value 0xFFFF) from a
 * 256-entry table built once at class load, and checks a frame whose last two bytes hold its CRC.
 */
package com.lanrilor.iiot.apps.edgefirmware.common;

public class CRC16 {

    private static final int[] table = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
            table[i] = crc;
        }
    }

    public static int getCRC16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // & binds tighter than ^, so this is ((crc >> 8) & 0xFF) ^ table[(crc ^ b) & 0xFF],
            // one table lookup per byte.
            crc = crc >> 8 & 0xFF ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    public static int getCRC16(Byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = crc >> 8 & 0xFF ^ table[(crc ^ b) & 0xFF];
        }
        return crc;
    }

    public static int getCRC16(byte[] data, int length) {
        // Zero means the whole array.
        if (length == 0) {
            length = data.length;
        }
        int crc = 0xFFFF;
        for (int index = 0; index < length; index++) {
            crc = crc >> 8 & 0xFF ^ table[(crc ^ data[index]) & 0xFF];
        }
        return crc;
    }

    public static boolean checkCRC16(byte[] data) {
        // The second-to-last byte is read as the high byte; an array shorter than two bytes
        // throws.
        int dataCRC = (data[data.length - 2] & 0xFF) << 8 | data[data.length - 1] & 0xFF;
        int getCRC = getCRC16(data, data.length - 2);
        return dataCRC == getCRC;
    }
}
