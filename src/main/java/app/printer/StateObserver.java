package app.printer;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import co.id.lorrivik.wilkonter.MainActivity;

/** Back: one page back in the WebView when it has history, else the activity closes. */
public final class StateObserver extends OnBackPressedCallback {
    public final MainActivity activity;

    public StateObserver(MainActivity activity, int kind) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        WebView webView = activity.webView;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        setEnabled(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
