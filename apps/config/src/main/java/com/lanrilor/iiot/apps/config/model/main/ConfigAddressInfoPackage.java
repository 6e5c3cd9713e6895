/*
 * Declares the business model that holds one packet of an uploaded address-point payload.
 * address_info_id ties the packet to its upload, current and total give its position, and content
 * holds its text chunk. Auto-logging is switched on for these records.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_address_info_package",
        displayName = "地址位",
        displayFormat = "{name}",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True
)
public class ConfigAddressInfoPackage extends Model {

    static Property address_info_id = Property
            .String().displayName("地址位数据id").tooltips("地址位数据id").isRequired();
    static Property total = Property.Integer().displayName("总的包数");
    static Property current = Property.Integer().displayName("当前包数");
    /**
     * The length limit is 200 × 1024 × 1024 = 209,715,200, because a single packet can carry a
     * large chunk of the payload.
     */
    static Property content = Property.Text().displayName("内容").length(200 * 1024 * 1024);



    private static final Logger logger = LoggerFactory.getLogger(ConfigAddressInfoPackage.class);

}
