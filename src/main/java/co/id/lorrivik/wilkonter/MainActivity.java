/*
 * Hosts a web app in one WebView behind a splash overlay and links it to device features:
 * permission prompts, a barcode scan through ScanContract, a contact pick, two activity-result
 * flows, a BluetoothPrinter and a BridgeHost that the page reaches through a JavaScript bridge.
 * onCreate configures the WebView and then shows the restored history, a page named by the
 * launching intent, or the login page, in that order of preference. The lifecycle methods pause
 * and resume the WebView together with a NotificationMonitor whose delayed check runs only while
 * the activity stays paused. splashHidden drives the overlay and the system-bar style, and the
 * safe-area insets are pushed into the page as CSS variables.
 */
package co.id.lorrivik.wilkonter;

import androidx.core.content.ContextCompat;

import support.NotificationMonitor;
import support.AndroidCompat;

import app.printer.StateObserver;
import app.printer.BluetoothPrinter;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import text.StringUtils;

import util.UrlBuilder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.download.BlankPageHandler;
import app.download.ChromeClient;
import app.download.DownloadStartListener;
import app.download.LongClickBlocker;
import app.download.MainCallbacks;
import app.download.SplashHider;
import app.download.WebClient;
import app.download.WebViewSupplier;
import app.printer2.WebAppBridge;

import app.bridge.BridgeHost;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.journeyapps.barcodescanner.ScanContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends ComponentActivity {
    public static final int defaultFlags = 0;
    public BridgeHost loginCredentialHelper;
    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    public View splashOverlay;
    public BluetoothPrinter printManager;
    public ValueCallback filePathCallback;
    public CountDownLatch scanLatch;
    public CountDownLatch contactLatch;
    /**
     * Starts false on a fresh launch and is set by hideSplash or read back from the saved bundle;
     * applyStatusBarStyle takes it to pick the splash style or the content style.
     */
    public boolean splashHidden;
    /**
     * Pixel values that injectSafeAreaInsets writes into the page as px; both start at 0.
     */
    public int safeAreaTop;
    public int safeAreaBottom;
    /**
     * Holds the last "top:bottom" pair sent to the page, so an unforced injectSafeAreaInsets call
     * with an unchanged pair sends nothing.
     */
    public String lastSafeAreaKey = "";
    public boolean webViewRestored;
    public NotificationMonitor notificationMonitor;
    public boolean firstPageLoaded;
    /**
     * Wall-clock millis of the last blank-page probe in onResume; the initial 0 makes the first
     * resume always probe.
     */
    public long lastResumeCheck;
    /**
     * Both pending results start null and are held in AtomicReferences so a result can be
     * claimed once, whichever thread delivers it.
     */
    public final AtomicReference scanResult = new AtomicReference();
    public final AtomicReference pickedContact = new AtomicReference();
    public PermissionRequest pendingPermissionRequest;
    /**
     * These launchers are registered as field initializers, during construction, which satisfies
     * the framework rule that registerForActivityResult must run before the activity is STARTED.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainCallbacks(this, 5));
    public final ActivityResultLauncher cameraLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainCallbacks(this, 6));
    public final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainCallbacks(this, 7));
    public final ActivityResultLauncher scanLauncher = registerForActivityResult(new ScanContract(), new MainCallbacks(this, 8));
    public final ActivityResultLauncher contactLauncher = registerForActivityResult(new ActivityResultContracts.PickContact(), new MainCallbacks(this, 0));
    public final ActivityResultLauncher printerSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainCallbacks(this, 1));

    /**
     * Called with false while the splash shows, giving red bars, and with true once content is
     * visible, giving the content colors and light-bar appearance.
     */
    public final void applyStatusBarStyle(boolean appContent) {
        if (appContent) {
            getWindow().setStatusBarColor(0);
            getWindow().setNavigationBarColor(-1);
        } else {
            getWindow().setStatusBarColor(getColor(R.color.wilkonter_red_dark));
            getWindow().setNavigationBarColor(getColor(R.color.wilkonter_red_dark));
        }
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        // The compat controller picks the implementation that matches the running API level, so
        // the light-bar flags are applied through whatever mechanism that level supports.
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        // true asks for dark bar icons suited to a light background, and false keeps light icons
        // over the red bars.
        insetsController.setAppearanceLightStatusBars(appContent);
        insetsController.setAppearanceLightNavigationBars(appContent);
    }

    @Override // android.app.Activity
    @SuppressLint({"SetJavaScriptEnabled"})
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views pick it
        // up.
        setTheme(R.style.Theme_WilKonter);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Draws content behind the system bars; the insets are then delivered to the listener set
        // on the root layout instead of being applied as padding by the window.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // splashHidden is still false here on every launch, so the splash style is applied first;
        // the saved-state branch below switches it when needed.
        applyStatusBarStyle(this.splashHidden);
        View rootLayout = findViewById(R.id.root_layout);
        MainCallbacks insetsCallback = new MainCallbacks(this, 2);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, insetsCallback);
        // Triggers a first insets pass right away instead of waiting for the next layout change.
        ViewCompat.requestApplyInsets(rootLayout);
        this.printManager = new BluetoothPrinter(this);
        // Both objects are created before WebAppBridge, which takes each of them as an argument.
        this.loginCredentialHelper = new BridgeHost(this, LifecycleOwnerKt.getLifecycleScope(this));
        this.webView = (WebView) findViewById(R.id.webView);
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.splashOverlay = findViewById(R.id.splashOverlay);
        WebViewSupplier webViewSupplier = new WebViewSupplier(this);
        this.notificationMonitor = new NotificationMonitor(this, webViewSupplier);
        // Ask for the runtime permissions that are not granted yet
        ArrayList arrayList = new ArrayList();
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.CAMERA");
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never
        // request it.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.POST_NOTIFICATIONS");
        }
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist as runtime permissions from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                arrayList.add("android.permission.BLUETOOTH_CONNECT");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                arrayList.add("android.permission.BLUETOOTH_SCAN");
            }
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.ACCESS_FINE_LOCATION");
        }
        // All missing permissions go out in a single request; when every one is already granted
        // the list is empty and no prompt appears.
        if (!arrayList.isEmpty()) {
            List list = arrayList;
            String[] permissions = (String[]) list.toArray(new String[0]);
            this.permissionLauncher.launch(Arrays.copyOf(permissions, permissions.length));
        }
        // printManager and loginCredentialHelper were assigned just above, so these
        // uninitialized-field checks pass; the same check pattern guards every field read in this
        // class.
        BluetoothPrinter bluetoothPrinter = this.printManager;
        if (bluetoothPrinter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("printManager");
            throw null;
        }
        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(this);
        BridgeHost credentialHelper = this.loginCredentialHelper;
        if (credentialHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loginCredentialHelper");
            throw null;
        }
        // The activity, printer, lifecycle scope and BridgeHost are handed to one bridge object,
        // which is exposed to pages further down.
        WebAppBridge webAppBridge = new WebAppBridge(this, bluetoothPrinter, lifecycleScope, credentialHelper);
        if (this.loginCredentialHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loginCredentialHelper");
            throw null;
        }
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            AndroidCompat.setSafeRendering(webView);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // -1 is WebSettings.LOAD_DEFAULT, the normal cache policy.
        settings.setCacheMode(-1);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // 1 is WebSettings.MIXED_CONTENT_NEVER_ALLOW.
        settings.setMixedContentMode(1);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends a token to the stock user agent, so the page can match the header to recognize
        // this app's WebView.
        settings.setUserAgentString(settings.getUserAgentString() + " WilKonterAndroid/1.0.16");
        settings.setOffscreenPreRaster(false);
        if (Build.VERSION.SDK_INT >= 26) {
            AndroidCompat.setSafeSettings(settings);
        }
        // Make sure the WebView cache folders exist
        Iterator it = Arrays.asList(new File(getCacheDir(), "webview"), new File(getCacheDir(), "webview_db")).iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        Iterator it2 = it;
        while (it2.hasNext()) {
            File file = (File) it2.next();
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        // This setting is static and applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false);
        WebView webView2 = this.webView;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // 2 is View.LAYER_TYPE_HARDWARE.
        webView2.setLayerType(2, null);
        WebView webView3 = this.webView;
        if (webView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // 2 is View.OVER_SCROLL_NEVER, so the page shows no overscroll glow.
        webView3.setOverScrollMode(2);
        WebView webView4 = this.webView;
        if (webView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView4.setNestedScrollingEnabled(true);
        WebView webView5 = this.webView;
        if (webView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView5.setOnLongClickListener(new LongClickBlocker());
        WebView webView6 = this.webView;
        if (webView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView6.setHapticFeedbackEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager cookieManager = CookieManager.getInstance();
        WebView webView7 = this.webView;
        if (webView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // Third-party cookies are enabled per WebView, so this call needs the instance and not
        // just the CookieManager singleton.
        cookieManager.setAcceptThirdPartyCookies(webView7, true);
        WebView webView8 = this.webView;
        if (webView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // Pages see the bridge as window.WilKonterAndroid; an added interface only takes effect on
        // the next page load, so it is attached before any loadUrl below.
        webView8.addJavascriptInterface(webAppBridge, "WilKonterAndroid");
        WebView webView9 = this.webView;
        if (webView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView9.setDownloadListener(new DownloadStartListener(this));
        WebView webView10 = this.webView;
        if (webView10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView10.setWebChromeClient(new ChromeClient(this));
        WebView webView11 = this.webView;
        if (webView11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView11.setWebViewClient(new WebClient(this));
        // Clearing the key and forcing the call makes the first injection go out whatever the
        // current inset values are.
        this.lastSafeAreaKey = "";
        injectSafeAreaInsets(true);
        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefresh;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
            throw null;
        }
        // Matches the spinner to the red used for the bars while the splash shows.
        swipeRefreshLayout.setColorSchemeColors(getColor(R.color.wilkonter_red_dark));
        SwipeRefreshLayout swipeRefreshLayout2 = this.swipeRefresh;
        if (swipeRefreshLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
            throw null;
        }
        swipeRefreshLayout2.setOnRefreshListener(new MainCallbacks(this, 3));
        SwipeRefreshLayout swipeRefreshLayout3 = this.swipeRefresh;
        if (swipeRefreshLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
            throw null;
        }
        swipeRefreshLayout3.setOnChildScrollUpCallback(new MainCallbacks(this, 4));
        // Registering with this activity as LifecycleOwner ties the back callback to the
        // activity's lifecycle, and the dispatcher drops it when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new StateObserver(this, 2));
        // handleIntent runs before the saved-state branch, so on recreation any intent page is
        // requested first and restoreState is applied after it.
        boolean intentLoaded = handleIntent(getIntent());
        if (savedInstanceState != null) {
            // A bundle without the key yields false and is treated like a fresh splash.
            this.splashHidden = savedInstanceState.getBoolean("splash_hidden", false);
            if (this.splashHidden) {
                View view = this.splashOverlay;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("splashOverlay");
                    throw null;
                }
                // 8 is View.GONE; the overlay vanishes at once without the fade, since it was
                // already dismissed before recreation.
                view.setVisibility(8);
                applyStatusBarStyle(true);
            }
            WebView webView12 = this.webView;
            if (webView12 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            webView12.restoreState(savedInstanceState);
            this.webViewRestored = true;
            // Both branches return, so a restored activity never falls through to the login page;
            // a splash that was still showing is faded now by hideSplash.
            if (!this.splashHidden) {
                hideSplash();
                return;
            }
            return;
        }
        // On a fresh start, a page loaded from the intent takes the place of the login page.
        if (intentLoaded) {
            return;
        }
        // The login URL is built from the same StringUtils.trimEnd('/') base that handleIntent and
        // isAppHost use.
        String loginUrl = UrlBuilder.join(StringUtils.trimEnd('/'), "/login");
        WebView webView13 = this.webView;
        if (webView13 != null) {
            webView13.loadUrl(loginUrl);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        NotificationMonitor notificationMonitor = this.notificationMonitor;
        if (notificationMonitor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationMonitor");
            throw null;
        }
        // Clears pending and removes the queued check, the same cancellation that onResume does,
        // so no check fires after destruction.
        notificationMonitor.pending = false;
        Handler handler = notificationMonitor.handler;
        handler.removeCallbacks(notificationMonitor.checkRunnable);
        BluetoothPrinter bluetoothPrinter = this.printManager;
        if (bluetoothPrinter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("printManager");
            throw null;
        }
        // The printer is disconnected and the WebView destroyed before super.onDestroy, while both
        // fields are still set.
        bluetoothPrinter.disconnect();
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent);
        // The result is ignored here: an intent that names no page leaves the current page as it
        // is, with no fallback to login.
        handleIntent(intent);
    }

    @Override // android.app.Activity
    public final void onPause() {
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView.onPause();
        WebView webView2 = this.webView;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // pauseTimers is global and pauses JavaScript timers in all WebViews of the process, not
        // only this one.
        webView2.pauseTimers();
        NotificationMonitor notificationMonitor = this.notificationMonitor;
        if (notificationMonitor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationMonitor");
            throw null;
        }
        // The pending flag allows only one queued check at a time. Pausing at t=0 and resuming at
        // t=30s cancels it, while staying paused runs it at t=45s.
        if (!notificationMonitor.pending) {
            notificationMonitor.pending = true;
            notificationMonitor.handler.postDelayed(notificationMonitor.checkRunnable, 45000L);
        }
        super.onPause();
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        NotificationMonitor notificationMonitor = this.notificationMonitor;
        if (notificationMonitor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationMonitor");
            throw null;
        }
        // Resuming cancels the check scheduled by onPause before it can run.
        notificationMonitor.pending = false;
        Handler handler = notificationMonitor.handler;
        handler.removeCallbacks(notificationMonitor.checkRunnable);
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView.onResume();
        WebView webView2 = this.webView;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView2.resumeTimers();
        if (this.webView != null) {
            // Check at most every 3 seconds whether the page came back blank
            long currentTimeMillis = System.currentTimeMillis();
            // Throttles the probe, so with the last probe at 8,500 ms a resume at 10,000 ms gives
            // 1,500 < 3,000 and skips it.
            if (currentTimeMillis - this.lastResumeCheck < 3000) {
                return;
            }
            this.lastResumeCheck = currentTimeMillis;
            WebView webView3 = this.webView;
            if (webView3 != null) {
                // The script returns 'blank' when neither a [data-app-main] nor a main element
                // exists, or when that element's whitespace-collapsed text is under 12 characters
                // and no element carries a wire:id attribute; BlankPageHandler receives the quoted
                // result string.
                webView3.evaluateJavascript("(function() {\n  var main = document.querySelector('[data-app-main]') || document.querySelector('main');\n  if (!main) return 'blank';\n  var text = (main.innerText || '').replace(/\\s+/g, ' ').trim();\n  if (text.length >= 12) return 'ok';\n  return document.querySelector('[wire\\\\:id]') ? 'ok' : 'blank';\n})();", new BlankPageHandler(this));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        }
    }

    @Override // android.app.Activity
    public final void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        WebView webView = this.webView;
        // WebView state is saved only when the WebView exists, but the splash flag is stored
        // either way under the key that onCreate reads back.
        if (webView != null) {
            webView.saveState(outState);
        }
        outState.putBoolean("splash_hidden", this.splashHidden);
        super.onSaveInstanceState(outState);
    }

    /**
     * The deep_link_path extra takes priority over the data URI. A blank path is ignored, and a
     * data URI loads only when its host is the app's host or a subdomain of it.
     * Returns whether a page was loaded.
     */
    public final boolean handleIntent(Intent intent) {
        // A null intent leaves both values null and the method returns false.
        String targetUrl = intent != null ? intent.getStringExtra("deep_link_path") : null;
        Uri dataUri = intent != null ? intent.getData() : null;
        if (targetUrl != null && !StringUtils.isBlank(targetUrl)) {
            String url = UrlBuilder.join(StringUtils.trimEnd('/'), targetUrl);
            WebView webView = this.webView;
            if (webView != null) {
                webView.loadUrl(url);
            }
            // Returns true even when webView is still null and nothing was loaded, so the caller
            // treats the intent as handled.
            return true;
        }
        if (dataUri != null) {
            String host = dataUri.getHost();
            if (host != null && isAppHost(host)) {
                WebView webView2 = this.webView;
                if (webView2 != null) {
                    // The whole data URI is loaded as given, including its scheme, path and query.
                    webView2.loadUrl(dataUri.toString());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Compares hosts without regard to case. With an app host of "app.test", "app.test" and
     * "shop.app.test" match, but "badapp.test" fails because the character before the matching
     * tail is 'd', not '.'.
     */
    private boolean isAppHost(String host) {
        // The app host is parsed from the shared base plus "/"; when it comes out null or empty,
        // no host matches.
        String appHost = Uri.parse(UrlBuilder.join(StringUtils.trimEnd('/'), "/")).getHost();
        if (appHost == null || appHost.isEmpty()) {
            return false;
        }
        if (host.equalsIgnoreCase(appHost)) {
            return true;
        }
        // For "shop.app.test" against "app.test", offset is 13 - 8 = 5, charAt(4) is '.', and the
        // last 8 characters match.
        int offset = host.length() - appHost.length();
        return offset > 0 && host.charAt(offset - 1) == '.' && host.regionMatches(true, offset, appHost, 0, appHost.length());
    }

    /**
     * Repeated calls are harmless: the flag makes every call after the first return at once.
     */
    public final void hideSplash() {
        if (this.splashHidden) {
            return;
        }
        // The flag is set before the fade starts, so calls during the 350 ms animation return
        // early instead of restarting it.
        this.splashHidden = true;
        applyStatusBarStyle(true);
        // Forced, so the page gets the insets again as soon as it becomes visible, even if they
        // have not changed.
        injectSafeAreaInsets(true);
        View view = this.splashOverlay;
        if (view != null) {
            // Fades the overlay to transparent over 350 ms; SplashHider runs only after the
            // animation ends.
            view.animate().alpha(0.0f).setDuration(350L).withEndAction(new SplashHider(this, 0)).start();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("splashOverlay");
            throw null;
        }
    }

    /**
     * When force is false, the page is updated only when the inset pair has changed since the last
     * call. When force is true, it is updated every time.
     */
    public final void injectSafeAreaInsets(boolean force) {
        int top;
        String bottom;
        // Returns without effect while webView is unassigned, so calling this before onCreate sets
        // the field does nothing.
        if (this.webView == null) {
            return;
        }
        // With safeAreaTop 24 and safeAreaBottom 48 the key is "24:48", and an unforced call that
        // builds the same key returns here.
        String key = this.safeAreaTop + ":" + this.safeAreaBottom;
        if (!force && Intrinsics.areEqual(key, this.lastSafeAreaKey)) {
            return;
        }
        this.lastSafeAreaKey = key;
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        int insetTop = this.safeAreaTop;
        int insetBottom = this.safeAreaBottom;
        // Sets the --wilkonter-safe-top and --wilkonter-safe-bottom CSS variables, adds the
        // wilkonter-android-safe-area class to the root element and fires a
        // wilkonter-safe-area-change event whose detail carries the same two numbers without
        // units.
        String script = "\n      (function() {\n        var root = document.documentElement.style;\n        root.setProperty('--wilkonter-safe-top', '" + insetTop + "px');\n        root.setProperty('--wilkonter-safe-bottom', '" + insetBottom + "px');\n        document.documentElement.classList.add('wilkonter-android-safe-area');\n        window.dispatchEvent(new CustomEvent('wilkonter-safe-area-change', {\n          detail: { top: " + insetTop + ", bottom: " + insetBottom + " }\n        }));\n      })();\n      ";
        Intrinsics.checkNotNullParameter(script, "<this>");
        // Trim the script's indentation: drop blank first/last lines and the common leading whitespace
        Iterator it = StringsKt.lineSequence(script).iterator();
        List lines;
        // No lines gives an empty list and one line gives a single-element list; otherwise every
        // line is collected in order.
        if (!it.hasNext()) {
            lines = CollectionsKt.emptyList();
        } else {
            Object first = it.next();
            if (!it.hasNext()) {
                lines = CollectionsKt.listOf(first);
            } else {
                ArrayList allLines = new ArrayList();
                allLines.add(first);
                while (it.hasNext()) {
                    allLines.add(it.next());
                }
                lines = allLines;
            }
        }
        // Blank lines are left out of the indentation count, so they cannot pull the common indent
        // down to zero.
        ArrayList nonBlankLines = new ArrayList();
        Iterator lineIterator = lines.iterator();
        while (lineIterator.hasNext()) {
            Object next = lineIterator.next();
            if (!StringUtils.isBlank((String) next)) {
                nonBlankLines.add(next);
            }
        }
        ArrayList indents = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonBlankLines, 10));
        Iterator nonBlankIterator = nonBlankLines.iterator();
        while (true) {
            boolean hasNext = nonBlankIterator.hasNext();
            top = 0;
            if (!hasNext) {
                break;
            }
            String line = (String) nonBlankIterator.next();
            int length = line.length();
            // Counts leading whitespace. A line made only of whitespace ends at -1 and is then
            // counted as its full length, though blank lines were already filtered out above.
            int indent = 0;
            while (true) {
                if (indent >= length) {
                    indent = -1;
                    break;
                }
                char charAt = line.charAt(indent);
                if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                    break;
                }
                indent++;
            }
            if (indent == -1) {
                indent = line.length();
            }
            indents.add(Integer.valueOf(indent));
        }
        // Takes the smallest indent; with no non-blank lines there is none and 0 is used, leaving
        // every line as it is.
        Iterator indentIterator = indents.iterator();
        Comparable comparable = null;
        if (indentIterator.hasNext()) {
            Object smallest = indentIterator.next();
            while (indentIterator.hasNext()) {
                Object candidate = indentIterator.next();
                if (((Comparable) smallest).compareTo((Comparable) candidate) > 0) {
                    smallest = candidate;
                }
            }
            comparable = (Comparable) smallest;
        }
        Integer num = (Integer) comparable;
        // For this script the least-indented lines, "(function() {" and "})();", start with 6
        // spaces, so each line loses 6 characters.
        int intValue = num != null ? num.intValue() : 0;
        int capacity = script.length();
        lines.size();
        int lastIndex = lines.size() - 1;
        ArrayList trimmedLines = new ArrayList();
        for (Object obj : lines) {
            // top was left at 0 by the loop above and serves here as the zero-based line index.
            int nextIndex = top + 1;
            if (top < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            String line = (String) obj;
            // Only a blank first or last line is dropped. Here both go: the empty line before the
            // script's leading newline and the trailing line of spaces.
            boolean skipLine = (top == 0 || top == lastIndex) && StringUtils.isBlank(line);
            if (skipLine) {
                bottom = null;
            } else {
                Intrinsics.checkNotNullParameter(line, "<this>");
                if (!(intValue >= 0)) {
                    throw new IllegalArgumentException(("Requested character count " + intValue + " is less than zero.").toString());
                }
                int lineLength = line.length();
                // The cut is capped at the line length, so a line shorter than the common indent
                // becomes empty instead of failing.
                if (intValue <= lineLength) {
                    lineLength = intValue;
                }
                bottom = line.substring(lineLength);
                Intrinsics.checkNotNullExpressionValue(bottom, "substring(...)");
            }
            if (bottom != null) {
                trimmedLines.add(bottom);
            }
            top = nextIndex;
        }
        // Joins the kept lines with "\n"; prefix and postfix are empty, and only strings reach the
        // append branches.
        StringBuilder sb = new StringBuilder(capacity);
        String separator = "\n";
        Intrinsics.checkNotNullParameter(separator, "separator");
        String prefix = "";
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        String postfix = "";
        Intrinsics.checkNotNullParameter(postfix, "postfix");
        String truncated = "...";
        Intrinsics.checkNotNullParameter(truncated, "truncated");
        sb.append((CharSequence) prefix);
        Iterator trimmedIterator = trimmedLines.iterator();
        int count = 0;
        while (trimmedIterator.hasNext()) {
            Object element = trimmedIterator.next();
            count++;
            if (count > 1) {
                sb.append((CharSequence) separator);
            }
            if (element == null ? true : element instanceof CharSequence) {
                sb.append((CharSequence) element);
            } else if (element instanceof Character) {
                sb.append(((Character) element).charValue());
            } else {
                sb.append((CharSequence) String.valueOf(element));
            }
        }
        sb.append((CharSequence) postfix);
        // A null callback means the script's return value is discarded.
        webView.evaluateJavascript(sb.toString(), null);
    }
}
