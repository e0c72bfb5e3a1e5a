package co.id.lorrivik.wilkonter.print

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.printer.MAC
import app.printer.printerDevice
import app.printer.savePrinter
import app.printer.sent
import co.id.lorrivik.wilkonter.R
import co.id.lorrivik.wilkonter.answerPermissions
import co.id.lorrivik.wilkonter.bridge
import co.id.lorrivik.wilkonter.idleMain
import co.id.lorrivik.wilkonter.onJsThread
import co.id.lorrivik.wilkonter.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

/**
 * Kept in the screen's request order, because answerPermissions returns names in request order and
 * tests compare lists.
 */
private val BLUETOOTH = arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION")

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("wilkonter_printer", 0)
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun open() = Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()

    private fun PrinterSettingsActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private val PrinterSettingsActivity.listed get() = requireViewById<LinearLayout>(R.id.deviceList).let { list -> List(list.childCount) { list.getChildAt(it) as TextView } }

    /** Taps a button and waits for the job it starts to end. */
    private fun PrinterSettingsActivity.tap(view: View) {
        view.performClick()
        // Polls until the progress bar hides; a job that never hides it hangs the test.
        while (searchProgress.visibility == View.VISIBLE) {
            idleMain()
            Thread.sleep(5)
        }
    }

    // Fails unless the pending activity is the enable-Bluetooth request, then answers it with
    // code.
    private fun PrinterSettingsActivity.answerEnable(code: Int) =
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent.also { assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, it.action) }, code, null)

    private fun scanning(): PrinterSettingsActivity {
        shadowOf(app).grantPermissions(*BLUETOOTH)
        // The bonded printer is listed as soon as scanning starts, with no discovery broadcast.
        shadowOf(adapter).setBondedDevices(setOf(printerDevice()))
        // With permissions granted beforehand, one click turns printing on and starts discovery,
        // which the tests using this rely on.
        return open().apply { bluetoothSwitch.performClick() }
    }

    @Test
    fun opensWithSavedPrinterAndSwitchOnWhenEnabledAndAdapterOn() {
        // Printer is saved before open so onCreate reads it.
        printerDevice()
        savePrinter()
        prefs.edit().putBoolean("bluetooth_printer_enabled", true).commit()
        val screen = open()
        // A fresh screen shows the saved printer as not connected.
        assertEquals(listOf("RPP02N", MAC, "Tidak Terhubung"), listOf(R.id.printerName, R.id.printerMac, R.id.printerStatus).map { screen.text(it) })
        assertTrue(screen.bluetoothSwitch.isChecked)
        assertEquals(View.GONE, screen.searchProgress.visibility)
    }

    @Test
    fun switchOnAsksPermissionsThenBluetoothAndTurnsBackOffWhenRefused() {
        val screen = open()
        screen.bluetoothSwitch.performClick()
        assertEquals(BLUETOOTH.toList(), screen.answerPermissions(false))
        assertFalse(screen.bluetoothSwitch.isChecked)
        assertEquals(screen.getString(R.string.bluetooth_permission_denied), ShadowToast.getTextOfLatestToast())

        // Second round: permissions granted but the user declines turning Bluetooth on, so switch
        // and preference both end off.
        screen.bluetoothSwitch.performClick()
        shadowOf(app).grantPermissions(*BLUETOOTH)
        screen.answerPermissions(true)
        screen.answerEnable(Activity.RESULT_CANCELED)
        assertFalse(screen.bluetoothSwitch.isChecked || prefs.getBoolean("bluetooth_printer_enabled", true))
        assertEquals(screen.getString(R.string.bluetooth_required), ShadowToast.getTextOfLatestToast())

        // Third round: the adapter is on before the OK result, so discovery can start.
        screen.bluetoothSwitch.performClick()
        shadowOf(adapter).setEnabled(true)
        screen.answerEnable(Activity.RESULT_OK)
        assertTrue(screen.bluetoothSwitch.isChecked && prefs.getBoolean("bluetooth_printer_enabled", false))
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun scanListsBondedAndFoundDevicesByNameUntilDiscoveryEndsAndSwitchOffStopsAll() {
        val screen = scanning()
        assertTrue(prefs.getBoolean("bluetooth_printer_enabled", false))
        val found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Epson") }
        // A discovered device reaches the screen only through the ACTION_FOUND broadcast; idleMain
        // lets the receiver run.
        screen.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        idleMain()
        assertEquals(setOf(MAC, "AA:BB:CC:DD:EE:01"), screen.foundDevices.keys)
        // The list is ordered by name, so Epson comes before RPP02N.
        assertEquals(listOf("Epson\nAA:BB:CC:DD:EE:01", "RPP02N\n$MAC"), screen.listed.map { it.text.toString() })
        assertEquals(View.VISIBLE, screen.searchProgress.visibility)
        screen.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        idleMain()
        assertEquals(View.GONE, screen.searchProgress.visibility)

        // Marks a connection without real I/O so switching off can be seen to drop it.
        screen.printManager.connectedAddress = MAC
        screen.bluetoothSwitch.performClick()
        assertFalse(adapter.isDiscovering || prefs.getBoolean("bluetooth_printer_enabled", true))
        assertEquals(null, screen.printManager.connectedAddress)
    }

    @Test
    fun choosingListedPrinterSavesAndLocksIt() {
        val screen = scanning()
        // The bonded printer is the only entry; tapping it saves and locks it.
        screen.tap(screen.listed.single())
        assertEquals(listOf(MAC, "RPP02N", true), listOf(prefs.getString("printer_mac", null), prefs.getString("printer_name", null), prefs.getBoolean("printer_locked", false)))
        assertEquals(screen.getString(R.string.save_printer_success, "RPP02N"), ShadowToast.getTextOfLatestToast())
        // Once a printer is locked, the device list is emptied.
        assertEquals(emptyList<TextView>(), screen.listed)
        assertEquals("RPP02N", screen.text(R.id.printerName))
    }

    @Test
    fun connectButtonConnectsSavedPrinter() {
        printerDevice()
        savePrinter()
        val controller = Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup()
        val screen = controller.get()
        screen.tap(screen.requireViewById(R.id.connectButton))
        assertTrue(screen.printManager.isConnectedTo(MAC))
        assertEquals("Terhubung ke RPP02N.", ShadowToast.getTextOfLatestToast())
        assertEquals("Terhubung", screen.text(R.id.printerStatus))
        // Destroying the screen drops the connection.
        controller.destroy()
        assertFalse(screen.printManager.isConnectedTo(MAC))
    }

    @Test
    fun testPrintButtonPrintsSampleReceiptOrTellsWhy() {
        val screen = open()
        val button = screen.requireViewById<View>(R.id.testPrintButton)
        // No printer is saved yet, so the test print only says why.
        screen.tap(button)
        assertEquals("Printer belum dipilih. Buka Printer Saya di Profil.", ShadowToast.getTextOfLatestToast())
        printerDevice()
        savePrinter()
        screen.tap(button)
        assertEquals(screen.getString(R.string.print_sent), ShadowToast.getTextOfLatestToast())
        // The sample receipt opens with the shop name line.
        assertTrue(String(screen.printManager.sent()).startsWith("TokoDemo\n"))
    }

    @Test
    fun opensFromBridgeAndClosingSyncsThePage() {
        val main = start().get()
        // Also drains MainActivity's started-activity queue, so the next one read is the settings
        // screen.
        main.answerPermissions(false)
        // Called off the main thread, as a page's bridge call would be.
        onJsThread({ main.bridge.openPrinterSettings() })
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(PrinterSettingsActivity::class.java, opened).setup().get()
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
        // The page is told to resync even on CANCELED, which is what back returns.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null)
        assertEquals("window.dispatchEvent(new CustomEvent('wilkonter-native-printer-sync'));", shadowOf(main.webView).lastEvaluatedJavascript)
    }
}
