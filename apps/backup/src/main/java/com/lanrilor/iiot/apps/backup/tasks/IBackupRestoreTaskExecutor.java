package com.lanrilor.iiot.apps.backup.tasks;

/**
 * Restore counterpart of the backup executor: one counts the rows to restore, the other restores
 * them.
 */
public interface IBackupRestoreTaskExecutor {

    /**
     * Data backup restore data count
     *
     * @return long data backup restore data count
     * */
    long dataCount();


    /**
     * Data backup restore task
     *
     * @return long data backup restore data count
     * */
    long dataRestore();
}
