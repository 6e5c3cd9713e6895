/*
 * Keeps the iiot_program_user_program_cache model in step with iiot_program_user_program, driven
 * by messages of the form "flag|id1,id2". add, delete and update all call processOperation, which
 * loads the listed records from the source model and applies the operation to the cache record by
 * record.
 */
package com.lanrilor.iiot.apps.program.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

@SDK.Model(name = "iiot_userprogram_datasync", displayName = "用户编程调度模型", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data)
public class UserProgramDataSync extends Model {

    /**
     * Returns the text before the first "|", so "a|1,2" gives "a". String.split drops trailing
     * empty parts, so "a" or "a|" gives length 1 and null.
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays.length < 2){
            return null;
        }
        return arrays[0];
    }

    private enum Operation{
        ADD, DELETE, UPDATE

    }
    public void add(RecordSet rs, String message){
        processOperation(rs,message,Operation.ADD);
    }

    public void delete(RecordSet rs, String message){
        processOperation(rs,message,Operation.DELETE);
    }

    public void update(RecordSet rs, String message){
        processOperation(rs,message,Operation.UPDATE);
    }


    /**
     * Requires exactly two parts, so "a|1,2|x" is ignored. Commons-lang split skips empty tokens,
     * so "1,,2" yields the ids 1 and 2.
     */
    private void processOperation(RecordSet rs, String message, Operation operation){
        String[] arrays = message.split("\\|");
        if(arrays.length != 2){
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if(ArrayUtils.isEmpty(ids)){
            return;
        }
        // Ids are matched against the source model, up to 1000000 rows. An id missing from the
        // source gets no cache operation, so a DELETE only reaches ids that still exist in the
        // source.
        List<Map<String, Object>> dataMapList = rs.getMeta().get("iiot_program_user_program").search(Filter.in("id", ids), Arrays.asList("*"), 1000000, 0, "");
        if(Objects.isNull(dataMapList) || dataMapList.isEmpty()){
            return;
        }

        RecordSet cacheRs = rs.getMeta().get("iiot_program_user_program_cache");
        for (Map<String, Object> dataMap : dataMapList) {
            String id = (String)dataMap.get("id");
            if(operation == Operation.ADD){
                // ADD skips ids already in the cache, so a repeated add message creates no
                // duplicate.
                RecordSet findResult = cacheRs.find(Filter.equal("id", id), 1, 0, "");
                if(findResult != null && findResult.any()){
                    continue;
                }
                cacheRs.create(dataMap);
            } else if(operation == Operation.DELETE){
                cacheRs.browse(id).delete();
            } else if(operation == Operation.UPDATE){
                // 更新时不携带id字段
                dataMap.remove("id");
                cacheRs.browse(id).update(dataMap);
            }
        }

    }

}
