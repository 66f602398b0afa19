/*
 * Declares the play API call, master playlist reading, a library-wide host setting, and values
 * kept per device: the API version and each resource's playback position.
 */
package com.weldemex.cloud.core.biz;

import android.content.Context;

import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.PlayResource;

import java.util.List;

import rx.Observable;

public interface ResourceService {

    /**
     * 获取播放资源
     */
    Observable<PlayResource> getPlayResource(String resNo, String token, String ssl, String userId, String userName);

    /**
     * 获取主播放列表的各清晰度
     *
     * @param resolveUrls true时相对地址按播放列表地址解析为绝对地址
     */
    Observable<List<M3U8Item>> getPlaylist(String url, boolean resolveUrls);

    /**
     * 设置服务器地址, 对整个库生效
     */
    void setHost(String host);

    void saveApiVersion(Context context, int version);

    int getApiVersion(Context context);

    /**
     * 保存播放位置(秒)
     */
    void savePosition(Context context, String resNo, int position);

    /**
     * Returns the position that savePosition stored for the same number.
     */
    int getPosition(Context context, String resNo);
}
