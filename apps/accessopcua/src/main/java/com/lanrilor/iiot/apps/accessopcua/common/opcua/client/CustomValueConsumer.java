/*
 * Forwards values from OPC UA monitored items to the data report queue. Each arriving value's node
 * identifier is looked up in a map to find its entity and property ID pairs. The value is then
 * queued once per pair, always with the same record set. The map is kept by reference, not copied.
 */
package com.lanrilor.iiot.apps.accessopcua.common.opcua.client;

import com.lanrilor.iiot.apps.accessopcua.utils.DataReportUtils;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomValueConsumer implements UaMonitoredItem.ValueConsumer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomValueConsumer.class);

    private final RecordSet rs;
    private final Map<String, Set<String>> Identify2eIdpCustomIdsMap;

    public CustomValueConsumer(RecordSet rs, Map<String, Set<String>> Identify2eIdpCustomIdsMap) {
        this.rs = rs;
        this.Identify2eIdpCustomIdsMap = Identify2eIdpCustomIdsMap;
    }

    @Override
    public void onValueArrived(UaMonitoredItem uaMonitoredItem, DataValue dataValue) {
        String identifier = uaMonitoredItem.getReadValueId().getNodeId().getIdentifier().toString();
        Set<String> eIdpCustomIds = Identify2eIdpCustomIdsMap.get(identifier);
        // Nodes with no mapping, or an empty set, are ignored.
        if (CollectionUtils.isEmpty(eIdpCustomIds)) {
            return;
        }

        Object value = dataValue.getValue().getValue();

        for (String eIdpCustomId : eIdpCustomIds) {
            // The limit 2 splits only at the first underscore, so "e1_temp_max" gives eId "e1" and
            // pCustomId "temp_max".
            String[] eIdpCustomIdTokens = eIdpCustomId.split("_", 2);
            String eId = eIdpCustomIdTokens[0];
            String pCustomId = eIdpCustomIdTokens[1];

            LOGGER.debug("opcua接入服务->valueConsumer:实体ID:【{}】, 属性ID:【{}】,值:【{}】", eId, pCustomId, value);

            DataReportUtils.putMessageToQueue(rs, eId, pCustomId, value);
        }
    }


}
