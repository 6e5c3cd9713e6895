package com.lanrilor.iiot.apps.backup.tasks;

/**
 * One executor per backup record: dataCount gives the planned row count and dataBackup copies rows
 * in batches.
 */
public interface IBackupTaskExecutor {

    /**
     * Data backup count
     *
     * @return long data backup count
     * */
    long dataCount();

    /**
     * Data backup task
     *
     * @param batchFetchSize 每次数据备份期间每次阶段查询的批次大小
     *
     * @return long data backup count
     * */
    long dataBackup(int batchFetchSize);
}
