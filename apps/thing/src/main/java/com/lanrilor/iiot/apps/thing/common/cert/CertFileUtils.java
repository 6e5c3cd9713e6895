/*
 * Keeps per-entity certificate PEM files on local disk: it builds their paths, fetches missing
 * ones from a MinIO object store, splits a combined PEM into separate certificate and key files,
 * and reads the server CA and key pair back. The path helpers create their directory as a side
 * effect, so later downloads and writes always have a parent folder. parsePemToFiles reads the
 * file that downloadCertFileIfNotExist stores at getCertFilePath. A self-signed certificate
 * (issuer name equal to subject name) is treated as the CA and any other as the client
 * certificate. checkCertValid compares a certificate's expiry and CN against an account.
 */
package com.lanrilor.iiot.apps.thing.common.cert;

import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertFileUtils {
    private static final Logger logger = LoggerFactory.getLogger(CertFileUtils.class);


    /**
     * Switches every path helper to relative ./cert directories; it starts false and no method
     * here changes it, so the ThingConstant paths are used.
     */
    private static Boolean isLocal = false;

    /**
     * Returns a directory, not a file; parseServerCa and parseServerKey append "/server.crt" and
     * "/server.key".
     */
    public static String getServerCertFilePath() {
        if (isLocal) {
            return "./cert/server";
        }
        return ThingConstant.SERVER_CERT_FILE_PATH;
    }

    /**
     * For entityId "dev1" this yields CERT_FILE_PATH + separator + "dev1.pem"; the directory is
     * created first so a later download can write into it, and a failed mkdirs is not reported.
     */
    public static String getCertFilePath(String entityId) {
        // 获取cert证书文件路径
        String path = ThingConstant.CERT_FILE_PATH;
        if (isLocal) {
            path = "./cert";
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path + File.separator + entityId + ".pem";
    }

    /**
     * Same layout as getCertFilePath but under an "old" subdirectory, so an entity's previous
     * certificate keeps the same file name without overwriting the current one.
     */
    public static String getOldCertFilePath(String entityId) {
        // 获取cert证书文件路径
        String path = ThingConstant.CERT_FILE_PATH + File.separator + "old";
        if (isLocal) {
            path = "./cert" + File.separator + "old";
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path + File.separator + entityId + ".pem";
    }

    /**
     * Per-entity directory that holds the split files from parsePemToFiles; "/" joins base and
     * entityId, File.separator joins the directory and fileName.
     */
    public static String getCertFileByName(String entityId, String fileName) {
        // 获取cert证书文件路径
        String path = ThingConstant.CERT_FILE_PATH + "/" + entityId;
        if (isLocal) {
            path = "./cert/" + entityId;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path + File.separator + fileName;
    }

    public static String getIssuerDN() {
        return "CN=SIE-IIOT-CA";
    }

    public static String getSubjectDN(String entityId) {
        return "CN=" + entityId;
    }

    /**
     * Splits on commas, then on "=", and keeps only pieces with exactly one "=". For
     * "CN=REQ_Test22, OU=clientID" the keys are "CN" and " OU", because nothing is trimmed, so
     * only the first attribute's key matches a bare name. A value containing "=" is dropped, a
     * later duplicate key overwrites an earlier one, and input without "CN=" gives an empty map.
     */
    public static Map<String, String> getParamsByDN(String subjectIssuerDN) {
        Map<String, String> params = new HashMap<>();
        if (!subjectIssuerDN.contains("CN=")) {
            return params;
        }

        // CN=REQ_Test22, OU=clientID, O=PKI, L=负载均衡
        String[] split = subjectIssuerDN.split(",");
        for (String s : split) {
            String[] paramList = s.split("=");
            if (paramList.length == 2) {
                params.put(paramList[0], paramList[1]);
            }
        }
        return params;
    }


    /**
     * Does nothing for a blank id or key, or when the local file already exists, so a cached file
     * is never fetched again. Store settings are read from configuration on each download, with
     * bucket "apps" as the default. A null stream writes nothing, and an IOException while copying
     * is logged, not rethrown.
     */
    public static void downloadCertFileIfNotExist(RecordSet rs, String entityId, String certFileKey) {
        if (StringUtils.isBlank(entityId) ||
                StringUtils.isBlank(certFileKey)) {
            return;
        }
        // 不存在再下载
        String certFilePath = getCertFilePath(entityId);
        File certFile = new File(certFilePath);
        if (!certFile.exists()) {
            // 下载
            String minioEndpoint = ConfigUtils.get("minio.endpoint");
            String minioAccessKey = ConfigUtils.get("minio.accessKey");
            String minioSecretKey = ConfigUtils.get("minio.secretKey");
            String minioBucketName = ConfigUtils.getOrDefault("minio.bucketName", "apps");
            OssProperties ossProperties = new OssProperties(minioEndpoint,
                    minioAccessKey,
                    minioSecretKey,
                    minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            InputStream inputStream = minioTemplate.getObject(minioBucketName, certFileKey);
            if (inputStream != null) {

                try {
                    FileUtils.copyInputStreamToFile(inputStream, certFile);
                } catch (IOException e) {
                    logger.info("建模服务-->cert证书下载异常：物实体{}", entityId, e);
                }
            }
        }

    }


    /**
     * Same flow as downloadCertFileIfNotExist but writes to the "old" path. Any other exception is
     * caught and logged with the endpoint, access key and bucket; these start null, so a failure
     * before configuration is read logs nulls.
     */
    public static void downloadOldCertFileIfNotExist(RecordSet rs, String entityId, String certFileKey) {
        String minioEndpoint = null;
        String minioAccessKey = null;
        String minioSecretKey = null;
        String minioBucketName = null;
        try {
            if (StringUtils.isBlank(entityId) ||
                    StringUtils.isBlank(certFileKey)) {
                return;
            }
            // 不存在再下载
            String oldCertFilePath = getOldCertFilePath(entityId);
            File certFile = new File(oldCertFilePath);
            if (!certFile.exists()) {
                // 下载
                minioEndpoint = ConfigUtils.get("minio.endpoint");
                minioAccessKey = ConfigUtils.get("minio.accessKey");
                minioSecretKey = ConfigUtils.get("minio.secretKey");
                minioBucketName = ConfigUtils.getOrDefault("minio.bucketName", "apps");
                OssProperties ossProperties = new OssProperties(minioEndpoint,
                        minioAccessKey,
                        minioSecretKey,
                        minioBucketName);
                MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
                InputStream inputStream = minioTemplate.getObject(minioBucketName, certFileKey);
                if (inputStream != null) {

                    try {
                        FileUtils.copyInputStreamToFile(inputStream, certFile);
                    } catch (IOException e) {
                        logger.info("建模服务-->cert证书下载异常：物实体{}", entityId, e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("下载旧证书文件失败，minioEndpoint:{}," +
                            "minioAccessKey:{}," +
                            "minioBucketName:{}",
                    minioEndpoint,
                    minioAccessKey,
                    minioBucketName,
                    e);

        }

    }

    /**
     * An existing file is truncated and the text is written in the platform default charset. Write
     * failures are logged and swallowed despite the throws clause, and the existence check
     * afterwards only logs, so callers get no signal either way.
     */
    public static void saveToFile(String filename, String data) throws Exception {
        try (OutputStream fos = new FileOutputStream(filename)) {
            fos.write(data.getBytes());
            fos.flush();
        } catch (Exception e) {
            logger.error("保存文件失败：{}", filename, e);
        }
        File file = new File(filename);
        if (!file.exists()) {
            logger.error("文件创建后不存在，路径:{}", file.getAbsolutePath());
        }
    }

    /**
     * close() flushes PEMWriter into the StringWriter, so it must come before toString(), or the
     * returned text may be incomplete.
     */
    public static String convertToPEM(PrivateKey privateKey) throws Exception {
        StringWriter writer = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(writer);

        pemWriter.writeObject(privateKey);
        pemWriter.close();
        return writer.toString();
    }

    public static String convertToPEM(X509Certificate certificate) throws Exception {
        StringWriter writer = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(writer);

        pemWriter.writeObject(certificate);

        pemWriter.close();

        return writer.toString();
    }

    /**
     * Walks every object in <entityId>.pem in file order. For "dev1" it produces
     * <base>/dev1/server.crt from the self-signed certificate, dev1.key from the private key, and
     * dev1.crt from the client certificate. Any exception, including one from a missing .pem, is
     * logged and not rethrown.
     */
    public static void parsePemToFiles(String entityId) throws Exception {

        String filePath = getCertFilePath(entityId);
        String caContent = null;
        String clientCrtContent = null;
        try (PEMParser pemParser = new PEMParser(new FileReader(filePath))) {
            Object object;
            while ((object = pemParser.readObject()) != null) {
                if (object instanceof X509CertificateHolder) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) object;
                    X509Certificate certificate = null;
                    try {
                        certificate = new JcaX509CertificateConverter().getCertificate(certHolder);
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                    // Self-signed detection compares only the DN strings, not signatures; such a
                    // certificate is written at once, and if there are several, each overwrites
                    // server.crt.
                    if (certificate.getIssuerDN().getName().equals(certificate.getSubjectDN().getName())) {
                        caContent = convertToPEM(certificate);
                        String serverFilepath = getCertFileByName(entityId, "server.crt");
                        saveToFile(serverFilepath, caContent);
                    } else {
                        // Only held in memory; with several non-self-signed certificates the last
                        // one read wins.
                        clientCrtContent = convertToPEM(certificate);
                    }
                } else if (object instanceof PEMKeyPair || object instanceof PrivateKeyInfo) {
                    // 私钥
                    PrivateKey privateKey = null;
                    // Both a traditional key-pair block and a PKCS#8 block are accepted; either is
                    // re-encoded through convertToPEM before being written as <entityId>.key.
                    if (object instanceof PEMKeyPair) {
                        PEMKeyPair pemKeyPair = (PEMKeyPair) object;
                        PrivateKeyInfo privateKeyInfo = pemKeyPair.getPrivateKeyInfo();
                        privateKey = new JcaPEMKeyConverter().getPrivateKey(privateKeyInfo);
                    } else {
                        PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo) object;
                        privateKey = new JcaPEMKeyConverter().getPrivateKey(privateKeyInfo);
                    }
                    String keyContent = convertToPEM(privateKey);
                    String clientKeyFilepath = getCertFileByName(entityId, entityId + ".key");
                    saveToFile(clientKeyFilepath, keyContent);
                }
            }
            // Written after the loop so the order of objects in the file does not matter. If no
            // client certificate was found, null reaches saveToFile, which logs its own failure.
            String clientFilepath = getCertFileByName(entityId, entityId + ".crt");
            saveToFile(clientFilepath, clientCrtContent);
        } catch (Exception e) {
            logger.error("解析PEM文件失败：{}", filePath, e);
        }
    }

    /**
     * Returns the first certificate whose issuer name differs from its subject name. It returns
     * null when there is none, when the file is missing, or when parsing fails; the
     * RuntimeException from a failed conversion is also caught by the outer catch.
     */
    public static X509Certificate getClientCertificate(String filePath) throws Exception {
        try (PEMParser pemParser = new PEMParser(new FileReader(filePath))) {
            Object object;
            while ((object = pemParser.readObject()) != null) {
                if (object instanceof X509CertificateHolder) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) object;
                    X509Certificate certificate = null;
                    try {
                        certificate = new JcaX509CertificateConverter().getCertificate(certHolder);
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                    if (!certificate.getIssuerDN().getName().equals(certificate.getSubjectDN().getName())) {
                        return certificate;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("解析PEM文件失败：{}", filePath, e);
        }
        return null;
    }

    /**
     * Returns the first certificate in server.crt regardless of its issuer, or null when the file
     * is missing, unreadable or holds no certificate.
     */
    public static X509Certificate parseServerCa() {
        String filePath = CertFileUtils.getServerCertFilePath() + "/server.crt";
        // ca
        X509Certificate certificate = null;
        try (PEMParser pemParser = new PEMParser(new FileReader(filePath))) {
            Object object;
            while ((object = pemParser.readObject()) != null) {
                if (object instanceof X509CertificateHolder) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) object;
                    try {
                        certificate = new JcaX509CertificateConverter().getCertificate(certHolder);
                        return certificate;
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("解析证书文件失败：{}", filePath, e);
        }
        return certificate;
    }

    /**
     * Reads only the first PEM object from each file and pairs the public key of the server.crt
     * certificate with the private key from server.key. The two are not checked to match. If the
     * key object is neither supported form, privateKey stays null but a KeyPair is still returned.
     * Null is returned when the first certificate object is not a certificate or on any exception,
     * which is logged with the key path only.
     */
    public static KeyPair parseServerKey() {

        String keyFilePath = CertFileUtils.getServerCertFilePath() + "/server.key";
        String certFilePath = CertFileUtils.getServerCertFilePath() + "/server.crt";
        try (PEMParser keyParser = new PEMParser(new FileReader(keyFilePath));
             PEMParser certParser = new PEMParser(new FileReader(certFilePath))) {
            Object keyObject = keyParser.readObject();
            PrivateKey privateKey = null;
            if (keyObject instanceof PEMKeyPair) {
                PEMKeyPair pemKeyPair = (PEMKeyPair) keyObject;
                PrivateKeyInfo privateKeyInfo = pemKeyPair.getPrivateKeyInfo();
                privateKey = new JcaPEMKeyConverter().getPrivateKey(privateKeyInfo);
            } else if (keyObject instanceof PrivateKeyInfo) {
                PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo) keyObject;
                privateKey = new JcaPEMKeyConverter().getPrivateKey(privateKeyInfo);
            }

            Object certObject = certParser.readObject();
            X509Certificate certificate = null;
            if (certObject instanceof X509CertificateHolder) {
                X509CertificateHolder certHolder = (X509CertificateHolder) certObject;
                certificate = new JcaX509CertificateConverter().getCertificate(certHolder);
                PublicKey publicKey = certificate.getPublicKey();

                return new KeyPair(publicKey, privateKey);
            }

        } catch (Exception e) {
            logger.error("解析证书文件失败：{}", keyFilePath, e);
        }
        return null;
    }


    /**
     * Expects exactly one certificate. Other PEM labels keep their markers, which makes the Base64
     * decode throw IllegalArgumentException rather than CertificateException. Removing all
     * whitespace lets wrapped lines decode as one Base64 string.
     */
    public static X509Certificate getCertByContent(String certString) throws CertificateException {
        // 去除PEM格式的头尾和换行符
        String cleanedCertString = certString
                .replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", "")
                .replaceAll("\\s", "");

        // 解码Base64字符串为字节数组
        byte[] certBytes = Base64.getDecoder().decode(cleanedCertString);

        // 生成证书对象
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    /**
     * Only the end date is compared with the current time; an expired certificate returns false
     * before the CN is read. The CN must then equal account exactly and case-sensitively. Subject
     * "CN=dev1, O=PKI" with account "dev1" gives true. A subject without CN yields a null CN, so
     * the result is false.
     */
    public static Boolean checkCertValid(String account, X509Certificate cert) {
        // 有效期
        Date notAfter = cert.getNotAfter();
        if (notAfter.before(new Date())) {
            logger.error("证书不在有效期内,有效期至{}", DateUtil.dateFormat(notAfter, "yyyy-MM-dd"));
            return false;
        }


        String subjectDN = cert.getSubjectDN().getName();
        Map<String, String> params = getParamsByDN(subjectDN);
        // ID不匹配时记录日志并返回false
        if (!account.equals(params.get("CN"))) {
            logger.error("证书CN与设备ID不匹配，请检查, 当前认证标识:{},证书持有者:{}", account, params.get("CN"));
            return false;
        }
        return true;
    }

}
