package support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** API 26+ calls kept apart from their callers: WebView safety settings and notification channels. */
public final class AndroidCompat {
    public static final String MESSAGE_CHANNEL = "wilkonter_messages";
    public static final String SYNC_CHANNEL = "wilkonter_sync";

    /** Keeps the page's renderer important, so the system does not kill it while the app is visible. */
    public static void setSafeRendering(WebView webView) {
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
    }

    public static void setSafeSettings(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    /** Nothing to prepare: channels need no set-up beyond their own construction. */
    public static void prepareChannels() {
    }

    public static NotificationChannel createMessageChannel() {
        return new NotificationChannel(MESSAGE_CHANNEL, "Pesan", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelDefaults(NotificationChannel channel) {
        channel.setDescription("Notifikasi transaksi dan pesan toko");
        channel.enableLights(true);
        channel.enableVibration(true);
    }

    public static void setChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static NotificationChannel createSyncChannel() {
        return new NotificationChannel(SYNC_CHANNEL, "Sinkronisasi", NotificationManager.IMPORTANCE_LOW);
    }

    /** Sync notifications stay silent. */
    public static void setChannelVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
