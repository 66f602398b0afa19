/*
 * Defines the operations a download backend offers for ResourceTask items: queueing with a
 * ResourceListener for callbacks, cancelling, deleting, status lookup and the storage directory.
 * Every method except getAllM3U8DownloadInfoByResNo has a no-op or fixed default, so an
 * implementation overrides only what it supports.
 */
package com.weldemex.cloud.manager.core.listener;

import androidx.annotation.NonNull;

import com.weldemex.cloud.manager.DownloadInfo;
import com.weldemex.cloud.manager.ResourceTask;
import com.liulishuo.okdownload.StatusUtil;

import java.io.File;
import java.util.HashMap;

public interface ProxyListener {
    /**
     * 添加到等待队列, 不会立即执行
     */
    default void enqueue(ResourceTask task, ResourceListener resourceListener) {
    }

    default void enqueue(ResourceTask[] tasks, ResourceListener resourceListener) {
    }

    /**
     * 取消该任务
     */
    default void cancel(ResourceTask task) {
    }

    /**
     * 取消队列中所有任务
     */
    default void cancel(ResourceTask[] tasks) {
    }

    /**
     * 删除文件和相关信息
     */
    default int delete(final ResourceTask task) {
        return 0;
    }

    default void delete(ResourceTask[] tasks) {
    }

    /**
     * 取得该任务的当前状态
     */
    @NonNull
    default DownloadInfo getStatus(final ResourceTask task) {
        // By default both counters are zero and the status is NONE, so callers get a non-null
        // value even for tasks nobody tracks.
        return new DownloadInfo(0L, 0L, DownloadInfo.Status.NONE);
    }

    /**
     * 下载的文件应该保存在此目录
     */
    default File getDownloadParentFile() {
        // The default is null, so callers that build paths from this must handle null.
        return null;
    }

    /**
     * 取得该所有任务的状态
     */
    HashMap<String, DownloadInfo> getAllM3U8DownloadInfoByResNo(String[] resNos);

    /**
     * 清空所有下载项
     */
    default void deleteAll() {
    }

    /**
     * 状态包装
     */
    default DownloadInfo.Status wrapperStatus(StatusUtil.Status status) {
        switch (status) {
            case PENDING:return DownloadInfo.Status.PENDING;
            case RUNNING:return DownloadInfo.Status.RUNNING;
            case COMPLETED:return DownloadInfo.Status.COMPLETED;
            // IDLE and UNKNOWN both map to IDLE; any other okdownload status falls through to
            // NONE.
            case IDLE:
            case UNKNOWN:
                return DownloadInfo.Status.IDLE;
            default:return DownloadInfo.Status.NONE;
        }
    }
}
