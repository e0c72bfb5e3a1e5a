package provider;

/** Hands out the activity's WebView (a WebView, or null before it exists). */
public interface WebViewProvider {
    Object getWebView();
}
