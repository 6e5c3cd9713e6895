/*
 * Picks the IDatasourceUtils implementation for an archive dimension: business-data and
 * database-table dimensions each get their own class built with the task id, and any other
 * dimension raises DataArchiveException.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.ArchiveDimension;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;

public class DatasourceUtilFactory {
    public static IDatasourceUtils create(ArchiveDimension archiveDim, String taskId) {
        switch (archiveDim) {
            case DIM_BUSINESS_DATA:
                return new BusinessDataDatasourceUtils(taskId);
            case DIM_DATABASE_TABLE:
                return new DbTableDatasourceUtils(taskId);
            default:
                throw new DataArchiveException("暂未支持的归档维度: " + archiveDim.getL());
        }
    }
}
