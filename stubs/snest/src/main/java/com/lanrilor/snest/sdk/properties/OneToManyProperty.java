/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk.properties;

import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.Property;

public class OneToManyProperty extends Property<OneToManyProperty> {
    public OneToManyProperty(String targetModel, String targetProperty) {
        super(DataType.ONE_TO_MANY);
        settings.put("targetModel", targetModel);
        settings.put("targetProperty", targetProperty);
        settings.put("store", false);
    }
}
