package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.meta;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A binary device report (the frame access, accesscoap and accesshttp pass on when the token's
 * data format is not json) reaches the tags' real-time values through executeBuffer.
 */
class BinaryReportTest {

    @Test
    void binaryFrameReachesTagValues() throws Exception {
        String name = unique("bin_");
        String modelId = ThingEngine.deviceModelWithTag(name);
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        // The frame names tags by their serial number in the model's protocol.
        // Numbered here: the program numbers only extended properties (cached by entity id), but the parser looks numbers up by model id.
        ModelMeta modelMeta = meta().get(name).getModel();
        ArrayList<Map<String, Object>> numbered = new ArrayList<>();
        String[] tags = {"温度", "备注"};
        for (int i = 0; i < tags.length; i++) {
            Map<String, Object> attrs = new HashMap<>(modelMeta.getProperty(tags[i]).getAttrs());
            attrs.put("serial_number", String.valueOf(i + 1));
            numbered.add(attrs);
        }
        model("iiot_thing_property").call("registerPropertyToEngine", modelMeta, numbered);

        byte[] id = entityId.getBytes(StandardCharsets.UTF_8);
        byte[] note = "bin-ok".getBytes(StandardCharsets.UTF_8);
        int tsInfo = 4 + 8 + (2 + 8) + (2 + 4 + note.length);
        int entityInfo = 4 + 1 + id.length + tsInfo;
        int total = 2 + 4 + 3 + entityInfo + 2;
        ByteBuffer frame = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) 1).putInt(total).put(new byte[3]);
        frame.putInt(entityInfo).put((byte) id.length).put(id);
        frame.putInt(tsInfo).putLong(System.currentTimeMillis());
        frame.putShort((short) 1).putDouble(36.6);
        frame.putShort((short) 2).putInt(note.length).put(note);
        frame.putShort((short) 0); // CRC, not checked

        model("iiot_datareport_processor").call("executeBuffer", "", "", entityId, frame.array());

        RecordSet temp = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "temp");
        assertEquals(36.6, Double.parseDouble(String.valueOf(temp.get("value"))));
        RecordSet noteTag = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "note");
        assertEquals("bin-ok", noteTag.get("value"));
    }
}
