package com.lanrilor.iiot.apps.edgeproject.common;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;

/**
 * 带密码的 zip 压缩与解压
 */
public class ZipUtil {

    /**
     * 解压全部文件
     */
    public static void unzipAll(String zipPath, String destPath, String password) throws IOException {
        // A null password throws NullPointerException on toCharArray. The try-with-resources block
        // closes the zip file even when extraction fails.
        try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray())) {
            zipFile.extractAll(destPath);
        }
    }

    /**
     * 压缩目录，目录连同其内容一起压缩
     */
    public static void packageZip(File folder, String zipPath, String password) throws IOException {
        // Every entry is encrypted with ZIP_STANDARD under the given password. addFolder puts the
        // folder itself in the archive as the top-level entry.
        try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray())) {
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            zipFile.addFolder(folder, parameters);
        }
    }
}
