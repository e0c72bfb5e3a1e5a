package app.printer2

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Vibrator
import android.util.Base64
import app.printer.MAC
import app.printer.printerDevice
import app.printer.savePrinter
import app.printer.sent
import co.id.lorrivik.wilkonter.MainActivity
import co.id.lorrivik.wilkonter.WebViewLog
import co.id.lorrivik.wilkonter.answerPermissions
import co.id.lorrivik.wilkonter.bridge
import co.id.lorrivik.wilkonter.log
import co.id.lorrivik.wilkonter.onJsThread
import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity
import co.id.lorrivik.wilkonter.scripts
import co.id.lorrivik.wilkonter.start
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

/**
 * The receipt tests check that the written file holds exactly Base64.decode of this text, whether
 * or not it carries a data: URL prefix.
 */
private const val PNG = "iVBORw0KGgo="

/** The host's contacts: contact 7 has a number, contact 8 has none. */
class Contacts : ContentProvider() {
    override fun onCreate() = true

    /**
     * A path starting with "contacts" is the contact lookup, where only id 7 reports a phone
     * number. Any other path is the phone lookup, which reads the contact id from the first
     * selection argument and throws if none is given.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        if (uri.pathSegments[0] == "contacts") {
            MatrixCursor(arrayOf("_id", "has_phone_number")).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, if (uri.lastPathSegment == "7") 1 else 0)) }
        } else {
            // The number is padded with spaces so the test can see that the bridge trims it.
            MatrixCursor(arrayOf("data1")).apply { if (args!![0] == "7") addRow(arrayOf(" 0812-555 ")) }
        }

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The host's media store: keeps the rows written and the one image file. */
class Gallery : ContentProvider() {
    /**
     * Holds inserts and updates in call order. The gallery test reads the first row as the pending
     * insert and the second as the publishing update.
     */
    val rows = mutableListOf<ContentValues>()
    /**
     * openFile returns this one file for every uri, so the test reads back whatever was written
     * through the inserted uri.
     */
    val image: File = File.createTempFile("gallery", ".png")

    override fun onCreate() = true
    /**
     * Returns the item uri with "/1" appended, so later update and openFile calls get a concrete
     * item uri.
     */
    override fun insert(uri: Uri, values: ContentValues?) = Uri.withAppendedPath(uri, "1").also { rows += ContentValues(values) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1.also { rows += ContentValues(values) }
    override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(image, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewLog::class])
class WebAppBridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activity: MainActivity = start().get().apply { answerPermissions(false) }
    private val bridge = activity.bridge

    /**
     * The message is inserted into the JSON unescaped, so expected messages must contain no quotes
     * or backslashes.
     */
    private fun ok(message: String) = """{"ok":true,"message":"$message"}"""

    private fun failed(message: String) = """{"ok":false,"message":"$message"}"""

    /** Calls the bridge on the page's thread; answer handles what the app starts meanwhile. */
    private fun <T> page(answer: (Intent) -> Intent? = { null }, call: WebAppBridge.() -> T): T =
        onJsThread({ bridge.call() }) {
            shadowOf(activity).nextStartedActivityForResult?.let { started ->
                val result = answer(started.intent)
                shadowOf(activity).receiveResult(started.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            }
        }

    /**
     * startActivity adds CATEGORY_DEFAULT to implicit intents, so each filter must declare it or
     * WhatsApp never resolves.
     */
    private fun installWhatsApp() {
        val component = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        for (filter in listOf(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") }, IntentFilter(Intent.ACTION_SEND, "image/png"))) {
            shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    @Test
    fun appFactsAndInsets() {
        activity.safeAreaTop = 24
        activity.safeAreaBottom = 48
        // This version must match the user-agent suffix checked in MainActivityTest.
        assertEquals(listOf("1.0.16", true, true, """{"top":24,"bottom":48}"""), page { listOf(appVersion, isNativeApp, hasNativeQrScanner(), safeAreaInsets) })
    }

    @Test
    fun printerStatusReadsSavedPrinterAndConnection() {
        // With no saved printer, id and name are empty strings, not null.
        assertEquals(
            """{"connected":false,"id":"","name":"","locked":false,"bluetoothEnabled":false,"statusText":"Tidak Terhubung"}""",
            page { printerStatus },
        )
        printerDevice()
        // The preference file and key names must match what the bridge reads. A null argument then
        // connects to this saved MAC.
        app.getSharedPreferences("wilkonter_printer", 0).edit().putString("printer_mac", MAC).putBoolean("printer_locked", true).commit()
        assertEquals(ok("Printer terhubung."), page { ensurePrinterConnected(null) })
        assertEquals(
            """{"connected":true,"id":"$MAC","name":"$MAC","locked":true,"bluetoothEnabled":false,"statusText":"Terhubung"}""",
            page { printerStatus },
        )
    }

    @Test
    fun ensurePrinterConnectedConnectsGivenPrinterOrTellsWhyNot() {
        // A blank address fails validation before any pairing check. The unpaired check comes
        // before connecting, and surrounding spaces are trimmed.
        assertEquals(failed("Alamat MAC printer tidak valid."), page { ensurePrinterConnected(" ") })
        printerDevice(android.bluetooth.BluetoothDevice.BOND_NONE)
        assertEquals(failed("Printer harus dipairing di sistem Android terlebih dahulu."), page { ensurePrinterConnected(" $MAC ") })
        printerDevice()
        assertEquals(ok("Printer terhubung."), page { ensurePrinterConnected(" $MAC ") })
        assertTrue(activity.printManager.isConnectedTo(MAC))
    }

    @Test
    fun printEscPosWritesThePayloadBytesToSavedPrinter() {
        // With no saved printer this fails before the payload is decoded.
        assertEquals(failed("Printer belum dipilih. Buka Printer Saya di Profil."), page { printEscPos("G0A=", "TRX-1") })
        printerDevice()
        savePrinter()
        val escPos = byteArrayOf(0x1b, 0x40, 0x48, 0x69, 0x0a, 0x1d, 0x56, 0x01)
        assertEquals(ok("Struk dikirim ke printer."), page { printEscPos(Base64.encodeToString(escPos, 0), "TRX-1") })
        assertArrayEquals(escPos, activity.printManager.sent())
    }

    @Test
    fun printTestReceiptPrintsTheSampleReceipt() {
        printerDevice()
        savePrinter()
        assertEquals(ok("Struk contoh berhasil dikirim ke printer."), page { printTestReceipt() })
        assertTrue(String(activity.printManager.sent()).startsWith("TokoDemo\n"))
    }

    @Test
    fun printerSettingsOpenAndTheirCloseSyncsThePage() {
        val opened = mutableListOf<ComponentName?>()
        // Both calls open PrinterSettingsActivity. Each close, here a cancel, injects one
        // printer-sync script, hence the count of two.
        page({ opened += it.component; null }) { openPrinterSettings() }
        val answer = page({ opened += it.component; null }) { pickPrinter() }
        assertEquals(failed("Buka halaman Printer Saya untuk memilih printer."), answer)
        assertEquals(List(2) { ComponentName(app, PrinterSettingsActivity::class.java) }, opened)
        assertEquals(2, activity.scripts.count { "wilkonter-native-printer-sync" in it })
    }

    @Test
    fun bluetoothSettingsOpen() {
        page { openBluetoothSettings() }
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun whatsAppOpensWithEncodedTextInWhatsAppOrAnyHandler() {
        // Without WhatsApp installed the bridge still reports success and opens wa.me through any
        // handler. The text is trimmed, and spaces become %20, not +.
        assertEquals(ok("WhatsApp dibuka."), page { openWhatsApp(" Halo & terima kasih\n") })
        installWhatsApp()
        page { openWhatsApp("Halo") }
        // nextStartedActivity pops the most recent start first, so the WhatsApp launch comes out
        // before the earlier generic one.
        val (whatsApp, anyApp) = List(2) { shadowOf(activity).nextStartedActivity }
        assertEquals("https://wa.me/?text=Halo%20%26%20terima%20kasih" to null, anyApp.dataString to anyApp.getPackage())
        assertEquals("https://wa.me/?text=Halo" to "com.whatsapp", whatsApp.dataString to whatsApp.getPackage())
    }

    @Test
    fun receiptImageIsSharedToWhatsAppOrThroughChooser() {
        // Without WhatsApp the image goes through a chooser. "Struk #12" becomes Struk__12.png:
        // the space and the # each turn into an underscore.
        assertEquals(ok("Pilih WhatsApp untuk mengirim struk."), page { shareReceiptWhatsApp("data:image/png;base64,$PNG", "Struk #12") })
        installWhatsApp()
        assertEquals(ok("WhatsApp dibuka. Pilih kontak untuk mengirim struk."), page { shareReceiptWhatsApp(PNG, "Struk #12") })
        // "A" is not decodable Base64, so the bridge answers ok false.
        assertFalse(JSONObject(page { shareReceiptWhatsApp("A", "x.png") }).getBoolean("ok"))
        // The latest start pops first. Both shares wrote the same file name, so both point at one
        // uri.
        val toWhatsApp = shadowOf(activity).nextStartedActivity
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = Uri.parse("content://co.id.lorrivik.wilkonter.fileprovider/cache/Struk__12.png")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(shared, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("com.whatsapp" to shared, toWhatsApp.getPackage() to toWhatsApp.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertArrayEquals(Base64.decode(PNG, 0), File(activity.cacheDir, "Struk__12.png").readBytes())
    }

    @Test
    fun receiptImageIsSavedToGallery() {
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, "media")
        assertEquals(ok("Struk disimpan ke Galeri."), page { saveReceiptImage(PNG, "struk 5") })
        // The insert marks the row pending (1) and the later update publishes it (0). This is the
        // MediaStore pattern that hides a file until its bytes are written.
        val (row, published) = gallery.rows
        assertEquals(listOf("struk_5.png", "image/png", "Pictures/WilKonter", 1), listOf("_display_name", "mime_type", "relative_path", "is_pending").map(row::get))
        assertEquals(0, published.get("is_pending"))
        assertArrayEquals(Base64.decode(PNG, 0), gallery.image.readBytes())
        assertFalse(JSONObject(page { saveReceiptImage("A", "x") }).getBoolean("ok"))
    }

    @Test
    fun notificationTapOpensItsPage() {
        page { showNotification("Pesanan baru", "Pesanan #5 masuk", "", "/orders/5") }
        // A blank message posts nothing, which is why exactly one notification remains.
        page { showNotification("Kosong", " ", "info", "/x") }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Pesanan baru" to "Pesanan #5 masuk", posted.extras.getString("android.title") to posted.extras.getString("android.text"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), tap.component)
        // Tapping loads the notification's path on the portal base url.
        activity.onNewIntent(tap)
        assertEquals("https://portal.example/orders/5", activity.log.loads.last())
    }

    @Test
    fun phoneContactIsPickedOrRefused() {
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        val contact = { id: String -> { _: Intent -> Intent().setData(Uri.parse("content://com.android.contacts/contacts/$id")) } }
        assertEquals("""{"ok":true,"phone":"0812-555"}""", page(contact("7")) { pickPhoneContact() })
        val refused = failed("Pemilihan kontak dibatalkan atau nomor tidak ditemukan.")
        assertEquals(refused, page(contact("8")) { pickPhoneContact() })
        assertEquals(refused, page { pickPhoneContact() })
        // Called straight from the test's main thread, the blocking pick refuses with this
        // message. That is why the other calls go through page.
        assertEquals("pickPhoneContactBlocking must not run on main thread", runCatching { bridge.pickPhoneContact() }.exceptionOrNull()?.message)
    }

    @Test
    fun qrCodeIsScannedOrRefused() {
        val scanned = { started: Intent ->
            assertEquals("com.google.zxing.client.android.SCAN", started.action)
            Intent().putExtra(Intents.Scan.RESULT, "TRX-99")
        }
        assertEquals("""{"ok":true,"text":"TRX-99"}""", page(scanned) { scanQrCode() })
        assertEquals(failed("Scan QR dibatalkan atau gagal."), page { scanQrCode() })
        assertEquals("scanQrCodeBlocking must not run on main thread", runCatching { bridge.scanQrCode() }.exceptionOrNull()?.message)
    }

    @Test
    fun vibrationPatternsByName() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The pattern is read after each call. Every pattern starts with a zero delay.
        val patterns = listOf("success", "error", "tap").map { name -> page { vibrate(name) }.let { vibrator.pattern.toList() } }
        assertEquals(listOf(listOf(0L, 40, 60, 40), listOf(0L, 80, 60, 80, 60, 80), listOf(0L, 50, 40, 50)), patterns)
    }

    @Test
    fun uiSoundsPlayByNameExceptWhenSilent() {
        // A blank name falls back to TONE_PROP_BEEP. Tones play asynchronously, so the loop polls
        // until one is recorded.
        for (name in listOf("success", " ")) {
            val before = ShadowToneGenerator.getPlayedTones().size
            page { playUiSound(name) }
            while (ShadowToneGenerator.getPlayedTones().size == before) Thread.sleep(5)
        }
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_BEEP), ShadowToneGenerator.getPlayedTones().map { it.type() })
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        page { playUiSound("error") }
        // The wait gives the asynchronous player time to show that nothing plays in silent mode.
        Thread.sleep(300)
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun unlockAudioResumesThePagesAudio() {
        assertTrue(page { unlockAudio() })
        assertTrue(activity.scripts.last().contains("window.__wilkonterAudioCtx = new Ctx();"))
    }

    @Test
    fun loginSubmitKeepsTrimmedPairAndIgnoresBlank() {
        page { onLoginSubmit(" kasir01 ", " rahasia ") }
        // A blank password is ignored, so the earlier trimmed pair stays pending.
        page { onLoginSubmit("kasir02", " ") }
        val helper = activity.loginCredentialHelper
        assertEquals("kasir01" to "rahasia", helper.pendingUsername to helper.pendingPassword)
    }
}
