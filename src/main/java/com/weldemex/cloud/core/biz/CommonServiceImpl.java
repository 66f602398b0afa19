/*
 * Runs blocking GET requests with HttpURLConnection inside an Observable, so each subscription
 * makes its own request; getUrl only decodes the bytes that getBytes reads.
 */
package com.weldemex.cloud.core.biz;

import com.weldemex.cloud.core.entity.ResourceError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Requests run on the io scheduler and deliver on the main thread. A status other than 200 fails
 * with a ResourceError that carries the status.
 */
public class CommonServiceImpl implements CommonService {

    @Override
    public Observable<String> getUrl(String url) {
        return getBytes(url).map(body -> new String(body, StandardCharsets.UTF_8));
    }

    @Override
    public Observable<byte[]> getBytes(String url) {
        // fromCallable puts off the request until subscription, and any exception thrown inside,
        // including the ResourceError for a non-200 status, reaches onError.
        return Observable.fromCallable(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 8000 ms bounds both connecting and each read wait, so a stalled server ends in a
            // timeout exception and does not hold the io thread.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new ResourceError(code, "request failed: " + code + " " + url, "0");
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8 * 1024];
                    // Copies the body in 8 KiB chunks until read returns -1 at end of stream; a
                    // 20000-byte body can arrive as reads of 8192, 8192 and 3616.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                return body.toByteArray();
            } finally {
                // Runs after success and after the status error alike, releasing the connection.
                connection.disconnect();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
