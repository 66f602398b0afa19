/*
 * Defines an action that takes a context and a parameter string, plus a default helper that sends
 * a result back to a WebView page. The helper serializes the result with Gson and calls a named
 * JavaScript function with it, on Android's main thread.
 */
package com.weldemex.cloud.player.js;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.google.gson.Gson;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public interface JsAction {
    void handleAction(Context context, String paramStr);

    default void callback(final WebView webview, final String callback, final Object result,
                          final PlayerEventListener playerEventListener) {
        // A one-item Observable is used only to hop threads: the empty string is ignored, and
        // observeOn moves onNext to the main thread, where WebView calls must run.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                subscriber.onNext("");
            }
        }).subscribeOn(Schedulers.immediate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onNext(Object s) {
                        // Nothing is sent when there is no result or no function name to call.
                        if (result == null || callback == null || "".equals(callback)) {
                            return;
                        }

                        Gson gson = new Gson();
                        String json = gson.toJson(result);
                        // For example, callback "onDone" with a map {a=1} gives
                        // javascript:onDone({"a":1}).
                        String execJsStr = "javascript:"+callback+"("+json+")";
                        //因为该方法在 Android 4.4 版本才可使用，所以使用时需进行版本判断
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            webview.loadUrl(execJsStr);
                        } else {
                            webview.evaluateJavascript(execJsStr, null);
                        }
                    }
                });
    }
}
