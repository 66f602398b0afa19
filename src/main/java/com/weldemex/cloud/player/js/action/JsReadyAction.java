/*
 * Reports a loaded page to the bridge's listener as Player.STATE_READY with playWhenReady true;
 * the JSON is not read, and nothing happens once destroy has cleared the listener.
 */
package com.weldemex.cloud.player.js.action;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.weldemex.cloud.player.js.JsAction;
import com.weldemex.cloud.player.js.JsBridge;
import com.weldemex.cloud.player.listener.PlayerEventListener;

/**
 * 页面加载完成, 同视频的READY状态
 */
public class JsReadyAction implements JsAction {

    @Override
    public void handleAction(Context context, String paramStr) {
        PlayerEventListener listener = JsBridge.getInstance().playerEventListener;
        if (listener != null) {
            listener.onPlayerStateChanged(true, Player.STATE_READY);
        }
    }
}
