package com.lanrilor.iiot.apps.archive.utils;

import java.io.File;

/**
 * 文件传输接口
 */
public interface IFileTransfer {
    /**
     * 归档文件上传
     */
    String upload(File inFile);

    /**
     * 归档文件下载
     */
    void download(String targetArchivePath, File outFile);
}
