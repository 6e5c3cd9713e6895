package com.lanrilor.iiot.apps.dataservice.common;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.SM4;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SM4加解密工具类
 * 实现使用hutool包
 */
public class Sm4Util {

    /**
     * 日志记录器
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(Sm4Util.class);

    /**
     * 获取分组模式
     *
     * @param mode 传入分组模式
     * @return 返回分组模式
     */
    public static Mode toMode(String mode) {
        // Mode names are case-insensitive, but padding names must match exactly.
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
     * 获取填充模式
     *
     * @param padding 传入填充模式
     * @return 返回填充模式
     */
    public static Padding toPadding(String padding) {
        // The match is case-sensitive. For example, "pkcs5padding" throws.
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
     * 加密
     *
     * @param mode      分组模式
     * @param padding   填充模式
     * @param key       密钥
     * @param salt      加密字节偏移量
     * @param plainText 待加密文本
     * @return 加密后base64文本
     */
    public static String encrypt(String mode, String padding, String key, String salt, String plainText) {
        Mode tMode = Sm4Util.toMode(mode);
        // The key and salt bytes come from the platform default charset. salt is used as the IV
        // and is read even in ECB mode, so it must not be null.
        SM4 sm = new SM4(tMode, Sm4Util.toPadding(padding), key.getBytes(), salt.getBytes());

        // ECB 模式不使用偏移量
        if (Mode.ECB.equals(tMode)) {
            sm = new SM4(tMode, Sm4Util.toPadding(padding), key.getBytes());
        }

        return sm.encryptBase64(plainText);
    }

    /**
     * 解密
     *
     * @param mode        分组模式
     * @param padding     填充模式
     * @param key         密钥
     * @param salt        解密字节偏移量
     * @param encryptText 加密的base64文本
     * @return 解密后的文本
     */
    public static String decrypt(String mode, String padding, String key, String salt, String encryptText) {
        Mode tMode = Sm4Util.toMode(mode);
        // Must mirror encrypt exactly, with the same mode, padding, key, salt and charset, or
        // decryption fails or returns garbage.
        SM4 sm = new SM4(tMode, Sm4Util.toPadding(padding), key.getBytes(), salt.getBytes());

        // ECB 模式不使用偏移量
        if (Mode.ECB.equals(tMode)) {
            // This rebuilds the cipher without an IV, because ECB takes none.
            sm = new SM4(tMode, Sm4Util.toPadding(padding), key.getBytes());
        }

        return sm.decryptStr(encryptText);

    }

}
