package player.view;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.weldemex.cloud.player.listener.PlayerEventListener;

import player.core.WebPlayer;

/**
 * A WebView that also acts as a WebPlayer and runs scripts in its page.
 */
public class JsWebView extends WebView implements WebPlayer {
    public Context context;
    public String url;
    public PlayerEventListener eventListener;

    public JsWebView(Context context) {
        super(context);
        this.context = context;
    }

    // evaluateJavascript is only available from KitKat on
    public final void callJs(String script) {
        // Before KitKat the script goes through loadUrl, which runs only javascript: URLs. Neither
        // path returns a result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl(script);
        } else {
            evaluateJavascript(script, null);
        }
    }

}
