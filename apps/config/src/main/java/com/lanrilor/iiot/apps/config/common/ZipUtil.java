package com.lanrilor.iiot.apps.config.common;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 带密码的 zip 压缩
 */
public class ZipUtil {

    /**
     * 压缩目录
     */
    public static void packageZip(String catalog, String zipPath, String password) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray())) {
            zipFile.addFolder(new File(catalog), parameters());
        }
    }

    /**
     * 压缩文件列表，目录连同其内容一起压缩
     */
    public static void packageZip(List<File> files, String zipPath, String password) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray())) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zipFile.addFolder(file, parameters());
                } else {
                    zipFile.addFile(file, parameters());
                }
            }
        }
    }

    private static ZipParameters parameters() {
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        return parameters;
    }
}
