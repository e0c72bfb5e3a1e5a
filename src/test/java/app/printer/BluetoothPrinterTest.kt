package app.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import co.id.lorrivik.wilkonter.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.IOException
import java.util.UUID

const val MAC = "00:11:22:33:44:55"

/** The adapter on, and the printer at MAC bonded (or in the given bond state). */
fun printerDevice(bondState: Int = BluetoothDevice.BOND_BONDED): BluetoothDevice {
    val context = RuntimeEnvironment.getApplication()
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    return adapter.getRemoteDevice(MAC).also {
        shadowOf(it).setName("RPP02N")
        shadowOf(it).setBondState(bondState)
    }
}

fun savePrinter(mac: String = MAC) =
    RuntimeEnvironment.getApplication().getSharedPreferences("wilkonter_printer", 0)
        .edit().putString("printer_mac", mac).putString("printer_name", "RPP02N").commit()

/** What the app wrote to the printer's socket so far. */
fun BluetoothPrinter.sent(): ByteArray = shadowOf(socket!!).outputStreamSink.let { it.readNBytes(it.available()) }

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private lateinit var printer: BluetoothPrinter

    @Before
    fun setUp() {
        printer = Robolectric.buildActivity(MainActivity::class.java).setup().get().printManager
    }

    @Test
    fun selectPrinterSavesTrimmedMacAndRefusesBlank() = runBlocking {
        assertTrue(printer.selectPrinter("  $MAC ").isSuccess)
        assertEquals(MAC, printer.context.getSharedPreferences("wilkonter_printer", 0).getString("printer_mac", null))
        assertEquals("MAC printer tidak boleh kosong.", printer.selectPrinter("  ").exceptionOrNull()?.message)
    }

    @Test
    fun printTextWritesTextWithFinalNewlineToSavedPrinter() = runBlocking {
        printerDevice()
        savePrinter()
        assertTrue(printer.printText(null, "Halo").isSuccess)
        assertEquals("Halo\n", String(printer.sent()))
        assertTrue(printer.isConnectedTo(MAC.lowercase()))
        printer.disconnect()
        assertFalse(printer.isConnectedTo(MAC))
    }

    @Test
    fun printTextWithoutPrinterFails() = runBlocking {
        assertEquals(
            "Printer belum dipilih. Buka Printer Saya di Profil.",
            printer.printText(null, "Halo").exceptionOrNull()?.message,
        )
    }

    @Test
    fun unbondedPrinterIsBondedFirst() {
        val device = printerDevice(BluetoothDevice.BOND_NONE)
        shadowOf(device).setCreatedBond(true)
        val printing = kotlinx.coroutines.GlobalScope.async(Dispatchers.IO) { printer.printText(MAC, "Halo") }
        while (!printing.isCompleted) {
            printer.context.sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
            )
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(runBlocking { printing.await() }.isSuccess)
        assertEquals("Halo\n", String(printer.sent()))
    }

    @Test
    fun printerThatCannotBondFails() = runBlocking {
        printerDevice(BluetoothDevice.BOND_NONE)
        assertEquals(
            "Printer harus dipairing di sistem Android terlebih dahulu.",
            printer.printText(MAC, "Halo").exceptionOrNull()?.message,
        )
    }

    @Test
    fun testPageIsTheSampleReceiptOn32Columns() = runBlocking {
        printerDevice()
        savePrinter()
        assertTrue(printer.printTestPage().isSuccess)
        val receipt = String(printer.sent()).replace(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), "dd/MM/yyyy HH:mm:ss")
        val divider = "=".repeat(32) // the printer wraps after 32 columns
        assertEquals(
            listOf(
                "TokoDemo", "Alamat : Jl. Contoh No. 1", "User : Test Print", divider + "STRUK CONTOH",
                divider + "Ref                   TEST-PRINT", "Tanggal      dd/MM/yyyy HH:mm:ss",
                "Produk       Contoh Pulsa 10.000", "Nomor Tujuan" + " ".repeat(20), "-".repeat(32), "TOTAL" + " ".repeat(11),
                divider + "Terima kasih atas transaksi Anda", "Simpan struk sebagai bukti", "pembayaran yang sah", "TOKODEMO", "",
            ),
            receipt.split("\n"),
        )

        // Another printer chosen while this one is still connected: the test page goes to the new one.
        val other = "66:77:88:99:AA:BB"
        shadowOf(printer.getBluetoothAdapter()!!.getRemoteDevice(other)).setBondState(BluetoothDevice.BOND_BONDED)
        savePrinter(other)
        assertTrue(printer.printTestPage().isSuccess)
        assertTrue(printer.isConnectedTo(other))
    }

    @Test
    fun printBase64WritesExactlyTheDecodedBytes() = runBlocking {
        printerDevice()
        savePrinter()
        val escPos = byteArrayOf(0x1b, 0x40, 0x41, 0x0a, 0x1d, 0x56, 0x00)
        assertTrue(printer.printBase64("", android.util.Base64.encodeToString(escPos, 0)).isSuccess)
        assertArrayEquals(escPos, printer.sent())
        assertTrue(printer.printBase64("", "A").isFailure)
    }

    @Test
    fun lookupNameReadsTheDeviceName() = runBlocking {
        printerDevice()
        assertEquals("RPP02N", printer.lookupName(MAC).getOrNull())
    }

    @Test
    @Config(shadows = [BrokenPipeDevice::class])
    fun failedWriteIsTriedThreeTimesWithChannelOneFallbackAndFriendlyMessage() = runBlocking {
        printerDevice()
        for (failure in listOf(IOException("Broken pipe"), null)) { // null: the socket's own "socket closed"
            BrokenPipeDevice.failure = failure
            BrokenPipeDevice.created.clear()
            val error = printer.printText(MAC, "Halo").exceptionOrNull()
            assertEquals("Koneksi printer terputus. Pastikan printer menyala, lalu coba lagi.", error?.message)
            assertEquals(listOf("service", "service", "channel 1", "service"), BrokenPipeDevice.created)
        }
    }
}

/** A printer whose every socket fails to connect, with failure or else "socket closed". */
@Implements(BluetoothDevice::class)
class BrokenPipeDevice : ShadowBluetoothDevice() {
    companion object {
        val created = mutableListOf<String>()
        var failure: IOException? = null
    }

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = broken("service")

    @Implementation
    protected fun createRfcommSocket(channel: Int): BluetoothSocket = broken("channel $channel")

    private fun broken(kind: String): BluetoothSocket {
        created += kind
        return Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            shadowOf(it).setConnectException(failure)
            it.close()
        }
    }
}
