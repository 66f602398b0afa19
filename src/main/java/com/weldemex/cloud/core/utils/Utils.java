package com.weldemex.cloud.core.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class Utils {

    /**
     * 下载根目录, 位于外部存储
     */
    public static File getDownloadDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "weldemex-cloud");
    }

    /**
     * 1 为m3u8资源目录, 2 为普通文件目录
     */
    public static File getDownloadDirectory(int type) {
        return new File(getDownloadDirectory(), type == 1 ? "m3u8" : "files");
    }

    /**
     * 1 for a url whose path ends in .m3u8, 2 for another file, 0 for a url without a path.
     */
    public static int inferDownloadType(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null) {
            return 0;
        }
        return fileName.toLowerCase().endsWith(".m3u8") ? 1 : 2;
    }
}
