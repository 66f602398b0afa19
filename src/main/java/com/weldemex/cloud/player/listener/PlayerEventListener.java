package com.weldemex.cloud.player.listener;

import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;

import java.util.List;
import java.util.Map;

/**
 * Every callback has an empty default body, so implementers override only the events they care
 * about. A listener that overrides nothing receives no notifications and raises no errors.
 */
public interface PlayerEventListener {

    /**
     * 播放器错误监听
     * @param resourceError
     */
    default void onError(ResourceError resourceError){;};

    /**
     * 播放器加载完成监听
     * @param playlistSign 播放列表json签名
     */
    default void onPrepared(String playlistSign){;};

    /**
     * 播放器状态监听
     * @param playWhenReady 当前应用的播放状态
     * @param playbackState 当前播放器的播放状态
     */
    default void onPlayerStateChanged(boolean playWhenReady,int playbackState){;};

    /**
     * 视频加载完成监听
     * @param videoDefinitions
     * @param selectedVideoDefinition
     */
    default void onVideoPrepared(List<ResourceDefinition> videoDefinitions, Map<String, String> selectedVideoDefinition){;};

    /**
     * 页面切换监听
     * @param newIndex 新页面position
     * @param oldIndex 老页面position
     */
    default void onPageChanged(int newIndex,int oldIndex){;};

    /**
     * 切换播放列表完成监听
     *
     * @param newToken 切换播放列表的token
     */
    default void onSwitchPlaylistPrepared(String newToken){;};

    /**
     * 视频可用属性
     * @param properties 视频可用属性
     * 例如
     *      captions 字幕
     *      speeds 倍速
     *      definitions 清晰度
     */
    default void onVideoPropertyReady(Map<String, String> properties){;};

}
