/*
 * Carries out receipt and notification jobs for the web bridge. Types 0 and 1 decode a base64
 * image that may start with a data URL header. Type 0 shares the image to WhatsApp and type 1
 * saves it to the gallery. Each turns its outcome into a JSON reply, stores it in the caller's
 * holder and then counts the latch down, so a thread blocked on that latch can read the reply. Any
 * other type shows a system notification from four strings and uses no latch.
 */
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
 * Runs one of three jobs picked by taskType. Types 0 and 1 reuse resultOrType as a JsonResultHolder
 * and latchOrUrl as a CountDownLatch; any other type reads both as Strings.
 */
public final class ReceiptShareTask implements Runnable {

    /**
     * May be null in the notification case.
     */
    public final Object latchOrUrl;
    public final WebAppBridge bridge;
    /**
     * For types 0 and 1 this holds the image data. For other types it is the notification title.
     */
    public final String base64Data;
    /**
     * For types 0 and 1 this holds the file name. For other types it is the notification message.
     */
    public final String filename;
    public final Serializable resultOrType;
    public final int taskType;

    public ReceiptShareTask(WebAppBridge bridge, String base64Data, String filename, Serializable resultOrType, Object latchOrUrl, int taskType) {
        this.taskType = taskType;
        this.bridge = bridge;
        this.base64Data = base64Data;
        this.filename = filename;
        this.resultOrType = resultOrType;
        this.latchOrUrl = latchOrUrl;
    }

    @Override
    public void run() {
        String link = null;
        switch (this.taskType) {
            case 0: {
                MainActivity activity = this.bridge.activity;
                String base64Data = this.base64Data;
                String filename = this.filename;
                Object reply = null;
                Object result;
                try {
                    // Keeps only the text after "base64,", so "data:image/png;base64,<data>"
                    // becomes "<data>". Input without the marker is used whole. Base64 flag 0 is
                    // DEFAULT. Malformed input throws, and the catch below turns that into a
                    // failure reply.
                    String dataPart = StringUtils.substringAfter(base64Data, "base64,", base64Data);
                    byte[] bytes = Base64.decode(StringUtils.trim(dataPart).toString(), 0);
                    // The sanitized name places the file in the cache directory and replaces any
                    // earlier file of that name. FileProvider then exposes it under the package
                    // name plus ".fileprovider", which must match a declared provider authority.
                    String safeName = AppUtils.sanitizeFileName(filename);
                    File file = new File(activity.getCacheDir(), safeName);
                    FilesKt.writeBytes(file, bytes);
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    Intent sendWa = new Intent("android.intent.action.SEND");
                    sendWa.setType("image/png");
                    sendWa.putExtra("android.intent.extra.STREAM", fileUri);
                    sendWa.putExtra("android.intent.extra.TEXT", "Struk transaksi Kasirku");
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                    // the content URI.
                    sendWa.addFlags(1);
                    sendWa.setPackage("com.whatsapp");
                    // If WhatsApp is not installed the intent does not resolve. A generic share
                    // chooser opens instead, and the message asks the user to pick WhatsApp.
                    if (sendWa.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(sendWa);
                        result = "WhatsApp dibuka. Pilih kontak untuk mengirim struk.";
                    } else {
                        Intent chooser = new Intent("android.intent.action.SEND");
                        chooser.setType("image/png");
                        chooser.putExtra("android.intent.extra.STREAM", fileUri);
                        chooser.putExtra("android.intent.extra.TEXT", "Struk transaksi Kasirku");
                        chooser.addFlags(1);
                        activity.startActivity(Intent.createChooser(chooser, "Bagikan struk"));
                        result = "Pilih WhatsApp untuk mengirim struk.";
                    }
                } catch (Throwable th) {
                    // Any throwable, such as a failed write, becomes a Kotlin Result failure. This
                    // lets the code below still store a reply and count the latch down.
                    result = ResultKt.createFailure(th);
                }
                boolean failed = result instanceof Failure;
                if (!failed) {
                    String message = (String) result;
                    reply = WebAppBridge.jsonResult(message != null ? message : "WhatsApp dibuka.", true);
                } else {
                    // The exception message becomes the reply text. A null exception or message
                    // falls back to a fixed error text.
                    Throwable th = Result.exceptionOrNull(result);
                    String message;
                    if (th == null || (message = th.getMessage()) == null) {
                        message = "Gagal membuka WhatsApp.";
                    }
                    reply = WebAppBridge.jsonResult(message, false);
                }
                ((JsonResultHolder) this.resultOrType).value = (String) reply;
                ((CountDownLatch) this.latchOrUrl).countDown();
                // Without this return the case would fall through into case 1 and decode and save
                // the same image again.
                return;
            }
            case 1: {
                MainActivity activity = this.bridge.activity;
                String base64Data = this.base64Data;
                String filename = this.filename;
                Object reply = null;
                Object outcome;
                try {
                    String dataPart = StringUtils.substringAfter(base64Data, "base64,", base64Data);
                    byte[] bytes = Base64.decode(StringUtils.trim(dataPart).toString(), 0);
                    String name = AppUtils.sanitizeFileName(filename);
                    // API 29 and up save through saveImageToGallery and older releases through
                    // saveImageLegacy. Both get the same decoded bytes and sanitized name. Any
                    // error is reported the same way as in case 0.
                    if (Build.VERSION.SDK_INT >= 29) {
                        AppUtils.saveImageToGallery(activity, bytes, name);
                    } else {
                        AppUtils.saveImageLegacy(activity, bytes, name);
                    }
                    outcome = "Struk disimpan ke Galeri.";
                } catch (Throwable th) {
                    outcome = ResultKt.createFailure(th);
                }
                boolean failed = outcome instanceof Failure;
                if (!failed) {
                    String message = (String) outcome;
                    reply = WebAppBridge.jsonResult(message != null ? message : "Struk disimpan ke Galeri.", true);
                } else {
                    Throwable th = Result.exceptionOrNull(outcome);
                    String message;
                    if (th == null || (message = th.getMessage()) == null) {
                        message = "Gagal menyimpan gambar struk.";
                    }
                    reply = WebAppBridge.jsonResult(message, false);
                }
                ((JsonResultHolder) this.resultOrType).value = (String) reply;
                ((CountDownLatch) this.latchOrUrl).countDown();
                // Stops here so the notification branch below does not run.
                return;
            }
            default: {
                MainActivity context = this.bridge.activity;
                // Here resultOrType and latchOrUrl must be Strings or null. Any other object
                // throws ClassCastException, and nothing in this branch catches it.
                String type = (String) this.resultOrType;
                // A blank channel value falls back to "info"; a blank url is passed on as null.
                if (StringUtils.isBlank(type)) {
                    type = "info";
                }
                String url = (String) this.latchOrUrl;
                if (url != null && !StringUtils.isBlank(url)) {
                    link = url;
                }
                String title = this.base64Data;
                String message = this.filename;
                AppUtils.showNotification(context, title, message, type, link);
            }
        }
    }
}
