/*
 * Reads a page change sent through JsBridge and passes its new and old index to the bridge's
 * player listener.
 */
package com.weldemex.cloud.player.js.action;

import android.content.Context;

import com.google.gson.Gson;
import com.weldemex.cloud.player.js.JsAction;
import com.weldemex.cloud.player.js.JsBridge;
import com.weldemex.cloud.player.listener.PlayerEventListener;

/**
 * 页面切换: {"newIndex": 2, "oldIndex": 1}
 */
public class JsPageChangeAction implements JsAction {

    @Override
    public void handleAction(Context context, String paramStr) {
        PageChange pageChange = new Gson().fromJson(paramStr, PageChange.class);
        PlayerEventListener listener = JsBridge.getInstance().playerEventListener;
        // Gson gives null for an empty message, and the listener is null after destroy; either
        // case skips the call, and missing fields stay 0.
        if (listener != null && pageChange != null) {
            listener.onPageChanged(pageChange.newIndex, pageChange.oldIndex);
        }
    }

    public static class PageChange {
        public int newIndex;
        public int oldIndex;
    }
}
