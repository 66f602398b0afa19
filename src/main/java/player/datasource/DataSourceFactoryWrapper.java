/*
 * Builds each source from a DefaultDataSourceFactory over the given HTTP factory, which reads
 * local files itself and sends http URLs to HTTP sources. It then wraps that source in a
 * CacheDataSource when VideoCache gives a cache.
 */
package player.datasource;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.weldemex.cloud.player.utils.VideoCache;

/**
 * Data sources for http and local files, read through the video cache whenever it can be had.
 */
public class DataSourceFactoryWrapper implements DataSource.Factory {
    public Context context;
    public HttpDataSourceFactory httpDataSourceFactory;

    public DataSourceFactoryWrapper(Context context, HttpDataSourceFactory httpDataSourceFactory) {
        this.context = context;
        this.httpDataSourceFactory = httpDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        DataSource upstream = new DefaultDataSourceFactory(context, httpDataSourceFactory).createDataSource();
        SimpleCache cache = VideoCache.getInstance(context);
        // With no cache from VideoCache, reads go straight to the upstream source instead of
        // failing playback.
        return cache == null ? upstream : new CacheDataSource(cache, upstream);
    }
}
