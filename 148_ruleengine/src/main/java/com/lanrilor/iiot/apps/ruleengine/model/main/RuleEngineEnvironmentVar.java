/*
 * Stores tenant rule-engine environment variables (name, type, text value) and mirrors each one
 * into the environment shared-variable storage reached through the iiot_ruleengine_executor model,
 * under the key "tenantId:name". Create, update and batchUpdate first require a non-blank key and
 * value, write the rows, then push the parsed values to that storage. Update also removes storage
 * entries whose name was changed, and delete removes entries before the rows go. Create, update
 * and delete flush and commit the record set themselves.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.context.AbsSharedVarStorage;
import com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager;
import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_environment_var", displayName = "规则引擎流程环境变量", displayFormat = "{name}", type = Model.ModelType.Buss)
public class RuleEngineEnvironmentVar extends BaseModel<RuleEngineEnvironmentVar> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineEnvironmentVar.class);

    @Property(displayName = "变量名", dataType = DataType.STRING, length = 128, dbIndex = true)
    @Validate.NotBlank
    private String key;

    @Property(displayName = "变量数据类型", dataType = DataType.SELECTION, length = 16, defaultValue = "str")
    @Selection(values = {
            @Option(label = "文本", value = "str"),
            @Option(label = "数字", value = "num"),
            @Option(label = "布尔值", value = "bool"),
            @Option(label = "JSON", value = "json"),
            @Option(label = "二进制", value = "bin"),
            @Option(label = "环境变量", value = "env"),
            @Option(label = "证书", value = "cert")
    })
    private String data_type;

    @Property(displayName = "变量值", dataType = DataType.TEXT)
    @Validate.NotBlank
    private String value;

    /**
     * Acts as an upsert by variable name: submitted maps whose key already has a stored row are
     * turned into updates of that row, the rest are created, and the returned record set holds the
     * ids of both groups.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        checkData(valuesList);

        // checkData has already rejected blank keys, so toString here never sees a null key.
        List<String> keyList = valuesList.stream()
                .map(values -> values.get("key").toString())
                .collect(Collectors.toList());

        // The large limit with offset 0 fetches every stored row whose key is among the submitted
        // names in one query.
        List<Map<String, Object>> dataList = rs.search(Filter.in("key", keyList),
                Arrays.asList("*"),
                100000000,
                0,
                null
        );
        List<Map<String, Object>> newList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        List<String> finalIds = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            boolean exist = false;
            for (Map<String, Object> dataByExist : dataList) {
                // Only the first stored row with the same name is used, because the loop breaks
                // once it matches.
                if (dataByExist.get("key") != null && dataByExist.get("key").equals(values.get("key"))) {
                    // Copying the stored id into the submitted map is what lets batchUpdate target
                    // the existing row.
                    values.put("id", dataByExist.get("id"));
                    // Keeping the stored data_type when none is given stops the storage push from
                    // falling back to "str". For example, an update to a stored "num" variable
                    // with no type is still parsed as a number.
                    if (values.get("data_type") == null) {
                        values.put("data_type", dataByExist.get("data_type"));
                    }
                    updateList.add(values);
                    exist = true;
                    finalIds.add(dataByExist.get("id").toString());
                    break;
                }
            }
            if (!exist) {
                newList.add(values);
            }
        }
        if (newList.size() > 0) {
            // New rows go through the parent create, since calling create on rs would re-enter
            // this upsert.
            RecordSet creatRs = (RecordSet) rs.callSuper(RuleEngineEnvironmentVar.class, "create", new Object[]{newList});
            finalIds.addAll(Arrays.asList(creatRs.getIds()));
        }
        if (updateList.size() > 0) {
            rs.batchUpdate(updateList);
        }

        // Every submitted map is mirrored, created or updated, and each one carries the data_type
        // chosen above.
        setEnvVarsToRedis(rs, valuesList);

        rs.getMeta().flush();
        rs.getMeta().commit();
        return rs.browse(finalIds);
    }

    /**
     * Applies the same change to every record in rs and mirrors the submitted values into storage.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        checkData(values);
        // Old rows are read before the parent update so their previous names are still known for
        // the rename cleanup below.
        List<Map<String, Object>> oldList = rs.search(Filter.in("id", Arrays.asList(rs.getIds())),
                Arrays.asList("*"),
                100000000,
                0,
                null
        );
        rs.callSuper(RuleEngineEnvironmentVar.class, "update", new Object[]{values});
        // Only the submitted map, with the saved data_type when none is given, is pushed to the
        // store, so an update that leaves out key or value still fails checkData before anything is saved.
        Map<String, Object> envValues = new HashMap<>(values);
        if (envValues.get("data_type") == null && !oldList.isEmpty()) {
            envValues.put("data_type", oldList.get(0).get("data_type"));
        }
        setEnvVarsToRedis(rs, Collections.singletonList(envValues));
        // checkData has made key non-blank, so newKey is never null here.
        String newKey = MapUtils.getString(values, "key");
        String tenantId = rs.getMeta().getTenantId();
        RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor", new String[0]);
        SharedVarStorageManager sharedVarStorageManager = (SharedVarStorageManager) executorRs.call("getStorageManager", new Object[0]);
        AbsSharedVarStorage envSharedVarStorage = sharedVarStorageManager.getEnvSharedVarStorage();
        for (Map<String, Object> old : oldList) {
            String oldKey = MapUtils.getString(old, "key");
            // A renamed variable leaves its old "tenantId:oldName" entry behind unless it is
            // removed. For example, renaming "host" to "addr" in tenant t1 deletes "t1:host",
            // while "t1:addr" was written above.
            if (oldKey != null && !oldKey.equals(newKey)) {
                envSharedVarStorage.del(tenantId + ":" + oldKey);
            }
        }
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rs;
    }

    /**
     * Checks and updates the rows, then mirrors each map to storage. Here a missing data_type is
     * not taken from the stored row, so it is treated as "str". This method does not flush or
     * commit.
     */
    public void batchUpdate(RecordSet rs, List<Map<String, Object>> valuesList) {
        checkData(valuesList);
        rs.callSuper(RuleEngineEnvironmentVar.class, "batchUpdate", new Object[]{valuesList});
        setEnvVarsToRedis(rs, valuesList);
    }

    public RecordSet delete(RecordSet rs) {
        // Names must be read before the parent delete removes the rows that hold them.
        List<Map<String, Object>> dataList = rs.search(Filter.in("id", Arrays.asList(rs.getIds())),
                Arrays.asList("*"),
                100000000,
                0,
                null
        );

        String tenantId = rs.getMeta().getTenantId();
        RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor", new String[0]);
        SharedVarStorageManager sharedVarStorageManager = (SharedVarStorageManager) executorRs.call("getStorageManager", new Object[0]);
        AbsSharedVarStorage envSharedVarStorage = sharedVarStorageManager.getEnvSharedVarStorage();
        for (Map<String, Object> data : dataList) {
            String key = MapUtils.getString(data, "key");
            String newEnvKey = tenantId + ":" + key;
            envSharedVarStorage.del(newEnvKey);
        }

        rs.callSuper(RuleEngineEnvironmentVar.class, "delete", new Object[0]);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rs;
    }

    /**
     * Resolves the tenant and the environment storage once, then writes one entry per map. Each
     * text value is converted according to its data_type (default "str") and stored together with
     * that type.
     */
    private void setEnvVarsToRedis(RecordSet rs, List<Map<String, Object>> valuesList) {
        String tenantId = rs.getMeta().getTenantId();
        RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor", new String[0]);
        SharedVarStorageManager sharedVarStorageManager = (SharedVarStorageManager) executorRs.call("getStorageManager", new Object[0]);
        AbsSharedVarStorage envSharedVarStorage = sharedVarStorageManager.getEnvSharedVarStorage();

        for (Map<String, Object> values : valuesList) {
            String key = MapUtils.getString(values, "key");
            String dataType = MapUtils.getString(values, "data_type", "str");
            String strValue = MapUtils.getString(values, "value");

            String newEnvKey = tenantId + ":" + key;
            Object objValue = ValueParseUtils.parseObjValueFromValueTypeAndStrValue(dataType, strValue);
            envSharedVarStorage.setWithValueType(newEnvKey, objValue, dataType);
        }
    }

    /**
     * Stops at the first invalid map, so no rows are written when any submitted entry fails.
     */
    private void checkData(List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values : valuesList) {
            checkData(values);
        }
    }

    private void checkData(Map<String, Object> values) {
        // Blank covers null, empty and whitespace-only text, so a key of "  " is rejected.
        if (StringUtils.isBlank((String) values.get("key"))) {
            throw new RuntimeException("变量名不能为空");
        }
        if (StringUtils.isBlank((String) values.get("value"))) {
            throw new RuntimeException("变量值不能为空");
        }
    }
}
