/*
 * Decompresses a complete GZIP byte array in memory.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipHelper {
    public static byte[] decompressGzipData(byte[] compressedData) throws IOException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             GZIPInputStream gis = new GZIPInputStream(bis);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int len;
            // Copies 1 KB at a time until read returns -1, holding the whole output in memory.
            // Input that is not GZIP fails with an IOException from the stream constructor.
            while ((len = gis.read(buffer)) >= 0) {
                bos.write(buffer, 0, len);
            }

            return bos.toByteArray();
        }
    }
}
