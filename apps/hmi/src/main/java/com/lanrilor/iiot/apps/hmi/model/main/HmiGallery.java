/*
 * Declares a business model for gallery files whose annotated fields tell the framework how to
 * display, validate and store each record; automatic logging is on, and name, parent_id and
 * file_id must not be blank.
 */
package com.lanrilor.iiot.apps.hmi.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

@Model(name = "iiot_hmi_gallery", type = Model.ModelType.Buss,
    isAutoLog = Bool.True, displayName = "hmi图库模型")
public class HmiGallery extends BaseModel<HmiGallery> {
    /**
     * Capped at 32 characters and shown as part of the model's display.
     */
    @Property(displayName = "文件名称", dataType = DataType.STRING, length = 32, toolTips = "请输入文件名称", displayForModel = true)
    @Validate.NotBlank
    private String name;
    @Property(displayName = "文件分组", displayForModel = true)
    @Validate.NotBlank
    private String parent_id;
    /**
     * The only field typed as INTEGER; all the others are strings.
     */
    @Property(displayName = "文件大小", dataType = DataType.INTEGER)
    private Integer file_size;
    @Property(displayName = "文件id")
    @Validate.NotBlank
    private String file_id;
    /**
     * Codes 1, 2 and 3 map to the labels 2d, 3d and other, and the default is 1.
     */
    @Property(displayName = "文件类型", displayForModel = true, defaultValue = "1") // 1-2d，2-3d，3-其他
    @Selection(values = {
            @Option(label = "2d", value = "1"),
            @Option(label = "3d", value = "2"),
            @Option(label = "其他", value = "3"),
        })
    private String file_type;
    @Property(displayName = "扩展名")
    private String extension;
    /**
     * Allows up to 30000 characters, far more than name.
     */
    @Property(displayName = "缩略图", length = 30000)
    private String thumbnail;
}
