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
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 以UTF-8写入文件, 覆盖原有内容
     */
    public static boolean writeFileFromString(File file, String content) {
        if (!FileUtils.createOrExistsFile(file)) {
            return false;
        }
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
