/*
 * Holds shared constants for the edge project: column headers for the import templates mapped to
 * the hint text shown for each column, per-column validation rules, Redis key and channel names,
 * and configuration keys for MinIO storage. The hint maps and validation maps come in pairs for IO
 * devices, IO details, tags and tag details. Every validation key also appears in its partner hint
 * map, so a header renamed in one map must be renamed in the other too. Every map is built with
 * double-brace initialization on HashMap.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdgeProjectConstant {
    /**
     * Not final and not initialized here, so it stays null until some code assigns it.
     */
    public static String CURRENT_APP_NAME;

    //解压密码
    public static String UNZIP_PASSWARD = "<UNZIP_PASSWORD>";

    //是/否列表
    public static final List<String> YES_OR_NO_LIST = new ArrayList<String>(){{
        add("是");
        add("否");
    }};
    // 定义IO实例表头
    public static final Map<String, String> IO_COMMENT_MAP = new HashMap<String, String>() {{
        put("设备名称", "1.设备名称最大长度为240\n2.必填");
        put("实体名称", "1.填写实体ID对应的实体名称\n2.非必填\n3.导入时会根据实体ID填充");
        put("实体ID", "1.填写系统中已存在的实体ID\n2.非必填\n3.如果系统中找不到则不会绑定");
    }};
    /**
     * Hint text for IO detail columns; the required or optional status is written only into the
     * hint strings, while rule data sits in IO_DETAIL_VALIDATION_MAP.
     */
    public static final Map<String, String> IO_DETAIL_COMMENT_MAP = new HashMap<String, String>() {{
        put("所属设备名称", "所属设备名称，必须在设备列表中选择填入，必填");
        put("IOTag名称", "IOTag名称,必填");
        put("描述", "最大长度500");
        put("IOTag数据类型","必填，数据类型必须与绑定IO点位数据类型一致");
        put("属性名称", "导入时自动生成，无需填写");
        put("属性ID", "填写当前IO绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
        put("是否上报", "必填，选项为“是”或“否”");
        put("是否值变化上报", "必填，选项为“是”或“否”");
        put("死区", "1.选填 \n2.需输入正整数\n3.不填默认为0");
        put("是否定时上报", "必填，选项为“是”或“否”");
        put("Cron表达式","选填");
        put("定时间隔时间（ms）","选填,需输入整数，默认为1000");
        put("是否自定义上报", "必填，选项为“是”或“否”");
        put("条件上报类型","选填");
        put("脚本","选填");
    }};

    //定义Tag实例表头
    public static final Map<String, String> TAG_COMMENT_MAP = new HashMap<String, String>() {{
        put("Tag名称","最大长度为500，必填");
        put("描述", "非必填，最大长度500");
        put("实体名称", "无需填写，数据通过Tag详情自动生成");
    }};
    public static final Map<String, String> TAG_DETAIL_COMMENT_MAP = new HashMap<String, String>() {{
        put("所属Tag名称", "在Tag列表中选择填入，必填");
        put("实体名称", "实体名称，非必填，导入时会根据属性ID填充");
        put("实体ID", "填写当前Tag绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
        put("属性名称","属性名称，非必填，导入时会根据属性ID填充");
        put("属性ID", "填写当前Tag绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
        put("是否上报", "必填，选项为“是”或“否”");
        put("是否值变化上报", "必填，选项为“是”或“否”");
        put("死区", "1.选填 \n2.需输入正整数\n3.不填默认为0");
        put("是否定时上报", "必填，选项为“是”或“否”");
        put("Cron表达式","选填");
        put("定时间隔时间（ms）","选填,需输入整数，默认为1000");
        put("是否自定义上报", "必填，选项为“是”或“否”");
        put("条件上报类型","选填");
        put("脚本","选填");
    }};


    // 定义IO实例表头正则校验表
    public static final Map<String, List<Object>> IO_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("设备名称", Arrays.asList(6, 7,240,null,"长度不能大于240"));
    }};

    public static final Map<String, List<Object>> IO_DETAIL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("描述", Arrays.asList(6, 7,500,null,"长度不能大于500"));
        // With code 3 the second element is a String array of accepted values, here the same 是/否
        // pair as YES_OR_NO_LIST.
        put("是否上报", Arrays.asList(3,new String[]{"是", "否"}));
        put("是否值变化上报", Arrays.asList(3,new String[]{"是", "否"}));
        // The bounds 1 and 999999999 appear both as list elements and in the message text, so both
        // must stay in step.
        put("死区", Arrays.asList(1,0,1,999999999,"输入范围为1到999999999"));
        put("是否定时上报", Arrays.asList(3,new String[]{"是", "否"}));
        put("定时间隔时间（ms）", Arrays.asList(1,0,1,999999999,"输入范围为1到999999999"));
        put("是否自定义上报", Arrays.asList(3,new String[]{"是", "否"}));
        put("条件上报类型", Arrays.asList(3,new String[]{"IsTrue", "IsFalse", "ValueChanged"}));
        // Accepted IOTag data type names for this column, held in one String array.
        put("IOTag数据类型", Arrays.asList(3,new String[]{"Boolean", "Long", "ULong",
                "Double", "String", "SByte", "Byte", "Int16", "Uint16", "Int32", "Float", "Datetime", "Dynamic"}));
    }};
    public static final Map<String, List<Object>> TAG_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("Tag名称", Arrays.asList(6, 7,500,null,"长度不能大于500"));
        put("描述", Arrays.asList(6, 7,500,null,"长度不能大于500"));
    }};
    /**
     * Holds the same rules as the IO detail map for the shared report columns, without the
     * description and data type entries.
     */
    public static final Map<String, List<Object>> TAG_DETAIL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("是否上报", Arrays.asList(3,new String[]{"是", "否"}));
        put("是否值变化上报", Arrays.asList(3,new String[]{"是", "否"}));
        put("死区", Arrays.asList(1,0,1,999999999,"输入范围为1到999999999"));
        put("是否定时上报", Arrays.asList(3,new String[]{"是", "否"}));
        put("定时间隔时间（ms）", Arrays.asList(1,0,1,999999999,"输入范围为1到999999999"));
        put("是否自定义上报", Arrays.asList(3,new String[]{"是", "否"}));
        put("条件上报类型", Arrays.asList(3,new String[]{"IsTrue", "IsFalse", "ValueChanged"}));
    }};


    /**
     * SYNC_PULL_PROJECT_STATUS_KEY is a format template: String.format with id p1 yields
     * iiot:data:sync_pull_project:p1.
     */
    public static class RedisKey{
        public static final String SYNC_PULL_PROJECT_STATUS_KEY = "iiot:data:sync_pull_project:%s";
        public static final String EDGE_PROJECT_CHANNEL = "iiot:queue:data:order:project";
    }

    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    //start minio
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";
    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";
    //end
}
