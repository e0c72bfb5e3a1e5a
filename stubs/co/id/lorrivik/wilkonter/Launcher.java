package co.id.lorrivik.wilkonter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android host: starts the app as a phone's launcher would (WilKonterApplication
 * first, then MainActivity through its lifecycle) under Robolectric, and prints what a user sees.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("WebView loads: " + webView.getLastLoadedUrl());
        System.out.println("Splash: " + (activity.splashOverlay.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Permissions asked: " + (asked == null ? "none" : String.join(", ", asked.requestedPermissions)));
        System.out.println("WilKonterAndroid bridge: "
                + (webView.getJavascriptInterface("WilKonterAndroid") != null ? "registered" : "missing"));
    }
}
