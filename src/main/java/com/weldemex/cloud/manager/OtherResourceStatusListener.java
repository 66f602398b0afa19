package com.weldemex.cloud.manager;

import androidx.annotation.NonNull;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.weldemex.cloud.manager.core.DownloadError;
import com.weldemex.cloud.manager.core.listener.ResourceListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands a plain file's download events to a ResourceListener: total bytes on infoReady, progress
 * in percent, and a cancelled download ends without a callback.
 */
public class OtherResourceStatusListener extends DownloadListener4WithSpeed {
    public ResourceListener resourceListener;
    public ResourceTask resourceTask;
    /**
     * Per download task id: the offset that okdownload's model copied on infoReady, which a download
     * from the beginning counts its progress from (a batch shares one listener).
     */
    public HashMap<Integer, Long> startOffsets = new HashMap<>();

    public OtherResourceStatusListener(ResourceListener resourceListener, ResourceTask resourceTask) {
        this.resourceListener = resourceListener;
        this.resourceTask = resourceTask;
    }

    /**
     * The ResourceTask that a download belongs to.
     */
    public ResourceTask getResourceTask(DownloadTask task) {
        return resourceTask;
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        resourceListener.taskStart(getResourceTask(task));
    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
    }

    @Override
    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint,
                          @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        // The model copies the breakpoint when this runs on the main thread, and bytes synced by
        // then are counted again by progress; a resumed download counts from its breakpoint.
        startOffsets.put(task.getId(), fromBreakpoint ? 0 : model.getCurrentOffset());
        resourceListener.infoReady(getResourceTask(task), info.getTotalLength());
    }

    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
        // The percent follows the bytes received, not the breakpoint, which is persisted at intervals.
        Long start = startOffsets.get(task.getId());
        long received = currentOffset - (start == null ? 0 : start);
        BreakpointInfo info = task.getInfo();
        long total = info == null ? 0 : info.getTotalLength();
        resourceListener.progress(getResourceTask(task), total > 0 ? received * 100 / total : 0,
                taskSpeed.speed());
    }

    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        if (cause == EndCause.COMPLETED) {
            resourceListener.taskEnd(getResourceTask(task));
        } else if (cause != EndCause.CANCELED) {
            resourceListener.onError(new DownloadError(getResourceTask(task), realCause));
        }
    }
}
