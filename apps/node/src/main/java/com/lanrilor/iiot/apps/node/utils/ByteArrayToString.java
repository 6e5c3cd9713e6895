package com.lanrilor.iiot.apps.node.utils;

public class ByteArrayToString {

    /**
     * 将字节数组转换为十六进制字符串。
     * 每个字节表示为两位十六进制数。
     * 字节之间用空格分隔。
     *
     * @param bytes 要转换的字节数组。
     * @return 字节数组的十六进制字符串表示，末尾已去除空格。
     */
    public static String bytesToHex(byte[] bytes) {
        // Example: {0x0A, (byte) 0xFF} gives "0A FF". Negative bytes print as two digits. An empty
        // array gives "".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // 将字节转换为两位十六进制大写字符串
            sb.append(String.format("%02X", b));
            // 每个字节后追加一个空格分隔符
            sb.append(" ");
        }
        // 去除字符串首尾的空格，并转换为字符串返回
        return sb.toString().trim();
    }
}
