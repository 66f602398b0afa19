/*
 * Lets a page in a WebView send named messages to the player. init turns on JavaScript, clears the
 * registered actions and exposes an object whose postMessage hands each call to the main thread.
 * There, handleAction creates a fresh instance of the class registered under that name. The single
 * instance from getInstance is shared, so actions read its playerEventListener. destroy detaches
 * the interface and drops the view, context and listener. Actions have to be added after init,
 * since init clears them.
 */
package com.weldemex.cloud.player.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.weldemex.cloud.player.listener.PlayerEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries the page's messages to the player. The page calls
 * window.ResourcePlayerBridge.postMessage(action, json); the action registered under that name is
 * created and handles the JSON on the main thread.
 */
public class JsBridge {
    public static final String INTERFACE_NAME = "ResourcePlayerBridge";
    public static JsBridge sInstance;

    public Context context;
    public WebView webView;
    public PlayerEventListener playerEventListener;
    public Map<String, Class<? extends JsAction>> jsActions = new HashMap<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized JsBridge getInstance() {
        if (sInstance == null) {
            sInstance = new JsBridge();
        }
        return sInstance;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public JsBridge init(Context context, WebView webView, PlayerEventListener playerEventListener) {
        this.context = context;
        this.webView = webView;
        this.playerEventListener = playerEventListener;
        jsActions.clear();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String action, String json) {
                // WebView calls postMessage on its own thread; posting keeps every action and
                // listener call on the main thread.
                mainHandler.post(() -> handleAction(action, json));
            }
        }, INTERFACE_NAME);
        return this;
    }

    public JsBridge addJsAction(String action, Class<? extends JsAction> actionClass) {
        jsActions.put(action, actionClass);
        return this;
    }

    /**
     * An action that is not registered, or can not be created, is ignored.
     */
    public void handleAction(String action, String json) {
        Class<? extends JsAction> actionClass = jsActions.get(action);
        if (actionClass == null) {
            return;
        }
        try {
            // The action class needs a no-argument constructor; a missing or throwing one lands in
            // the catch and is only logged, while an exception from handleAction itself is not
            // caught here.
            actionClass.getDeclaredConstructor().newInstance().handleAction(context, json);
        } catch (ReflectiveOperationException e) {
            Log.e("JsBridge", "can not create action " + action, e);
        }
    }

    public void destroy() {
        if (webView != null) {
            webView.removeJavascriptInterface(INTERFACE_NAME);
        }
        jsActions.clear();
        webView = null;
        context = null;
        playerEventListener = null;
    }
}
