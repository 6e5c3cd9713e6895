/*
 * Computes a table-driven 16-bit CRC over byte arrays and checks a CRC stored in the last two
 * bytes. A static initializer fills the 256-entry table once at class load, and both calculators
 * then fold each byte into a register that starts at 0xFFFF and shifts right.
 */
package com.lanrilor.iiot.apps.thing.common;

public class CRC16 {
    private static final int[] table = new int[256];

    /**
     * 初始化表
     * 生成查询表 按照生成多项式:0xA001 生成 256个检查位
     */
    static {
        for (int i = 0; i < 256; i++) {
            int tmp = i;
            // Shifts the index right eight times, XORing in the polynomial whenever the bit
            // shifted out was 1.
            for (int j = 0; j < 8; j++) {
                if ((tmp & 1) != 0) {
                    tmp = (tmp >> 1) ^ 0xA001;
                } else {
                    tmp = tmp >> 1;
                }
            }
            table[i] = tmp;
        }
    }

    /**
     * 按查询表计算CRC的值
     *
     * @param bArray 要加验证位的byte[]
     */
    public static int getCRC16(byte[] bArray) {
        int crc = 0xFFFF;
        for (byte bt : bArray) {
            //与当前字节异或后取低8位
            int index = (crc ^ bt) & 0xFF;
            //在查询表中查询表中的值
            crc = (crc >> 8) & 0xFF ^ table[index];
        }
        return crc;
    }

    /**
     * 按查询表计算CRC的值
     *
     * @param bArray        要加验证位的byte[]
     * @param bufSizeToScan 检查多少位,从头开始
     */
    public static int getCRC16(byte[] bArray, int bufSizeToScan) {
        // A count of 0 scans the whole array; a count above the array length throws.
        if (bufSizeToScan == 0) {
            bufSizeToScan = bArray.length;
        }
        int crc = 0xFFFF;
        for (int i = 0; i < bufSizeToScan; i++) {
            //与当前字节异或后取低8位
            int index = (crc ^ bArray[i]) & 0xFF;
            //在查询表中查询表中的值
            crc = (crc >> 8) & 0xFF ^ table[index];
        }
        return crc;
    }

    /**
     * 检查CRC的值是否符合规范
     *
     * @param bArray 要检查的byte[]
     */
    public static boolean checkCRC16(byte[] bArray) {
        //得到byte[]中的校验值
        int checkValue = ((bArray[bArray.length - 2] & 0xFF) << 8) | (bArray[bArray.length - 1] & 0xFF);
        //计算byte[]中的校验值
        int crcValue = getCRC16(bArray, bArray.length - 2);
        // The array needs at least two bytes. The second-to-last byte is read as the high byte and
        // compared with the CRC of the bytes before it.
        return checkValue == crcValue;
    }

}
