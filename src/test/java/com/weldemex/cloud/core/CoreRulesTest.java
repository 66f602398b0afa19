/*
 * Checks core rules against TestCloud's served folder under Robolectric: master and media playlist
 * parsing, stored records, WebVTT shifting and the choice of download proxy by url. setUp starts a
 * new cloud for each test and points the services at its host, and tearDown stops it. await
 * subscribes and then waits with waitFor, which runs the main looper, until a first value arrives.
 */
package com.weldemex.cloud.core;

import static com.weldemex.cloud.TestCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldemex.cloud.TestCloud;
import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.biz.ResourceServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.utils.WebvttParser;
import com.weldemex.cloud.manager.ResourceTask;
import com.weldemex.cloud.manager.core.DownloadProxyFactory;
import com.weldemex.cloud.manager.core.M3U8DownloadProxy;
import com.weldemex.cloud.manager.core.OtherDownloadProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private TestCloud cloud;
    private String host;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
        host = cloud.server.host;
        // The instance is dropped at once, so the tests rely on setHost reaching the service
        // instances created later.
        new ResourceServiceImpl().setHost(host);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static <T> T await(Observable<T> observable) {
        List<T> values = new ArrayList<>();
        // Errors are only printed, so a failed request shows up as the timeout assertion below.
        observable.subscribe(values::add, Throwable::printStackTrace);
        assertTrue(waitFor(() -> !values.isEmpty()));
        return values.get(0);
    }

    @Test
    public void masterPlaylistItemsNameTheirDefinitions() {
        // With true, entry URLs are resolved against the master's URL, so sd.m3u8 becomes
        // host/v1/sd.m3u8 without the query; with false, as the last line checks, they stay
        // relative.
        List<M3U8Item> items = await(new ResourceServiceImpl().getPlaylist(host + "/v1/master.m3u8?resNo=v1", true));
        assertEquals(2, items.size());
        assertEquals(ResourceDefinition.SD, items.get(0).getLevel());
        assertEquals(host + "/v1/sd.m3u8", items.get(0).getUrl());
        assertEquals(ResourceDefinition.HD, items.get(1).getLevel());
        assertEquals("hd.m3u8", await(new ResourceServiceImpl().getPlaylist(host + "/v1/master.m3u8", false)).get(1).getUrl());
    }

    @Test
    public void mediaPlaylistOfADefinitionGivesKeysSegmentsAndOfflineContent() {
        // v2 has headLength 3, which becomes subtitleOffset; HD picks hd.m3u8, whose relative key
        // and two segment URLs come back absolute, giving downloadLength 2.
        M3U8Resource resource = await(new M3U8FileServiceImpl().getM3U8FileContent("v2", "t1", null, ResourceDefinition.HD));
        assertEquals("v2", resource.getNo());
        assertEquals(List.of(host + "/v2/key/v2key?resNo=v2key&token=t1"), resource.getKeyUrls());
        assertEquals(List.of(host + "/v2/seg/seg_0_hd.ts?schoolId=1&fileGlobalId=0",
                host + "/v2/seg/seg_1_hd.ts?schoolId=1&fileGlobalId=1"), resource.getSegmentUrls());
        assertEquals(2, resource.getDownloadLength());
        assertEquals(3, resource.getSubtitleOffset());
        assertEquals("zh.vtt", resource.getSubtitleUrls().get(0).getName());
        // Offline content points the key at the local server under a path ending in its file name,
        // v2key, with the query dropped, and no cloud host remains.
        assertTrue(resource.getOfflineContent().contains("URI=\"http://localhost:8800/ext_x_key/v2key\""));
        assertTrue(resource.getOfflineContent().contains(
                "\nhttp://localhost:8800/v2/seg/seg_1_hd.ts?schoolId=1&fileGlobalId=1\n"));
        assertFalse(resource.getOfflineContent().contains(host));

        // v2 has no SHD entry, so the first item, SD, is used.
        M3U8Resource first = await(new M3U8FileServiceImpl().getM3U8FileContent("v2", "t1", null, ResourceDefinition.SHD));
        assertTrue(first.getSegmentUrls().get(0).endsWith("seg_0_sd.ts?schoolId=1&fileGlobalId=0"));
    }

    @Test
    public void recordsAreStoredUpdatedAndDeleted() {
        M3U8FileService service = new M3U8FileServiceImpl();
        assertFalse(service.isComplete(null));
        M3U8Resource record = service.parseM3U8Elements("#EXTM3U\n#EXTINF:2.0,\nhttp://h/a/seg_0_x.ts?schoolId=1\n");
        record.no = "a";
        record.setDownloadLength(1);
        service.insert(record);
        M3U8Resource stored = service.getM3U8Resource("a");
        // Offset 0 of length 1 is incomplete; once offset 1 reaches length 1 it is complete.
        assertFalse(service.isComplete(stored));
        assertEquals(List.of("http://h/a/seg_0_x.ts?schoolId=1"), stored.getSegmentUrls());
        stored.setDownloadOffset(1);
        stored.setStatus(5);
        service.update(stored);
        assertTrue(service.isComplete(service.getM3U8Resource("a")));
        assertEquals(5, service.getM3U8Resource("a").getStatus());

        record.no = "b";
        service.insert(record);
        // Inserting b twice still leaves one record, so a, b and the absent c give 2.
        service.insert(record);
        assertEquals(2, service.getM3U8Resources(new String[]{"a", "b", "c"}).size());
        // delete returns the count of removed records, so a second delete of a gives 0.
        assertEquals(1, service.delete("a"));
        assertEquals(0, service.delete("a"));
        service.deleteAll();
        assertNull(service.getM3U8Resource("b"));
    }

    @Test
    public void webvttCuesMoveLaterByTheOffset() {
        // Cue 1 has no hours: 00:01.250 plus 1500 ms is 2750 ms, printed 00:00:02.750, and its
        // settings stay. The text line holds --> but no timestamp, so it is unchanged.
        // 01:59:59.900 plus 1500 ms is 7201400 ms, printed 02:00:01.400.
        String vtt = "WEBVTT\n\n1\n00:01.250 --> 59:59.500 align:start\nhi --> there\n\n01:59:59.900 --> 02:00:00.000\nbye\n";
        assertEquals("WEBVTT\n\n1\n00:00:02.750 --> 01:00:01.000 align:start\nhi --> there\n\n"
                        + "02:00:01.400 --> 02:00:01.500\nbye\n",
                new WebvttParser().parse(new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8)), 1500));
    }

    @Test
    public void downloadTypeOfTheUrlChoosesTheProxy() {
        // A path ending in .m3u8, whatever its query, or a null url picks the playlist proxy;
        // another file name picks OtherDownloadProxy.
        assertTrue(DownloadProxyFactory.create(task(host + "/v1/sd.m3u8?token=t")) instanceof M3U8DownloadProxy);
        assertTrue(DownloadProxyFactory.create(task(null)) instanceof M3U8DownloadProxy);
        assertTrue(DownloadProxyFactory.create(task(host + "/files/a.pdf")) instanceof OtherDownloadProxy);
        try {
            // The bare host names no file, so create has to throw IllegalStateException; returning
            // normally fails through the AssertionError.
            DownloadProxyFactory.create(task(host));
            throw new AssertionError("a url without a file has no proxy");
        } catch (IllegalStateException expected) {
        }
    }

    private static ResourceTask task(String url) {
        return new ResourceTask("r", null, null, url, null);
    }
}
