/*
 * Fetches a URL by GET asynchronously, as UTF-8 text or as raw bytes.
 */
package com.weldemex.cloud.core.biz;

import rx.Observable;

public interface CommonService {

    /**
     * GET请求, 返回UTF-8文本
     */
    Observable<String> getUrl(String url);

    /**
     * GET请求, 返回原始字节
     */
    Observable<byte[]> getBytes(String url);
}
