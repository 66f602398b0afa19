/*
 * Implements the resource calls on top of CommonService. getPlayResource builds a query URL on the
 * static host and decodes the JSON answer with Gson. getPlaylist reads a master playlist into one
 * entry per definition. Both return Observables that only make a request when subscribed,
 * delivering on the main thread as CommonServiceImpl arranges.
 */
package com.weldemex.cloud.core.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;

/**
 * The host is static, so a host set by one player also serves the download manager. The API
 * version and the saved positions live in one SharedPreferences file.
 */
public class ResourceServiceImpl implements ResourceService {
    /**
     * Matches the quoted NAME attribute of a stream tag, such as NAME="HD".
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("NAME=\"([^\"]+)\"");
    /**
     * Static and shared by every instance, so setHost changes it for all later requests.
     */
    public static String sHost = "https://cloud.weldemex.com";

    public CommonService commonService = new CommonServiceImpl();

    @Override
    public Observable<PlayResource> getPlayResource(String resNo, String token, String ssl, String userId,
                                                    String userName) {
        // Every parameter is sent, with null sent as an empty value; appendQueryParameter encodes
        // each one, so a token containing & stays a single value.
        String url = Uri.parse(sHost + "/play").buildUpon()
                .appendQueryParameter("resNo", resNo == null ? "" : resNo)
                .appendQueryParameter("token", token == null ? "" : token)
                .appendQueryParameter("ssl", ssl == null ? "" : ssl)
                .appendQueryParameter("userId", userId == null ? "" : userId)
                .appendQueryParameter("userName", userName == null ? "" : userName)
                .build().toString();
        // A body that Gson cannot parse fails the stream with Gson's exception, which
        // SubscriberProcessor reports with code -1.
        return commonService.getUrl(url).map(json -> new Gson().fromJson(json, PlayResource.class));
    }

    /**
     * Each #EXT-X-STREAM-INF line names its definition; the next line that is not a tag is its
     * media playlist.
     */
    @Override
    public Observable<List<M3U8Item>> getPlaylist(String url, boolean resolveUrls) {
        return commonService.getUrl(url).map(content -> {
            List<M3U8Item> items = new ArrayList<>();
            // level and isStream carry the last stream tag forward to the URI line that follows
            // it.
            ResourceDefinition level = null;
            boolean isStream = false;
            for (String line : content.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    Matcher matcher = NAME_PATTERN.matcher(line);
                    // A NAME other than SD, HD or SHD makes valueOf throw, which fails the whole
                    // list; a missing NAME gives a null level.
                    level = matcher.find() ? ResourceDefinition.valueOf(matcher.group(1)) : null;
                    isStream = true;
                } else if (isStream && !line.isEmpty() && !line.startsWith("#")) {
                    items.add(new M3U8Item(level, resolveUrls ? URI.create(url).resolve(line).toString() : line));
                    isStream = false;
                }
            }
            return items;
        });
    }

    @Override
    public void setHost(String host) {
        sHost = host;
    }

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("weldemex_cloud_player", Context.MODE_PRIVATE);
    }

    @Override
    public void saveApiVersion(Context context, int version) {
        getPreferences(context).edit().putInt("api_version", version).apply();
    }

    @Override
    public int getApiVersion(Context context) {
        // Returns 2 when no version has been saved.
        return getPreferences(context).getInt("api_version", 2);
    }

    @Override
    public void savePosition(Context context, String resNo, int position) {
        // Each resource number gets its own key, such as position_A12; a null number gives the key
        // position_null.
        getPreferences(context).edit().putInt("position_" + resNo, position).apply();
    }

    @Override
    public int getPosition(Context context, String resNo) {
        return getPreferences(context).getInt("position_" + resNo, 0);
    }
}
