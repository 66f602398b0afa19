/*
 * Receives a subtitle file path, such as the one downloadSubtitle emits, and starts the item's
 * video with that subtitle on the callback's player view, using the player's API version.
 */
package player.view;

import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.http.SubscriberProcessor;
import com.weldemex.cloud.player.view.ResourcePlayer;

public class PlayUrlSubscriber extends SubscriberProcessor<String> {

    public final M3U8Item item;
    public final ResourcePlayer.PlayerCallback playerCallback;
    public final long position;

    public PlayUrlSubscriber(ResourcePlayer.PlayerCallback playerCallback, M3U8Item item, long position) {
        this.playerCallback = playerCallback;
        this.item = item;
        this.position = position;
    }

    /**
     * The stored position is handed on with each path.
     */
    @Override public void onNext(String subtitle) {
        playerCallback.resourcePlayer.mMediaPlayerView
                .playWithSubtitle(playerCallback.resourcePlayer.getApiVersion(), item.getUrl(),
                        subtitle, position);
    }
}
