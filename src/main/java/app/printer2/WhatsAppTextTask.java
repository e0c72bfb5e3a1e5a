/*
 * Opens a WhatsApp chat with prefilled text and reports back to a waiting caller. The outcome
 * becomes a JSON reply stored in the shared holder, and then the latch is counted down. The caller
 * should read the holder only after its await returns.
 */
package app.printer2;

import android.content.Intent;
import android.net.Uri;

import co.id.lorrivik.wilkonter.MainActivity;

import holders.JsonResultHolder;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import results.Result;
import text.StringUtils;

import java.util.concurrent.CountDownLatch;

public final class WhatsAppTextTask implements Runnable {

    public final CountDownLatch latch;
    public final WebAppBridge bridge;
    public final JsonResultHolder result;
    public final String text;

    public WhatsAppTextTask(WebAppBridge bridge, String text, JsonResultHolder result, CountDownLatch latch) {
        this.bridge = bridge;
        this.text = text;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void run() {
        MainActivity activity = this.bridge.activity;
        String content = this.text;
        String successMessage = "WhatsApp dibuka.";
        Object outcome;
        try {
            // The trimmed text is URL-encoded into a wa.me link, so "Hi there" becomes
            // "text=Hi%20there".
            Uri waUri = Uri.parse("https://wa.me/?text=" + Uri.encode(StringUtils.trim(content).toString()));
            Intent waIntent = new Intent("android.intent.action.VIEW", waUri);
            waIntent.setPackage("com.whatsapp");
            if (waIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(waIntent);
            } else {
                // When the WhatsApp app cannot take the link, the same URL is sent with no package
                // set, to whatever app handles it.
                activity.startActivity(new Intent("android.intent.action.VIEW", waUri));
            }
            outcome = "WhatsApp dibuka.";
        } catch (Throwable th) {
            outcome = ResultKt.createFailure(th);
        }
        boolean failed = outcome instanceof Failure;
        if (!failed) {
            String message = (String) outcome;
            outcome = WebAppBridge.jsonResult(message != null ? message : successMessage, true);
        } else {
            Throwable th = Result.exceptionOrNull(outcome);
            String message;
            if (th == null || (message = th.getMessage()) == null) {
                message = "Gagal membuka WhatsApp.";
            }
            outcome = WebAppBridge.jsonResult(message, false);
        }
        // The reply is stored before countDown, so a thread released from await sees the new
        // value.
        this.result.value = (String) outcome;
        this.latch.countDown();
    }
}
