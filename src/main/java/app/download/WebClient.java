/*
 * A WebViewClient that handles finished loads, renderer crashes and link routing. Each finished
 * load stops the refresh spinner and reinjects safe-area insets. The first load also marks the
 * document as running in the app and fires ready events. On login pages the form is hooked so
 * submitted credentials reach the native bridge. On other pages, pending credentials held by the
 * bridge are saved in a coroutine. A lost renderer restarts the activity at the current or login
 * address. Links are sent to other apps unless they stay on the app's own host.
 */
package app.download;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import co.id.lorrivik.wilkonter.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import app.bridge.BridgeCoroutineKt;
import app.bridge.BridgeHost;

import text.StringUtils;

import util.UrlBuilder;

public final class WebClient extends WebViewClient {
   public final MainActivity activity;

   public WebClient(MainActivity activity) {
      this.activity = activity;
   }

   @Override // android.webkit.WebViewClient
   public final void onPageFinished(WebView view, String str) {
      Intrinsics.checkNotNullParameter(view, "view");
      Intrinsics.checkNotNullParameter(str, "url");
      SwipeRefreshLayout swipeRefreshLayout = this.activity.swipeRefresh;
      if (swipeRefreshLayout != null) {
         swipeRefreshLayout.setRefreshing(false);
         this.activity.lastSafeAreaKey = "";
         // The marker script runs only for the first page load of this activity; later loads get
         // only the inset injection.
         if (this.activity.firstPageLoaded) {
            this.activity.injectSafeAreaInsets(true);
         } else {
            WebView activityWebView = this.activity.webView;
            if (activityWebView != null) {
               activityWebView.evaluateJavascript("(function() {\n  if (!document.documentElement.classList.contains('wilkonter-android-app')) {\n    document.documentElement.classList.add('wilkonter-android-app');\n    document.documentElement.setAttribute('data-wilkonter-native', 'android');\n    window.dispatchEvent(new CustomEvent('wilkonter-native-ready'));\n    window.dispatchEvent(new CustomEvent('wilkonter-native-audio-ready'));\n  }\n})();", null);
               this.activity.injectSafeAreaInsets(true);
               this.activity.firstPageLoaded = true;
            } else {
               Intrinsics.throwUninitializedPropertyAccessException("webView");
               throw null;
            }
         }

         BridgeHost assetBridge = this.activity.loginCredentialHelper;
         if (assetBridge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loginCredentialHelper");
            throw null;
         }
         // Falls back to "/login" when normalization yields a blank path.
         String loginPath = StringUtils.normalizePath("/login").toString();
         if (StringUtils.isBlank(loginPath)) {
            loginPath = "/login";
         }

         // Any URL containing the login path matches, for example one ending in
         // "/login?next=home". The busy flag is reset here so a later save can run.
         if (StringUtils.contains(str, loginPath, false)) {
            assetBridge.busy = false;
            // The script binds a login form once, using a data attribute. It sets autocomplete
            // hints and, on submit, passes the id and password to the native interface. It returns
            // early when the form or bridge is absent and swallows any error.
            view.evaluateJavascript("(function () {\n  var form = document.querySelector('form[action*=\"login\"]');\n  if (!form || form.dataset.wkAutofillBound) return;\n  form.dataset.wkAutofillBound = '1';\n  var uid = document.getElementById('login_id');\n  var pwd = document.getElementById('password');\n  if (uid) {\n    uid.setAttribute('autocomplete', 'username');\n    uid.setAttribute('autocapitalize', 'off');\n    uid.setAttribute('inputmode', 'text');\n  }\n  if (pwd) {\n    pwd.setAttribute('autocomplete', 'current-password');\n  }\n  form.setAttribute('autocomplete', 'on');\n  form.addEventListener('submit', function () {\n    if (!window.WilKonterAndroid || !uid || !pwd) return;\n    try {\n      WilKonterAndroid.onLoginSubmit(String(uid.value || ''), String(pwd.value || ''));\n    } catch (e) {}\n  }, true);\n})();", null);
         } else if (Build.VERSION.SDK_INT >= 26 && assetBridge.pendingUsername != null && !StringUtils.isBlank(assetBridge.pendingUsername) && assetBridge.pendingPassword != null && !StringUtils.isBlank(assetBridge.pendingPassword) && !assetBridge.busy) {
            // Busy is set and the pending fields are cleared before launching, so a second page
            // load cannot start another save of the same pair.
            assetBridge.busy = true;
            String creds = assetBridge.pendingUsername;
            assetBridge.pendingUsername = null;
            String pass = assetBridge.pendingPassword;
            assetBridge.pendingPassword = null;

            // The suspending save runs in the bridge's own coroutine scope.
            BuildersKt.launch(assetBridge.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> BridgeCoroutineKt.saveCredential(assetBridge, creds, pass, continuation));
         }

         // The flag flips once, so the splash hides only on the first finished load.
         if (!this.activity.webViewRestored) {
            this.activity.webViewRestored = true;
            this.activity.hideSplash();
         }
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
         throw null;
      }
   }

   @Override // android.webkit.WebViewClient
   public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
      WebView activityWebView = this.activity.webView;
      if (activityWebView != null) {
         // A crash in some other WebView is not handled here. Returning false lets the system
         // treat it as unhandled, which ends the app.
         if (webView != activityWebView) {
            return false;
         }

         // The target is chosen the same way as in BlankPageHandler: the current address unless it
         // is null, blank or about:blank, then the login path.
         String path = UrlBuilder.join(StringUtils.pathPrefix('/'), "/login");
         String url = webView.getUrl();

         if (url != null) {
            String str = StringUtils.isBlank(url) ? null : url;
            if (str != null) {
               if (!Intrinsics.areEqual(str, "about:blank")) {
                  path = str;
               }
            }
         }

         WebView activityWebView2 = this.activity.webView;
         if (activityWebView2 != null) {
            // A WebView whose renderer is gone cannot load again, so the screen starts anew and its
            // new WebView loads the page. Returning true tells the system the crash was handled, so
            // the app keeps running.
            this.activity.finish();
            // The chosen address travels as the new intent's data.
            this.activity.startActivity(new Intent(this.activity, MainActivity.class).setData(Uri.parse(path)));
            return true;
         }

         Intrinsics.throwUninitializedPropertyAccessException("webView");
         throw null;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("webView");
         throw null;
      }
   }

   @Override // android.webkit.WebViewClient
   public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
      Intrinsics.checkNotNullParameter(webView, "view");
      Intrinsics.checkNotNullParameter(webResourceRequest, "request");

      String uri = webResourceRequest.getUrl().toString();
      Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");

      if (uri.startsWith("intent://")) {
         try {
            Intent parseUri = Intent.parseUri(uri, 1);
            // Page-supplied intents may only reach browsable activities
            parseUri.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector stops the page from naming an exact target, so the
            // system resolves the intent by action, data and category.
            parseUri.setComponent(null);
            parseUri.setSelector(null);
            this.activity.startActivity(parseUri);
            return true;
         } catch (Exception e) {
            return false;
         }
      } else if (uri.startsWith("tel:")
              || uri.startsWith("mailto:")
              || uri.startsWith("whatsapp:")
              || StringUtils.contains(uri, "wa.me", false)) {
         try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)));
         } catch (ActivityNotFoundException e) {
            // No app on the device takes the link, so nothing opens.
         }
         return true;
      } else {
         // Navigation counts as external only when both hosts are known and differ. URLs with no
         // host stay in the WebView.
         String host = Uri.parse("https://portal.example").getHost();
         String host2 = webResourceRequest.getUrl().getHost();

         if (host != null && host2 != null && !Intrinsics.areEqual(host, host2)) {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)));
            return true;
         }
      }
      // False lets the WebView load the URL itself.
      return false;
   }
}
