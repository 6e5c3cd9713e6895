package com.lanrilor.iiot.apps.accessopcua.common.opcua.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * 证书读取：证书为 DER（或 PEM）格式的 X.509 文件，私钥为 PEM 格式（PKCS#8）的文件；
 * getCer 的第二个参数是私钥文件路径，getKeyPair 用证书的公钥和该私钥组成密钥对
 */
public class DerPemLoadImp implements CerLoad {

    /**
     * Stateful: getCer records the key path and certificate that getKeyPair later uses, so call
     * getCer first on the same instance.
     */
    private String keyPath;

    private X509Certificate certificate;

    @Override
    public X509Certificate getCer(File cerPath, String certKey) {
        this.keyPath = certKey;
        try {
            byte[] bytes = Files.readAllBytes(cerPath.toPath());
            String text = new String(bytes, StandardCharsets.US_ASCII);
            // A file holding the PEM marker is unwrapped to DER; anything else goes to the factory
            // unchanged as DER.
            if (text.contains("-----BEGIN CERTIFICATE-----")) {
                bytes = pemBody(text, "CERTIFICATE");
            }
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
            return certificate;
        } catch (Exception e) {
            throw new IllegalStateException("读取证书失败", e);
        }
    }

    @Override
    public KeyPair getKeyPair(File cerPath) {
        try {
            // Reuses the certificate from getCer; only without it is the file read again with the
            // stored key path.
            X509Certificate cer = certificate != null ? certificate : getCer(cerPath, keyPath);
            String text = new String(Files.readAllBytes(new File(keyPath).toPath()), StandardCharsets.US_ASCII);
            // Only an unencrypted "PRIVATE KEY" (PKCS#8) block is found; an "RSA PRIVATE KEY" or
            // "ENCRYPTED PRIVATE KEY" block is not.
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pemBody(text, "PRIVATE KEY"));
            // The key algorithm is taken from the certificate's public key (e.g. RSA or EC), so
            // the key must be of that same kind.
            PrivateKey privateKey = KeyFactory.getInstance(cer.getPublicKey().getAlgorithm()).generatePrivate(spec);
            return new KeyPair(cer.getPublicKey(), privateKey);
        } catch (Exception e) {
            throw new IllegalStateException("读取证书私钥失败", e);
        }
    }

    /**
     * Uses the first BEGIN/END pair of the given type; the MIME decoder skips the line breaks
     * inside the block.
     */
    private static byte[] pemBody(String text, String type) {
        String begin = "-----BEGIN " + type + "-----";
        int start = text.indexOf(begin);
        int end = text.indexOf("-----END " + type + "-----");
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("没有 " + type + " 内容");
        }
        return Base64.getMimeDecoder().decode(text.substring(start + begin.length(), end));
    }
}
