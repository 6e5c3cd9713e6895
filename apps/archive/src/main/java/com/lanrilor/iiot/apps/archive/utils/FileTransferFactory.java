/*
 * Creates the IFileTransfer for an archive target from a flat config map. Server targets read the
 * server_* keys into a ServerFileTransfer. OSS targets read the oss_* keys and choose
 * MinIOFileTransfer or AwsS3FileTransfer by oss_type. Any other target or OSS type raises
 * DataArchiveException.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.OSSType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class FileTransferFactory {
    public static IFileTransfer create(TargetType targetType, Map<String, Object> targetConfigs) {
        switch (targetType) {
            case SERVER:
                String ip = MapUtils.getString(targetConfigs, "server_ip");
                // getIntValue yields 0 when server_port is missing or not numeric.
                int port = MapUtils.getIntValue(targetConfigs, "server_port");
                String user = MapUtils.getString(targetConfigs, "server_user");
                String password = MapUtils.getString(targetConfigs, "server_password");
                String directory = MapUtils.getString(targetConfigs, "server_directory");
                return new ServerFileTransfer(ip, port, user, password, directory);
            case OSS:
                OSSType ossType = OSSType.of(MapUtils.getIntValue(targetConfigs, "oss_type"));
                String endpoint = MapUtils.getString(targetConfigs, "oss_endpoint");
                String accessKey = MapUtils.getString(targetConfigs, "oss_access_key");
                String secretKey = MapUtils.getString(targetConfigs, "oss_secret_key");
                String bucket = MapUtils.getString(targetConfigs, "oss_bucket");
                // MinIO and AWS S3 take the same four settings, so only oss_type decides which
                // class is built. A missing oss_type is read as 0 before OSSType.of.
                if (ossType.equals(OSSType.MinIO)) {
                    return new MinIOFileTransfer(endpoint, accessKey, secretKey, bucket);
                } else if (ossType.equals(OSSType.AwsS3)) {
                    return new AwsS3FileTransfer(endpoint, accessKey, secretKey, bucket);
                } else {
                    throw new DataArchiveException(String.format("系统暂时不支持终端数据源类型:【OSS】-【%s】", ossType.getL()));
                }
            // Targets other than SERVER and OSS are rejected here, and the message uses the type's
            // getL1 text.
            default:
                throw new DataArchiveException(String.format("系统暂时不支持终端数据源类型:【%s】", targetType.getL1()));
        }
    }
}
