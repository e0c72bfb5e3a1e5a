package co.id.lorrivik.wilkonter

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

private const val CAMERA = "android.permission.CAMERA"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewLog::class])
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadows expose the clients and counters that the real WebView keeps private.
     */
    private val MainActivity.web get() = shadowOf(webView)
    private val MainActivity.client get() = web.webViewClient
    private val MainActivity.chrome get() = web.webChromeClient

    /**
     * A main-frame GET with a user gesture, as when a user taps a link.
     */
    private fun request(url: String) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    /**
     * Records how the activity answered. VIDEO_CAPTURE is the page resource that needs CAMERA.
     */
    private class PageRequest : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin() = Uri.parse("https://portal.example")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "granted " + resources.toList() }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun applicationCreatesChannelsAndOnlyMissingPermissionsAreAsked() {
        // CAMERA is granted before start, so the start-up request must leave it out.
        shadowOf(app).grantPermissions(CAMERA)
        val activity = start().get()
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf("wilkonter_messages", "wilkonter_sync"), channels.toSet())
        assertFalse(CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun firstFinishedPageMarksPageInjectsInsetsAndFadesSplashWhichRecreationKeepsAway() {
        val controller = start()
        val activity = controller.get()
        // Set before the page finishes so the test can see onPageFinished clear it.
        activity.swipeRefresh.isRefreshing = true
        activity.client.onPageFinished(activity.webView, "https://portal.example/home")
        assertTrue(activity.scripts.any { "classList.add('wilkonter-android-app')" in it && "wilkonter-native-ready" in it })
        assertTrue(activity.scripts.last().contains("--wilkonter-safe-top"))
        assertFalse(activity.swipeRefresh.isRefreshing)
        // Lets the splash fade run to its end.
        idleMain(400)
        assertEquals(View.GONE, activity.splashOverlay.visibility)

        val recreated = controller.recreate().get()
        assertEquals(View.GONE, recreated.splashOverlay.visibility)
        // A recreated activity restores the WebView state and keeps the splash hidden.
        assertEquals(emptyList<String>(), recreated.log.loads) // restored, not reloaded
    }

    @Test
    fun deepLinksLoadAppPathsAndOnlyTheAppsHosts() {
        val controller = start()
        val loads = controller.get().log.loads
        controller.newIntent(Intent().putExtra("deep_link_path", "/orders/5"))
        // Hosts must equal the app's host or end in "." plus it, compared case-insensitively.
        // xportal.example fails, while PORTAL.example loads as given.
        for (host in listOf("x.portal.example", "xportal.example", "PORTAL.example")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/promo")))
        }
        assertEquals(
            listOf("https://portal.example/login", "https://portal.example/orders/5", "https://x.portal.example/promo", "https://PORTAL.example/promo"),
            loads,
        )
        assertEquals(listOf("https://portal.example/kasir/retur/17"), start(Intent().putExtra("deep_link_path", "/kasir/retur/17")).get().log.loads)
        // A blank deep link path falls back to the login page.
        assertEquals(listOf("https://portal.example/login"), start(Intent().putExtra("deep_link_path", " ")).get().log.loads)
    }

    @Test
    fun linksToOtherAppsAndHostsOpenOutsideSameHostStays() {
        val activity = start().get()
        shadowOf(activity).clearNextStartedActivities()
        // The opened intent must drop the named component and be BROWSABLE, so only browsable
        // activities can take it.
        val intentLink = "intent://scan/#Intent;scheme=zxing;component=evil/.Steal;end"
        for (url in listOf(intentLink, "tel:0812", "mailto:a@b.id", "whatsapp://send?text=hi", "https://wa.me/62812", "https://other.example/x")) {
            assertTrue(url, activity.client.shouldOverrideUrlLoading(activity.webView, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            if (url == intentLink) {
                assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
                assertNull(opened.component)
            } else {
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(url, opened.dataString)
            }
        }
        // Same-host links return false, so the WebView loads them itself and nothing is started.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, request("https://portal.example/orders")))
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(app).checkActivities(true) // no app takes the link: nothing opens, and the app stays
        // The link still counts as handled even when no app can open it.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("tel:0812")))
    }

    @Test
    fun insetsPadProgressAndAreInjectedOnlyWhenChanged() {
        val activity = start().get()
        val insets =
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 32, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .build()
        val root = activity.requireViewById<View>(R.id.root_layout)
        activity.log.scripts.clear()
        // Two identical dispatches inject one script. The top inset is the larger of status bar 24
        // and cutout 32, which is 32.
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(32, activity.progressBar.paddingTop)
        assertEquals(32 to 48, activity.safeAreaTop to activity.safeAreaBottom)
        assertEquals(
            listOf(
                """
                (function() {
                  var root = document.documentElement.style;
                  root.setProperty('--wilkonter-safe-top', '32px');
                  root.setProperty('--wilkonter-safe-bottom', '48px');
                  document.documentElement.classList.add('wilkonter-android-safe-area');
                  window.dispatchEvent(new CustomEvent('wilkonter-safe-area-change', {
                    detail: { top: 32, bottom: 48 }
                  }));
                })();
                """.trimIndent(),
            ),
            activity.scripts,
        )
    }

    @Test
    fun blankPageProbeRunsAtMostEveryThreeSecondsAndReloads() {
        val controller = start()
        val activity = controller.get()
        controller.pause().resume()
        // Each resume runs a probe script. The second element of each entry is the callback that
        // receives its result.
        val probes = activity.log.scripts.filter { "data-app-main" in it.first }
        assertEquals(1, probes.size)
        activity.webView.loadUrl("https://portal.example/orders")
        // "blank" reloads the current url. "ok" does nothing. "blank" while on about:blank loads
        // the login page instead.
        probes[0].second!!.onReceiveValue("\"blank\"")
        activity.webView.loadUrl("about:blank")
        probes[0].second!!.onReceiveValue("\"ok\"")
        probes[0].second!!.onReceiveValue("\"blank\"")
        assertEquals(
            listOf("https://portal.example/orders", "https://portal.example/orders", "about:blank", "https://portal.example/login"),
            activity.log.loads.drop(1),
        )
        // Moves the last check back 3 seconds. Without this the second resume falls inside the
        // throttle window and no probe runs.
        activity.lastResumeCheck -= 3_000
        controller.pause().resume()
        assertEquals(2, activity.scripts.count { "data-app-main" in it })

        // A renderer that died: the dead WebView loads nothing more, a new screen loads the page.
        shadowOf(activity).clearNextStartedActivities()
        // A dead renderer of another WebView is not handled (false). For the activity's own
        // WebView it returns true, loads nothing, finishes, and starts a fresh MainActivity that
        // loads the login page.
        assertFalse(activity.client.onRenderProcessGone(android.webkit.WebView(activity), null))
        assertTrue(activity.client.onRenderProcessGone(activity.webView, null))
        assertEquals(5, activity.log.loads.size)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("https://portal.example/login"), start(shadowOf(activity).nextStartedActivity).get().log.loads)
    }

    @Test
    fun pullToRefreshReloadsOnlyAtTopAndProgressShowsBetween1And99() {
        val activity = start().get()
        // The listener sits in the private mListener field, so this reflection depends on that
        // field name in SwipeRefreshLayout.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, activity.web.reloadInvocations)
        // Refresh may only start when the page is at scroll 0. After scrolling by 300, the WebView
        // reports that it can scroll up.
        assertFalse(activity.swipeRefresh.canChildScrollUp())
        activity.webView.scrollTo(0, 300)
        assertTrue(activity.swipeRefresh.canChildScrollUp())

        activity.chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE to 40, activity.progressBar.visibility to activity.progressBar.progress)
        activity.swipeRefresh.isRefreshing = true
        // At 100 the bar hides and any refresh spinner stops.
        activity.chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertFalse(activity.swipeRefresh.isRefreshing)
    }

    @Test
    fun backGoesBackInPageHistoryElseCloses() {
        val activity = start().get()
        activity.web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserAnswersPageOnceForOneManyOrNoFiles() {
        val activity = start().get()
        val answers = mutableListOf<List<Uri>?>()
        val (one, two, three) = listOf("content://f/1", "content://f/2", "content://f/3").map(Uri::parse)
        // One file comes as data and several come as ClipData items. A null result is sent as a
        // cancel and answers null.
        val results = listOf(Intent().setData(one), Intent().apply { clipData = ClipData.newRawUri("", two).apply { addItem(ClipData.Item(three)) } }, null)
        for (data in results) {
            assertTrue(activity.chrome.onShowFileChooser(activity.webView, { answers += it?.toList() }, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(activity.getString(R.string.file_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            shadowOf(activity).receiveResult(chooser, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
        assertEquals(listOf(listOf(one), listOf(two, three), null), answers)
    }

    @Test
    fun pageCameraRequestIsGrantedOrAskedAndAnswered() {
        val activity = start().get()
        // Clears the start-up permission request so the next requested permission comes from the
        // page.
        activity.answerPermissions(false)
        val requests = List(3) { PageRequest() }
        // The first request is granted and the second denied with a toast. The third finds CAMERA
        // already held and is granted without asking.
        for ((request, grant) in requests.take(2).zip(listOf(true, false))) {
            activity.chrome.onPermissionRequest(request)
            assertEquals(listOf(CAMERA), activity.answerPermissions(grant))
        }
        assertEquals(activity.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(CAMERA)
        activity.chrome.onPermissionRequest(requests[2])
        assertEquals(listOf("granted [android.webkit.resource.VIDEO_CAPTURE]", "denied", "granted [android.webkit.resource.VIDEO_CAPTURE]"), requests.map { it.answer })
        assertNull(activity.pendingPermissionRequest)
    }

    @Test
    fun downloadIsQueuedWithSessionIntoDownloadsAndAnnounced() {
        val activity = start().get()
        val url = "https://portal.example/files/nota.pdf"
        // The WebView cookie for this url must reach the download request as a "cookie" header.
        CookieManager.getInstance().setCookie(url, "session=abc")
        activity.web.downloadListener.onDownloadStart(url, "UA/1", "attachment; filename=\"nota.pdf\"", "application/pdf", 10)
        val manager = app.getSystemService(DownloadManager::class.java)
        val queued = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals(listOf("User-Agent" to "UA/1", "cookie" to "session=abc"), queued.requestHeaders.map { it.first to it.second })
        // The file name comes from Content-Disposition and lands in the public Download folder.
        assertTrue(queued.destination.toString().endsWith("/Download/nota.pdf"))
        assertEquals("nota.pdf", queued.title)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(activity.getString(R.string.download_title), posted.extras.getString("android.title"))

        // A non-http(s) url is refused with a toast.
        activity.web.downloadListener.onDownloadStart("ftp://portal.example/x.pdf", "UA/1", "", "application/pdf", 10)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backgroundCheckRuns45SecondsAfterLeavingUnlessResumed() {
        val controller = start()
        val activity = controller.get()
        val check = "window.dispatchEvent(new CustomEvent('wilkonter-native-notification-check'));"
        // A resume cancels a check scheduled by the earlier pause, so 45 seconds pass with nothing
        // run.
        controller.pause().resume()
        idleMain(45_000)
        controller.pause()
        idleMain(44_000)
        assertFalse(check in activity.scripts)
        assertTrue(activity.notificationMonitor.pending)
        // The check fires exactly 45 seconds after the pause, runs once and clears pending.
        idleMain(1_000)
        assertEquals(1, activity.scripts.count { it == check })
        assertFalse(activity.notificationMonitor.pending)
    }

    @Test
    fun submittedLoginIsSavedOnceToPasswordManagerAfterLeavingLoginPage() {
        PasswordManagerStandIn.register(app)
        val activity = start().get()
        activity.client.onPageFinished(activity.webView, "https://portal.example/login")
        // The login page gets a hook that reports the submitted form to the bridge.
        assertTrue(activity.scripts.any { "WilKonterAndroid.onLoginSubmit" in it })
        activity.bridge.onLoginSubmit(" kasir01 ", " rahasia ")
        activity.client.onPageFinished(activity.webView, "https://portal.example/dashboard")
        idleMain()
        // Leaving the login page saves the trimmed pair once. Later pages do not save it again.
        activity.client.onPageFinished(activity.webView, "https://portal.example/orders")
        idleMain()
        assertEquals(listOf("kasir01" to "rahasia"), PasswordManagerStandIn.saved)
    }

    @Test
    fun webViewSettingsAreApplied() {
        val settings = start().get().webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled) // safe browsing: Robolectric keeps no state
        assertFalse(settings.mediaPlaybackRequiresUserGesture)
        // This suffix carries the same version the bridge reports as appVersion.
        assertTrue(settings.userAgentString.endsWith(" WilKonterAndroid/1.0.16"))
    }
}
