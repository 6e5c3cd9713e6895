package com.lanrilor.iiot.apps.storemanagement.tasks;

import java.io.File;

/**
 * Steps of one warm-data archive run for a single table; dataExport is paged by pageNum, and the
 * returned file feeds dataCompress, whose result feeds dataUpload.
 */
public interface IWarmExpireArchiveTaskExecutor {

    /**
     * 统计数据量条数
     *
     * @return 数据量条数
     */
    long dataCount();

    /**
     * 影响量计算
     *
     * @return 影响量条数
     */
    long dataExportCount();

    /**
     * 数据导出
     *
     * @param pageNum 页索引
     * @return 数据文件
     */
    File dataExport(int pageNum);

    /**
     * 数据压缩
     *
     * @param file 待压缩文件
     * @return 压缩文件
     */
    File dataCompress(File file);

    /**
     * 数据上传
     *
     * @param file 待上传文件
     * @return 远程归档文件唯一ID
     */
    String dataUpload(File file);

    /**
     * 源数据删除
     *
     * @return 删除数据量
     */
    long dataDelete();

    /**
     * 资源释放
     */
    void destroy();
}
