/*
 * Stores rule engine environment variables as key/value records and copies every write into a
 * shared variable store that it gets from the executor model, under the key "tenantId:key". create
 * works as an upsert by key. Keys that already exist become batch updates carrying their stored
 * ids, new keys go to the base create, and the ids from both are browsed back. update, batchUpdate
 * and delete keep the store in step: updates overwrite entries, and renames and deletions remove
 * the old ones. Each write path first checks that key and value are non-blank.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumEnvVarDataType;
import com.lanrilor.iiot.apps.ruleengine.context.AbsSharedVarStorage;
import com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_ruleengine_environment_var",
        type = SDK.Model.ModelType.Buss,
        displayName = "规则引擎流程环境变量",
        displayFormat = "{name}"
)
public class RuleEngineEnvironmentVar extends Model {
    private static final Logger log = LoggerFactory.getLogger(RuleEngineEnvironmentVar.class);

    /**
     * Indexed because create finds existing rows by this column with an IN filter.
     */
    static Property key = Property.String().length(128).isRequired().displayName("变量名").isDbIndex();//变量名
    static Property data_type = Property.Enum().length(16).displayName("变量数据类型").values(EnumEnvVarDataType.toMap()).defaultValue(EnumEnvVarDataType.TEXT.getCode());//变量类型
    static Property value = Property.Text().isRequired().displayName("变量值");//变量值

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Validation runs before the lookup, so the toString on each key below never meets a null.
        checkData(valuesList);
        //区分是新增数据还是更新数据
        List<String> keyList = valuesList.stream().map(x -> ((Map) x).get("key").toString()).collect(Collectors.toList());

        // One query fetches every stored row whose key appears in the batch, with a very large
        // limit and offset 0.
        List<Map<String, Object>> dataList = rs.search(Filter.in("key", keyList), Arrays.asList("*"), 100000000, 0, null);
        List<Map<String, Object>> newList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        List<String> finalIds = new ArrayList<>();
        Map<String, Object> envVars = new HashMap<>();
        // Example: the batch has keys a and b, and only a is stored, with id 7. a gets id 7
        // written into its own map, joins updateList and adds "7" to finalIds. b joins newList,
        // and its created id is added later.
        for (Map<String, Object> values : valuesList) {
            boolean exist = false;
            for (Map<String, Object> dataByExist : dataList) {
                if (dataByExist.get("key") == null) {
                    continue;
                }
                // The stored key object is compared by equals with the incoming key, so both need
                // the same type, such as String.
                if (dataByExist.get("key").equals(values.get("key"))) {
                    // This writes the id into the caller's map, because the batch update finds
                    // each row by its id.
                    values.put("id", dataByExist.get("id"));
                    updateList.add(values);
                    exist = true;
                    finalIds.add(dataByExist.get("id").toString());
                    break;
                }
            }
            if (!exist) {
                newList.add(values);
            }
            // If a key appears twice in one batch, the later value wins in the store map.
            envVars.put(values.get("key").toString(), values.get("value"));
        }
        if (newList.size() > 0) {
            // callSuper runs the base create directly, so only the new rows are inserted and this
            // upsert override is not entered again.
            RecordSet creatRs = (RecordSet) rs.callSuper(RuleEngineEnvironmentVar.class, "create", newList);
            finalIds.addAll(Arrays.asList(creatRs.getIds()));
        }
        if (updateList.size() > 0) {
            rs.batchUpdate(updateList);
        }
        // The store is written only after both database writes have returned without throwing.
        this.setEnvVarsToRedis(rs, envVars);
        // The result lists updated rows first, then created rows.
        return rs.browse(finalIds);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        checkData(values);
        // Old rows are read before the update so that their previous keys are still known for the
        // rename cleanup below.
        List<Map<String, Object>> oldList = rs.search(Filter.in("id", Arrays.asList(rs.getIds())), Arrays.asList("*"), 100000000, 0, null);
        rs.callSuper(RuleEngineEnvironmentVar.class, "update", values);
        Map<String, Object> envVars = new HashMap<>();
        // Only key and value are mirrored. checkData has already made sure both are present.
        envVars.put(MapUtils.getString(values, "key"), MapUtils.getObject(values, "value"));
        this.setEnvVarsToRedis(rs, envVars);
        // A renamed variable's entry under its old name is removed from the shared store.
        this.delEnvVarsFromRedis(rs, oldList.stream().filter(old -> MapUtils.getString(old, "key") != null
                && !MapUtils.getString(old, "key").equals(MapUtils.getString(values, "key"))).collect(Collectors.toList()));
        return rs;
    }

    /**
     * Every map must carry a non-blank key and value. The base batch update runs first, then each
     * key is set in the store.
     */
    public void batchUpdate(RecordSet rs, List<Map<String, Object>> valuesList) {
        checkData(valuesList);
        rs.callSuper(RuleEngineEnvironmentVar.class, "batchUpdate", valuesList);
        Map<String, Object> envVars = new HashMap<>();
        for (Map<String, Object> values : valuesList) {
            envVars.put(MapUtils.getString(values, "key"), MapUtils.getObject(values, "value"));
        }
        this.setEnvVarsToRedis(rs, envVars);
    }

    @Override
    public boolean delete(RecordSet rs) {
        // Rows are read before anything else so their keys are known.
        List<Map<String, Object>> dataList = rs.search(Filter.in("id", Arrays.asList(rs.getIds())), Arrays.asList("*"), 100000000, 0, null);
        // Store entries are removed before the records are deleted, using keys from the rows read
        // above.
        this.delEnvVarsFromRedis(rs, dataList);
        return rs.callSuper(RuleEngineEnvironmentVar.class, "delete");
    }

    /**
     * Builds the same "tenantId:key" form that setEnvVarsToRedis writes, so each delete hits the
     * matching entry.
     */
    private void delEnvVarsFromRedis(RecordSet rs, List<Map<String, Object>> dataList) {
        String tenantId = rs.getMeta().getTenantId();
        RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
        SharedVarStorageManager sharedVarStorageManager = (SharedVarStorageManager) executorRs.call("getSharedVarStorageManager");
        AbsSharedVarStorage envSharedVarStorage = sharedVarStorageManager.getEnvSharedVarStorage();
        for (Map<String, Object> data : dataList) {
            String key = MapUtils.getString(data, "key");
            String newEnvKey = tenantId + ":" + key;
            envSharedVarStorage.del(newEnvKey);
        }
    }


    /**
     * Looks up the shared store through the executor model on each call. Every value is stored as
     * its toString text under "tenantId:key".
     */
    private void setEnvVarsToRedis(RecordSet rs, Map<String, Object> values) {
        String tenantId = rs.getMeta().getTenantId();
        RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
        SharedVarStorageManager sharedVarStorageManager = (SharedVarStorageManager) executorRs.call("getSharedVarStorageManager");
        AbsSharedVarStorage envSharedVarStorage = sharedVarStorageManager.getEnvSharedVarStorage();
        for (String key : values.keySet()) {
            String newEnvKey = tenantId + ":" + key;
            envSharedVarStorage.set(newEnvKey, values.get(key).toString());
        }
    }

    private void checkData(List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values : valuesList) {
            checkData(values);
        }
    }

    /**
     * key and value are cast to String, so any other type throws ClassCastException. A null, empty
     * or whitespace-only string raises a RuntimeException, and the whole write stops before
     * anything is stored.
     */
    private void checkData(Map<String, Object> values) {
        if (StringUtils.isBlank((String) values.get("key"))) {
            throw new RuntimeException("变量名不能为空");
        }
        if (StringUtils.isBlank((String) values.get("value"))) {
            throw new RuntimeException("变量值不能为空");
        }
    }

}
