package com.lanrilor.iiot.apps.dataserviceopcua.common.opcua.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * PKCS12 证书文件读取：getCer 用证书密码读出证书，getKeyPair 用同一密码读出私钥
 */
public class PKCS12LoadImp implements CerLoad {

    /**
     * Set only by getCer and read by load and getKeyPair, so getCer must run first on an instance.
     * Before that the password is null and load fails with IllegalStateException.
     */
    private String certKey;

    @Override
    public X509Certificate getCer(File cerPath, String certKey) {
        this.certKey = certKey;
        KeyStore keyStore = load(cerPath);
        try {
            return (X509Certificate) keyStore.getCertificate(firstAlias(keyStore));
        } catch (Exception e) {
            throw new IllegalStateException("读取证书失败", e);
        }
    }

    @Override
    public KeyPair getKeyPair(File cerPath) {
        KeyStore keyStore = load(cerPath);
        try {
            String alias = firstAlias(keyStore);
            Key key = keyStore.getKey(alias, certKey.toCharArray());
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            return new KeyPair(certificate.getPublicKey(), (PrivateKey) key);
        } catch (Exception e) {
            throw new IllegalStateException("读取证书私钥失败", e);
        }
    }

    private KeyStore load(File cerPath) {
        try (InputStream in = new FileInputStream(cerPath)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, certKey.toCharArray());
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException("读取证书文件失败", e);
        }
    }

    /**
     * Only the first alias is used, so the store is expected to hold a single entry. An empty
     * store yields null.
     */
    private static String firstAlias(KeyStore keyStore) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        return aliases.hasMoreElements() ? aliases.nextElement() : null;
    }
}
