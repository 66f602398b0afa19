/*
 * Chooses the ProxyListener that handles a resource. A task with a url is routed by
 * Utils.inferDownloadType: type 1 gives the M3U8 proxy, type 2 the plain-file proxy, and any other
 * value throws IllegalStateException. A task whose url is null or empty is handled as an M3U8
 * resource. The no-argument create returns CommonProxy for actions that span all resources.
 */
package com.weldemex.cloud.manager.core;

import android.text.TextUtils;

import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.manager.ResourceTask;
import com.weldemex.cloud.manager.core.listener.ProxyListener;

public class DownloadProxyFactory {

    public static ProxyListener create(ResourceTask resourceTask) {
        ProxyListener proxyListener;
        if (!TextUtils.isEmpty(resourceTask.getUrl())) {
            proxyListener = DownloadProxyFactory.createProxyByUrl(resourceTask.getUrl());
        } else {
            proxyListener = new M3U8DownloadProxy();
        }
        return proxyListener;
    }

    public static ProxyListener create() {
        return new CommonProxy();
    }

    public static ProxyListener createProxyByUrl(String url) {
        ProxyListener proxyListener;
        switch (Utils.inferDownloadType(url)) {
            case 1:
                proxyListener = new M3U8DownloadProxy();
                break;
            case 2:
                proxyListener = new OtherDownloadProxy();
                break;
            default:
                throw new IllegalStateException("Unsupported type");
        }
        return proxyListener;
    }
}
