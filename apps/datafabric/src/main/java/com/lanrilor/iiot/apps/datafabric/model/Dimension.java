/*
 * Defines the dimension business model, with a unique display name and identifier, an optional
 * description, a system flag and a non-stored one-to-many link to its detail records. Its delete
 * override checks the whole batch before removing anything: it rejects system dimensions, then
 * dimensions referenced by data fields. Only after both checks pass does it delete the matching
 * detail records and hand off to the inherited delete.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.lanrilor.iiot.apps.datafabric.common.DimensionUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Model(name = "iiot_dimension", parent = "iiot_factory_scope",
        type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据维度模型")
public class Dimension extends BaseModel<Dimension> {

    @Property(displayName = "维度详情", store = false)
    @OneToMany(targetModel = "iiot_dimension_detail", targetProperty = "dimension_id")
    private List<DimensionDetail> dimension_detail_ids;

    @Property(displayName = "维度名称", dataType = DataType.STRING, length = 128, toolTips = "请输入模型名称"
            , unique = true, displayForModel = true)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    @Validate.NotBlank
    private String name;

    /**
     * Unlike the name, the identifier allows only lowercase letters, digits and underscores, so
     * "Line_A" fails and "line_a" passes.
     */
    @Property(displayName = "维度标识", dataType = DataType.STRING, length = 128, toolTips = "请输入模型标识", unique = true, displayForModel = true)
    @Validate.Pattern(regexp = "^[a-z0-9_]+$")
    @Validate.NotBlank
    private String identify;

    @Property(displayName = "是否是系统维度", defaultValue = "false")
    private Boolean is_sys_dimension;

    @Property(displayName = "描述", length = 500)
    private String description;

    @Override
    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();

        // 判断是否为系统创建
        List<String> idList = Arrays.asList(ids);
        for (String id : idList) {
            if (DimensionUtil.isSystemDimension(id)) {
                throw new AppException("系统维度无法删除");
            }
        }

        // 判断是否有字段引用
        List<Map<String, Object>> dataFieldList = rs.getMeta().get("iiot_data_field").search(
                Filter.equal("type", "Dimension"),
                Arrays.asList("id", "name", "identify", "data_type_extend"), 100000, 0, null
        );
        // Only fields of type "Dimension" are scanned, up to 100000 rows; each one's
        // data_type_extend map names the dimension it points to under "dimension_id".
        if (!dataFieldList.isEmpty()) {
            for (Map<String, Object> fieldMap : dataFieldList) {
                String name = fieldMap.get("name").toString();
                Map<String, Object> extendMap = (Map<String, Object>) fieldMap.get("data_type_extend");
                if (extendMap.containsKey("dimension_id")) {
                    String dimensionId = extendMap.get("dimension_id").toString();
                    // A match against any id in the batch blocks the delete, and the error names
                    // the first referencing field found.
                    if (idList.contains(dimensionId)) {
                        throw new AppException(String.format("维度已经被字段 %s 引用，无法删除", name));
                    }
                }
            }
        }

        // 删除相关维度详情
        List<Map<String, Object>> dimensionDetail = rs.getMeta().get("iiot_dimension_detail").search(
                Filter.in("dimension_id", ids),
                Collections.singletonList("id"), 100000, 0, null
        );
        if (!dimensionDetail.isEmpty()) {
            List<String> detailIds = new ArrayList<>();
            for (Map<String, Object> detailMap : dimensionDetail) {
                detailIds.add(detailMap.get("id").toString());
            }
            // Detail records are removed before the dimensions themselves, so no detail row is
            // left pointing at a deleted dimension.
            rs.getMeta().get("iiot_dimension_detail").browse(detailIds).delete();
        }

        // The inherited delete runs only after every check and the detail cleanup have succeeded,
        // and its result is returned as this method's result.
        return (Boolean) rs.callSuper(Dimension.class, "delete");
    }
}
