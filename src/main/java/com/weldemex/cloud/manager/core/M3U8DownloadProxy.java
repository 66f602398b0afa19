/*
 * Downloads an M3U8 playlist resource into its own folder and reports progress to a
 * ResourceListener. enqueue fetches the playlist, stores its record and calls startDownload.
 * startDownload writes the key files, feeds the segments to okdownload one at a time from a 200 ms
 * polling loop, and fetches the subtitles, which it converts through WebvttParser. cancel only
 * writes the pause status into the stored record, and the loop stops when it reads it. getStatus
 * combines that record with okdownload's per-task status. The shared mResourceFileDirectory field
 * must name the resource's folder before keys, segments or status are handled.
 */
package com.weldemex.cloud.manager.core;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weldemex.cloud.core.biz.CommonService;
import com.weldemex.cloud.core.biz.CommonServiceImpl;
import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.http.SubscriberProcessor;
import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.FileUtils;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.core.utils.WebvttParser;
import com.weldemex.cloud.manager.DownloadInfo;
import com.weldemex.cloud.manager.DownloadStatusUtils;
import com.weldemex.cloud.manager.M3U8ResourceStatusListener;
import com.weldemex.cloud.manager.ResourceTask;
import com.weldemex.cloud.manager.core.listener.ProxyListener;
import com.weldemex.cloud.manager.core.listener.ResourceListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class M3U8DownloadProxy implements ProxyListener {

    public M3U8FileService mM3U8FileService;
    public CommonService   mCommonService;
    /**
     * Folder of the resource handled most recently. startDownload and getStatus both reset it
     * through initResourceDirectory, so every resource this instance serves shares it.
     */
    public File            mResourceFileDirectory;
    public boolean mIsCancel;
    /**
     * Each resource's current polling loop. A loop ends once its resource has started a newer
     * one, as after a cancel and an enqueue that came before the old loop saw the pause.
     */
    private static final Map<String, Object> sPollings = new ConcurrentHashMap<>();

    /**
     * The services are built only after the parent download directory exists. Otherwise
     * construction fails with a RuntimeException, which also makes DownloadProxyFactory.create
     * throw.
     */
    public M3U8DownloadProxy() {
        if (FileUtils.createOrExistsDir(getDownloadParentFile())) {
            mM3U8FileService = new M3U8FileServiceImpl();
            mCommonService = new CommonServiceImpl();
        } else {
            throw new RuntimeException("can not create resource download file!");
        }
    }

    /**
     * Resource folder path, made of the parent download directory plus the resource number; number
     * 42 gives <parent>/42. The segment listing, the subtitle folder and delete all go through
     * this path.
     */
    private String getResourceFilePath(String resourceNo) {
        return getDownloadParentFile().getAbsolutePath() + "/" + resourceNo;
    }

    @Override
    public void enqueue(ResourceTask resourceTask, final ResourceListener resourceListener) {
        // 判断本地M3U8资源是否已下载完毕，是则直接回调
        final M3U8Resource existedM3U8Resource = mM3U8FileService.getM3U8Resource(resourceTask.getNo());
        // A finished record ends the task at once: there is no playlist request and no segment
        // work, and taskEnd is the only callback.
        if (mM3U8FileService.isComplete(existedM3U8Resource)) {
            resourceListener.taskEnd(resourceTask);
        } else {
            mM3U8FileService.getM3U8FileContent(resourceTask.getNo(), resourceTask.getToken(),
                    resourceTask.getSSL(), resourceTask.getResourceDefinition())
                    .subscribe(new SubscriberProcessor<M3U8Resource>() {
                        @Override
                        public void onNext(final M3U8Resource m3U8Resource) {
                            // Copies the stored offset into the freshly fetched resource before
                            // insert, so the progress already recorded is kept.
                            if (existedM3U8Resource != null) {
                                m3U8Resource.setDownloadOffset(existedM3U8Resource.getDownloadOffset());
                            }
                            mM3U8FileService.insert(m3U8Resource);
                            // startDownload only starts asynchronous requests and the polling
                            // loop, so onNext returns before any file is written.
                            startDownload(resourceTask, m3U8Resource, resourceListener);
                        }
                    });
        }
    }


    @Override
    public void enqueue(ResourceTask[] tasks, ResourceListener resourceListener) {

    }

    /**
     * M3U8资源下载
     */
    private void startDownload(ResourceTask resourceTask,
                               M3U8Resource m3U8Resource,
                               ResourceListener resourceListener) {
        // Status 6 is stored before any work starts. cancel later overwrites it with 5, which the
        // segment loop checks.
        m3U8Resource.setStatus(6);
        mM3U8FileService.update(m3U8Resource);
        // Must run before the key and segment steps, because both read mResourceFileDirectory.
        initResourceDirectory(resourceTask.getNo());
        downloadM3U8Keys(m3U8Resource);
        downloadM3U8Segments(resourceTask, m3U8Resource, resourceListener);
        // Subtitles are optional, and a null or empty list skips them. The stored offset is
        // multiplied by 1000 before it reaches the parser.
        if (m3U8Resource.getSubtitleUrls() != null && m3U8Resource.getSubtitleUrls().size() > 0) {
            downloadM3U8Subtitles(resourceTask.getNo(), m3U8Resource.getSubtitleUrls(), m3U8Resource.getSubtitleOffset() * 1000);
        }
    }

    /**
     * 下载M3U8 key文件
     * <p>
     * keyUrls 该M3U8中需要本地化的key文件
     */
    private void downloadM3U8Keys(M3U8Resource m3U8Resource) {
        // Each key URL gets its own request and its own subscription. The responses come later,
        // so they are saved in this resource's folder even if another resource has set the field.
        final File keyDirectory = mResourceFileDirectory;
        for (final String keyUrl : m3U8Resource.getKeyUrls()) {
            mCommonService.getBytes(keyUrl).subscribe(new SubscriberProcessor<byte[]>() {
                @Override
                public void onNext(byte[] keyContent) {
                    String fileName = "";
                    // The name is the text between resNo= and the last &token= in the url, so
                    // ...?resNo=ab12&token=x gives ab12. A url without this pattern leaves the
                    // name empty, which throws below.
                    Matcher matcher = Pattern.compile("resNo=([^>]+)&token=", Pattern.DOTALL).matcher(keyUrl);
                    if (matcher.find()) {
                        fileName = matcher.group(1);
                    }
                    if (!TextUtils.isEmpty(fileName)) {
                        File keyFile = new File(keyDirectory, fileName);
                        // The canonical path must lie strictly under the folder. A name such as
                        // ../x, which resolves outside it, throws instead of writing.
                        if (!isInsideDirectory(keyDirectory, keyFile)) {
                            throw new RuntimeException("invalid key filename!");
                        }
                        FileIOUtils.writeFileFromBytes(keyFile, keyContent);
                    } else {
                        throw new RuntimeException("key filename can not null!");
                    }
                }
            });
        }
    }

    /**
     * 下载M3U8 ts文件
     * <p>
     * segmentUrls 该M3U8中需要本地化的ts文件
     */
    private void downloadM3U8Segments(final ResourceTask resourceTask, final M3U8Resource m3U8Resource, final ResourceListener resourceListener) {
        // One task per segment url, tagged 1, 2, 3 in playlist order, each writing into the
        // resource folder.
        final ArrayList<DownloadTask> downloadTasks = new ArrayList<>(m3U8Resource.getSegmentUrls().size());
        // Listing of the files already in the resource folder, taken once here. Later ticks
        // compare against this snapshot, not against the live folder. It is null when the folder
        // cannot be listed.
        final String[] downloadedFiles = FileUtils.getFileByPath(getResourceFilePath(resourceTask.getNo())).list();
        int index = 1;
        for (String url : m3U8Resource.getSegmentUrls()) {
            DownloadTask downloadTask = downloadTaskBuild(url, mResourceFileDirectory);
            downloadTask.setTag(index++);
            downloadTasks.add(downloadTask);
        }

        // When the status helper reports RUNNING or PENDING, no loop is started. Instead, each
        // segment that the dispatcher already holds gets a new listener for this caller, with
        // assist-model recovery turned on. Segments the dispatcher does not hold are left alone.
        final DownloadInfo downloadInfo = DownloadStatusUtils.getStatus(resourceTask);
        if (downloadInfo.getStatus() == DownloadInfo.Status.RUNNING
            || downloadInfo.getStatus() == DownloadInfo.Status.PENDING) {
            resourceListener.taskStart(resourceTask);
            resourceListener.infoReady(resourceTask, downloadTasks.size());
            for (DownloadTask downloadTask : downloadTasks) {
                M3U8ResourceStatusListener statusListener = new M3U8ResourceStatusListener(resourceListener, resourceTask);
                DownloadTask sameTask = OkDownload.with().downloadDispatcher().findSameTask(downloadTask);
                if (sameTask != null) {
                    statusListener.setAlwaysRecoverAssistModelIfNotSet(true);
                    sameTask.replaceListener(statusListener);
                }
            }
        } else {
            resourceListener.taskStart(resourceTask);
            resourceListener.infoReady(resourceTask, downloadTasks.size());

            // A one-element array, so the callbacks below can change the index.
            final int[] currentIndex = new int[1];
            currentIndex[0] = 0;
            if (downloadedFiles != null) {
                // Work resumes at the index from getDownloadStartIndex, and segments before it are
                // not checked again.
                currentIndex[0] = getDownloadStartIndex(downloadedFiles);
            }

            // Polls every 200 ms. Each tick rereads the stored status and advances at most one
            // segment, so segments download strictly one after another. Once the index has passed
            // every segment, or a newer loop has started, polling ends before another tick reads
            // the record.
            final Object polling = new Object();
            sPollings.put(resourceTask.getNo(), polling);
            Observable.interval(200, TimeUnit.MILLISECONDS)
                    .takeWhile(new Func1<Long, Boolean>() {
                        @Override
                        public Boolean call(Long aLong) {
                            return sPollings.get(resourceTask.getNo()) == polling
                                    && currentIndex[0] < downloadTasks.size();
                        }
                    })
                    .flatMap(new Func1<Long, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(Long aLong) {
                            return Observable.create(new Observable.OnSubscribe<Boolean>() {
                                @Override
                                public void call(Subscriber<? super Boolean> subscriber) {
                                    // The record is read again on every tick, so a cancel is seen
                                    // within one tick.
                                    final M3U8Resource m3u8 = mM3U8FileService.getM3U8Resource(resourceTask.getNo());
                                    boolean isCancel = false;
                                    if (m3u8 != null) {
                                        // 5 为暂停状态
                                        isCancel = m3u8.getStatus() == 5;
                                    }
                                    subscriber.onNext(isCancel);
                                    subscriber.onCompleted();
                                }
                            });
                        }
                    })
                    .takeWhile(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean isCancel) {
                            // Stops on pause (status 5). The index was checked before the
                            // read, and only a tick's own action advances it.
                            return !isCancel;
                        }
                    })
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean isCancel) {
                            if (downloadTasks.get(currentIndex[0]) != null) {
                                Log.i("maihe", "is run download task, total:" +downloadTasks.size() + ", current:" + currentIndex[0]);
                                final DownloadTask downloadTask = downloadTasks.get(currentIndex[0]);
                                StatusUtil.Status status = StatusUtil.getStatus(downloadTasks.get(currentIndex[0]));
                                // A file already present at start counts as done when the library
                                // has no record of it. One with a record (IDLE) is resumed.
                                if (status == StatusUtil.Status.UNKNOWN
                                        && isFileDownloaded(downloadedFiles, downloadTask.getUrl())) {
                                    status = StatusUtil.Status.COMPLETED;
                                }
                                Log.i("maihe-status", status.name() + "");

                                final M3U8ResourceStatusListener statusListener = new M3U8ResourceStatusListener(resourceListener, resourceTask);
                                // UNKNOWN or IDLE starts the segment without advancing the index.
                                // Later ticks see it running and do nothing until it is COMPLETED,
                                // and only then move on. Any other status, such as RUNNING, leaves
                                // the tick idle.
                                if (status == StatusUtil.Status.UNKNOWN
                                        || status == StatusUtil.Status.IDLE) {
                                        downloadTask.enqueue(statusListener);
                                } else if (status == StatusUtil.Status.COMPLETED) {
                                    // Reports the finished segment through blockEnd, with the
                                    // 0-based index and a BlockInfo of (index, total), before the
                                    // index moves on.
                                    statusListener.blockEnd(downloadTask, currentIndex[0], new BlockInfo(currentIndex[0], downloadTasks.size()), new SpeedCalculator());
                                    downloadTask.cancel();
                                    // 单独完成一个任务时，需要通知外部
                                    currentIndex[0]++;
                                }

                                // 全部完成任务时通知外部
                                if (currentIndex[0] == downloadTasks.size()) {
                                    // A second blockEnd follows on the same tick, with the index
                                    // equal to the total, for example 10 of 10. The next tick's
                                    // first takeWhile then ends the loop.
                                    statusListener.blockEnd(downloadTask, currentIndex[0], new BlockInfo(currentIndex[0], downloadTasks.size()), new SpeedCalculator());
                                }
                            }
                            Log.i("maihe-iscancel", isCancel + "");
                        }
                    });
        }
    }

    /**
     * The file name is the url's last path part without its query, so .../p/seg_3_a.ts?t=1 gives
     * seg_3_a.ts. The result is false when the listing is null or empty, or lacks that exact name.
     */
    private boolean isFileDownloaded(String[] downloadedFiles, String downloadUrl) {
        String fileName = "";
        String[] strings = downloadUrl.split("/");
        if (strings != null && strings.length > 0) {
            String[] split = strings[strings.length - 1].split("\\?");
            if (split != null && split[0] != null) {
                fileName = split[0];
            }
        }
        return downloadedFiles != null && downloadedFiles.length > 0 && Arrays.asList(downloadedFiles).indexOf(fileName) >= 0;
    }

    private int getDownloadStartIndex(String[] downloadedFiles) {
        int index = 0;
        if (downloadedFiles != null) {
            // 找到第一个缺失的分片序号，从它的前一个分片开始下载
            List<String> fileLists = Arrays.asList(downloadedFiles);
            for (int i = 0; i < fileLists.size(); i++) {
                // Only indexes below the number of listed files are tried, and a match is any
                // listed name that contains seg_i_. Files seg_0_a, seg_1_b and seg_3_c give 1,
                // because seg_2_ is missing. If no index in range is missing, the result stays 0.
                if (!fileLists.toString().contains("seg_" + i + "_")) {
                    index = Math.max(i - 1, 0);
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 下载M3U8 字幕文件
     */
    private void downloadM3U8Subtitles(String resourceNo, List<PlayResource.Subtitle> subtitleUrls, final long nOffset) {
        // Subtitles go into a subtitles folder inside the resource folder. If it cannot be
        // created, this throws before any request is sent.
        final File fileDirectory = new File(getResourceFilePath(resourceNo) + "/" + "subtitles");
        if (!FileUtils.createOrExistsDir(fileDirectory)) {
            throw new RuntimeException("can not create subtitle directory!");
        }
        for (PlayResource.Subtitle subtitle : subtitleUrls) {
            final File subtitleFile = new File(fileDirectory.getAbsoluteFile().toString() + "/" + subtitle.getName());
            // Unlike a key name, a subtitle name that resolves outside the folder is skipped
            // without error, and the other subtitles continue.
            if (!isInsideDirectory(fileDirectory, subtitleFile)) {
                continue;
            }
            // The empty file is created before the request, so it exists even when no content ever
            // arrives.
            FileUtils.createOrExistsFile(subtitleFile);
            mCommonService.getUrl(subtitle.getUrl())
                    .observeOn(Schedulers.newThread())
                    .subscribe(new SubscriberProcessor<String>() {
                        @Override
                        public void onNext(String subtitleContent) {
                            // Parsing and writing run on a new thread, shifted by the offset
                            // computed in startDownload.
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(subtitleContent.getBytes());
                            subtitleContent = new WebvttParser().parse(inputStream, nOffset);
                            FileIOUtils.writeFileFromString(subtitleFile, subtitleContent);
                        }
                    });
        }
    }

    /**
     * True only for a path strictly below the folder after .. and links are resolved. The folder
     * itself gives false, and so does a sibling such as /a/bc for folder /a/b, and so does any
     * IOException.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 初始化资源保存的全路径
     */
    private void initResourceDirectory(String resourceNo) {
        // Overwrites the shared field every time, even when the folder already exists.
        mResourceFileDirectory = new File(getResourceFilePath(resourceNo));
        if (!mResourceFileDirectory.exists()) {
            FileUtils.createOrExistsDir(mResourceFileDirectory);
        }
    }

    /**
     * Each task uses one connection and reports progress at most every 100 ms. getM3U8TaskStatus
     * rebuilds its tasks through this same method, with the same folder, to query their status.
     */
    private DownloadTask downloadTaskBuild(String url, File file) {
        return new DownloadTask
                .Builder(url, file).setMinIntervalMillisCallbackProcess(100)
                .setConnectionCount(1)
                .build();
    }

    @Override
    public void cancel(ResourceTask resourceTask) {
        // Only the stored record changes. The polling loop reads status 5 on its next tick and
        // schedules no further segment, and a segment already handed to okdownload is not stopped
        // here. A resource without a record is only logged.
        final M3U8Resource m3u8 = mM3U8FileService.getM3U8Resource(resourceTask.getNo());
        if (m3u8 == null) {
            Log.d("flag--", "cancel: task is not exist ");
            return;
        }
        // 5 为暂停状态
        m3u8.setStatus(5);
        mM3U8FileService.update(m3u8);
    }

    @Override
    public void cancel(ResourceTask[] tasks) {

    }

    @Override
    public int delete(ResourceTask resourceTask) {
        try {
            // Files are removed only when a record was deleted, so a folder without a record stays
            // on disk. The result is the number of deleted rows, 0 when nothing matched, and -1
            // when any exception occurs.
            int deletedRows = mM3U8FileService.delete(resourceTask.getNo());
            if (deletedRows > 0) {
                FileUtils.delete(getResourceFilePath(resourceTask.getNo()));
            }
            return deletedRows;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void delete(ResourceTask[] tasks) {

    }

    @Override
    public HashMap<String, DownloadInfo> getAllM3U8DownloadInfoByResNo(String[] resNos) {
        HashMap<String, DownloadInfo> downloadInfoHashMap = new HashMap<>();
        // A null list gives an empty map. Each entry holds the stored offset and length with
        // status NONE, keyed by resource number, and a repeated number overwrites the earlier
        // entry.
        List<M3U8Resource> m3U8Resources = mM3U8FileService.getM3U8Resources(resNos);
        if (m3U8Resources == null) {
            return downloadInfoHashMap;
        }

        for (M3U8Resource m3U8Resource : m3U8Resources) {
            DownloadInfo downloadInfo = new DownloadInfo(m3U8Resource.getDownloadOffset(), m3U8Resource.getDownloadLength(), DownloadInfo.Status.NONE);
            downloadInfoHashMap.put(m3U8Resource.getNo(), downloadInfo);
        }
        return downloadInfoHashMap;
    }

    @Override
    public @NonNull
    DownloadInfo getStatus(ResourceTask resourceTask) {
        // Resets the shared folder field that getM3U8TaskStatus reads, and creates the folder even
        // when no record exists.
        initResourceDirectory(resourceTask.getNo());
        final M3U8Resource m3U8Resource = mM3U8FileService.getM3U8Resource(resourceTask.getNo());
        if (m3U8Resource == null) {
            return new DownloadInfo(0, 0, DownloadInfo.Status.NONE);
        }
        DownloadInfo downloadInfo = new DownloadInfo(m3U8Resource.getDownloadOffset(), m3U8Resource.getDownloadLength(), wrapperStatus(getM3U8TaskStatus(m3U8Resource)));
        return downloadInfo;
    }

    private StatusUtil.Status getM3U8TaskStatus(M3U8Resource m3U8Resource) {
        // A complete record counts as COMPLETED without asking okdownload.
        if (mM3U8FileService.isComplete(m3U8Resource)) {
            return StatusUtil.Status.COMPLETED;
        }

        StatusUtil.Status status = StatusUtil.Status.UNKNOWN;
        // Segments come from the stored playlist text and are checked in order, and the first IDLE
        // or RUNNING one decides. Otherwise the last segment's status is returned, so COMPLETED,
        // COMPLETED, UNKNOWN gives UNKNOWN. An empty playlist also gives UNKNOWN.
        for (String url : mM3U8FileService.parseM3U8Elements(m3U8Resource.getContent()).getSegmentUrls()) {
            status = StatusUtil.getStatus(downloadTaskBuild(url, mResourceFileDirectory));
            if (status == StatusUtil.Status.IDLE ||
                    status == StatusUtil.Status.RUNNING) {
                break;
            }
        }
        return status;
    }

    @Override
    public File getDownloadParentFile() {
        // Parent of every resource folder. The constructor creates it.
        return Utils.getDownloadDirectory(1);
    }

}
