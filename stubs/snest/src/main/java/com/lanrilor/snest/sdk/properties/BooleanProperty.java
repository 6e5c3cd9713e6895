/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.sdk.properties;

import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.Property;

public class BooleanProperty extends Property<BooleanProperty> {
    public BooleanProperty() {
        super(DataType.BOOLEAN);
    }
}
