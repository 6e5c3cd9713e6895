package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * AES加解密工具（AES/ECB/PKCS5Padding，密文为Base64文本）。
 * The key is the deployment's own: setting "thing.aes_key" (16, 24 or 32 characters), read through
 * ConfigUtils. None is shipped; without it every call throws, so nothing can be encrypted or
 * decrypted, including the licensed tag limit.
 */
public class AESUtils {

    /**
     * The key text is read through ConfigUtils on every call and never cached in this class.
     */
    private static final String KEY_CONFIG = "thing.aes_key";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String content) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        // A null content throws NullPointerException.
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public static String decrypt(String content) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey());
        // Trimming first lets text with surrounding spaces or a trailing newline decode, since the
        // Base64 decoder rejects whitespace.
        byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(content.trim()));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec getKey() {
        String key = ConfigUtils.get(KEY_CONFIG);
        if (StringUtils.isBlank(key)) {
            throw new IllegalStateException("未配置AES密钥'" + KEY_CONFIG + "'");
        }
        // The byte length counts, not the character count: a non-ASCII character takes several
        // UTF-8 bytes, so only a 16, 24 or 32 byte key passes.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            throw new IllegalStateException("AES密钥'" + KEY_CONFIG + "'长度应为16、24或32字节");
        }
        return new SecretKeySpec(keyBytes, "AES");
    }
}
