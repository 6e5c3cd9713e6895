package com.lanrilor.iiot.apps.archive.tasks;

import java.io.File;

/**
 * 数据归档执行器接口(适配不同数据源的归档任务)
 */
public interface IArchiveTaskExecutor {

    // 统数数据量
    long dataCount();

    // 数据导出
    File dataExport(int batchFetchSize);

    // 查询数据导出数量
    long dataExportCount();

    // 压缩文件
    File dataCompress(File exportFile);

    // 上传数据归档文件
    String dataUpload(File compressFile);

    // 数据清理
    long dataDelete();

    // 执行器注销
    void destroy();

}
