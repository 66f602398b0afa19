package com.weldemex.cloud.manager.core;

import com.weldemex.cloud.core.utils.FileUtils;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.manager.DownloadInfo;
import com.weldemex.cloud.manager.OtherResourceStatusListener;
import com.weldemex.cloud.manager.OtherResourcesStatusListener;
import com.weldemex.cloud.manager.ResourceTask;
import com.weldemex.cloud.manager.core.listener.ProxyListener;
import com.weldemex.cloud.manager.core.listener.ResourceListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;

import java.io.File;
import java.util.HashMap;

/**
 * 普通文件下载
 */
public class OtherDownloadProxy implements ProxyListener {

    /**
     * Throws if the shared download directory cannot be created.
     */
    public OtherDownloadProxy() {
        if (!FileUtils.createOrExistsDir(getDownloadParentFile())) {
            throw new RuntimeException("can not create other download file!");
        }
    }

    /**
     * Every file goes straight into the shared directory. A task rebuilt from the same url matches
     * the earlier one, and status, cancel and enqueue all rely on that. One connection per file,
     * as for segments: okdownload 1.0.7 stops flushing a file split into blocks once one block has
     * closed (it reads its stream map past the end, which throws on Android 10 and later), and
     * the download never ends.
     */
    private DownloadTask downloadTaskBuild(String url) {
        return new DownloadTask
                .Builder(url, getDownloadParentFile())
                .setMinIntervalMillisCallbackProcess(100)
                .setConnectionCount(1).build();
    }

    @Override
    public void enqueue(ResourceTask resourceTask, ResourceListener resourceListener) {
        DownloadTask downloadTask = downloadTaskBuild(resourceTask.getUrl());
        StatusUtil.Status status = StatusUtil.getStatus(downloadTask);
        DownloadListener4WithSpeed otherResourceStatusListener = new OtherResourceStatusListener(resourceListener, resourceTask);
        // A running download only has its listener replaced, so calling enqueue twice does not
        // start it twice.
        if (status == StatusUtil.Status.RUNNING) {
            DownloadTask sameTask = OkDownload.with().downloadDispatcher().findSameTask(downloadTask);
            if (sameTask != null) {
                otherResourceStatusListener.setAlwaysRecoverAssistModelIfNotSet(true);
                sameTask.replaceListener(otherResourceStatusListener);
            }
        } else {
            downloadTask.enqueue(otherResourceStatusListener);
        }
    }

    @Override
    public void enqueue(ResourceTask[] resourceTasks, ResourceListener resourceListener) {
        DownloadTask[] downloadTasks = new DownloadTask[resourceTasks.length];
        HashMap<String, ResourceTask> resourceMap = new HashMap<>();
        for (int i = 0; i < resourceTasks.length; i++) {
            downloadTasks[i] = downloadTaskBuild(resourceTasks[i].getUrl());
            // The tag is the resource number, so the batch listener can map callbacks back through
            // resourceMap. If a number repeats, only the last task stays in the map.
            downloadTasks[i].setTag(resourceTasks[i].getNo());
            resourceMap.put(resourceTasks[i].getNo(), resourceTasks[i]);
        }
        DownloadTask.enqueue(downloadTasks, new OtherResourcesStatusListener(resourceListener, resourceMap));
    }

    @Override
    public void cancel(ResourceTask resourceTask) {
        // Cancels through a task rebuilt from the same url.
        DownloadTask downloadTask = downloadTaskBuild(resourceTask.getUrl());
        downloadTask.cancel();
    }

    @Override
    public void cancel(ResourceTask[] resourceTasks) {
        DownloadTask[] downloadTasks = new DownloadTask[resourceTasks.length];
        for (int i = 0; i < resourceTasks.length; i++) {
            downloadTasks[i] = downloadTaskBuild(resourceTasks[i].getUrl());
        }
        DownloadTask.cancel(downloadTasks);
    }

    @Override
    public int delete(ResourceTask resourceTask) {
        return 0;
    }

    @Override
    public void delete(ResourceTask[] resourceTasks) {
        // TODO 暂不处理
    }

    @Override
    public DownloadInfo getStatus(ResourceTask resourceTask) {
        DownloadTask downloadTask = downloadTaskBuild(resourceTask.getUrl());
        StatusUtil.Status status = StatusUtil.getStatus(downloadTask);

        // A completed download reports 0 of 0 rather than a percentage.
        if (status.equals(StatusUtil.Status.COMPLETED)) {
            return new DownloadInfo(0, 0, DownloadInfo.Status.COMPLETED);
        }

        // The live record, read only through its totals: they take a snapshot of the blocks, which
        // a running download may be laying out, where a copy of the record would throw.
        BreakpointInfo info = downloadTask.getInfo();
        if (info == null) {
            return new DownloadInfo(0, 0, DownloadInfo.Status.NONE);
        }

        // The offset becomes a percentage with the total fixed at 100. For example, 512 of 2048
        // bytes gives 25, and integer division rounds down. Before the connection gives the
        // length (a total of 0), it is 0.
        long offset = info.getTotalLength() > 0 ? (info.getTotalOffset() * 100 / info.getTotalLength()) : 0;
        return new DownloadInfo(offset, 100, wrapperStatus(status));
    }

    @Override
    public File getDownloadParentFile() {
        return Utils.getDownloadDirectory(2);
    }

    @Override
    public HashMap<String, DownloadInfo> getAllM3U8DownloadInfoByResNo(String[] resNos) {
        return null;
    }
}
