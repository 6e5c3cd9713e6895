/*
 * Compresses a byte array into an in-memory GZIP image and expands one back; decompressGzipData
 * reverses compressGzipData, and neither method keeps state between calls.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 压缩辅助类
 */
public class GzipHelper {

    /**
     * 使用 GZIP 压缩字节数组
     *
     * @param data 压缩前的字节数组
     * @return 压缩后结果字节数组
     */
    public static byte[] compressGzipData(byte[] data) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (GZIPOutputStream gzipOS = new GZIPOutputStream(bos)) {
                gzipOS.write(data);
                // finish writes the remaining deflated data and the GZIP trailer into bos; reading
                // bos before this would give a truncated stream that cannot be decompressed.
                gzipOS.finish();
                return bos.toByteArray();
            }
        }
    }

    /**
     * 使用 GZIP 解压字节数组
     *
     * @param compressedData 压缩后的字节数组
     * @return 解压缩后的字节数组
     * @throws IOException
     */
    public static byte[] decompressGzipData(byte[] compressedData) throws IOException {
        // Building the GZIPInputStream reads the header at once, so input that is not GZIP fails
        // here with an IOException.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             GZIPInputStream gis = new GZIPInputStream(bis);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of data, which ends the copy.
            while ((length = gis.read(buffer)) >= 0) {
                bos.write(buffer, 0, length);
            }
            return bos.toByteArray();
        }
    }


}
