/*
 * Lets a data source report which DataSourceType it is.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

public interface DataSource {

    DataSourceType getType();

}
