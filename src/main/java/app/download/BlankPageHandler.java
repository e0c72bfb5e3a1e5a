/*
 * Reacts to a string value it receives: when it contains "blank", the activity's WebView reloads
 * its own address. If that address is null, blank or about:blank, the login path is loaded
 * instead.
 */
package app.download;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import co.id.lorrivik.wilkonter.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import text.StringUtils;

import util.UrlBuilder;

public final class BlankPageHandler implements android.webkit.ValueCallback {
   public final MainActivity activity;

   public BlankPageHandler(MainActivity activity) {
      this.activity = activity;
   }

   @Override // android.webkit.ValueCallback
   public final void onReceiveValue(Object obj) {
      String str = (String) obj;
      if (str != null && StringUtils.contains(str, "blank", false)) {
         // The default target is "/login" joined onto the configured path prefix. It is replaced
         // only when the WebView reports a usable address of its own.
         String targetUrl = UrlBuilder.join(StringUtils.pathPrefix('/'), "/login");
         WebView webView = this.activity.webView;
         if (webView != null) {
            String url = webView.getUrl();
            if (url != null) {
               // A blank address counts the same as no address, so the login fallback is kept.
               String str2 = StringUtils.isBlank(url) ? null : url;
               if (str2 != null) {
                  if (!Intrinsics.areEqual(str2, "about:blank")) {
                     targetUrl = str2;
                  }
               }
            }
            WebView webView2 = this.activity.webView;
            if (webView2 != null) {
               webView2.loadUrl(targetUrl);
            } else {
               // Reaching here means the activity's webView was never set, so a Kotlin
               // uninitialized-property exception is thrown.
               Intrinsics.throwUninitializedPropertyAccessException("webView");
               throw null;
            }
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
         }
      }
   }
}
