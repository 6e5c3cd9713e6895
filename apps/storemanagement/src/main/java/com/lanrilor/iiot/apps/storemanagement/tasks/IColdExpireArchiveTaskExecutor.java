/*
 * Declares one contract: implementers supply a no-argument dataDelete method returning nothing.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

public interface IColdExpireArchiveTaskExecutor {

    void dataDelete();
}
