/*
 * Turns the segment progress of a playlist download into stored progress and ResourceListener
 * callbacks. Each counted blockEnd reloads the resource's record, writes the new offset and length
 * back, and reports the percentage, and the last segment also reports the task's end. Connection,
 * byte progress and speed callbacks do nothing, and taskEnd reports only failures.
 */
package com.weldemex.cloud.manager;

import androidx.annotation.NonNull;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.manager.core.DownloadError;
import com.weldemex.cloud.manager.core.listener.ResourceListener;

import java.util.List;
import java.util.Map;

/**
 * Counts a playlist resource's segments. M3U8DownloadProxy reports a finished segment as
 * blockEnd with BlockInfo(done, count); okdownload's own blockEnd of a segment's byte block is
 * told apart because its BlockInfo is the one in the task's breakpoint info.
 */
public class M3U8ResourceStatusListener extends DownloadListener4WithSpeed {
    public ResourceListener resourceListener;
    public ResourceTask resourceTask;
    public M3U8FileService m3U8FileService = new M3U8FileServiceImpl();

    public M3U8ResourceStatusListener(ResourceListener resourceListener, ResourceTask resourceTask) {
        this.resourceListener = resourceListener;
        this.resourceTask = resourceTask;
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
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
    }

    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
    }

    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {
        BreakpointInfo breakpointInfo = task.getInfo();
        // This is an identity comparison: okdownload's own block end passes the BlockInfo held in
        // the breakpoint info, while a segment report carries a separate object, so only segment
        // reports get past this check.
        if (breakpointInfo != null && blockIndex < breakpointInfo.getBlockCount()
                && breakpointInfo.getBlock(blockIndex) == info) {
            return;
        }
        // In a segment report, the start offset holds the count of finished segments and the
        // content length holds the total; both are cast to int.
        int offset = (int) info.getStartOffset();
        int length = (int) info.getContentLength();
        // The record is reloaded so the update writes its other columns as they are stored;
        // without a record, only the listener is told.
        M3U8Resource m3U8Resource = m3U8FileService.getM3U8Resource(resourceTask.getNo());
        if (m3U8Resource != null) {
            m3U8Resource.setDownloadOffset(offset);
            m3U8Resource.setDownloadLength(length);
            m3U8FileService.update(m3U8Resource);
        }
        // The percentage comes from the counts, so 30 of 120 gives 25 with the text 30/120; long
        // arithmetic keeps offset * 100 from overflowing int.
        resourceListener.progress(resourceTask, length > 0 ? offset * 100L / length : 0, offset + "/" + length);
        // When the finished count reaches the total, the listener is told the task has ended.
        if (offset == length) {
            resourceListener.taskEnd(resourceTask);
        }
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        // Completed and canceled ends are not reported here; any other cause reaches onError along
        // with the underlying exception.
        if (cause != EndCause.COMPLETED && cause != EndCause.CANCELED) {
            resourceListener.onError(new DownloadError(resourceTask, realCause));
        }
    }
}
