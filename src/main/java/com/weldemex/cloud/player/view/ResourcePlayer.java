/*
 * Plays one resource inside a FrameLayout, picking the path in load(): a local URI, a fully
 * downloaded playlist served by a shared local HTTP server, or a fetched resource that is a video,
 * an audio track or a web document. Video and audio share one lazily created ExoPlayerView child,
 * documents use a JsWebView, and release() tears down both. Video listeners are wrapped in
 * PlayerListenerProxy, which adds the watermark and fingerprint overlays on the first ready state,
 * saves the position when playback ends and, on error 1025, releases, flips the saved encryption
 * mode and loads once more. Every play call reads the saved API version, so it must be stored
 * before playback starts. The public controls work in seconds, while switchPlaylist(),
 * switchDefinition() and release() with a media view read mPresenter, so load() must have run
 * first.
 */
package com.weldemex.cloud.player.view;

import app.offline.server.LocalHttpServer;
import app.offline.server.OfflineM3U8Handler;
import sdk.player.core.internal.server.OfflineServerManager;
import player.resource.PlayResourceLoader;
import player.view.ExoPlayerView;
import player.view.JsWebView;
import player.view.PlayUrlSubscriber;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.weldemex.cloud.core.biz.ResourceService;
import com.weldemex.cloud.core.biz.ResourceServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.core.http.SubscriberProcessor;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.player.R;
import com.weldemex.cloud.player.entity.PlayerParam;
import com.weldemex.cloud.player.entity.WatermarkLocation;
import com.weldemex.cloud.player.js.JsBridge;
import com.weldemex.cloud.player.js.action.JsPageChangeAction;
import com.weldemex.cloud.player.js.action.JsReadyAction;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.weldemex.cloud.player.utils.VideoCache;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Children are added lazily, so the watermark and fingerprint overlays are raised above the media
 * view with bringToFront() or added after it.
 */
public class ResourcePlayer extends FrameLayout {
    public ImageView ivWatermark;
    public TextView tvFingerprint;
    public ExoPlayerView mMediaPlayerView;
    public JsWebView mPagePlayerView;
    /**
     * True only while the single retry after a decoding error runs; release() clears it, and the
     * error handler sets it again after calling load().
     */
    public boolean isTryLoadResource;
    /**
     * Records whether this player holds one count in the shared offline server reference count, so
     * it is raised and lowered at most once per player.
     */
    public boolean isPlayOffline;

    public PlayResourceLoader mPresenter;
    public ResourceService mResourceService;

    /**
     * Timer of the running fingerprint cycle; a new cycle and release() both unsubscribe it.
     */
    public Subscription mSubscription;
    /**
     * While true, initVideoView() keeps the current ExoPlayer and skips initPlayer(), so a
     * playlist switch reuses it.
     */
    public boolean isSwitchPlaylist = false;
    public Context mContext;
    /**
     * Last parameters passed to load(), kept so the error retry can load the same resource again.
     */
    public PlayerParam mParam;

    public ResourcePlayer(@NonNull Context context) {
        this(context, null);
    }

    public ResourcePlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResourcePlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mResourceService = new ResourceServiceImpl();
        mContext = context;
        mParam = null;
        // Every new player starts in API version 2 until a fetched resource saves its own version.
        mResourceService.saveApiVersion(getContext(), 2);
    }

    /**
     * Identity check over the direct children, used so a kept media view is not added twice.
     */
    private boolean isContainView(View v) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == v) {
                return true;
            }
        }
        return false;
    }

    private void playLocalResourceOnline(PlayerParam playerParam) {
        // The view is set up first so the player exists before the playlist is handed to it; 0 is
        // passed where the other paths pass getApiVersion().
        initLocalResourceView(playerParam);
        mMediaPlayerView.playPlaylist(0, playerParam.getLocalUri());
    }

    private PlayerEventListener initLocalResourceView(PlayerParam playerParam) {
        // A fresh loader per call, and the start position comes from it rather than from the
        // parameters.
        mPresenter = new PlayResourceLoader(mContext, playerParam);
        isSwitchPlaylist = false;
        if (mMediaPlayerView == null) {
            mMediaPlayerView = new ExoPlayerView(mContext);
            addView(mMediaPlayerView);
        }

        // A null resource means this proxy never adds a watermark or fingerprint.
        PlayerEventListener playerEventListener = new PlayerListenerProxy(playerParam, null);
        mMediaPlayerView.eventListener = playerEventListener;
        // isSwitchPlaylist was just set to false, so this branch runs on every local load and the
        // player is always reinitialised.
        if (!isSwitchPlaylist) {
            int startPosition = mPresenter.getStartPosition();

            mMediaPlayerView.initPlayer(startPosition);
            isSwitchPlaylist = false;
        }
        // The listener gets the whole parameter object as JSON; the constructor of the proxy above
        // has already thrown if that listener is null.
        mPresenter.playerParam.getPlayerEventListener().onPrepared(new Gson().toJson(playerParam));

        return playerEventListener;
    }

    private PlayerEventListener initVideoView(PlayResource playResource, PlayerParam param) {
        // The view is created and added only once; later calls reuse it and just replace its
        // listener.
        if (mMediaPlayerView == null) {
            mMediaPlayerView = new ExoPlayerView(mContext);
            addView(mMediaPlayerView);
        }

        PlayerEventListener playerEventListener = new PlayerListenerProxy(param, playResource);
        mMediaPlayerView.eventListener = playerEventListener;

        // On a playlist switch the existing player and position are kept; otherwise the player
        // restarts at the loader's start position.
        if (!isSwitchPlaylist) {
            int startPosition = mPresenter.getStartPosition();

            mMediaPlayerView.initPlayer(startPosition);
            isSwitchPlaylist = false;
        }

        return playerEventListener;
    }

    private void playOnline(final PlayResource playResource, PlayerParam playerParam) {
        // The view and listener must exist before items arrive, because onNext plays into
        // mMediaPlayerView.
        final PlayerEventListener playerEventListener = initVideoView(playResource, playerParam);
        mPresenter.loadPlaylistItems().subscribe(new PlayerCallback<M3U8Item>() {

            @Override
            public void onNext(M3U8Item m3U8Item) {
                HashMap<String, String> hashMap = new HashMap<>();
                // The preview flag travels to the listener as the string "true" or "false".
                hashMap.put("isPreview", mPresenter.playResource.getArgs().isPreview() + "");
                playerEventListener.onVideoPrepared(mPresenter.definitions, hashMap);
                List<PlayResource.Subtitle> subtitles = playResource.getArgs().getSubtitles();
                // The subtitle offset is the head length plus the length, for example 5 plus 100
                // gives 105.
                long offset = playResource.getArgs().getHeadLength() + playResource.getArgs().getLength();
                // With a non-zero head length the subtitle is downloaded first and
                // PlayUrlSubscriber plays the item with the offset; without a head length the
                // first subtitle URL is used directly; with no subtitles the playlist plays alone.
                if (subtitles != null && subtitles.size() > 0 && playResource.getArgs().getHeadLength() > 0) {
                    mPresenter.downloadSubtitle(mPresenter.playResource)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new PlayUrlSubscriber(this, m3U8Item, offset));
                } else if (subtitles != null && subtitles.size() > 0) {
                    mMediaPlayerView.playWithSubtitle(getApiVersion(), m3U8Item.getUrl(),
                        subtitles.get(0).getUrl(), offset);
                } else {
                    mMediaPlayerView.playPlaylist(getApiVersion(), m3U8Item.getUrl());
                }
            }
        });
    }

    /**
     * Plays a fully downloaded resource through a local HTTP server. A player raises the shared
     * reference count once, however often it loads offline, and release() lowers it again. The
     * server of an earlier offline load is stopped, so that the new one can take the port.
     */
    private void playOffline(M3U8Resource m3U8Resource, PlayerParam param) {
        // serve the downloaded playlist through the local http server
        OfflineServerManager offlineServerManager = OfflineServerManager.getInstance();
        // The resource number names both the handler's content and the playlist path below.
        String no = m3U8Resource.getNo();
        if (!isPlayOffline) {
            // Only the first offline load of this player counts, so several loads followed by one
            // release() leave the shared count balanced.
            offlineServerManager.refCount.incrementAndGet();
        }
        isPlayOffline = true;
        LocalHttpServer oldServer = offlineServerManager.server;
        if (oldServer != null) {
            // Interrupting and shutting down before join() lets the old thread leave its accept
            // loop; join() waits for it, and an interrupt of this thread simply stops waiting.
            oldServer.interrupt();
            oldServer.shutdown();
            try {
                // the port is free once the old thread has left accept
                oldServer.join();
            } catch (InterruptedException ignored) {
            }
        }
        LocalHttpServer.HandlerEntry config = new LocalHttpServer.HandlerEntry();
        // The single handler takes every path, and OfflineM3U8Handler is bound to this resource
        // number.
        config.pattern = "*";
        config.handler = new OfflineM3U8Handler(no);
        offlineServerManager.server = new LocalHttpServer(config);
        offlineServerManager.server.start();
        // An empty PlayResource is passed so the proxy, seeing a non-null resource, still adds the
        // watermark and fingerprint.
        initVideoView(new PlayResource(), param);
        // The playlist URL is fixed to port 8800 on localhost and named by the resource number.
        String url = "http://localhost:8800/playlist/" + m3U8Resource.getNo() + ".m3u8";
        File file = null;
        File subtitlesDir = new File(Utils.getDownloadDirectory(1) + "/" + m3U8Resource.getNo()
                + "/" + "subtitles");
        File[] subtitles = null;
        if (subtitlesDir.exists()) {
            subtitles = subtitlesDir.listFiles();
        }

        // The loop keeps the last non-null entry of the listing, so with several subtitle files
        // only the last one listed is used.
        if (subtitlesDir.exists()) {
            for (File subtitle : subtitles) {
                if (subtitle != null) {
                    file = subtitle;
                }
            }
        }

        // A local subtitle file is passed as an absolute path with offset 0; otherwise the
        // playlist plays without subtitles.
        if (null != file) {
            mMediaPlayerView.playWithSubtitle(getApiVersion(), url, file.getAbsolutePath(), 0);
        } else {
            mMediaPlayerView.playPlaylist(getApiVersion(), url);
        }
    }

    private void initAudio(PlayResource playResource, PlayerParam param) {
        // Unlike the video path, the view may exist without being a child, for example after
        // removal, so containment is checked separately.
        if (mMediaPlayerView == null) {
            mMediaPlayerView = new ExoPlayerView(mContext);
        }
        if (!isContainView(mMediaPlayerView)) {
            addView(mMediaPlayerView);
        }
        // Audio uses the caller's listener directly, so no watermark or fingerprint is shown, and
        // it starts at the parameter's initial position.
        mMediaPlayerView.eventListener = param.getPlayerEventListener();
        mMediaPlayerView.initPlayer(param.getInitPos());
        // The playlist comes straight from the resource arguments, with no playlist items loaded
        // first.
        mMediaPlayerView.playPlaylist(getApiVersion(), playResource.getArgs().getPlaylist());
    }

    private void initDocument(PlayResource playResource, PlayerParam param) {
        // Each call makes a new web view; release() removes it and destroys the shared JsBridge.
        mPagePlayerView = new JsWebView(mContext);
        PlayerEventListener playerEventListener = param.getPlayerEventListener();
        mPagePlayerView.eventListener = playerEventListener;
        // The parameters are appended with '&', so the URL from the resource must already carry a
        // query string. The user's id and name are encoded for the query.
        mPagePlayerView.url = playResource.getArgs().getWebViewUrl()
                + String.format("&sdkVersion=%s&sdkType=android&userId=%s&userName=%s",
                "1.0.5", Uri.encode(param.getUserId()), Uri.encode(param.getUserName()));
        // The shared bridge is bound to this view and its listener, with the two page actions
        // registered before the page loads so early messages are handled.
        JsBridge.getInstance().init(mPagePlayerView.context, mPagePlayerView, mPagePlayerView.eventListener)
                .addJsAction("pagechanged", JsPageChangeAction.class).addJsAction("ready", JsReadyAction.class);
        mPagePlayerView.loadUrl(mPagePlayerView.url);
        addView(mPagePlayerView);
    }

    public final int getApiVersion() {
        // Read from storage on each call, so a version saved in load() or switched after an error
        // takes effect on the next play call.
        return mResourceService.getApiVersion(mContext);
    }

    private void addWatermark(PlayerParam param, PlayResource playResource) {
        if (ivWatermark == null) {
            ivWatermark = new ImageView(mContext);
            ivWatermark.setScaleType(ImageView.ScaleType.FIT_XY);
            // Added once; later calls only make it visible, raise it and resize it.
            addView(ivWatermark);
        }
        ivWatermark.setVisibility(VISIBLE);
        ivWatermark.bringToFront();

        // The cast holds because addView() on a FrameLayout gives the child
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) ivWatermark.getLayoutParams());
        // Both sizes must be positive to be used; if either is zero or negative the default of 200
        // by 80 pixels applies.
        if (param.getWatermarkWidth() > 0 && param.getWatermarkHeight() > 0) {
            layoutParams.width = param.getWatermarkWidth();
            layoutParams.height = param.getWatermarkHeight();
        } else {
            layoutParams.width = 200;
            layoutParams.height = 80;
        }
        layoutParams.gravity = getLocation(param.getLocation());

        // A URL takes precedence over a drawable; a null or empty URL falls back to the drawable.
        if (!TextUtils.isEmpty(param.getWatermarkUrl())) {
            Glide.with(mContext).load(param.getWatermarkUrl()).into(ivWatermark);
        } else {
            ivWatermark.setImageDrawable(param.getWatermarkDrawable());
        }
        ivWatermark.setLayoutParams(layoutParams);
    }

    private int getLocation(WatermarkLocation location) {
        // A null location, like any unlisted one, places the watermark top right.
        if (location == null) {
            return Gravity.END | Gravity.TOP;
        }
        switch (location) {
            case TOP_LEFT:
                return Gravity.START | Gravity.TOP;
            case BOTTOM_RIGHT:
                return Gravity.END | Gravity.BOTTOM;
            case BOTTOM_LEFT:
                return Gravity.START | Gravity.BOTTOM;
            default:
                return Gravity.END | Gravity.TOP;
        }
    }

    private void addFingerprint(PlayerParam param) {
        // Text, colours, size and gravity are set only when the view is first created; later calls
        // only restart the cycle.
        if (tvFingerprint == null) {
            tvFingerprint = new TextView(mContext);
            tvFingerprint.setText(param.getFingerprintName());
            tvFingerprint.setTextColor(getResources().getColor(android.R.color.white));
            tvFingerprint.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mContext.getResources().getDimension(R.dimen.es_finger_print));
            FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            tvFingerprint.setLayoutParams(layoutParams);
            tvFingerprint.setBackgroundColor(mContext.getResources().getColor(R.color.es_fingerprint_bg));
            // Starts hidden and shows only during a cycle.
            tvFingerprint.setVisibility(View.GONE);
            addView(tvFingerprint);
        }
        // With no fingerprint name no cycle starts, and any earlier cycle keeps running.
        if (param.getFingerprintName() != null) {
            showFingerprint(tvFingerprint, param.getFingerprintShowUpTime());
        }
    }

    /**
     * Waits a random 10 to 20 seconds, shows the text for showUpTime milliseconds, hides it, and
     * schedules itself again. A new cycle ends the one before, and a released player starts none.
     */
    private void showFingerprint(final TextView tv, final int showUpTime) {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // The delay is truncated to whole seconds, so a random 0.75 gives 10 plus 7.5, that is 17
        // seconds.
        mSubscription = Observable.just(true).subscribeOn(Schedulers.io())
            .delay((long) (10 + Math.random() * 10), TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SubscriberProcessor<Boolean>() {

                private void showAtRandomPosition() {
                    int width = ((FrameLayout) tv.getParent()).getWidth();
                    int height = ((FrameLayout) tv.getParent()).getHeight();

                    // The offsets keep the text inside the parent, for example a parent 1080
                    // pixels wide and text 200 wide gives an x in the range 0 to 880.
                    float tx = (float) (Math.random() * (width - tv.getWidth()));
                    float ty = (float) (Math.random() * (height - tv.getHeight()));
                    tv.setX(tx);
                    tv.setY(ty);
                    tv.setVisibility(View.VISIBLE);
                    // After showUpTime milliseconds the text is hidden, and a new cycle starts
                    // only while a media view still exists, which release() ends by setting it to
                    // null.
                    tv.postDelayed(() -> {
                        tv.setVisibility(View.GONE);
                        if (mMediaPlayerView != null) {
                            showFingerprint(tv, showUpTime);
                        }
                    }, showUpTime);
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    showAtRandomPosition();
                }
            });
    }

    private void switchEncryptionMode() {
        // Toggles the stored version: 2 becomes 1, and any other value, including 1, becomes 2.
        int mode = mResourceService.getApiVersion(getContext());
        mResourceService.saveApiVersion(getContext(), mode == 2 ? 1 : 2);
    }

    public void load(PlayerParam playerParam) {
        mParam = playerParam;
        // A local URI wins over a resource number and is played without checking for downloads.
        if (playerParam != null && !TextUtils.isEmpty(playerParam.getLocalUri())) {
            playLocalResourceOnline(playerParam);
            return;
        } else if (playerParam == null || TextUtils.isEmpty(playerParam.getResNo())) {
            Toast.makeText(mContext, "播放器参数不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // A fresh loader replaces any earlier one, and the switch flag is reset so the player is
        // reinitialised.
        mPresenter = new PlayResourceLoader(mContext, playerParam);
        isSwitchPlaylist = false;

        // only a completely downloaded resource is played offline
        M3U8Resource m3U8Resource = mPresenter.downloadService.getM3U8Resource(playerParam.getResNo());
        // A missing or partially downloaded resource is treated alike and falls through to the
        // online fetch.
        if (!mPresenter.downloadService.isComplete(m3U8Resource)) {
            m3U8Resource = null;
        }
        if (m3U8Resource != null) {
            // The offline path reports the stored resource as JSON, while the online path reports
            // the fetched resource.
            mPresenter.playerParam.getPlayerEventListener().onPrepared(new Gson().toJson(m3U8Resource));
            playOffline(m3U8Resource, playerParam);
            return;
        }
        mPresenter.fetchPlayResource().subscribe(new SubscriberProcessor<PlayResource>() {

            @Override
            public void onNext(PlayResource playResource) {
                mPresenter.playerParam.getPlayerEventListener().onPrepared(new Gson().toJson(playResource));
                // The server's version is saved before playback is dispatched, so getApiVersion()
                // in the play methods returns it. The retry after a decoding error keeps the mode
                // that it switched to.
                if (!isTryLoadResource) {
                    mPresenter.resourceService.saveApiVersion(mPresenter.context, playResource.getVersion());
                }
                // Video, audio and document types each get their own view; any other type only
                // fires onPrepared and plays nothing.
                switch (playResource.getType()) {
                    case VIDEO:
                        playOnline(playResource, playerParam);
                        break;
                    case DOCUMENT:
                    case PPT:
                        initDocument(playResource, playerParam);
                        break;
                    case AUDIO:
                        initAudio(playResource, playerParam);
                        break;
                    default:
                        break;
                }
            }

            // Fetch errors go straight to the caller's listener, with no decode retry.
            public void onError(ResourceError resourceError) {
                mPresenter.playerParam.getPlayerEventListener().onError(resourceError);
            }
        });
    }

    public void play() {
        if (mMediaPlayerView != null) {
            SimpleExoPlayer player = mMediaPlayerView.exoPlayer;
            if (player != null) {
                // An idle player, for example after an error, is prepared again with retry().
                if (player.getPlaybackState() == Player.STATE_IDLE) {
                    player.retry();
                } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                    // C.TIME_UNSET is a large negative value, so min() keeps it and max() turns it
                    // into 0: an ended player restarts from the beginning.
                    long position = C.TIME_UNSET;
                    long duration = player.getDuration();
                    if (duration != C.TIME_UNSET) {
                        position = Math.min(position, duration);
                    }
                    player.seekTo(player.getCurrentWindowIndex(), Math.max(position, 0L));
                }
                player.setPlayWhenReady(true);
                mMediaPlayerView.onResume();
            }
        }
        // The offline server flag is cleared even when no media view exists.
        LocalHttpServer server = OfflineServerManager.getInstance().server;
        if (server != null) {
            server.paused = false;
        }
    }

    /**
     * A player that plays, or waits to play while it buffers, is paused. The offline server is
     * flagged as paused either way.
     */
    public void pause() {
        if (mMediaPlayerView != null) {
            SimpleExoPlayer player = mMediaPlayerView.exoPlayer;
            if (player != null && player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
                mMediaPlayerView.onPause();
            }
        }
        LocalHttpServer server = OfflineServerManager.getInstance().server;
        if (server != null) {
            server.paused = true;
        }
    }

    public void seekTo(int position) {
        if (mMediaPlayerView != null) {
            // Seconds become milliseconds, for example 90 becomes 90000; the int product overflows
            // above about 2147483 seconds.
            int positionMs = position * 1000;
            SimpleExoPlayer player = mMediaPlayerView.exoPlayer;
            if (player != null) {
                long seekPosition = positionMs;
                long duration = player.getDuration();
                if (duration != C.TIME_UNSET) {
                    // A known duration caps the target, so 90000 on a 60000 millisecond video
                    // seeks to 60000; negative targets become 0.
                    seekPosition = Math.min(seekPosition, duration);
                }
                player.seekTo(player.getCurrentWindowIndex(), Math.max(seekPosition, 0L));
            }
        }
    }

    public void setSpeed(float rate) {
        if (mMediaPlayerView != null) {
            SimpleExoPlayer player = mMediaPlayerView.exoPlayer;
            if (player != null) {
                // Only the speed is set; the single-argument PlaybackParameters leaves pitch at
                // its default.
                player.setPlaybackParameters(new PlaybackParameters(rate));
            }
        }
    }

    public long getCurrentPosition() {
        // Milliseconds are cut to whole seconds, for example 12999 gives 12.
        return mMediaPlayerView != null ? mMediaPlayerView.getCurrentPosition() / 1000 : 0;
    }

    public long getBufferedPosition() {
        if (mMediaPlayerView != null) {
            SimpleExoPlayer player = mMediaPlayerView.exoPlayer;
            long bufferedPosition = player != null ? player.getBufferedPosition() : 0L;
            // No player gives 0; otherwise the buffered milliseconds are cut to whole seconds.
            return bufferedPosition / 1000;
        }
        return 0;
    }

    public long getDuration() {
        if (mMediaPlayerView != null) {
            long duration;
            if (mMediaPlayerView.exoPlayer != null) {
                duration = mMediaPlayerView.exoPlayer.getDuration();
                // The raw duration, possibly C.TIME_UNSET, is also cached on the view.
                mMediaPlayerView.duration = duration;
            } else {
                duration = 0L;
            }
            // An unknown duration reads as 0.
            return duration == C.TIME_UNSET ? 0 : duration / 1000;
        }
        return 0;
    }

    public void switchPlaylist() {
        // Only a resource with a follow token can switch; the token comes from the loader created
        // in load().
        if (mPresenter.followToken != null) {
            // Set before the refresh so playOnline() keeps the running player instead of
            // reinitialising it.
            isSwitchPlaylist = true;
            mPresenter.refreshPlayResource()
                .subscribe(new SubscriberProcessor<PlayResource>() {

                    @Override
                    public void onNext(PlayResource playResource) {
                        playOnline(playResource, mPresenter.playerParam);
                        // The listener learns the new playlist type only after playback of the new
                        // resource has been started.
                        mPresenter.playerParam.getPlayerEventListener().onSwitchPlaylistPrepared(playResource.getArgs().getPlaylistType());
                    }

                    public void onError(ResourceError resourceError) {
                        mPresenter.playerParam.getPlayerEventListener().onError(resourceError);
                    }
                });
        } else {
            Toast.makeText(mContext, "不支持音视频切换", Toast.LENGTH_SHORT).show();
        }
    }

    public void switchDefinition(ResourceDefinition definition) {
        // A definition with no URL, or an empty one, leaves playback unchanged; a media view must
        // already exist.
        String url = mPresenter.definitionUrls.get(definition);
        if (!TextUtils.isEmpty(url)) {
            mMediaPlayerView.playPlaylist(getApiVersion(), url);
        }
    }

    public boolean isPlaying() {
        if (mMediaPlayerView != null) {
            SimpleExoPlayer player = mMediaPlayerView.exoPlayer;
            return player != null ? player.isPlaying() : false;
        }
        return false;
    }

    public void prevPage() {
        if (mPagePlayerView != null) {
            // Without a page view these calls do nothing.
            mPagePlayerView.callJs("javascript:(sendToPlayer({action: 'prevPage'}))");
        }
    }

    public void nextPage() {
        if (mPagePlayerView != null) {
            mPagePlayerView.callJs("javascript:(sendToPlayer({action: 'nextPage'}))");
        }
    }

    public void setCurrentPage(int page) {
        if (mPagePlayerView != null) {
            mPagePlayerView.callJs(
                    String.format("sendToPlayer({action: 'setCurrentPage', data: %d})", page - 1));
        }
    }

    /**
     * The position is saved in seconds before the player is released, because getCurrentPosition()
     * is not read again afterwards.
     */
    public void release() {
        if (mMediaPlayerView != null) {
            // The position is stored under the resource number and needs the loader from load().
            mPresenter.resourceService.savePosition(mPresenter.context, mPresenter.playerParam.getResNo(),
                    (int) (mMediaPlayerView.getCurrentPosition() / 1000));
            removeView(mMediaPlayerView);

            if (mMediaPlayerView.exoPlayer != null) {
                // The view is removed before its player is released, and the field is cleared so
                // the fingerprint cycle stops and the next load creates a new view.
                mMediaPlayerView.exoPlayer.release();
            }
            mMediaPlayerView = null;

        }
        if (mPagePlayerView != null) {
            removeView(mPagePlayerView);
            JsBridge.getInstance().destroy();
            mPagePlayerView = null;
        }

        if (ivWatermark != null) {
            // The watermark view is only hidden, kept for reuse by the next load.
            ivWatermark.setVisibility(GONE);
        }
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // Cleared here so each fresh load saves the server's version; the decode retry sets it
        // again after its own load().
        isTryLoadResource = false;
        // stop the local http server once no player uses it any more
        OfflineServerManager offlineServerManager = OfflineServerManager.getInstance();
        if (isPlayOffline) {
            offlineServerManager.refCount.decrementAndGet();
        }
        isPlayOffline = false;
        // At zero or below, the last user has gone: the server is shut down and the count reset to
        // 0 so it never stays negative.
        if (offlineServerManager.refCount.get() <= 0) {
            LocalHttpServer server = offlineServerManager.server;
            if (server != null) {
                server.shutdown();
            }
            offlineServerManager.refCount.set(0);
        }
        // The video cache is cleared on every release, whether playback was online or offline.
        VideoCache.clear(mContext);
    }

    /**
     * A subscriber that knows the player it works for.
     */
    public abstract class PlayerCallback<T> extends SubscriberProcessor<T> {
        /**
         * Gives the anonymous subscribers in playOnline() a handle on this player.
         */
        public final ResourcePlayer resourcePlayer = ResourcePlayer.this;
    }

    /**
     * Wraps the caller's listener so it forwards every event and adds the overlays, the
     * end-of-playback position save and the decode retry.
     */
    public final class PlayerListenerProxy implements PlayerEventListener {
        public PlayerEventListener listener;
        /**
         * Ensures the overlays are handled only on the first ready state of this proxy, even when
         * no resource is set.
         */
        public boolean watermarkAdded;
        public PlayerParam param;
        public PlayResource resource;

        public PlayerListenerProxy(PlayerParam playerParam, PlayResource playResource) {
            if (playerParam.getPlayerEventListener() != null) {
                listener = playerParam.getPlayerEventListener();
                param = playerParam;
                resource = playResource;
            } else {
                throw new RuntimeException("PlayerEventListener cannot null ！");
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only the first ready state counts, and overlays are added only when a resource is
            // set, so local playback shows none.
            if (playbackState == Player.STATE_READY && !watermarkAdded) {
                if (resource != null) {
                    addWatermark(param, resource);
                    addFingerprint(param);
                }
                watermarkAdded = true;
            }
            if (playbackState == Player.STATE_ENDED) {
                // The end position is stored in seconds, like in release(), so the next start
                // position reflects a finished video.
                mPresenter.resourceService.savePosition(mPresenter.context, mPresenter.playerParam.getResNo(),
                    (int) (mMediaPlayerView.getCurrentPosition() / 1000));
            }
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onVideoPrepared(List<ResourceDefinition> definitions, Map<String, String> hashMap) {
            listener.onVideoPrepared(definitions, hashMap);
        }

        @Override
        public void onVideoPropertyReady(Map<String, String> hashMap) {
            listener.onVideoPropertyReady(hashMap);
        }

        @Override
        public void onError(ResourceError error) {
            // The caller always hears the error first, including the one that triggers the retry.
            listener.onError(error);
            // on a decode failure, retry once with the other encryption mode
            if (!isTryLoadResource && error != null && error.getCode() == 1025) {
                Log.e("ENCRYPT_DATA_ERROR", "解码失败");
                // The player is released before the mode flips, so the retry starts with a fresh
                // view and a fresh server count; the flag is set only after load() because
                // release() clears it.
                release();
                switchEncryptionMode();
                load(mParam);
                isTryLoadResource = true;
            }
        }
    }
}
