/*
 * Reads and writes whole files as UTF-8 text or as bytes, reporting failure as null or false
 * rather than throwing; the string methods delegate to the byte methods.
 */
package com.weldemex.cloud.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileIOUtils {

    /**
     * 以UTF-8读取文件, 文件不存在或读取失败时返回null
     */
    public static String readFile2String(File file) {
        byte[] bytes = readFile2Bytes(file);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 读取文件的原始字节, 文件不存在或读取失败时返回null
     */
    public static byte[] readFile2Bytes(File file) {
        // A directory or a missing file gives null without attempting a read.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 以UTF-8写入文件, 覆盖原有内容
     */
    public static boolean writeFileFromString(File file, String content) {
        // A null content throws NullPointerException here, before any file is created.
        return writeFileFromBytes(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 写入原始字节, 覆盖原有内容
     */
    public static boolean writeFileFromBytes(File file, byte[] content) {
        // Creates missing parents and an empty file first, and fails when the path exists as a
        // directory.
        if (!FileUtils.createOrExistsFile(file)) {
            return false;
        }
        try {
            // Files.write truncates an existing file, so shorter content leaves none of the old
            // bytes.
            Files.write(file.toPath(), content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
