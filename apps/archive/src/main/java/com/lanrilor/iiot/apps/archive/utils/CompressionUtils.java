package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩解压缩工具类
 */
public class CompressionUtils {
    /**
     * 压缩文件(GZIP)
     */
    public static void compress(File inFile, File outFile) {
        // Streams close in reverse order, so the GZIP stream is finished before its file stream
        // closes; a truncated archive would result otherwise.
        try (
                final FileOutputStream fos = new FileOutputStream(outFile);
                final GZIPOutputStream gos = new GZIPOutputStream(fos);
                final FileInputStream fis = new FileInputStream(inFile)
        ) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks; a read of 0 or -1 ends the loop.
            while ((len = fis.read(buffer)) > 0) {
                gos.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            throw new DataArchiveException(String.format("查找待压缩文件:【%s】失败, 详情:\n", inFile.getAbsolutePath()), e);
        } catch (IOException e) {
            // Read and write failures land here, and so does the GZIP trailer written when the
            // streams close, since catch clauses also cover resource closing.
            throw new DataArchiveException(String.format("压缩文件【%s】到【%s】失败, 详情:\n", inFile.getAbsolutePath(), outFile.getAbsolutePath()), e);
        }
    }

    /**
     * 解压文件(GZIP)
     */
    public static void decompress(File inFile, File outFile) {
        // If outFile can be created but inFile is missing or not GZIP, an empty or partial outFile
        // is left behind.
        try (
                final FileOutputStream fos = new FileOutputStream(outFile);
                final FileInputStream fis = new FileInputStream(inFile);
                final GZIPInputStream gis = new GZIPInputStream(fis)
        ) {
            // Inflated data is copied in 1 KB chunks until the stream reports end.
            byte[] buffer = new byte[1024];
            int len;
            // GZIPInputStream.read returns -1 at end of data and never 0 for a non-empty buffer,
            // so this loop stops only at the end.
            while ((len = gis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            throw new DataArchiveException(String.format("查找待解压缩文件:【%s】失败, 详情:\n", inFile.getAbsolutePath()), e);
        } catch (IOException e) {
            // A non-GZIP inFile fails while the GZIPInputStream constructor reads the header. That
            // ZipException is an IOException and ends here, not in the branch above.
            throw new DataArchiveException(String.format("解压缩文件【%s】到【%s】失败, 详情:\n", inFile.getAbsolutePath(), outFile.getAbsolutePath()), e);
        }
    }
}
