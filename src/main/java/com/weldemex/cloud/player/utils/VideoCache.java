/*
 * Keeps one process-wide media cache for the player in a "resource-player-cache" folder under the
 * app's cache directory, falling back to its files directory. The cache and its database provider
 * are built lazily and shared; every method is synchronized on the class, so building and clearing
 * do not interleave.
 */
package com.weldemex.cloud.player.utils;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class VideoCache {

    public static SimpleCache sDownloadCache;
    public static File downloadDirectory;
    public static ExoDatabaseProvider sExoDatabaseProvider;

    public static synchronized SimpleCache getInstance(Context context){
        // This local string shadows the static File field of the same name.
        String downloadDirectory = getDownloadDirectory(context).getAbsolutePath();

        if (sDownloadCache == null) {
            String filePath =downloadDirectory+File.separator+"resource-player-cache";
            // If another cache instance holds the folder lock, no cache is built and null is
            // returned until the lock is freed.
            if (!SimpleCache.isCacheFolderLocked(new File(filePath))){
                // The evictor drops least recently used content once the cache exceeds 20 × 1024 ×
                // 1024 = 20,971,520 bytes.
                sDownloadCache = new SimpleCache(new File(filePath),
                        new LeastRecentlyUsedCacheEvictor(20L * 1024 * 1024), getDatabaseProvider(context));
            }
        }
        return sDownloadCache;
    }

    public static synchronized void clear(Context context){
        String downloadDirectory = getDownloadDirectory(context).getAbsolutePath();
        String filePath =downloadDirectory+File.separator+"resource-player-cache";
        if (sDownloadCache != null ){
            // The cache in use is released first, so the next getInstance builds a new one.
            sDownloadCache.release();
            sDownloadCache = null;
            // The folder is deleted only after release, since deleting needs the folder unlocked.
            SimpleCache.delete(new File(filePath), getDatabaseProvider(context));
        }
    }

    public static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (sExoDatabaseProvider == null) {
            sExoDatabaseProvider = new ExoDatabaseProvider(context);
        }
        return sExoDatabaseProvider;
    }

    public static synchronized File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            // 通常存储在设备内部，路径如/data/data/your_package_name/cache
            downloadDirectory = context.getCacheDir();
            if (downloadDirectory == null) {
                // 缓存目录不可用时，改用应用内部文件目录
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }
}
