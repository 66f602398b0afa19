/*
 * File system helpers that report their outcome as a boolean rather than throwing: creating
 * directories and files along with their parents, and deleting recursively.
 */
package com.weldemex.cloud.core.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * 目录存在或创建成功时返回true
     */
    public static boolean createOrExistsDir(File file) {
        // An existing path that is not a directory returns false; mkdirs creates any missing
        // parents.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * 文件存在或创建成功时返回true
     */
    public static boolean createOrExistsFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            // An existing directory at the file's path counts as failure.
            return file.isFile();
        }
        if (!createOrExistsDir(file.getParentFile())) {
            return false;
        }
        try {
            // createNewFile returns false if another writer created the file in between.
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean delete(String filePath) {
        return delete(getFileByPath(filePath));
    }

    /**
     * 删除文件或目录(含其内容), 不存在时返回true
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        // listFiles gives null for a plain file or a missing path, which stops the recursion; a
        // child that fails to delete makes the parent's delete fail too.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }

    public static File getFileByPath(String filePath) {
        // A null or blank path gives null, which delete(File) turns into false.
        return filePath == null || filePath.trim().isEmpty() ? null : new File(filePath);
    }
}
