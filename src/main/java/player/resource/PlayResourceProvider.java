package player.resource;

import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.PlayResource;

import rx.Observable;

/**
 * Supplies what the player plays of one resource.
 */
public interface PlayResourceProvider {

    Observable<PlayResource> fetchPlayResource();

    /**
     * 以上次返回的followToken取得另一播放列表
     */
    Observable<PlayResource> refreshPlayResource();

    /**
     * 所选清晰度的播放列表项, 没有时为第一个
     */
    Observable<M3U8Item> loadPlaylistItems();

    /**
     * 开始播放位置(秒)
     */
    int getStartPosition();
}
