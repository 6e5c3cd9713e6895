package com.lanrilor.iiot.apps.dataserviceapi.model.third;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

/**
 * 集成平台第三方接口的请求字段：fieldType 为对象、列表或属性，parentFieldName 为上级字段路径。
 */
@Model(name = "api_info_third_in_field", type = Model.ModelType.Buss, displayName = "集成平台接口请求字段")
public class ApiInfoThirdInField extends BaseModel<ApiInfoThirdInField> {

    /**
     * Id of the api_info_third record these fields belong to.
     */
    @Property(displayName = "所属接口ID", dataType = DataType.STRING, length = 64)
    private String thirdModel;

    @Property(displayName = "字段名", dataType = DataType.STRING, length = 128)
    private String fieldName;

    @Property(displayName = "字段类型", dataType = DataType.STRING, length = 20)
    private String fieldType;

    /**
     * Null for a top-level field. A child "t" with parent "data" renders as "data":{"t":...} in
     * the template.
     */
    @Property(displayName = "上级字段", dataType = DataType.STRING, length = 500)
    private String parentFieldName;
}
