package co.id.lorrivik.wilkonter

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Setup runs the activity through create, start and resume before any of the checks below.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsLoginUnderSplashAsksPermissionsAndRegistersBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        // lastLoadedUrl holds only the latest load, so this also checks that nothing else loaded
        // after the login page.
        assertEquals("https://portal.example/login", webView.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.splashOverlay.visibility)
        // All five permissions go in one request, in this order; the list comparison fails on any
        // reorder.
        assertEquals(
            listOf(
                "android.permission.CAMERA", "android.permission.POST_NOTIFICATIONS", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION",
            ),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        assertNotNull(webView.getJavascriptInterface("WilKonterAndroid"))
    }
}
