/*
 * Plays video through an ExoPlayer bound to this view and forwards player events to one
 * PlayerEventListener. initPlayer creates the player, hooks size and state callbacks, and seeks to
 * the start position. playPlaylist or playWithSubtitle then prepares media built by
 * buildMediaSource, which picks a source type from the URL's file name and attaches the shared
 * loadErrorListener. eventListener must be set before playback starts, since the state callback
 * throws without it, and initPlayer must run before any play call.
 */
package player.view;

import player.datasource.DataSourceFactoryWrapper;
import player.datasource.HttpDataSourceFactory;
import player.core.VideoPlayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.HashMap;

public class ExoPlayerView extends PlayerView implements VideoPlayer {
    public SimpleExoPlayer exoPlayer;
    public long duration;
    public PlayerEventListener eventListener;

    public ExoPlayerView(Context context) {
        super(context);
    }

    // Reports HTTP response errors and key decryption failures as resource errors
    public MediaSourceEventListener loadErrorListener = new MediaSourceEventListener() {
        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
                                boolean wasCanceled) {
            // Any invalid HTTP response code counts here. The key check looks only at the cause's
            // cause for an InvalidKeyException, and other load errors are not reported by this
            // listener.
            boolean loginFailed = (error instanceof HttpDataSource.InvalidResponseCodeException);
            boolean decodeFailed = false;
            if (error != null && error.getCause() != null && error.getCause().getCause() != null) {
                decodeFailed = (error.getCause().getCause() instanceof InvalidKeyException);
            }
            if (loginFailed || decodeFailed) {
                if (eventListener != null) {
                    // Both kinds of failure are reported with the same error code and the
                    // exception's message.
                    ResourceError resourceError = new ResourceError(1025, error.getMessage(), "0");
                    eventListener.onError(resourceError);
                }
            }
        }
    };


    @Override
    public void initPlayer(int startPos) {
        // The player of an earlier load stops, or it would play on and report to the new listener.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        // Binds the new player to this view so its video renders here.
        setPlayer(exoPlayer);
        if (exoPlayer != null) {
            exoPlayer.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                        float pixelWidthHeightRatio) {
                    // Width and height are sent as strings, e.g. 1280 and 720 become "1280" and
                    // "720".
                    HashMap<String, String> videoProperty = new HashMap<>();
                    videoProperty.put("width", width + "");
                    videoProperty.put("height", height + "");
                    eventListener.onVideoPropertyReady(videoProperty);
                }
            });
            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    PlayerEventListener listener = eventListener;
                    if (listener != null) {
                        listener.onPlayerStateChanged(playWhenReady, playbackState);
                    } else {
                        // A state change with no listener set fails loudly instead of being
                        // dropped.
                        throw new RuntimeException("PlayerEventListener can not be null!");
                    }
                }
            });
        }
        // Built-in playback controls are hidden, and playback starts as soon as media is ready.
        setUseController(false);
        exoPlayer.setPlayWhenReady(true);
        if (startPos > 0) {
            // startPos is in seconds and ExoPlayer seeks in milliseconds, e.g. 30 becomes 30000. A
            // value of 0 or less skips the seek.
            exoPlayer.seekTo(startPos * 1000);
        }
    }

    @Override
    public void playPlaylist(int apiVer, String... playUrls) {
        // Each URL becomes a source, and the sources play back to back in the given order.
        final ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();
        for (String playUrl : playUrls) {
            mediaSource.addMediaSource(buildMediaSource(Uri.parse(playUrl), apiVer));
        }
        // resetPosition false keeps the seek made in initPlayer, while resetState true drops any
        // earlier media.
        exoPlayer.prepare(mediaSource, false, true);
    }

    public void playWithSubtitle(int apiVer, String videoUrl, String subtitlePath,
            long position) {

        MediaSource videoSource = buildMediaSource(Uri.parse(videoUrl), apiVer);
        // The default selection flag chooses the text track without user action.
        Format subtitleFormat =
                Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, "");

        // The subtitle path is parsed as a Uri, so a local file path such as downloadSubtitle's is
        // read through the default data source. Its duration is left unknown.
        MediaSource subtitleSource = new SingleSampleMediaSource.Factory(
                new DefaultDataSourceFactory(this.getContext(),
                        Util.getUserAgent(this.getContext(), "Qiqiuyun-Player-1.0.5")))
                .createMediaSource(Uri.parse(subtitlePath), subtitleFormat, C.TIME_UNSET);

        // Merging plays the video and the text track side by side on one timeline.
        MediaSource mediaSourceWithSubs = new MergingMediaSource(videoSource, subtitleSource);
        // Prepare the player with the media source.
        exoPlayer.prepare(mediaSourceWithSubs, false, true);
    }

    @Override
    public long getCurrentPosition() {
        // Position is in milliseconds, and 0 before initPlayer has created a player.
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    public final MediaSource buildMediaSource(Uri uri, int apiVersion) {
        // The type comes from the last path segment only, e.g. .../index.m3u8?x=1 yields
        // index.m3u8 and so HLS, and .mpd yields DASH. An unrecognised extension falls through to
        // progressive playback.
        @C.ContentType int type = Util.inferContentType(uri.getLastPathSegment());
        MediaSource mediaSource;
        // Each source gets its own factory with the default connect and read timeouts (8 s), and
        // apiVersion is passed through.
        DataSourceFactoryWrapper dataSourceFactory =
                new DataSourceFactoryWrapper(getContext(), new HttpDataSourceFactory(getContext(),
                        Util.getUserAgent(this.getContext(), "Qiqiuyun-Player-1.0.5"),
                        new DefaultBandwidthMeter(), apiVersion,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false));
        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_SS:
                mediaSource =
                        new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, and load errors are delivered there.
        mediaSource.addEventListener(new Handler(), loadErrorListener);
        return mediaSource;
    }
}
