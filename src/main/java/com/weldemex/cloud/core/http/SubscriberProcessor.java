package com.weldemex.cloud.core.http;

import com.weldemex.cloud.core.entity.ResourceError;

import rx.Subscriber;

/**
 * A subscriber whose errors arrive as a ResourceError. A ResourceError thrown by a request is
 * handed on as it is; any other failure gets code -1 and its message.
 */
public abstract class SubscriberProcessor<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        onError(e instanceof ResourceError ? (ResourceError) e : new ResourceError(-1, e.getMessage(), "0"));
    }

    public void onError(ResourceError resourceError) {
    }
}
