package com.lanrilor.iiot.apps.hmi.model.main;

import com.lanrilor.iiot.apps.hmi.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.sql.Date;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hmi免密链接模型
 */
@Model(
    name = "iiot_hmi_file_free",
    type = Model.ModelType.Buss, isAutoLog = Bool.True,
    displayName = "hmi免密链接模型"
)
public class HmiFileFree extends BaseModel<HmiFileFree> {
    private static final Logger logger = LoggerFactory.getLogger(HmiFileFree.class);
    @Property(displayName = "编码值",
        dataType = DataType.STRING,
        length = 32
        )
    @Validate.NotBlank
    private String code;

    @Property(displayName = "文件id",
        dataType = DataType.STRING
        )
    @Validate.NotBlank
    private String file_id;

    @Property(displayName = "视图名称",
        dataType = DataType.STRING,
        store = false
        )
    private String file_name;

    @Property(displayName = "视图类型",
        defaultValue = "2D")
    @Selection(values = {
        @Option(label = "2D", value = "2D"),
        @Option(label = "3D", value = "3D"),
        @Option(label = "场景布局", value = "layout")
    })
    private String type;

    @Property(displayName = "允许ip及网段",
        dataType = DataType.STRING,
        defaultValue = "*")
    @Validate.NotBlank
    private String network;

    @Property(displayName = "开放期限",
        dataType = DataType.DATE_TIME)
    private Date date;

    @Property(displayName = "状态",
        dataType = DataType.STRING,
        defaultValue = "1")
    @Selection(values = {
        @Option(label = "生效中", value = "1"),
        @Option(label = "已过期", value = "2")
    })
    private String status;

    @Property(displayName = "免密地址",
        dataType = DataType.STRING,
        store = false
    )
    private String address;


    public List<String> create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if(CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("valuesList元素数量必须为1");
        }
        List<String> codes = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            UUID uuid = UUID.randomUUID();
            String uuidStr = uuid.toString();
            String code = uuidStr.replace("-", "");
            codes.add(code);
            values.put("code",code);
            if(values.get("date") != null) {
                setMaxDateIfAlways(values);
                String dateStr = values.get("date").toString();
                if(checkDateIsExpire(LocalDateTime.now(), dateStr)) {
                    values.put("status", "2");
                }
            }
        }
        rs.callSuper(HmiFileFree.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return codes;
    }

    public String update(RecordSet rs, Map<String, Object> values) {
        String id = values.get("id").toString();
        String code = "";
        if(!values.containsKey("code")) {
            List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id), Collections.singletonList("code"), 1, 0, null);
            code = valuesList.get(0).get("code").toString();
        } else {
            code = values.get("code").toString();
        }
        if (values.containsKey("date")) {
            setMaxDateIfAlways(values);
            LocalDateTime now = LocalDateTime.now();
            values.put("status", values.get("date") != null && checkDateIsExpire(now, values.get("date").toString()) ? "2" : "1");
        }
        rs.callSuper(HmiFileFree.class, "update", values);

        return code;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(HmiFileFree.class, "search", filter, properties, limit, offset, order);
        if(!valuesList.isEmpty()) {
            Set<Object> ids = new HashSet<>();
            for(Map<String, Object> values : valuesList) {
                if(values.containsKey("file_id")) {
                    ids.add(values.get("file_id"));
                }
            }
            List<Map<String,Object>> fileList = rs.getMeta().get("iiot_hmi_file").search(Filter.in("id",ids), Arrays.asList("id","name"),100000,0,null);
            Map<String,Map<String,Object>> idNameMap= new HashMap<>();
            if(!fileList.isEmpty()) {
                for(Map<String,Object> fileMap : fileList) {
                    Map<String,Object> map = new HashMap<>();
                    String id = fileMap.get("id").toString();
                    map.put("label",fileMap.get("name"));
                    map.put("value",id);
                    idNameMap.put(id,map);
                }
            }
            for (Map<String, Object> values : valuesList) {
                String fileId = MapUtils.getString(values,"file_id");
                if(values.containsKey("file_id") && idNameMap.containsKey(fileId)) {
                    values.put("file_id",idNameMap.get(fileId));
                }
                if((properties.contains("file_name") || properties.contains("*")) && idNameMap.containsKey(fileId)) {
                    Map<String, Object> id2NameLabelValueMap = idNameMap.get(fileId);
                    values.put("file_name",id2NameLabelValueMap.get("label"));
                }
                values.put("address", "");
            }
        }

        return valuesList;
    }

    public void checkStatus(RecordSet rs) {
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_hmi_file_free").search(Filter.equal("status", "1"), Arrays.asList("id", "date"), 100000, 0, null);
        if(!valuesList.isEmpty()) {
            List<Map<String, Object>> updateList = new ArrayList<>();
            LocalDateTime now = LocalDateTime.now();
            for (Map<String, Object> values : valuesList) {
                try {
                    if (values.get("date") == null) {
                        continue;
                    }
                    String dateStr = values.get("date").toString();
                    if (checkDateIsExpire(now, dateStr)) {
                        Map<String, Object> updateMap = new HashMap<>();
                        updateMap.put("id", values.get("id"));
                        updateMap.put("status", "2");
                        updateList.add(updateMap);
                    }
                } catch (Exception e) {
                    logger.error("检测hmi免密文件状态失败：", e);
                }
            }
            if(!updateList.isEmpty()) {
                rs.getMeta().get("iiot_hmi_file_free").batchUpdate(updateList);
            }
        }
    }

    private static final String MAX_DATE = "2038-01-01 00:00:00";

    private void setMaxDateIfAlways(Map<String, Object> values) {
        if(values.get("date") == null) {
            return;
        }
        String dateStr = values.get("date").toString();
        Long dateTimeStamp = DateUtil.toTimeMillis(dateStr);
        Long maxTimeStamp = DateUtil.toTimeMillis(MAX_DATE);
        if(dateTimeStamp > maxTimeStamp) {
            values.put("date", MAX_DATE);
        }
    }

    private boolean checkDateIsExpire(LocalDateTime now, String dateStr) {
        Long dateTimeStamp = DateUtil.toTimeMillis(dateStr);
        Long maxTimeStamp = DateUtil.toTimeMillis(MAX_DATE);
        if(dateTimeStamp >= maxTimeStamp) {
            return false;
        } else {
            LocalDateTime date = dateStr.contains(":") ? LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : java.time.LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay();
            return date.isBefore(now);
        }
    }

    @MethodService(
        name = "getFileFreeToken",
        description = "获取免密链接文件token"
    )
    public String getFileFreeToken(RecordSet rs, String code, String fileId) {
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_hmi_file_free").search(Filter.equal("file_id",fileId).and(Filter.equal("code",code)), Collections.singletonList("status"), 1, 0, null);
        if(valuesList == null || valuesList.isEmpty()) {
            throw new AppException("免密登录校验失败: 未找到code码：" + code);
        }
        if (Objects.equals(valuesList.get(0).get("status").toString(), "2")) {
            throw new AppException("免密登录校验失败: 免密链接已过期");
        }
        String login = "superuser";
        String pwd = "c3VwZXJ1c2Vy";
        try {
            List<Map<String, Object>> userList = rs.getMeta().get("rbac_user").search(Filter.equal("login",login), Arrays.asList("login"),1,0,null);
            if(userList == null || userList.size() == 0) {
                throw new AppException("免密登录校验失败");
            }
            Map<String, Object> currUser = userList.get(0);
            String userId = currUser.get("id").toString();
            // 校验账密
            rs.getMeta().get("rbac_user").browse(userId).call("checkCredentials",userId,currUser.get("login"), pwd,new HashMap<String, Object>());
            List<Map<String, Object>> tokenList = rs.getMeta().get("rbac_token").search(Filter.in("user_ids", userId), Arrays.asList("token"),1,0,null);
            if(tokenList == null || tokenList.size() == 0) {
                throw new AppException("免密登录校验失败: 获取token失败");
            }

            return tokenList.get(0).get("token").toString();
        } catch (Exception e) {
            logger.error("免密登录校验失败---", e);
            throw new AppException("免密登录校验失败---", e);
        }
    }
}
