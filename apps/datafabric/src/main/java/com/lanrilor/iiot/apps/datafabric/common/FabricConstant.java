/*
 * Holds the shared names the data fabric code refers to: table and model names, handler and
 * processor names, field keys, custom field types, object-store configuration keys with their
 * defaults, key patterns and a temp directory path. Most are compile-time constants. The service,
 * deployment and replica names and every RecordSet in Rs are mutable statics that start as null
 * and are shared process-wide, so any read before assignment sees null.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;

public class FabricConstant {
    /**
     * CURRENT_SERVICE_NAME, DEPLOYMENT and CURRENT_REPLICA_NAME are not final and stay null until
     * assigned; SINGLE_SERVICE_NAME and CURRENT_APP_NAME are fixed.
     */
    public static String CURRENT_SERVICE_NAME;
    public static String DEPLOYMENT;
    public static final String SINGLE_SERVICE_NAME = "server";
    public static String CURRENT_REPLICA_NAME;
    public static final String CURRENT_APP_NAME = "iiot_data_fabric";

    // 数据模型相关表名
    public static final String IIOT_DATA_MODEL = "iiot_data_model";
    public static final String IIOT_DATA_MODEL_MENU = "iiot_data_model_menu";
    public static final String IIOT_DATA_FIELD = "iiot_data_field";

    //基础实体元数据表名
    public static final String IIOT_BASE_DATA_MODEL = "iiot_base_data_model";
    public static final String IIOT_DATA_FABRIC_TIMESERIES_STORE = "iiot_data_fabric_timeseries_store";

    // 基础实体元数据名
    public static final String THING_DEVICE = "thingDevice";
    /**
     * THING_DEVICE, BUSINESS_DATA and DATA_DICTIONARY serve as case labels in DataModelUtil
     * switches, which requires them to stay final literal constants. Changing their values changes
     * which default columns and lengths a model type gets.
     */
    public static final String BUSINESS_DATA = "businessData";
    public static final String DATA_DICTIONARY = "dataDictionary";

    public static final String IIOT_REDIS_UTILS = "redis_utils";
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public static final String IIOT_DIMENSION = "iiot_dimension";
    public static final String IIOT_DIMENSION_DETAIL = "iiot_dimension_detail";
    public static final String IIOT_THING_DEVICE = "iiot_thing_device";
    public static final String IIOT_THING_DEVICE_RESOURCE = "iiot_thing_device_resource";
    public static final String IIOT_BUSINESS_MODEL = "iiot_business";
    public static final String IIOT_DATA_DICTIONARY = "iiot_data_dictionary";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_PROJECT = "iiot_project";


    // 实际entity元数据处理类
    public static final String IIOT_FABRIC_REALTIME_STORE_HANDLER = "iiot_fabric_realtime_store_handler";
    public static final String IIOT_FABRIC_HISTORY_STORE_HANDLER = "iiot_fabric_history_store_handler";
    public static final String IIOT_FABRIC_WINDOW_DATA_PROCESS = "iiot_fabric_window_data_process";

    // 查询相关表名
    public static final String IIOT_TIME_WINDOW = "iiot_time_window";
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

    // 字段
    public static final String DATA_MODEL_ID = "data_model_id";
    public static final String IDENTIFY = "identify";
    public static final String DATA_MODEL_TYPE = "data_model_type";
    public static final String IIOT_MODEL_NAME = "model_name";
    public static final String DATA_FIELD_VALUES = "data_field_values";

    public static final String DIMENSION_ID = "dimension_id";
    /**
     * getTableName puts this prefix before every model identify, so changing it renames every
     * table and sub-table built from it. The prefix also holds underscores, which
     * getEntityIdBySubTableName splits on.
     */
    public static final String PRE_IIOT = "iiot_data_fabric_";

    // 自定义字段类型
    public static final String FIELD_DIMENSION = "Dimension";
    /**
     * These type names also appear as literal case labels in DataModelUtil.getColumnType, where
     * each maps to a String column; renaming one here does not update that switch.
     */
    public static final String FIELD_LINK_THING_DEVICE = "LinkThingDevice";
    public static final String FIELD_LINK_BUSINESS = "LinkBusiness";
    public static final String FIELD_LINK_DICTIONARY = "LinkDictionary";

    public static final String SYS_FIELD_ID = "id";
    /**
     * getSubTableName removes this key from the tag keys and appends the entity id after the tag
     * values instead.
     */
    public static final String ENTITY_ID = "entity_id";

    public static final String PROPERTYIDS = "propertyIds";
    public static final String ENTITYIDS = "entityIds";

    public static final String ONE_TO_ONE = "OneToOne";
    public static final String ONE_TO_MANY = "OneToMany";

    public static final String IIOT_THING_DEVICE_TREE = "iiot_thing_device_tree";
    public static final String IIOT_BUSINESS_TREE = "iiot_business_tree";

    /**
     * 255 is separate from the 128 that DataModelUtil uses for default column lengths.
     */
    public static final Integer DEFAULT_FIELD_LENGTH = 255;

    /**
     * getSubTableName also removes this key from the tag keys, so a time value never becomes part
     * of a sub-table name.
     */
    public static final String TIME = "time";

    public static final String MODEL_PROPERTY = "ModelProperty";
    public static final String IIOT_FABRIC_REALTIME_STORE_AFTER_PROCESSOR = "iiot_fabric_realtime_store_after_processor";
    public static final String IIOT_FABRIC_MODEL_UPDATE_ASYNC = "iiot_fabric_model_update_async";

    /**
     * Built with the platform separator, giving "/tmp/apps" on Unix-like systems and "\tmp\apps"
     * on Windows, where the path has no drive letter and resolves against the current drive.
     */
    public static final String TEMP_DIR = File.separator + "tmp" + File.separator + "apps";

    /**
     * Each bucket-name key below has a matching DEFAULT_ constant; the endpoint and credential
     * keys have none here.
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";
    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";
    public static final String KEY_MINIO_STORE_BUCKET_NAME = "minio.store.bucketName";
    public static final String DEFAULT_MINIO_STORE_BUCKET_NAME = "fabric-store";
    public static final String KEY_MINIO_ERROR_STORE_BUCKET_NAME = "minio.error-store.bucketName";
    public static final String DEFAULT_MINIO_ERROR_STORE_BUCKET_NAME = "fabric-error-store";

    /**
     * Standard JSON media type string.
     */
    public static final String MINIO_FILE_TYPE = "application/json";

    public static class RedisKey {
        public static final String REALTIME_REALTIME_CHECK_MODEL = "iiot:datafabric:realtime:check:model";
        public static final String REALTIME_REALTIME_CHECK_ENTITY = "iiot:datafabric:realtime:check:entity";
        public static final String REALTIME_SUB_CHANNEL = "iiot:queue:data:fabric:realtime_sub";
        /**
         * Each of these two keys takes one value in its %s placeholder, for example through
         * String.format, before it names a concrete entry.
         */
        public static final String STORE_FILE_KEY = "iiot:datafabric:file:store:%s";
        public static final String STORE_FILE_ERROR_KEY = "iiot:datafabric:file:error:store:%s";

    }

    /**
     * Shared RecordSet handles that are not final and start as null, so any code reading one
     * before it is assigned gets null.
     */
    public static class Rs {
        public static RecordSet RS_REALTIME_STORE_AFTER_PROCESSOR;
        public static RecordSet RS_TIMESERIES_STORE;
        public static RecordSet RS_TD_BATCH_STORE;
        public static RecordSet RS_REDIS;
        public static RecordSet RS_TASK;
        public static RecordSet RS_LOG;
    }

}
