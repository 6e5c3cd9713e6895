/*
 * Declares a business model under iiot_factory_scope that holds address-position content in
 * numbered pieces. Each record carries the id of the address data it belongs to, the total and
 * current package numbers from its display names, and a large text chunk. The class declares no
 * methods of its own.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_address_info_package", parent = "iiot_factory_scope",type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True,
        displayName = "地址位", displayFormat="{name}")
public class ConfigAddressInfoPackage extends Model {
    static Property address_info_id = Property.String().displayName("地址位数据id").tooltips("地址位数据id").isRequired();
    static Property total = Property.Integer().displayName("总的包数");
    static Property current= Property.Integer().displayName("当前包数");
    /**
     * The length is 1024 * 1024 * 200 = 209,715,200.
     */
    static Property content = Property.Text().displayName("内容").length(1024 * 1024 * 200);

    private static final Logger logger = LoggerFactory.getLogger(ConfigAddressInfoPackage.class);


}
