/*
 * Lets a data destination report which DataSinkType it is.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

public interface DataSink {

    DataSinkType getType();

}
