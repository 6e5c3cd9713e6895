package com.lanrilor.iiot.apps.dataserviceapi.common;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.SM4;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description SM4对称加密算法工具类
 */
public class Sm4Util {
    private static final Logger LOGGER = LoggerFactory.getLogger(Sm4Util.class);

    /**
     * Mode模式解析
     * 介绍ECB
     * ECB是最早采用的，也是最简单的加密模式。明文消息被分成固定大小的块（分组），并且每个块被单独加密。每个块都使用相同的密钥进行加密，块之间的加密是独立的，可以并行进行。它对每个块独立地执行加密算法，所以不需要初始向量(iv)。
     * ECB存在一些安全缺陷，由于相同的明文分组会被加密为相同的密文分组，所以ECB在处理相同数据块时可能会暴露一些模式信息。因此，它不适用于加密具有重复模式的消息或数据。
     * 因此，在实际应用中，通常更推荐使用更安全的加密模式，如CBC、CFB、OFB或CTR模式
     * @param mode sm4加密模式
     * @return 对应的加密模式
     */
    public static Mode toMode(String mode) {
        String modeUpperCase = mode.toUpperCase();
        switch (modeUpperCase) {
            case "ECB":
                return Mode.ECB;
            case "CBC":
                return Mode.CBC;
            case "CFB":
                return Mode.CFB;
            case "OFB":
                return Mode.OFB;
            case "CTR":
                return Mode.CTR;
            default:
                throw new RuntimeException(String.format("暂未支持的SM4模式【%s】", mode));
        }
    }

    /**
     * sm4填充解析
     * @param padding sm4填充模式
     * @return 对应的填充方式
     */
    public static Padding toPadding(String padding) {
        // Matching is case-sensitive, unlike toMode, which upper-cases its input.
        switch (padding) {
            case "ZeroPadding":
                return Padding.ZeroPadding;
            case "ISO10126Padding":
                return Padding.ISO10126Padding;
            case "PKCS5Padding":
                return Padding.PKCS5Padding;
            default:
                throw new RuntimeException(String.format("暂未支持SM4填充【%s】", padding));
        }
    }

    /**
     * sm4加密
     * @param mode sm4加密模式
     * @param padding sm4填充模式
     * @param key sm4密钥
     * @param salt 偏移量
     * @param plainText 明文
     * @return Base64编码的密文
     */
    public static String encrypt(final String mode, final String padding, final String key, final String salt, final String plainText) {
        Mode tMode = toMode(mode);
        // key and salt go through getBytes() with the platform charset, so both ends must use the
        // same charset to get the same bytes.
        SM4 sm = new SM4(tMode, toPadding(padding), key.getBytes(), salt.getBytes());
        // ECB模式不需要salt
        if (Mode.ECB.equals(tMode)) {
            sm = new SM4(tMode, toPadding(padding), key.getBytes());
        }

        // The output is Base64 and decrypt expects that same Base64 form.
        return sm.encryptBase64(plainText);
    }


    /**
     * sm4解密
     * @param mode sm4加密模式
     * @param padding sm4填充模式
     * @param key sm4密钥
     * @param salt 偏移量
     * @param encryptText sm4密文
     * @return 解密后的明文
     */
    public static String decrypt(final String mode, final String padding, final String key, final String salt, final String encryptText) {
        Mode tMode = toMode(mode);
        SM4 sm = new SM4(tMode, toPadding(padding), key.getBytes(), salt.getBytes());
        // ECB模式不需要salt
        if (Mode.ECB.equals(tMode)) {
            sm = new SM4(tMode, toPadding(padding), key.getBytes());
        }

        return sm.decryptStr(encryptText);
    }

}
