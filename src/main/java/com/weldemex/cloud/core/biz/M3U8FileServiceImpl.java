/*
 * Keeps the records of downloaded playlist resources in SQLite and builds new records from the
 * server. getM3U8FileContent fetches the play resource, picks a media playlist from the master
 * playlist and downloads it. parseM3U8Elements then uses rewrite to pull out the key and segment
 * URLs and to build an offline copy that points at the local server. Reads rebuild each record by
 * parsing its stored content again, so only content, progress and subtitle columns are stored, not
 * the derived lists.
 */
package com.weldemex.cloud.core.biz;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.utils.Utils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;

/**
 * Records live in one SQLite table, in a file beside the download directory, so deleting that
 * directory keeps them until deleteAll clears them.
 */
public class M3U8FileServiceImpl implements M3U8FileService {
    public static final String TABLE = "m3u8_resource";
    /**
     * The base URL that the offline content points keys and segments at; a segment keeps its
     * original path and query under it.
     */
    public static final String LOCAL_HOST = "http://localhost:8800";
    /**
     * Captures the quoted URI attribute of an EXT-X-KEY tag; the value cannot contain a quote.
     */
    public static final Pattern KEY_URI_PATTERN = Pattern.compile("URI=\"([^\"]+)\"");
    // The key file's name, the same that M3U8DownloadProxy saves the key under
    public static final Pattern KEY_NAME_PATTERN = Pattern.compile("resNo=([^>]+)&token=", Pattern.DOTALL);
    /**
     * Only getDatabase opens or replaces this connection, under the class lock.
     */
    public static SQLiteDatabase sDatabase;

    public ResourceService resourceService = new ResourceServiceImpl();
    public CommonService commonService = new CommonServiceImpl();

    /**
     * One connection is shared, and reopened when the download directory has moved.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        // The database file sits beside the download directory and is named after it; a directory
        // /sdcard/downloads gives /sdcard/downloads.db.
        File root = Utils.getDownloadDirectory();
        File file = new File(root.getParentFile(), root.getName() + ".db");
        // Reopens when there is no connection yet, when it was closed elsewhere, or when its path
        // no longer matches the current file.
        if (sDatabase == null || !sDatabase.isOpen() || !file.getPath().equals(sDatabase.getPath())) {
            if (sDatabase != null) {
                sDatabase.close();
            }
            // openOrCreateDatabase needs the parent directory to exist; the download directory
            // itself does not have to.
            root.getParentFile().mkdirs();
            sDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
            // IF NOT EXISTS lets this run on every reopen without error; no is the primary key,
            // which the replace in insert relies on.
            sDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (no TEXT PRIMARY KEY, content TEXT,"
                    + " status INTEGER, download_offset INTEGER, download_length INTEGER, subtitles TEXT,"
                    + " subtitle_offset INTEGER)");
        }
        return sDatabase;
    }

    @Override
    public M3U8Resource getM3U8Resource(String no) {
        // A single-number lookup through the list query; it returns null when no row matches.
        List<M3U8Resource> resources = getM3U8Resources(new String[]{no});
        return resources.isEmpty() ? null : resources.get(0);
    }

    @Override
    public List<M3U8Resource> getM3U8Resources(String[] nos) {
        List<M3U8Resource> resources = new ArrayList<>();
        // Null or empty input returns an empty list without touching the database.
        if (nos == null || nos.length == 0) {
            return resources;
        }
        // One placeholder per number, bound from nos in order; three numbers give ?,?,? and a
        // duplicated number still matches its row once.
        String marks = String.join(",", Collections.nCopies(nos.length, "?"));
        try (Cursor cursor = getDatabase().rawQuery("SELECT no, content, status, download_offset, download_length,"
                + " subtitles, subtitle_offset FROM " + TABLE + " WHERE no IN (" + marks + ")", nos)) {
            while (cursor.moveToNext()) {
                // Key, segment and offline data are rebuilt from the stored playlist text, then
                // the stored columns fill in the rest, by the SELECT's column order.
                M3U8Resource resource = parseM3U8Elements(cursor.getString(1));
                resource.no = cursor.getString(0);
                resource.status = cursor.getInt(2);
                resource.downloadOffset = cursor.getInt(3);
                resource.downloadLength = cursor.getInt(4);
                // Subtitles are stored as JSON text, and Gson gives null for a null column.
                resource.subtitleUrls = new Gson().fromJson(cursor.getString(5),
                        new TypeToken<List<PlayResource.Subtitle>>() {}.getType());
                resource.subtitleOffset = cursor.getInt(6);
                resources.add(resource);
            }
        }
        return resources;
    }

    @Override
    public boolean isComplete(M3U8Resource m3U8Resource) {
        // A zero length is never complete; 12 of 12 is complete, and 11 of 12 is not.
        return m3U8Resource != null && m3U8Resource.getDownloadLength() > 0
                && m3U8Resource.getDownloadOffset() >= m3U8Resource.getDownloadLength();
    }

    /**
     * Maps each stored field to its column; offlineContent, keyUrls and segmentUrls are left out
     * because reads derive them from content.
     */
    private ContentValues toValues(M3U8Resource m3U8Resource) {
        ContentValues values = new ContentValues();
        values.put("no", m3U8Resource.getNo());
        values.put("content", m3U8Resource.getContent());
        values.put("status", m3U8Resource.getStatus());
        values.put("download_offset", m3U8Resource.getDownloadOffset());
        values.put("download_length", m3U8Resource.getDownloadLength());
        // A null subtitle list is written as the JSON text null, which reads back as null.
        values.put("subtitles", new Gson().toJson(m3U8Resource.getSubtitleUrls()));
        values.put("subtitle_offset", m3U8Resource.getSubtitleOffset());
        return values;
    }

    /**
     * Replaces a record of the same number.
     */
    @Override
    public void insert(M3U8Resource m3U8Resource) {
        // CONFLICT_REPLACE removes a row with the same no first, so the stored progress becomes
        // whatever the given record holds.
        getDatabase().insertWithOnConflict(TABLE, null, toValues(m3U8Resource), SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void update(M3U8Resource m3U8Resource) {
        // Changes nothing when no row has that number; unlike insert, it never adds a row.
        getDatabase().update(TABLE, toValues(m3U8Resource), "no = ?", new String[]{m3U8Resource.getNo()});
    }

    @Override
    public int delete(String no) {
        // Returns the number of rows removed, which is 0 or 1 because no is the primary key.
        return getDatabase().delete(TABLE, "no = ?", new String[]{no});
    }

    @Override
    public void deleteAll() {
        getDatabase().delete(TABLE, null, null);
    }

    /**
     * The play resource gives the master playlist and the subtitles; the chosen item's media
     * playlist is stored with absolute URLs, and its segment count is the download length.
     */
    @Override
    public Observable<M3U8Resource> getM3U8FileContent(String no, String token, String ssl,
                                                       ResourceDefinition definition) {
        // No user id or name is sent; the play resource's playlist is read as a master playlist
        // with its entries resolved to absolute URLs.
        return resourceService.getPlayResource(no, token, ssl, null, null).flatMap(playResource ->
                resourceService.getPlaylist(playResource.getArgs().getPlaylist(), true).flatMap(items -> {
                    // Falls back to the first entry when none has the requested definition; an
                    // empty master playlist throws here, and the exception reaches onError.
                    M3U8Item item = items.get(0);
                    for (M3U8Item candidate : items) {
                        // A null definition matches an entry whose NAME was absent, because
                        // getPlaylist gives such entries a null level.
                        if (candidate.getLevel() == definition) {
                            item = candidate;
                            break;
                        }
                    }
                    String playlistUrl = item.getUrl();
                    return commonService.getUrl(playlistUrl).map(content -> {
                        // Keys and segments are resolved against the media playlist's own URL, so
                        // seg1.ts under .../hd/index.m3u8 becomes .../hd/seg1.ts.
                        URI base = URI.create(playlistUrl);
                        // Parsing runs on the rewritten text, so content, keyUrls and segmentUrls
                        // all hold absolute URLs.
                        M3U8Resource resource = parseM3U8Elements(rewrite(content,
                                keyUrl -> base.resolve(keyUrl).toString(), url -> base.resolve(url).toString()));
                        resource.no = no;
                        // One segment per URI line, so the segment count is the total that
                        // download progress counts toward.
                        resource.downloadLength = resource.getSegmentUrls().size();
                        resource.subtitleUrls = playResource.getArgs().getSubtitles();
                        // The video's head length becomes the subtitle offset.
                        resource.subtitleOffset = playResource.getArgs().getHeadLength();
                        return resource;
                    });
                }));
    }

    /**
     * The offline content points each key at /ext_x_key/&lt;name&gt; and each segment at the same
     * path and query on the local server.
     */
    @Override
    public M3U8Resource parseM3U8Elements(String content) {
        M3U8Resource resource = new M3U8Resource();
        resource.content = content;
        // rewrite calls the key mapper once per EXT-X-KEY with a URI and the segment mapper once
        // per segment line, in file order, so both lists follow the playlist's order.
        resource.offlineContent = rewrite(content, keyUrl -> {
            resource.keyUrls.add(keyUrl);
            Matcher matcher = KEY_NAME_PATTERN.matcher(keyUrl);
            // The key's local name is the text between resNo= and &token=; without a match the
            // path ends at /ext_x_key/.
            return LOCAL_HOST + "/ext_x_key/" + (matcher.find() ? matcher.group(1) : "");
        }, url -> {
            resource.segmentUrls.add(url);
            return url.replaceFirst("^[a-zA-Z]+://[^/]+", LOCAL_HOST);
        });
        return resource;
    }

    /**
     * Maps every key URI and every segment line of a media playlist; tags stay as they are.
     */
    private static String rewrite(String content, UnaryOperator<String> keyUrl, UnaryOperator<String> segmentUrl) {
        StringBuilder result = new StringBuilder();
        // Trimming drops the carriage return that CRLF line endings leave behind; the output
        // always uses \n and ends with one.
        for (String line : content.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-KEY")) {
                Matcher matcher = KEY_URI_PATTERN.matcher(line);
                if (matcher.find()) {
                    // Only the first URI value in the tag is replaced, and the rest of the tag
                    // stays as it was.
                    line = line.substring(0, matcher.start(1)) + keyUrl.apply(matcher.group(1))
                            + line.substring(matcher.end(1));
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Any non-empty line not starting with # is a segment URI; blank lines and other
                // tags pass through unchanged.
                line = segmentUrl.apply(line);
            }
            result.append(line).append('\n');
        }
        return result.toString();
    }
}
