package player.core;

/**
 * A view that plays video playlists.
 */
public interface VideoPlayer {

    /**
     * @param startPos 开始播放的位置(秒)
     */
    void initPlayer(int startPos);

    void playPlaylist(int apiVer, String... playUrls);

    /**
     * 当前播放位置(毫秒)
     */
    long getCurrentPosition();
}
