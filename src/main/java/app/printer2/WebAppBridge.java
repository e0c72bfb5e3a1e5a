/*
 * Exposes native features to a web page through methods marked @JavascriptInterface, each
 * returning a primitive or a JSON string. Printer work is launched as coroutines on the shared
 * scope, and UI work is posted to the activity's main thread as task objects tagged with small
 * action codes. Methods that need a reply block their caller on a one-shot CountDownLatch while a
 * JsonResultHolder, preset to a failure reply, carries the answer back. Printer state comes from
 * the "wilkonter_printer" preferences. QR scanning and contact picking share a latch and an
 * AtomicReference with the activity, read back after the wait.
 */
package app.printer2;

import text.StringUtils;

import app.printer.BluetoothPrinter;

import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import task.RunnableTask;

import app.bridge.BridgeHost;

import app.download.SplashHider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;

import co.id.lorrivik.wilkonter.MainActivity;

import core.DeviceInfo;
import kotlin.Result.Failure;

import holders.JsonResultHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebAppBridge {

    /**
     * Host activity: source of preferences, the content resolver, safe-area values and the scan
     * and contact hand-off fields, and the target of every runOnUiThread post.
     */
    public final MainActivity activity;
    /**
     * Only written by onLoginSubmit, which stores trimmed credentials in its pending fields.
     */
    public final BridgeHost loginCredentialHelper;
    /**
     * Queried by getPrinterStatus to test whether the saved address is currently connected.
     */
    public final BluetoothPrinter printManager;
    /**
     * Scope on which connect and print coroutines are launched; each launch uses the default start
     * and an empty extra context.
     */
    public final CoroutineScope scope;

    public WebAppBridge(MainActivity activity, BluetoothPrinter printManager, CoroutineScope scope, BridgeHost loginCredentialHelper) {
        this.activity = activity;
        this.printManager = printManager;
        this.scope = scope;
        this.loginCredentialHelper = loginCredentialHelper;
    }

    // Builds the {"ok", "message"} reply handed back to the web page.
    public static String jsonResult(String message, boolean ok) {
        try {
            // JSONObject.put declares the checked JSONException, which is why the build is wrapped
            // and passed through rethrow.
            String result = new JSONObject().put("ok", ok).put("message", message).toString();
            return result;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged and
        // the RuntimeException return type only lets callers write "throw rethrow(th)".
        throw (T) th;
    }

    @JavascriptInterface
    public final String ensurePrinterConnected(String mac) throws InterruptedException {
        String address;
        String address2;
        // A null argument becomes "", so the single blank check below covers null, empty and
        // whitespace-only input alike.
        if (mac != null) {
            address2 = StringUtils.trim(mac).toString();
        } else {
            address2 = null;
        }
        if (address2 == null) {
            address2 = "";
        }
        // Without an explicit address the saved printer is used.
        if (StringUtils.isBlank(address2)) {
            Context context = this.activity;
            // Mode 0 is Context.MODE_PRIVATE; the same file and keys are read by getPrinterStatus.
            SharedPreferences sharedPreferences = context.getSharedPreferences("wilkonter_printer", 0);
            String savedMac = sharedPreferences.getString("printer_mac", null);
            if (savedMac != null) {
                address = StringUtils.trim(savedMac).toString();
            } else {
                address = null;
            }
            if (address == null) {
                address = "";
            }
            DeviceInfo deviceInfo = null;
            String deviceName = null;
            // A DeviceInfo is built only when the saved address is non-blank; otherwise it stays
            // null and address2 ends as "", which yields the invalid-address reply.
            if (!StringUtils.isBlank(address)) {
                String savedName = sharedPreferences.getString("printer_name", null);
                if (savedName != null) {
                    deviceName = StringUtils.trim(savedName).toString();
                }
                if (deviceName == null) {
                    deviceName = "";
                }
                // A blank saved name falls back to the address, so the pair never carries an empty
                // name.
                if (StringUtils.isBlank(deviceName)) {
                    deviceName = address;
                }
                deviceInfo = new DeviceInfo(address, deviceName);
            }
            address2 = deviceInfo != null ? (String) deviceInfo.address : null;
            if (address2 == null) {
                address2 = "";
            }
        }
        if (StringUtils.isBlank(address2)) {
            // Reached when neither the argument nor the preferences give a usable address; no
            // coroutine is launched.
            return jsonResult("Alamat MAC printer tidak valid.", false);
        }
        // Blocks the calling thread until the coroutine has stored its reply.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        JsonResultHolder jsonResultHolder = new JsonResultHolder();
        // Preset failure reply: it is returned unless the coroutine stores another value before
        // counting down.
        jsonResultHolder.value = jsonResult("Koneksi printer gagal.", false);
        // address2 is reassigned above, so it is not effectively final; this copy is what the
        // lambda can capture.
        String printerAddress = address2;
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> PrinterConnectCoroutineKt.connectPrinter(this, printerAddress, jsonResultHolder, countDownLatch, continuation));
        // No timeout: the JavaScript call stays blocked until connectPrinter counts the latch
        // down.
        countDownLatch.await();
        return (String) jsonResultHolder.value;
    }

    @JavascriptInterface
    public final String getAppVersion() {
        return "1.0.16";
    }

    @JavascriptInterface
    public final String getPrinterStatus() throws JSONException {
        String printerName;
        String address;
        Context context = this.activity;
        SharedPreferences sharedPreferences = context.getSharedPreferences("wilkonter_printer", 0);
        String savedMac = sharedPreferences.getString("printer_mac", null);
        // Same trimming and fallback rules as the saved-printer branch of ensurePrinterConnected.
        String printerMac = savedMac != null ? StringUtils.trim(savedMac).toString() : null;
        if (printerMac == null) {
            printerMac = "";
        }
        DeviceInfo deviceInfo = null;
        if (!StringUtils.isBlank(printerMac)) {
            String savedName = sharedPreferences.getString("printer_name", null);
            String name = savedName != null ? StringUtils.trim(savedName).toString() : null;
            if (name == null) {
                name = "";
            }
            if (StringUtils.isBlank(name)) {
                name = printerMac;
            }
            DeviceInfo deviceInfo2 = new DeviceInfo(printerMac, name);
            deviceInfo = deviceInfo2;
        }
        // With no saved address the printer manager is not asked and connected is false.
        boolean connected = deviceInfo != null && this.printManager.isConnectedTo(deviceInfo.address);
        // With nothing saved this yields connected false, empty id and name, and the not-connected
        // status text; locked and bluetoothEnabled default to false when their keys are absent.
        JSONObject status = new JSONObject().put("connected", connected).put("id", (deviceInfo == null || (address = (String) deviceInfo.address) == null) ? "" : address).put("name", (deviceInfo == null || (printerName = (String) deviceInfo.name) == null) ? "" : printerName).put("locked", sharedPreferences.getBoolean("printer_locked", false)).put("bluetoothEnabled", sharedPreferences.getBoolean("bluetooth_printer_enabled", false)).put("statusText", connected ? "Terhubung" : "Tidak Terhubung");
        String json = status.toString();
        return json;
    }

    @JavascriptInterface
    public final String getSafeAreaInsets() throws JSONException {
        MainActivity mainActivity = this.activity;
        // Values are read from the activity fields at call time, so the page sees whatever the
        // activity last stored.
        JSONObject insets = new JSONObject().put("top", mainActivity.safeAreaTop).put("bottom", mainActivity.safeAreaBottom);
        String json = insets.toString();
        return json;
    }

    @JavascriptInterface
    public final boolean hasNativeQrScanner() {
        // Returns true unconditionally; scanner availability is not checked here.
        return true;
    }

    @JavascriptInterface
    public final boolean isNativeApp() {
        return true;
    }

    @JavascriptInterface
    public final void onLoginSubmit(String username, String password) {
        BridgeHost helper = this.loginCredentialHelper;
        String trimmedUsername = StringUtils.trim(username).toString();
        String trimmedPassword = StringUtils.trim(password).toString();
        // Both values must be non-empty after trimming; otherwise the helper keeps whatever
        // pending credentials it already had.
        if (trimmedUsername.length() != 0 && trimmedPassword.length() != 0) {
            helper.pendingUsername = trimmedUsername;
            helper.pendingPassword = trimmedPassword;
        }
    }

    @JavascriptInterface
    public final void openBluetoothSettings() {
        // Posts action code 3 and returns at once; nothing reports whether the action succeeded.
        this.activity.runOnUiThread(new MainActionTask(this, 3));
    }

    @JavascriptInterface
    public final void openPrinterSettings() {
        // Same task type as openBluetoothSettings with action code 0, also fire-and-forget.
        this.activity.runOnUiThread(new MainActionTask(this, 0));
    }

    @JavascriptInterface
    public final String openWhatsApp(String text) throws InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        JsonResultHolder jsonResultHolder = new JsonResultHolder();
        jsonResultHolder.value = jsonResult("Gagal membuka WhatsApp.", false);
        // The task receives the text, the holder and the latch; the reply is whatever it stores
        // before counting down.
        this.activity.runOnUiThread(new WhatsAppTextTask(this, text, jsonResultHolder, countDownLatch));
        countDownLatch.await();
        return (String) jsonResultHolder.value;
    }

    @JavascriptInterface
    public final String pickPhoneContact() throws InterruptedException, JSONException {
        MainActivity mainActivity = this.activity;
        // Blocking here would freeze the UI thread for up to two minutes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("pickPhoneContactBlocking must not run on main thread");
        }
        // The latch is published on the activity before the picker is posted, so whatever finishes
        // the pick can find and release it.
        CountDownLatch countDownLatch = mainActivity.contactLatch = new CountDownLatch(1);
        AtomicReference<Uri> atomicReference = mainActivity.pickedContact;
        // Clearing first keeps a URI from an earlier pick from being returned for this one.
        atomicReference.set(null);
        mainActivity.runOnUiThread(new SplashHider(mainActivity, 1));
        // Waits at most two minutes; the boolean result is ignored, so timeout and completion both
        // go on to read the reference.
        countDownLatch.await(2L, TimeUnit.MINUTES);
        mainActivity.contactLatch = null;
        Uri uri = atomicReference.get();
        String phone = null;
        if (uri != null) {
            // Look up the contact id, only when the contact has a phone number.
            Object contactIdResult;
            try {
                Cursor cursor = mainActivity.getContentResolver().query(uri, new String[]{"_id", "has_phone_number"}, null, null, null);
                if (cursor == null) {
                    contactIdResult = null;
                } else {
                    try {
                        // An empty cursor or a has_phone_number of zero gives null, so contacts
                        // without numbers end in the failure reply.
                        if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndexOrThrow("has_phone_number")) <= 0) {
                            contactIdResult = null;
                        } else {
                            contactIdResult = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                        }
                    } catch (Throwable th) {
                        // closeFinally closes the cursor while keeping the original error, which
                        // is then rethrown and caught below as a Failure.
                        CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                }
            } catch (Throwable th) {
                // Any exception from the query is wrapped as a Kotlin Result failure, which the
                // next check turns into null, the same as a cancelled pick.
                contactIdResult = ResultKt.createFailure(th);
            }
            if (contactIdResult instanceof Failure) {
                contactIdResult = null;
            }
            String contactId = (String) contactIdResult;
            if (contactId != null) {
                // Read the contact's primary phone number first.
                Object phoneResult;
                try {
                    // data1 is the Phone.NUMBER column; sorting by is_primary descending puts the
                    // primary number first, and only that first row is read.
                    Cursor phoneCursor = mainActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1"}, "contact_id=?", new String[]{contactId}, "is_primary DESC");
                    if (phoneCursor == null) {
                        phoneResult = null;
                    } else {
                        try {
                            if (phoneCursor.moveToFirst()) {
                                String rawNumber = phoneCursor.getString(0);
                                if (rawNumber != null) {
                                    String number = StringUtils.trim(rawNumber).toString();
                                    phoneResult = number;
                                    // A whitespace-only number counts as missing.
                                    if (number.length() <= 0) {
                                        phoneResult = null;
                                    }
                                } else {
                                    phoneResult = null;
                                }
                            } else {
                                phoneResult = null;
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(phoneCursor, th);
                            throw th;
                        }
                        phoneCursor.close();
                    }
                } catch (Throwable th2) {
                    phoneResult = ResultKt.createFailure(th2);
                }
                if (phoneResult instanceof Failure) {
                    phoneResult = null;
                }
                phone = (String) phoneResult;
            }
        }
        // Covers timeout, cancellation, a contact without numbers and any query failure with one
        // reply.
        if (phone == null || StringUtils.isBlank(phone)) {
            return jsonResult("Pemilihan kontak dibatalkan atau nomor tidak ditemukan.", false);
        }
        // The success reply carries "phone" rather than the "message" key built by jsonResult.
        String json = new JSONObject().put("ok", true).put("phone", phone).toString();
        return json;
    }

    @JavascriptInterface
    public final String pickPrinter() {
        this.activity.runOnUiThread(new MainActionTask(this, 2));
        // Returns ok false right away with a hint message; the chosen printer is never reported
        // back through this call.
        return jsonResult("Buka halaman Printer Saya untuk memilih printer.", false);
    }

    @JavascriptInterface
    public final void playUiSound(String type) {
        // Fire-and-forget; vibrate posts the same task type with mode 0.
        this.activity.runOnUiThread(new FeedbackTask(this, type, 1));
    }

    @JavascriptInterface
    public final String printEscPos(String base64Payload, String receiptId) throws InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        JsonResultHolder jsonResultHolder = new JsonResultHolder();
        jsonResultHolder.value = jsonResult("Gagal mencetak.", false);
        // The payload and receipt id are passed to printReceipt unchanged; any decoding happens
        // there.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> PrintReceiptCoroutineKt.printReceipt(this, base64Payload, receiptId, jsonResultHolder, countDownLatch, continuation));
        countDownLatch.await();
        return (String) jsonResultHolder.value;
    }

    @JavascriptInterface
    public final String printTestReceipt() throws InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        JsonResultHolder jsonResultHolder = new JsonResultHolder();
        jsonResultHolder.value = jsonResult("Gagal mencetak test.", false);
        // printTestPage takes no input beyond this bridge, the holder and the latch.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> PrintTestCoroutineKt.printTestPage(this, jsonResultHolder, countDownLatch, continuation));
        countDownLatch.await();
        return (String) jsonResultHolder.value;
    }

    @JavascriptInterface
    public final String saveReceiptImage(String base64, String filename) throws InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        JsonResultHolder jsonResultHolder = new JsonResultHolder();
        jsonResultHolder.value = jsonResult("Gagal menyimpan gambar struk.", false);
        // Same task type as shareReceiptWhatsApp; mode 1 here versus 0 there selects the action.
        this.activity.runOnUiThread(new ReceiptShareTask(this, base64, filename, jsonResultHolder, countDownLatch, 1));
        countDownLatch.await();
        return (String) jsonResultHolder.value;
    }

    @JavascriptInterface
    public final String scanQrCode() throws InterruptedException, JSONException {
        MainActivity mainActivity = this.activity;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("scanQrCodeBlocking must not run on main thread");
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Stored before posting so the activity side can release it; the task also receives the
        // latch directly.
        mainActivity.scanLatch = countDownLatch;
        AtomicReference<String> atomicReference = mainActivity.scanResult;
        atomicReference.set(null);
        mainActivity.runOnUiThread(new RunnableTask(mainActivity, 9, countDownLatch));
        // Same two-minute wait as pickPhoneContact, with the result of await ignored.
        countDownLatch.await(2L, TimeUnit.MINUTES);
        mainActivity.scanLatch = null;
        String scanned = atomicReference.get();
        // A null or blank scan text is reported as cancelled or failed.
        if (scanned == null || StringUtils.isBlank(scanned)) {
            return jsonResult("Scan QR dibatalkan atau gagal.", false);
        }
        String json = new JSONObject().put("ok", true).put("text", scanned).toString();
        return json;
    }

    @JavascriptInterface
    public final String shareReceiptWhatsApp(String base64, String filename) throws InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        JsonResultHolder jsonResultHolder = new JsonResultHolder();
        jsonResultHolder.value = jsonResult("Gagal membuka WhatsApp.", false);
        this.activity.runOnUiThread(new ReceiptShareTask(this, base64, filename, jsonResultHolder, countDownLatch, 0));
        countDownLatch.await();
        return (String) jsonResultHolder.value;
    }

    @JavascriptInterface
    public final void showNotification(String title, String message, String type, String url) {
        // Uses the four-string constructor with mode 2 and does not wait, so the page gets no
        // result.
        this.activity.runOnUiThread(new ReceiptShareTask(this, title, message, type, url, 2));
    }

    @JavascriptInterface
    public final boolean unlockAudio() {
        // Returns true before the posted task has run, so it does not confirm that audio was
        // unlocked.
        this.activity.runOnUiThread(new MainActionTask(this, 1));
        return true;
    }

    @JavascriptInterface
    public final void vibrate(String pattern) {
        this.activity.runOnUiThread(new FeedbackTask(this, pattern, 0));
    }
}
