package support;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import provider.WebViewProvider;

/**
 * The single background check: MainActivity posts checkRunnable 45 s after the app leaves the
 * foreground and cancels it on resume and destroy. The check asks the page to look for new
 * notifications; the page answers through WilKonterAndroid.showNotification.
 */
public final class NotificationMonitor {
    public final WebViewProvider provider;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean pending;
    public final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            pending = false;
            Object webView = provider.getWebView();
            if (webView instanceof WebView) {
                ((WebView) webView).evaluateJavascript("window.dispatchEvent(new CustomEvent('wilkonter-native-notification-check'));", null);
            }
        }
    };

    public NotificationMonitor(Activity activity, WebViewProvider provider) {
        this.provider = provider;
    }
}
