package com.lanrilor.iiot.apps.thing.common;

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
        // Empty input gives "". A null array throws NullPointerException in the loop.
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


    /**
     * 将十六进制字符串转换为字节数组。
     * 字符串应由十六进制数字和空格组成。
     * 每个十六进制数字可以表示为一个字节，例如 "1F" 或 "1f"。
     * 多个字节之间用空格分隔。
     * 如果输入字符串为 null 或空，则返回一个空的字节数组。
     *
     * @param hexStr 要转换的十六进制字符串，例如 "1F 2E 3D"
     * @return 转换后的字节数组
     * @throws IllegalArgumentException 如果输入字符串不是有效的十六进制字符串
     */
    public static byte[] hexToBytes(String hexStr) {
        // 检查输入字符串是否为 null 或空
        if (hexStr == null || hexStr.isEmpty()) {
            return new byte[0];
        }

        // 清除字符串两端的空格，并检查是否为空
        hexStr = hexStr.trim();
        // A string of only whitespace is non-empty before trimming, so it needs this second check.
        if (hexStr.isEmpty()) {
            return new byte[0];
        }

        // 按空格分割十六进制字符串
        String[] hexParts = hexStr.split("\\s+");
        byte[] result = new byte[hexParts.length];

        for (int i = 0; i < hexParts.length; i++) {
            // 获取每个十六进制部分
            String part = hexParts[i];

            // 如果一个十六进制部分只有一个字符，则补零
            if (part.length() == 1) {
                // A single digit is read as the low nibble: "A" becomes 0x0A.
                part = "0" + part;
            } else if (part.length() > 2) {
                // 如果一个十六进制部分有多于两个字符，则截取前两个字符
                part = part.substring(0, 2);
            }

            try {
                // 将十六进制字符串转换为字节
                result[i] = (byte) Integer.parseInt(part, 16);
            } catch (NumberFormatException e) {
                // 处理转换错误
                throw new IllegalArgumentException("无效的十六进制字符串: " + part + " 在位置 " + i, e);
            }
        }

        return result;
    }



}
