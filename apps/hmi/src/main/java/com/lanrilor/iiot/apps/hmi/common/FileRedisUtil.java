/*
 * Keeps text files both on local disk and in a MinIO bucket, building the storage client each time
 * from the endpoint and credentials that SysConfigUtils looks up on the given record set. Each
 * call creates the bucket named in HmiConstant if it is missing. Files are written locally and
 * then uploaded. Reads prefer the local copy and otherwise download the object into that same
 * local path, so the disk acts as a cache. Deletion clears the local file before the object.
 */
package com.lanrilor.iiot.apps.hmi.common;

import com.lanrilor.iiot.apps.hmi.utils.SysConfigUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.engine.utils.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRedisUtil {
    private static final Logger logger = LoggerFactory.getLogger(FileRedisUtil.class);


    /**
     * Returns (true, put result) once any upload attempt succeeds and (false, null) otherwise; the
     * object is named by fileName alone, without the path, and this method never deletes the local
     * copy.
     */
    public static Tuple<Boolean, String> save(RecordSet rs,String path,String fileName,String content) {
        try {
            String bucketName = HmiConstant.KEY_MINIO_HMI_BUCKET_NAME;
            String fullFileName = path + File.separator + fileName;
            // Overwrites any existing file; a failure here skips the upload and lands in the outer
            // catch, which gives (false, null).
            FileUtils.writeStringToFile(new File(fullFileName), content, StandardCharsets.UTF_8);

            boolean isSuccess = false;
            String res = null;
            //minio配置
            String endPointMinio = SysConfigUtils.getByKey(rs, "minio.endpoint");
            String accessKeyMinio = SysConfigUtils.getByKey(rs, "minio.accessKey");
            String secretKeyMinio = SysConfigUtils.getByKey(rs, "minio.secretKey");

            // A fresh stream is opened for each attempt because try-with-resources closes it and a
            // failed put may have consumed part of it.
            try (InputStream inputStream = new FileInputStream(fullFileName)) {
                OssProperties ossProperties = new OssProperties(endPointMinio,
                        accessKeyMinio,
                        secretKeyMinio,
                        bucketName);
                MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
                if (!minioTemplate.bucketExists(bucketName)) {
                    minioTemplate.makeBucket(bucketName);
                }
                res = minioTemplate.putObject(inputStream, HmiConstant.MINIO_FILE_TYPE, fileName,bucketName);
                isSuccess = true;
            } catch (Exception e) {
                logger.error("传输数据文件【{}】至【minio】失败", fileName, e);

                // Up to three retries follow the first failure, so there are at most four
                // attempts; i + 1 logs them as 1, 2 and 3, and break stops at the first success.
                for (int i = 0; i < 3; i++) {
                    try (InputStream inputStream = new FileInputStream(fullFileName)) {
                        OssProperties ossProperties = new OssProperties(endPointMinio,
                                accessKeyMinio,
                                secretKeyMinio,
                                bucketName);
                        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
                        if (!minioTemplate.bucketExists(bucketName)) {
                            minioTemplate.makeBucket(bucketName);
                        }
                        res = minioTemplate.putObject(inputStream, HmiConstant.MINIO_FILE_TYPE, fileName,bucketName);
                        isSuccess = true;
                        break;
                    } catch (Exception ex) {
                        isSuccess = false;
                        logger.error("第【{}】次重试传输数据文件【{}】至【minio】失败", i + 1, fileName, ex);
                    }
                }

            }
            if (!isSuccess) {
                return new Tuple<>(false, null);
            }
            return new Tuple<>(true, res);
        } catch (Exception e) {
            logger.error("传输文件【{}】至【minio】异常", fileName, e);
            return new Tuple<>(false, null);
        }
    }
    /**
     * Returns the file's text, taking the local copy at path/fileName if it exists; otherwise it
     * downloads object filekey into that path and reads it back, so later calls hit disk. It
     * returns null when the store gives no stream and wraps an IOException in AppException.
     */
    public static String read( RecordSet rs,String path,String fileName, String filekey){
        String bucketName = HmiConstant.KEY_MINIO_HMI_BUCKET_NAME;


        String fullFileName = path + File.separator + fileName;
        File file = new File(fullFileName);
        if(file.exists()){
            return FileUtils.readFileToString(file);
        }

        File parentFile = file.getParentFile();
        // The parent directories are created ahead of the download so the local copy has a
        // directory to land in.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        //minio配置
        String endPointMinio = SysConfigUtils.getByKey(rs, "minio.endpoint");
        String accessKeyMinio = SysConfigUtils.getByKey(rs, "minio.accessKey");
        String secretKeyMinio = SysConfigUtils.getByKey(rs, "minio.secretKey");
        try{

            OssProperties ossProperties = new OssProperties(endPointMinio, accessKeyMinio, secretKeyMinio, bucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            if (!minioTemplate.bucketExists(bucketName)) {
                minioTemplate.makeBucket(bucketName);
            }
            // The object key is filekey, while the local cache path uses fileName, so the two
            // names can differ.
            InputStream inputStream = minioTemplate.getObject(bucketName, filekey);
            if(Objects.isNull(inputStream)){
                logger.error("从【minio】读数数据文件【{}】失败，文件不存在",filekey);
                return null;
            }
            FileUtils.copyInputStreamToFile(inputStream,file);
            return FileUtils.readFileToString(file);

        }catch (IOException e){
            logger.error("从【minio】读取数据文件发生异常",e);
            throw new AppException("从【minio】读取数据文件发生异常");

        }
    }
    /**
     * Deletes path/fileName if present and returns false only if that delete throws IOException;
     * it then removes object insertFilekey from the bucket and returns true, and the bucket step
     * runs even when no local file existed.
     */
    public static boolean remove(RecordSet rs, String path, String fileName, String insertFilekey){
        String bucketName = HmiConstant.KEY_MINIO_HMI_BUCKET_NAME;


        String fullFileName = path + File.separator + fileName;
        try{
            File file = new File(fullFileName);
            if(file.exists()){
                FileUtils.delete(new File(fullFileName));
            }
        }catch (IOException e){
            logger.error("删除本地文件【{}】失败",fullFileName,e);
            return  false;
        }
        logger.info("从【本地】删除数据文件【{}】成功",fullFileName);
        //minio配置
        String endPointMinio = SysConfigUtils.getByKey(rs, "minio.endpoint");
        String accessKeyMinio = SysConfigUtils.getByKey(rs, "minio.accessKey");
        String secretKeyMinio = SysConfigUtils.getByKey(rs, "minio.secretKey");



        OssProperties ossProperties = new OssProperties(endPointMinio, accessKeyMinio, secretKeyMinio, bucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        if (!minioTemplate.bucketExists(bucketName)) {
            minioTemplate.makeBucket(bucketName);
        }
        minioTemplate.removeFile(bucketName, insertFilekey);
        logger.info("从【minio】的桶【{}】删除数据文件【{}】成功",bucketName,insertFilekey);

        return true;
    }

}
