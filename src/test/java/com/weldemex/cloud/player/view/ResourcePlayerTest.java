package com.weldemex.cloud.player.view;

import static com.weldemex.cloud.TestCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.weldemex.cloud.TestCloud;
import com.weldemex.cloud.core.biz.ResourceServiceImpl;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.manager.ResourceTask;
import com.weldemex.cloud.manager.core.DownloadProxyFactory;
import com.weldemex.cloud.manager.core.listener.ResourceListener;
import com.weldemex.cloud.player.entity.PlayerParam;
import com.weldemex.cloud.player.entity.WatermarkLocation;
import com.weldemex.cloud.player.js.JsBridge;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.weldemex.cloud.player.utils.VideoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class ResourcePlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final PlayerEventListener listener = new PlayerEventListener() {
        public void onError(ResourceError error) { events.add("error " + error.getCode()); }
        public void onPrepared(String playlistSign) { events.add("prepared"); }
        public void onPlayerStateChanged(boolean playWhenReady, int state) { events.add("state " + state); }
        public void onVideoPrepared(List<ResourceDefinition> definitions, Map<String, String> map) {
            events.add("definitions " + definitions + " " + map);
        }
        public void onPageChanged(int newIndex, int oldIndex) { events.add("page " + newIndex + " " + oldIndex); }
        public void onSwitchPlaylistPrepared(String type) { events.add("switched " + type); }
    };
    private TestCloud cloud;
    private ResourcePlayer player;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
        player = new ResourcePlayer(context);
    }

    @After
    public void tearDown() {
        player.release();
        cloud.stop();
        RxJavaHooks.reset();
    }

    private PlayerParam.Builder param(String resNo) {
        return new PlayerParam.Builder().setResNo(resNo).setToken("t1").setDebugHost(cloud.server.host)
                .addPlayerEventListener(listener);
    }

    private void playUntilReady(ResourcePlayer player, PlayerParam.Builder param) {
        events.clear();
        player.load(param.build());
        assertTrue(events.toString(), waitFor(() -> events.contains("state 3")));
    }

    @Test
    public void playsOnlineVideoOfChosenDefinitionWithItsSubtitle() {
        playUntilReady(player, param("v1").setDefinition(ResourceDefinition.HD));
        assertTrue(events.contains("prepared"));
        assertTrue(events.contains("definitions [SD, HD] {isPreview=false}"));
        for (String path : new String[]{"/v1/hd.m3u8", "/v1/key/v1key?resNo=v1key", "/v1/seg/seg_0_hd.ts",
                "/v1/seg/seg_1_hd.ts", "/v1/zh.vtt"}) {
            assertTrue(path, cloud.requested(path));
        }
        assertFalse(cloud.requested("/v1/sd.m3u8"));
        assertTrue(VideoCache.getInstance(context).getCacheSpace() > 0);
    }

    @Test
    public void subtitleOfVideoWithHeadPartIsDownloadedAndShifted() {
        playUntilReady(player, param("v2"));
        String subtitle = com.weldemex.cloud.core.utils.FileIOUtils.readFile2String(
                new File(Utils.getDownloadDirectory(1), "v2/subtitles/zh.vtt"));
        assertEquals("WEBVTT\n\n00:00:04.000 --> 00:00:05.500\nhello\n", subtitle);
    }

    @Test
    public void downloadedResourcePlaysOfflineAndReleaseStopsTheServer() throws Exception {
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        new ResourceServiceImpl().setHost(cloud.server.host);
        ResourceTask task = new ResourceTask("v1", "t1", null, null, null);
        DownloadProxyFactory.create(task).enqueue(task, new ResourceListener() {
            public void taskEnd(ResourceTask task) { events.add("downloaded"); }
        });
        assertTrue(waitFor(() -> events.contains("downloaded")));
        cloud.server.requests.clear();

        playUntilReady(player, param("v1"));
        assertEquals(List.of(), cloud.server.requests);
        assertTrue(player.mMediaPlayerView.exoPlayer.getCurrentTrackGroups().length > 1);
        // loaded offline again (the first load's player stops), and another player that played
        // online is released
        SimpleExoPlayer first = player.mMediaPlayerView.exoPlayer;
        playUntilReady(player, param("v1"));
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        ResourcePlayer other = new ResourcePlayer(context);
        playUntilReady(other, param("v2"));
        other.release();
        new Socket("localhost", 8800).close();
        player.release();
        // the socket closes once the server's thread has left accept
        assertTrue("the offline server still listens", waitFor(() -> {
            try {
                new Socket("localhost", 8800).close();
                return false;
            } catch (IOException closed) {
                return true;
            }
        }));
    }

    @Test
    public void localUriPlays() throws Exception {
        File file = new File(context.getCacheDir(), "local.aac");
        Files.write(file.toPath(), TestCloud.adts(0));
        playUntilReady(player, new PlayerParam.Builder().setLocalUri(file.getAbsolutePath())
                .addPlayerEventListener(listener));
        assertTrue(events.contains("prepared"));
        assertEquals(1, player.getChildCount());
    }

    @Test
    public void audioResourcePlays() {
        playUntilReady(player, param("a1"));
        assertTrue(cloud.requested("/a1/seg/seg_1_sd.ts"));
        assertFalse(events.toString().contains("definitions"));
    }

    @Test
    public void documentPagesAndPageMessages() throws Exception {
        events.clear();
        player.load(param("d1").setUserId("u1").setUserName("n1").build());
        assertTrue(waitFor(() -> player.mPagePlayerView != null));
        WebView webView = player.mPagePlayerView;
        assertEquals(cloud.server.host + "/d1/index.html?resNo=d1&sdkVersion=1.0.5&sdkType=android&userId=u1&userName=n1",
                shadowOf(webView).getLastLoadedUrl());
        player.prevPage();
        assertEquals("javascript:(sendToPlayer({action: 'prevPage'}))", shadowOf(webView).getLastEvaluatedJavascript());
        player.nextPage();
        assertEquals("javascript:(sendToPlayer({action: 'nextPage'}))", shadowOf(webView).getLastEvaluatedJavascript());
        player.setCurrentPage(3);
        assertEquals("sendToPlayer({action: 'setCurrentPage', data: 2})", shadowOf(webView).getLastEvaluatedJavascript());

        Object bridge = shadowOf(webView).getJavascriptInterface(JsBridge.INTERFACE_NAME);
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class, String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "pagechanged", "{\"newIndex\":2,\"oldIndex\":1}");
        postMessage.invoke(bridge, "unknown", "{}");
        postMessage.invoke(bridge, "ready", "{}");
        assertTrue(waitFor(() -> events.contains("state 3")));
        assertEquals(List.of("prepared", "page 2 1", "state 3"), events);
    }

    @Test
    public void controlsReachThePlayer() {
        playUntilReady(player, param("v1"));
        assertTrue(player.isPlaying());
        assertEquals(4, player.getDuration());
        // playback is ready before the last segment has loaded
        assertTrue(waitFor(() -> player.getBufferedPosition() == 4));
        player.pause();
        assertFalse(player.isPlaying());
        player.play();
        assertTrue(player.isPlaying());
        // paused while buffering after a seek: it stays paused once ready
        player.seekTo(0);
        player.pause();
        assertTrue(waitFor(() -> player.mMediaPlayerView.exoPlayer.getPlaybackState() == Player.STATE_READY));
        assertFalse(player.isPlaying());
        player.play();
        player.seekTo(3);
        assertEquals(3, player.getCurrentPosition());
        player.seekTo(90);
        assertEquals(4, player.getCurrentPosition());
        player.setSpeed(1.5f);
        assertEquals(1.5f, player.mMediaPlayerView.exoPlayer.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void switchDefinitionPlaysTheOtherPlaylist() {
        playUntilReady(player, param("v1"));
        assertTrue(cloud.requested("/v1/sd.m3u8"));
        player.switchDefinition(ResourceDefinition.HD);
        assertTrue(waitFor(() -> cloud.requested("/v1/seg/seg_1_hd.ts")));
    }

    @Test
    public void switchPlaylistLoadsTheFollowTokensPlaylistOrToasts() {
        playUntilReady(player, param("v1"));
        player.switchPlaylist();
        assertTrue(waitFor(() -> events.contains("switched audio") && cloud.requested("/a1/seg/seg_1_sd.ts")));
        assertTrue(cloud.requested("/play?resNo=v1&token=t2"));

        ResourcePlayer other = new ResourcePlayer(context);
        playUntilReady(other, param("v2"));
        other.switchPlaylist();
        assertEquals("不支持音视频切换", ShadowToast.getTextOfLatestToast());
        other.release();
    }

    @Test
    public void watermarkAndFingerprintAppearWhenReady() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        cloud.write("wm.png", "image");
        playUntilReady(player, param("v1").setWatermarkUrl(cloud.server.host + "/wm.png").setWatermarkWidth(120)
                .setWatermarkHeight(40).setLocation(WatermarkLocation.BOTTOM_LEFT).setFingerprint("user-7", 500));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.ivWatermark.getLayoutParams();
        assertEquals(View.VISIBLE, player.ivWatermark.getVisibility());
        assertEquals(120, params.width);
        assertEquals(40, params.height);
        assertEquals(Gravity.START | Gravity.BOTTOM, params.gravity);
        assertTrue(waitFor(() -> cloud.requested("/wm.png")));

        assertEquals("user-7", player.tvFingerprint.getText().toString());
        assertEquals(View.GONE, player.tvFingerprint.getVisibility());
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        assertTrue(waitFor(() -> player.tvFingerprint.getVisibility() == View.VISIBLE));
    }

    @Test
    public void releaseSavesThePositionForTheNextLoad() {
        playUntilReady(player, param("v1"));
        player.seekTo(3);
        player.release();
        assertFalse(new File(VideoCache.getDownloadDirectory(context), "resource-player-cache").exists());

        player = new ResourcePlayer(context);
        playUntilReady(player, param("v1").setRememberLastPos(true));
        assertEquals(3, player.getCurrentPosition());
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        events.clear();
        player.load(param("missing").build());
        assertTrue(waitFor(() -> events.contains("error 404")));

        new File(cloud.folder, "v1/seg/seg_0_sd.ts").delete();
        player.load(param("v1").build());
        assertTrue(waitFor(() -> cloud.server.requests.stream().filter(r -> r.startsWith("/play?resNo=v1")).count() == 2
                && events.stream().filter("error 1025"::equals).count() >= 2));
        int[] ticks = {0};
        waitFor(() -> ++ticks[0] > 20);
        assertEquals(2, cloud.server.requests.stream().filter(r -> r.startsWith("/play?resNo=v1")).count());
        // the retry plays with the other encryption mode
        assertEquals(1, player.getApiVersion());

        player.load(null);
        assertEquals("播放器参数不能为空", ShadowToast.getTextOfLatestToast());
    }
}
