/*
 * Gzip-compresses and decompresses whole byte arrays in memory, copying through a 1024-byte
 * buffer.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip压缩帮助类
 */
public class GzipHelper {
    /**
     * 解压缩
     */
    public static byte[] decompressGzipData(byte[] compressedData) throws IOException {
        // Try-with-resources closes all three streams even when reading corrupt or non-gzip input
        // throws an IOException.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             GZIPInputStream gis = new GZIPInputStream(bis);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at the end of the stream; a read of 0 bytes just loops again.
            while ((len = gis.read(buffer)) >= 0) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }

    /**
     * 采用 Gzip 压缩算法压缩数据
     */
    public static byte[] compressDataWithGzip(byte[] data) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             GZIPOutputStream gos = new GZIPOutputStream(bos);
             ByteArrayInputStream bis = new ByteArrayInputStream(data);) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) >= 0) {
                gos.write(buffer, 0, len);
            }
            // The gzip stream must be closed before toByteArray so that the final deflate block
            // and the gzip trailer reach bos; without this the returned bytes would be truncated.
            gos.flush();
            gos.close();
            return bos.toByteArray();
        }
    }
}
