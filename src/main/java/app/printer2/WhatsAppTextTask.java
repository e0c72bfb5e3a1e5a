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

/**
 * Opens WhatsApp with the trimmed text filled in, then stores a JSON reply in result and releases
 * latch for the waiting caller.
 */
public final class WhatsAppTextTask implements Runnable {

    public final CountDownLatch latch;
    public final WebAppBridge asyncTaskInvoker;
    public final JsonResultHolder result;
    public final String fileType;

    public WhatsAppTextTask(WebAppBridge utilities, String fileType, JsonResultHolder result, CountDownLatch latch) {
        this.asyncTaskInvoker = utilities;
        this.fileType = fileType;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void run() {
        MainActivity activity = this.asyncTaskInvoker.activity;
        String content = this.fileType;
        String successMessage = "WhatsApp dibuka.";
        Object finalResult_jsonResult;
        try {
            // The text is URL-encoded so spaces, ampersands and line breaks stay inside the text
            // parameter.
            Uri waUri = Uri.parse("https://wa.me/?text=" + Uri.encode(StringUtils.trim(content).toString()));
            Intent waIntent = new Intent("android.intent.action.VIEW", waUri);
            waIntent.setPackage("com.whatsapp");
            if (waIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(waIntent);
            } else {
                // Without WhatsApp, the same wa.me link is opened by whatever app handles it.
                activity.startActivity(new Intent("android.intent.action.VIEW", waUri));
            }
            finalResult_jsonResult = "WhatsApp dibuka.";
        } catch (Throwable th) {
            finalResult_jsonResult = ResultKt.createFailure(th);
        }
        boolean failed = finalResult_jsonResult instanceof Failure;
        if (!failed) {
            String str_jsonResult2 = (String) (failed ? null : finalResult_jsonResult);
            finalResult_jsonResult = WebAppBridge.jsonResult(str_jsonResult2 != null ? str_jsonResult2 : successMessage, true);
        } else {
            Throwable th2 = Result.exceptionOrNull(finalResult_jsonResult);
            String str_jsonResult3;
            if (th2 == null || (str_jsonResult3 = th2.getMessage()) == null) {
                str_jsonResult3 = "Gagal membuka WhatsApp.";
            }
            finalResult_jsonResult = WebAppBridge.jsonResult(str_jsonResult3, false);
        }
        this.result.value = (String) finalResult_jsonResult;
        this.latch.countDown();
    }
}
