/*
 * Declares the restore steps an executor supplies: download, decompress, count, import, and a
 * destroy taking a file list.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import java.io.File;
import java.util.List;

/**
 * 描述：数据归档恢复执行器接口
 *
 */
public interface IArchiveRestoreTaskExecutor {

    File dataDownload(String targetArchivePath);

    File dataDecompress(File compressFile);

    long dataCount(File decompressFile);

    long dataImport(File decompressFile);

    void destroy(List<File> files);
}
