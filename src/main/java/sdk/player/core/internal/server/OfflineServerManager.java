package sdk.player.core.internal.server;

import app.offline.server.LocalHttpServer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the one local http server of offline playback and counts the players that use it.
 */
public class OfflineServerManager {
    public static OfflineServerManager sInstance;
    public AtomicInteger refCount = new AtomicInteger();
    public LocalHttpServer server;

    public static synchronized OfflineServerManager getInstance() {
        if (sInstance == null) {
            sInstance = new OfflineServerManager();
        }
        return sInstance;
    }
}
