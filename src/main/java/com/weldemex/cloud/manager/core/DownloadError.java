/*
 * Pairs the ResourceTask whose download failed with the exception behind it;
 * OtherResourceStatusListener builds one when a download ends neither completed nor cancelled.
 */
package com.weldemex.cloud.manager.core;

import com.weldemex.cloud.manager.ResourceTask;

/**
 * 下载错误: 出错的任务及原因
 */
public class DownloadError {
    public ResourceTask task;
    public Exception cause;

    public DownloadError(ResourceTask task, Exception cause) {
        this.task = task;
        this.cause = cause;
    }

    public ResourceTask getTask() {
        return task;
    }

    public Exception getCause() {
        return cause;
    }
}
