/*
 * Gets a task's DownloadInfo from the proxy that DownloadProxyFactory creates for that task.
 */
package com.weldemex.cloud.manager;

import com.weldemex.cloud.manager.core.DownloadProxyFactory;

public class DownloadStatusUtils {

    /**
     * 由任务对应的代理取得状态
     */
    public static DownloadInfo getStatus(ResourceTask resourceTask) {
        return DownloadProxyFactory.create(resourceTask).getStatus(resourceTask);
    }
}
