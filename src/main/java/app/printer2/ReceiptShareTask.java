package app.printer2;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import co.id.lorrivik.wilkonter.MainActivity;

import app.util.AppUtils;
import holders.JsonResultHolder;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.io.FilesKt;
import results.Result;
import text.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one of three jobs picked by taskType. Types 0 and 1 reuse images as a JsonResultHolder and
 * asyncTaskExecutor as a CountDownLatch; any other type reads both as Strings.
 */
public final class ReceiptShareTask implements Runnable {

    public final Object asyncTaskExecutor;
    public final WebAppBridge asyncTaskInvoker;
    public final String base64Data;
    public final String filename;
    public final Serializable images;
    public final int taskType;

    public ReceiptShareTask(WebAppBridge utilities, String base64Data, String filename, Serializable images, Object asyncTaskExecutor, int taskType) {
        this.taskType = taskType;
        this.asyncTaskInvoker = utilities;
        this.base64Data = base64Data;
        this.filename = filename;
        this.images = images;
        this.asyncTaskExecutor = asyncTaskExecutor;
    }

    @Override
    public void run() {
        int taskType = this.taskType;
        String replyPosition = null;
        switch (taskType) {
            case 0: {
                MainActivity activity2 = this.asyncTaskInvoker.activity;
                String base64Data = this.base64Data;
                String filename = this.filename;
                Object replyPosition2 = null;
                Object result;
                try {
                    // Keeps only the part after a data URL "base64," prefix; input without the
                    // prefix is decoded whole.
                    String dataPart = StringUtils.substringAfter(base64Data, "base64,", base64Data);
                    byte[] bytes = Base64.decode(StringUtils.trim(dataPart).toString(), 0);
                    // The name is sanitized before it is joined to the cache directory, so the
                    // file stays inside that directory.
                    String safeName = AppUtils.sanitizeFileName(filename);
                    File file = new File(activity2.getCacheDir(), safeName);
                    FilesKt.writeBytes(file, bytes);
                    // The authority must match the provider declared for this package, or
                    // getUriForFile throws and the failure text is returned.
                    Uri fileUri = FileProvider.getUriForFile(activity2, activity2.getPackageName() + ".fileprovider", file);
                    Intent sendWa = new Intent("android.intent.action.SEND");
                    sendWa.setType("image/png");
                    sendWa.putExtra("android.intent.extra.STREAM", fileUri);
                    sendWa.putExtra("android.intent.extra.TEXT", "Struk transaksi Kasirku");
                    // Flag 1 grants the receiving app read access to the content URI; without it
                    // the image cannot be opened.
                    sendWa.addFlags(1);
                    sendWa.setPackage("com.whatsapp");
                    // If WhatsApp is not installed, a chooser with the same content is shown and
                    // the reply asks the user to pick WhatsApp.
                    if (sendWa.resolveActivity(activity2.getPackageManager()) != null) {
                        activity2.startActivity(sendWa);
                        result = "WhatsApp dibuka. Pilih kontak untuk mengirim struk.";
                    } else {
                        Intent chooser = new Intent("android.intent.action.SEND");
                        chooser.setType("image/png");
                        chooser.putExtra("android.intent.extra.STREAM", fileUri);
                        chooser.putExtra("android.intent.extra.TEXT", "Struk transaksi Kasirku");
                        chooser.addFlags(1);
                        activity2.startActivity(Intent.createChooser(chooser, "Bagikan struk"));
                        result = "Pilih WhatsApp untuk mengirim struk.";
                    }
                } catch (Throwable th) {
                    // Any exception, including a decode error, becomes a failure reply instead of
                    // escaping the task.
                    result = ResultKt.createFailure(th);
                }
                boolean failed = result instanceof Failure;
                if (!failed) {
                    String str_jsonResult = (String) (failed ? null : result);
                    replyPosition2 = WebAppBridge.jsonResult(str_jsonResult != null ? str_jsonResult : "WhatsApp dibuka.", true);
                } else {
                    Throwable th = Result.exceptionOrNull(result);
                    String str_jsonResult2;
                    // A failure with no message falls back to a fixed text, so the reply always
                    // carries a message.
                    if (th == null || (str_jsonResult2 = th.getMessage()) == null) {
                        str_jsonResult2 = "Gagal membuka WhatsApp.";
                    }
                    replyPosition2 = WebAppBridge.jsonResult(str_jsonResult2, false);
                }
                ((JsonResultHolder) this.images).value = (String) replyPosition2;
                ((CountDownLatch) this.asyncTaskExecutor).countDown();
                return;
            }
            case 1: {
                MainActivity activity2 = this.asyncTaskInvoker.activity;
                String base64Data = this.base64Data;
                String filename = this.filename;
                Object replyPosition2 = null;
                Object obj2;
                try {
                    String strSubstringAfter = StringUtils.substringAfter(base64Data, "base64,", base64Data);
                    byte[] bytes = Base64.decode(StringUtils.trim(strSubstringAfter).toString(), 0);
                    String name = AppUtils.sanitizeFileName(filename);
                    // API 29 and above save through the gallery path; older versions use the
                    // legacy save.
                    if (Build.VERSION.SDK_INT >= 29) {
                        AppUtils.saveImageToGallery(activity2, bytes, name);
                    } else {
                        AppUtils.saveImageLegacy(activity2, bytes, name);
                    }
                    obj2 = "Struk disimpan ke Galeri.";
                } catch (Throwable th) {
                    obj2 = ResultKt.createFailure(th);
                }
                boolean failed = obj2 instanceof Failure;
                if (!failed) {
                    String str_jsonResult4 = (String) (failed ? null : obj2);
                    replyPosition2 = WebAppBridge.jsonResult(str_jsonResult4 != null ? str_jsonResult4 : "Struk disimpan ke Galeri.", true);
                } else {
                    Throwable th2 = Result.exceptionOrNull(obj2);
                    String str_jsonResult5;
                    if (th2 == null || (str_jsonResult5 = th2.getMessage()) == null) {
                        str_jsonResult5 = "Gagal menyimpan gambar struk.";
                    }
                    replyPosition2 = WebAppBridge.jsonResult(str_jsonResult5, false);
                }
                ((JsonResultHolder) this.images).value = (String) replyPosition2;
                ((CountDownLatch) this.asyncTaskExecutor).countDown();
                return;
            }
            default: {
                MainActivity context = this.asyncTaskInvoker.activity;
                String str = (String) this.images;
                // A blank channel value falls back to "info"; a blank message is passed on as
                // null.
                if (StringUtils.isBlank(str)) {
                    str = "info";
                }
                String message = (String) this.asyncTaskExecutor;
                if (message != null && !StringUtils.isBlank(message)) {
                    replyPosition = message;
                }
                String packageName = this.base64Data;
                String className = this.filename;
                AppUtils.showNotification(context, packageName, className, str, replyPosition);
            }
        }
    }
}
