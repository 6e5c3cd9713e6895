/*
 * Issues, renews and checks the X.509 client certificates that each thing entity uses for MQTT TLS
 * connections, and sets up the server CA certificate and key they are signed with. The client
 * flows share one pipeline: read the entity's account and file keys, sign a fresh ECDSA key pair
 * with the stored CA, write a PEM bundle to the entity's local path, upload it, update the
 * entity's key fields, and stream the bundle back through the servlet response. Each entity has a
 * current key and an optional old key. The old_cert_file_remain_type code records how the current
 * certificate replaced the old one. The check methods compare a presented certificate against
 * either stored file and turn every failure into false. The server CA is generated once, stored
 * encrypted in system configuration, and rewritten to disk on each call.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.AESUtils;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.cert.CertFileUtils;
import com.lanrilor.iiot.apps.thing.common.cert.CertificateGenerator;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the existing iiot_thing_entity model with certificate services and read-only display
 * fields rather than defining a new stored model.
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForCertFile extends Model {


    /**
     * These five fields are not stored (isStore False). Their names match the keys that
     * searchCertificateInfo puts into its result map, so they describe that computed view.
     */
    static Property cert_issuer = Property.String().displayName("CA机构").tooltips("请输入认证标识").isStore(Bool.False);
    static Property cert_status = Property.String().displayName("证书状态").tooltips("请输入证书状态").isStore(Bool.False);
    static Property cert_start_time = Property.String().displayName("证书开始时间").tooltips("请输入证书开始时间").isStore(Bool.False);
    static Property cert_end_time = Property.String().displayName("证书结束时间").tooltips("请输入证书结束时间").isStore(Bool.False);
    static Property cert_remain_time = Property.Long().displayName("证书剩余").tooltips("请输入证书剩余").isStore(Bool.False);

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForCertFile.class);

    @SDK.MethodService(description = "生成客户端证书")
    public void generateCertificate(RecordSet rs, String entityId, Boolean keepOldCert) throws Exception {
        // A null flag is treated as false, so the old key is cleared rather than kept.
        if (keepOldCert == null) {
            keepOldCert = false;
        }

        // Reads the connection account and both file keys of the entity with this id. The account
        // becomes the certificate subject, and the keys drive the old-key rule below.
        List<Map<String, Object>> entityList = rs.search(
                Filter.equal("id", entityId),
                Arrays.asList("conn_account", "cert_file_key", "old_cert_file_key"),
                1,
                0,
                ""
        );
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("物实体不存在，请检查参数");
        }
        // Captured before the update below, so cert_file_key here is still the previous
        // certificate's key.
        Map<String, Object> oldEntity = entityList.get(0);
        String account = (String) entityList.get(0).get("conn_account");
        // Security.addProvider does nothing if a provider with the same name is already installed.
        // Removing "BC" first makes sure the fresh BouncyCastle instance is the one registered,
        // which the "ECDSA", "BC" lookup on the next lines needs.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());//添加BouncyCastleProvider
        Map<String, Object> result = new HashMap<>();
        KeyPairGenerator ecdsaKeyPairGenerator = KeyPairGenerator.getInstance("ECDSA", "BC");
        ecdsaKeyPairGenerator.initialize(256);

        try {

            // The client certificate is signed with the CA key pair and certificate loaded here,
            // so generateServerCertificate must have produced them beforehand.
            KeyPair caKeyPair = CertFileUtils.parseServerKey();

            X509Certificate caCert = CertFileUtils.parseServerCa();

            String subjectDN = CertFileUtils.getSubjectDN(account);

            KeyPair clientKeyPair = ecdsaKeyPairGenerator.generateKeyPair();
            // Each call creates a brand-new client key pair, so any earlier key for this entity
            // stops matching the current file.
            X509Certificate clientCert = CertificateGenerator.issueClientCertificate(clientKeyPair, caKeyPair, caCert, subjectDN);
            String filePath = CertFileUtils.getCertFilePath(entityId);

            // 将CA证书和客户端证书以PEM格式保存到文件中
            String caContent = CertFileUtils.convertToPEM(caCert);
            String clientContent = CertFileUtils.convertToPEM(clientCert);
            String clientKeyContent = CertFileUtils.convertToPEM(clientKeyPair.getPrivate());
            // The bundle holds, in order, the CA certificate, the client certificate and the
            // client private key, joined by newlines, so one file carries everything a client
            // needs.
            String pemContent = caContent + "\n" + clientContent + "\n" + clientKeyContent;

            try {

                // The file is written, checked for existence, and written once more if it is still
                // missing before it is opened for upload.
                CertFileUtils.saveToFile(filePath, pemContent);
                File file = new File(filePath);
                if (!file.exists()) {
                    CertFileUtils.saveToFile(filePath, pemContent);
                }
                String fileId = "";
                String fileKey = "";
                //上传文件到Minio
                try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                    // Uploads the saved file under the name entityId.pem in the "apps" area. The
                    // returned map's "key" becomes the entity's new cert_file_key.
                    Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment").call("putObject", fileInputStream, entityId + ".pem", "apps");
                    fileId = (String) upload.get("id");
                    fileKey = (String) upload.get("key");
                    result.put("fileId", fileId);
                    result.put("fileKey", fileKey);

                    Map<String, Object> updateValues = new HashMap<>();
                    updateValues.put("cert_is_download", true);
                    updateValues.put("cert_download_user", rs.getMeta().getUserId());
                    updateValues.put("cert_download_time", new Date());
                    // The update needs the key just returned by the upload, so it can only happen
                    // after the upload succeeds.
                    updateValues.put("cert_file_key", fileKey);
                    // When keeping the old certificate, the old key is set only if none is
                    // recorded yet. Example: with current A and old blank, rotating to B sets
                    // old=A. Rotating again to C keeps old=A, because the earliest unreplaced key
                    // wins.
                    if (keepOldCert) {
                        //如果旧证书标识为空，则赋值
                        if (StringUtils.isBlank((String) oldEntity.get("old_cert_file_key"))) {
                            updateValues.put("old_cert_file_key", oldEntity.get("cert_file_key"));
                        }
                        // Remain type "1" matches changeCertificate type "1", a new certificate
                        // that keeps the old one.
                        updateValues.put("old_cert_file_remain_type", "1");
                    } else {
                        // Dropping the old certificate clears its key and records remain type "3",
                        // matching changeCertificate type "3".
                        updateValues.put("old_cert_file_key", "");
                        updateValues.put("old_cert_file_remain_type", "3");
                    }
                    // Goes through the record's own "update" call, so the rules of that update
                    // apply to these fields.
                    rs.browse(entityId).call("update", updateValues);

                    String fileName = entityId + ".pem";
                    // The method returns nothing. The PEM bundle reaches the caller through the
                    // servlet response fetched from BaseContextHandler, and the @file_return
                    // argument is set on the request beforehand.
                    rs.getMeta().getArguments().put("@file_return", "@file_return");
                    HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
                    response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    response.setCharacterEncoding("utf-8");
                    // filename*=utf-8'' is the RFC 5987 form of the attachment name, so the
                    // download is saved as entityId.pem.
                    response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);

                    // 获取输出流，然后将文件内容写入输出流
                    ServletOutputStream outputStream = response.getOutputStream();
                    // Streams the in-memory pemContent rather than rereading the saved file.
                    // getBytes uses the platform default charset, which is harmless for ASCII PEM
                    // text.
                    try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pemContent.getBytes())) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = byteArrayInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } catch (FileNotFoundException e) {
                        logger.error("MQTT的证书服务，读取已保存的证书文件失败", e);
                    } finally {
                        try {
                            // Flushing in finally pushes whatever was written even if the copy
                            // loop fails. A flush failure is only logged.
                            outputStream.flush();
                        } catch (IOException e) {
                            logger.error("刷新响应输出流失败", e);
                        }
                    }

                } catch (FileNotFoundException e) {
                    logger.error("MQTT的证书服务，上传文件到minio失败，文件找不到");
                    // Rethrown so the outer handler logs it and it propagates to the caller.
                    throw e;
                }


            } catch (Exception e) {
                // Errors from saving, uploading or streaming are logged and passed on, so the
                // caller sees an error when the download or the record update did not happen.
                logger.error("MQTT的证书服务，生成CA证书时上传minio异常", e);
                throw e;
            }

        } catch (Exception e) {
            // Every failure from the certificate steps, including those rethrown above, leaves the
            // method as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }


    }

    @SDK.MethodService(description = "生成服务端证书")
    public Map<String, String> generateServerCertificate(RecordSet rs) throws Exception {
        // Re-registers BouncyCastle for the same reason as in generateCertificate, because the
        // ECDSA generator below asks for "BC" by name.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());//添加BouncyCastleProvider
        Map<String, String> result = new HashMap<>();

        try {
            RecordSet systemConfigRs = rs.getMeta().get("iiot_system_configuration");
            String caCertContent = null;
            String caKeyPairContent = null;
            // The CA certificate and key are kept AES-encrypted in system configuration under
            // these two keys and are decrypted with AESUtils.
            String caCertContentEncryption = (String) systemConfigRs.call("getByKey", "mqtts.server_crt");
            String caKeyContentEncryption = (String) systemConfigRs.call("getByKey", "mqtts.server_key");
            // Both stored values must be non-blank to be reused. If either is blank, a new CA key
            // pair and self-made CA certificate replace both, which invalidates every client
            // certificate signed by the previous CA.
            if (!StringUtils.isBlank(caCertContentEncryption) && !StringUtils.isBlank(caKeyContentEncryption)) {
                caCertContent = AESUtils.decrypt(caCertContentEncryption);
                caKeyPairContent = AESUtils.decrypt(caKeyContentEncryption);
            } else {
                KeyPairGenerator ecdsaKeyPairGenerator = KeyPairGenerator.getInstance("ECDSA", "BC");
                ecdsaKeyPairGenerator.initialize(256);
                KeyPair caKeyPair = ecdsaKeyPairGenerator.generateKeyPair();
                String caSubjectDN = CertFileUtils.getIssuerDN();
                X509Certificate caCert = CertificateGenerator.createCACertificate(caKeyPair, caSubjectDN);

                caCertContent = CertFileUtils.convertToPEM(caCert);
                caKeyPairContent = CertFileUtils.convertToPEM(caKeyPair.getPrivate());

                // Persists the new pair encrypted, so the next call takes the reuse branch instead
                // of generating again.
                saveServerCrtKey(rs, caCertContent, caKeyPairContent);
            }


            String serverCertFilePath = CertFileUtils.getServerCertFilePath();
            File serverCertFile = new File(serverCertFilePath);
            // Creates the server certificate directory if needed. saveToFile then writes into it.
            if (!serverCertFile.exists()) {
                serverCertFile.mkdirs();
            }
            // Both files are rewritten on every call, even when the content came from
            // configuration, so the disk copy always follows the stored values.
            CertFileUtils.saveToFile(serverCertFilePath + "/server.crt", caCertContent);
            CertFileUtils.saveToFile(serverCertFilePath + "/server.key", caKeyPairContent);
            // Returns the written paths keyed by file name, for example "server.crt" mapped to the
            // directory plus "/server.crt".
            result.put("server.crt", serverCertFilePath + "/server.crt");
            result.put("server.key", serverCertFilePath + "/server.key");

            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SDK.MethodService(description = "更换证书")
    public RecordSet changeCertificate(RecordSet rs, String entityId, String type, Integer remainDays) throws Exception {
        // Type "1" issues a new certificate and keeps the old one valid, type "2" extends the
        // validity, and type "3" issues a new one and drops the old. Any other value does nothing
        // and just returns rs.
        if ("1".equals(type)) {
            generateCertificate(rs, entityId, true);
        } else if ("2".equals(type)) {
            //延迟证书时间
            if (remainDays == null) {
                throw new RuntimeException("请输入剩余天数");
            }
            // Limits an extension to between 1 and 365 days before any certificate work starts.
            if (remainDays < 1 || remainDays > 365) {
                throw new RuntimeException("剩余天数范围1-365");
            }
            extendCertificateTime(rs, entityId, remainDays);
        } else if ("3".equals(type)) {
            generateCertificate(rs, entityId, false);
        }
        return rs;
    }

    /**
     * Same as changeCertificate type "1": a fresh certificate with the old one kept.
     */
    @SDK.MethodService(description = "生成新客户端证书")
    public void generateNewCertificate(RecordSet rs, String entityId) throws Exception {
        generateCertificate(rs, entityId, true);
    }


    @SDK.MethodService(description = "延迟证书时间")
    public void extendCertificateTime(RecordSet rs, String entityId, Integer remainDays) throws Exception {

        List<Map<String, Object>> entityList = rs.search(
                Filter.equal("id", entityId),
                Arrays.asList("conn_account", "cert_file_key", "old_cert_file_key"),
                1,
                0,
                null
        );
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("该物实体不存在");
        }
        Map<String, Object> oldEntity = entityList.get(0);
        // Makes sure a local copy of the current certificate exists, so its dates can be read from
        // the entity's path.
        CertFileUtils.downloadCertFileIfNotExist(rs, entityId, (String) oldEntity.get("cert_file_key"));
        String certificateFilePath = CertFileUtils.getCertFilePath(entityId);
        X509Certificate cert = CertFileUtils.getClientCertificate(certificateFilePath);
        Date certStartDate = null;
        Date certEndDate = null;
        // With no readable current certificate, the new one starts now and runs remainDays from
        // now.
        if (cert != null) {
            certStartDate = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();
            // An expired certificate is extended from the current time, and a live one from its
            // own end date. Example: remainDays 30 adds 30 × 86,400,000 = 2,592,000,000 ms. The
            // 24L literal keeps the math in long, so 365 days (31,536,000,000 ms) does not
            // overflow an int.
            if (notAfter.before(new Date())) {
                certEndDate = new Date(System.currentTimeMillis() + remainDays * 24L * 60 * 60 * 1000);
            } else {
                certEndDate = new Date(notAfter.getTime() + remainDays * 24L * 60 * 60 * 1000);
            }
        } else {
            certStartDate = new Date();
            certEndDate = new Date(System.currentTimeMillis() + remainDays * 24L * 60 * 60 * 1000);
        }


        String account = (String) entityList.get(0).get("conn_account");
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());//添加BouncyCastleProvider
        Map<String, Object> result = new HashMap<>();
        KeyPairGenerator ecdsaKeyPairGenerator = KeyPairGenerator.getInstance("ECDSA", "BC");
        ecdsaKeyPairGenerator.initialize(256);

        try {

            KeyPair caKeyPair = CertFileUtils.parseServerKey();

            X509Certificate caCert = CertFileUtils.parseServerCa();

            String subjectDN = CertFileUtils.getSubjectDN(account);

            KeyPair clientKeyPair = ecdsaKeyPairGenerator.generateKeyPair();
            // The certificate is reissued with a new key pair but keeps the original start date,
            // so extending also replaces the client key and the downloaded file.
            X509Certificate clientCert = CertificateGenerator.issueClientCertificateWithTime(clientKeyPair, caKeyPair, caCert, subjectDN, certStartDate, certEndDate);
            String filePath = CertFileUtils.getCertFilePath(entityId);

            // 将CA证书和客户端证书以PEM格式保存到文件中
            String caContent = CertFileUtils.convertToPEM(caCert);
            String clientContent = CertFileUtils.convertToPEM(clientCert);
            String clientKeyContent = CertFileUtils.convertToPEM(clientKeyPair.getPrivate());
            String pemContent = caContent + "\n" + clientContent + "\n" + clientKeyContent;

            try {

                CertFileUtils.saveToFile(filePath, pemContent);
                String fileId = "";
                String fileKey = "";
                //上传文件到Minio
                try (FileInputStream fileInputStream = new FileInputStream(filePath)) {

                    Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment").call("putObject", fileInputStream, entityId + ".pem", "apps");
                    fileId = (String) upload.get("id");
                    fileKey = (String) upload.get("key");
                    result.put("fileId", fileId);
                    result.put("fileKey", fileKey);

                    Map<String, Object> updateValues = new HashMap<>();
                    updateValues.put("cert_is_download", true);
                    updateValues.put("cert_download_user", rs.getMeta().getUserId());
                    updateValues.put("cert_download_time", new Date());
                    updateValues.put("cert_file_key", fileKey);
                    //如果旧证书标识为空，则赋值
                    if (StringUtils.isBlank((String) oldEntity.get("old_cert_file_key"))) {
                        updateValues.put("old_cert_file_key", oldEntity.get("cert_file_key"));
                    }
                    // Remain type "2" matches changeCertificate type "2", an extension.
                    updateValues.put("old_cert_file_remain_type", "2");
                    rs.browse(entityId).call("update", updateValues);

                    String fileName = entityId + ".pem";
                    // Delivers the bundle through the servlet response the same way as
                    // generateCertificate, with the same headers and streaming.
                    rs.getMeta().getArguments().put("@file_return", "@file_return");

                    HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
                    response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    response.setCharacterEncoding("utf-8");
                    response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);

                    // 获取输出流，然后将文件内容写入输出流
                    ServletOutputStream outputStream = response.getOutputStream();
                    try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pemContent.getBytes())) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = byteArrayInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } catch (FileNotFoundException e) {
                        logger.error("MQTT的证书服务，读取已保存的证书文件失败");
                    } finally {
                        try {
                            // Flushes whatever was written, even after a copy error. A flush
                            // failure is only logged.
                            outputStream.flush();
                        } catch (IOException e) {
                            logger.error("刷新响应输出流失败", e);
                        }
                    }

                } catch (FileNotFoundException e) {
                    logger.error("MQTT的证书服务，上传文件到minio失败，文件找不到");
                    throw e;
                }

            } catch (Exception e) {
                logger.error("MQTT的证书服务，生成CA证书时上传minio异常", e);
                throw e;
            }


        } catch (Exception e) {
            // As in generateCertificate, every failure is wrapped in an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @SDK.MethodService(description = "获取证书内容")
    public List<Map<String, Object>> searchCertificateInfo(RecordSet rs, String entityId) throws Exception {
        // Reads the current file key and the download user and time recorded by the issuing
        // methods.
        List<Map<String, Object>> entityList = rs.search(
                Filter.equal("id", entityId),
                Arrays.asList("cert_file_key", "cert_download_user", "cert_download_time"),
                1,
                0,
                ""
        );
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("不存在该物实体，请检查参数");
        }
        Map<String, Object> entityItem = entityList.get(0);
        String certFileKey = MapUtils.getString(entityItem, "cert_file_key");

        Map<String, Object> result = new HashMap<>();
        String certificateFilePath = CertFileUtils.getCertFilePath(entityId);

        //解析证书内容
        CertFileUtils.downloadCertFileIfNotExist(rs, entityId, certFileKey);
        try {
            X509Certificate cert = CertFileUtils.getClientCertificate(certificateFilePath);
            if (cert == null) {
                throw new AppException("证书不存在，请重新下载证书");
            }
            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();
            // Start and end times are shown as dates only (yyyy-MM-dd), without a time of day.
            SimpleDateFormat secondSf = new SimpleDateFormat("yyyy-MM-dd");
            String issuerDN = cert.getIssuerDN().getName();
            String subjectDN = cert.getSubjectDN().getName();
            // Splits each distinguished name into attributes. Only CN is used: the issuer's CN and
            // the subject's CN, which was built from the connection account.
            Map<String, String> subjectCertInfo = CertFileUtils.getParamsByDN(subjectDN);
            Map<String, String> issuerCertInfo = CertFileUtils.getParamsByDN(issuerDN);
            result.put("cert_issuer", issuerCertInfo.get("CN"));
            result.put("conn_account", subjectCertInfo.get("CN"));
            result.put("cert_start_time", secondSf.format(notBefore));
            result.put("cert_end_time", secondSf.format(notAfter));
            result.put("cert_download_time", entityItem.get("cert_download_time"));
            // Days from now until notAfter, as computed by DateUtil. Zero or fewer days marks the
            // certificate as expired, and any positive count as valid.
            Long remainDays = DateUtil.getDaysBetweenDates(new Date(), notAfter);
            result.put("cert_remain_time", remainDays);
            if (remainDays <= 0) {
                result.put("cert_status", "已过期");
            } else {
                result.put("cert_status", "正常有效");
            }
            // The stored user id is resolved to the rbac_user name. A blank id or an unknown user
            // is shown as an empty string.
            String userId = MapUtils.getString(entityItem, "cert_download_user");
            if (StringUtils.isNotBlank(userId)) {
                List<Map<String, Object>> downloadUserList = rs.getMeta().get("rbac_user").search(Filter.equal("id", userId), Arrays.asList("name"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(downloadUserList)) {
                    result.put("cert_download_user", downloadUserList.get(0).get("name"));
                } else {
                    result.put("cert_download_user", "");
                }
            } else {
                result.put("cert_download_user", "");
            }
        } catch (IOException | CertificateException e) {
            // Parse errors are only logged, so the caller still gets a list whose map may be
            // partly filled or empty.
            logger.error("解析证书异常", e);
        }

        // Wraps the single result map in a one-element list, the shape the caller of this service
        // receives.
        return Arrays.asList(result);
    }


    @SDK.MethodService(description = "解析客户端内容")
    public String parsePemToFile(RecordSet rs, String entityId) throws Exception {
        // The PEM bundle for this entity is handled by CertFileUtils.parsePemToFiles, and the
        // fixed message is returned once that call finishes without throwing.
        CertFileUtils.parsePemToFiles(entityId);
        return "解析成功";
    }

    @SDK.MethodService(description = "检查当前证书是否有效")
    public Boolean checkCertValidCurr(RecordSet rs, String entityId, String certFileContent) throws Exception {
        try {
            // Reads from the iiot_entity_info model, not this one. Both checks read the account
            // and the file keys from there.
            List<Map<String, Object>> propertyMaps = rs.getMeta().get("iiot_entity_info").browse(entityId)
                    .read(Arrays.asList("account", "password", "auth_type", "cert_file_key", "old_cert_file_key", "old_cert_file_remain_type"));
            if (CollectionUtils.isEmpty(propertyMaps)) {
                logger.info("检查证书是否有效失败，不存在该物实体:{}", entityId);
                return false;
            }
            Map<String, Object> propertyMap = propertyMaps.get(0);
            String certFileKey = MapUtils.getString(propertyMap, "cert_file_key");
            try {
                X509Certificate x509Certificate = CertFileUtils.getCertByContent(certFileContent);
                if (x509Certificate == null) {
                    logger.error("物实体:{}, 证书内容不正常，内容:{}", entityId, certFileContent);
                    return false;
                }
                //获取物实体account
                String account = MapUtils.getString(propertyMap, "account");
                // The account must match the certificate before any file comparison.
                // CertFileUtils.checkCertValid decides this.
                Boolean checkCurrentCert = CertFileUtils.checkCertValid(account, x509Certificate);
                if (!checkCurrentCert) {
                    return false;
                }
                // The stored current certificate is fetched if it is not on disk, and a missing or
                // unreadable file afterwards counts as invalid.
                CertFileUtils.downloadCertFileIfNotExist(rs, entityId, certFileKey);
                String currCertFile = CertFileUtils.getCertFilePath(entityId);
                File file = new File(currCertFile);
                if (!file.exists()) {
                    logger.error("物实体当前证书文件丢失，请重新生成，物实体id:{}", entityId);
                    return false;
                }
                String clientPem = CertFileUtils.convertToPEM(x509Certificate);
                X509Certificate currEntityCert = CertFileUtils.getClientCertificate(currCertFile);
                if (currEntityCert == null) {
                    logger.error("物实体当前证书文件已损坏，请重新生成，物实体id:{}", entityId);
                    return false;
                }
                String currEntityPem = CertFileUtils.convertToPEM(currEntityCert);

                // Both sides are re-encoded with convertToPEM, so only the certificates themselves
                // are compared, not how the presented text was formatted. Any mismatch falls
                // through to false.
                if (clientPem.equals(currEntityPem)) {
                    return true;
                }


            } catch (Exception e) {
                // Any parse or I/O failure while checking counts as an invalid certificate and is
                // logged together with the presented content.
                logger.error("物实体:{}, 证书内容不正常，内容:{}", entityId, certFileContent, e);
                return false;
            }

        } catch (Exception e) {
            logger.error("MQTT验证当前证书过程发生异常，物实体:{}", entityId, e);
            return false;
        }
        // Reached only when the presented certificate differs from the current one.
        return false;
    }

    @SDK.MethodService(description = "检查旧证书是否有效")
    public Boolean checkCertValidOld(RecordSet rs, String entityId, String certFileContent) throws Exception {
        try {
            List<Map<String, Object>> propertyMaps = rs.getMeta().get("iiot_entity_info").browse(entityId)
                    .read(Arrays.asList("account", "password", "auth_type", "cert_file_key", "old_cert_file_key", "old_cert_file_remain_type"));
            if (CollectionUtils.isEmpty(propertyMaps)) {
                logger.info("检查证书是否有效失败，不存在该物实体:{}", entityId);
                return false;
            }
            Map<String, Object> propertyMap = propertyMaps.get(0);
            try {
                X509Certificate x509Certificate = CertFileUtils.getCertByContent(certFileContent);
                if (x509Certificate == null) {
                    logger.error("物实体:{}, 证书内容不正常，内容:{}", entityId, certFileContent);
                    return false;
                }
                //获取物实体account
                String account = MapUtils.getString(propertyMap, "account");
                Boolean checkCurrentCert = CertFileUtils.checkCertValid(account, x509Certificate);
                if (!checkCurrentCert) {
                    return false;
                }
                String clientPem = CertFileUtils.convertToPEM(x509Certificate);
                String oldCertFileKey = MapUtils.getString(propertyMap, "old_cert_file_key");
                // With no old key recorded there is nothing to compare against, so the check ends
                // with false.
                if (StringUtils.isNotBlank(oldCertFileKey)) {
                    // Uses the separate old-file download and path, so the old certificate never
                    // overwrites the current file.
                    CertFileUtils.downloadOldCertFileIfNotExist(rs, entityId, oldCertFileKey);
                    String oldCertFile = CertFileUtils.getOldCertFilePath(entityId);
                    File oldFile = new File(oldCertFile);
                    if (!oldFile.exists()) {
                        logger.error("物实体旧证书文件丢失，当前客户端连接证书不合法，请重新生成下载，物实体id:{}", entityId);
                        return false;
                    }
                    X509Certificate oldEntityCert = CertFileUtils.getClientCertificate(oldCertFile);
                    String oldEntityPem = CertFileUtils.convertToPEM(oldEntityCert);
                    // Uses the same PEM re-encoding comparison as checkCertValidCurr, but against
                    // the old certificate.
                    if (clientPem.equals(oldEntityPem)) {
                        return true;
                    }
                }


            } catch (Exception e) {
                logger.error("物实体:{}, 旧证书内容不正常，当前客户端上传证书内容:{}", entityId, certFileContent, e);
                return false;
            }

        } catch (Exception e) {
            logger.error("MQTT验证旧证书过程发生异常，物实体:{}", entityId, e);
            return false;
        }
        return false;
    }

    @SDK.MethodService(description = "把直连设备的旧证书设置为无效")
    public void invalidOldCertAfterConnect(RecordSet rs, String entityId) throws Exception {
        try {
            Map<String, Object> entityItem = new HashMap<>();
            entityItem.put("old_cert_file_key", "");
            // Clearing the old key makes every later checkCertValidOld call for this entity return
            // false. Failures are logged and not rethrown.
            rs.browse(entityId).update(entityItem);
        } catch (Exception e) {
            logger.error("物实体把旧证书设置为无效证书:{}", entityId, e);
        }
    }

    private void saveServerCrtKey(RecordSet rs, String serverCrtContent, String serverKeyContent) {
        String serverCrtContentEncryption = "";
        try {
            // If encryption throws, the value stays empty and that empty value is what gets stored
            // below.
            serverCrtContentEncryption = AESUtils.encrypt(serverCrtContent);
        } catch (Exception e) {
            logger.error("保存加密mqtts的server.crt异常,加密内容：{}", serverCrtContent, e);
        }
        String serverKeyContentEncryption = "";
        try {
            serverKeyContentEncryption = AESUtils.encrypt(serverKeyContent);
        } catch (Exception e) {
            logger.error("保存加密mqtts的server.key异常", e);
        }
        RecordSet systemConfigRs = rs.getMeta().get("iiot_system_configuration");
        // Searches for an existing configuration row: none means a new row is created, otherwise
        // the value is replaced through setByKey. The key file uses the same logic below.
        List<Map<String, Object>> mqttsCrtList = systemConfigRs.search(Filter.equal("key", "mqtts.server_crt"), Collections.singletonList("value"), 1, 0, "");
        if (CollectionUtils.isEmpty(mqttsCrtList)) {
            // Copied into a final local so the anonymous map initializer below can capture it.
            String finalServerCrtContentEncryption = serverCrtContentEncryption;
            // Double-brace initialization builds an anonymous HashMap subclass holding the new
            // row's category, level, key, value and description.
            systemConfigRs.create(new HashMap<String, Object>() {{
                put("category", "iiot_thing");
                put("level", "20");
                put("key", "mqtts.server_crt");
                put("value", finalServerCrtContentEncryption);
                put("description", "MQTTS密钥文件内容，不允许修改，会影响MQTTS连接");

            }});
        } else {
            systemConfigRs.call("setByKey", "mqtts.server_crt", serverCrtContentEncryption);
        }

        List<Map<String, Object>> mqttsKeyList = systemConfigRs.search(Filter.equal("key", "mqtts.server_key"), Collections.singletonList("value"), 1, 0, "");
        if (CollectionUtils.isEmpty(mqttsKeyList)) {
            String finalServerKeyContentEncryption = serverKeyContentEncryption;
            systemConfigRs.create(new HashMap<String, Object>() {{
                put("category", "iiot_thing");
                put("level", "20");
                put("key", "mqtts.server_key");
                put("value", finalServerKeyContentEncryption);
                put("description", "MQTTS密钥KEY文件内容，不允许修改，会影响MQTTS连接");
            }});
        } else {
            systemConfigRs.call("setByKey", "mqtts.server_key", serverKeyContentEncryption);
        }

    }

}
