/*
 * Returns a local path for a forwarding protocol's certificate, fetching the file from MinIO only
 * when nothing exists at that path yet. downloadCertFileIfNotExist looks up the attachment's
 * storage key in the meta_attachment table, builds the path through getCertFilePath, reads the
 * MinIO settings from system config and copies the object to disk. An empty string signals blank
 * input, an unknown attachment or a failed copy.
 */
package com.lanrilor.iiot.apps.dataservice.common.cert;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.SysConfigUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttCertFileUtils {

    private static final Logger logger = LoggerFactory.getLogger(MqttCertFileUtils.class);

    /**
     * 下载mqtt证书文件
     *
     * @return 证书文件路径
     */
    public static String downloadCertFileIfNotExist(RecordSet rs, String forwardId, String fileId, String fileName) {
        // Blank arguments return before any access to the meta store or MinIO.
        if(StringUtils.isBlank(forwardId) || StringUtils.isBlank(fileId) || StringUtils.isBlank(fileName))
            return "";


        //1、根据fileId，获取fileKey
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("id", fileId), Collections.singletonList("key"), 1, 0, "");
        if(CollectionUtils.isEmpty(fileResult)) {
            logger.error("转发协议:{} 的证书文件id: {}在minio中不存在，无法下载", forwardId, fileId);
            return "";
        }
        // Only the key column is requested, with limit 1 and offset 0, so just the first matching
        // row is read.
        String fileKey = (String)fileResult.get(0).get("key");

        //2、cert证书文件存储目录，分类目录
        String certFilePath = getCertFilePath(forwardId, fileName);

        //3、判断证书文件是否存在
        File certFile = new File(certFilePath);
        // An existing file is reused without contacting MinIO, so new attachment contents under
        // the same forwardId and fileName are not picked up until the file is removed.
        if(!certFile.exists()) {
            String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
            String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
            String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
            // Only the bucket has a fallback, apps; the endpoint and keys are used as config
            // returns them.
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");

            //4、调用minio客户端，获取证书InputStream
            OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

            InputStream inputStream = minioTemplate.getObject(minioBucketName, fileKey);

            //5、写入cert文件
            if(inputStream != null) {
                try {
                    // An IO failure removes the partial file and returns an empty string to the
                    // caller.
                    FileUtils.copyInputStreamToFile(inputStream, certFile);
                } catch (IOException e) {
                    logger.error("转发服务-->cert证书下载异常：转发协议id{}, fileId:{}, 文件名:{}",
                            forwardId, fileId, fileName, e);
                    certFile.delete();
                    return "";
                }
            }
        }

        return certFilePath;
    }

    public static String getCertFilePath(String forwardId, String fileName) {
        // For forwardId f1 and fileName ca.crt this yields CERT_FILE_PATH/f1/ca.crt, joined with
        // the platform separator.
        String path = DataServiceConstant.CERT_FILE_PATH + File.separator + forwardId;

        //证书目录不存在，则创建保存目录
        File file = new File(DataServiceConstant.CERT_FILE_PATH);
        // Only the base directory is created here, not the forwardId level beneath it.
        if(!file.exists()) {
            file.mkdirs();
        }

        return path + File.separator + fileName;
    }
}
