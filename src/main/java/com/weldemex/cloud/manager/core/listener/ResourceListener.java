/*
 * Callbacks passed to ProxyListener.enqueue for a ResourceTask's lifecycle: start, info ready,
 * progress, end and errors. Every method defaults to a no-op, so a listener overrides only the
 * events it needs.
 */
package com.weldemex.cloud.manager.core.listener;

import com.weldemex.cloud.manager.ResourceTask;
import com.weldemex.cloud.manager.core.DownloadError;

public interface ResourceListener {
    /**
     * 任务开始执行
     */
    default void taskStart(final ResourceTask task) {
    }

    /**
     * m3u8等任务,将长度转换成分片数量时提供消息
     */
    default void infoReady(final ResourceTask task, long total) {
    }

    /**
     * 任务下载进度
     */
    default void progress(final ResourceTask task, long persent, String message) {
    }

    /**
     * 任务结束
     */
    default void taskEnd(final ResourceTask task) {
    }

    /**
     * 任务错误事件
     */
    default void onError(final DownloadError error) {
    }
}
