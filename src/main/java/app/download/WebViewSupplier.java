/*
 * Hands the provider interface the activity's current webView on each call, as an Object, which is
 * null until set.
 */
package app.download;

import co.id.lorrivik.wilkonter.MainActivity;

import provider.WebViewProvider;

public final class WebViewSupplier implements WebViewProvider {
   public final MainActivity activity;

   public WebViewSupplier(MainActivity activity) {
      this.activity = activity;
   }

   @Override // provider.WebViewProvider
   public final Object getWebView() {
      return this.activity.webView;
   }
}
