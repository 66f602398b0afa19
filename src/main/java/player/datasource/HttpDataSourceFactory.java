/*
 * Makes a DefaultHttpDataSource for ExoPlayer with the stored user agent, timeouts and redirect
 * rule. BaseFactory hands its shared default request properties into createDataSourceInternal, so
 * headers set on the factory reach every source. Each source also sends an apiVersion header and
 * reports its transfers to the bandwidth meter.
 */
package player.datasource;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * HTTP data sources with the given timeouts and redirect rule. Each request carries the API
 * version, and the bandwidth meter listens to every transfer.
 */
public class HttpDataSourceFactory extends HttpDataSource.BaseFactory {
    public Context context;
    public String userAgent;
    public DefaultBandwidthMeter bandwidthMeter;
    public int apiVersion;
    public int connectTimeoutMs;
    public int readTimeoutMs;
    /**
     * When false, a redirect between http and https fails the request.
     */
    public boolean allowCrossProtocolRedirects;

    public HttpDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter, int apiVersion,
                                 int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.context = context;
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
        this.apiVersion = apiVersion;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs,
                allowCrossProtocolRedirects, defaultRequestProperties);
        dataSource.addTransferListener(bandwidthMeter);
        // Set per source, on top of the factory's defaults; the int goes out as decimal text, so
        // version 2 is sent as "2".
        dataSource.setRequestProperty("apiVersion", String.valueOf(apiVersion));
        return dataSource;
    }
}
