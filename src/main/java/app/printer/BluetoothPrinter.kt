/*
 * Sends text to a paired Bluetooth printer over an RFCOMM serial socket, with the printer address
 * taken from the caller, shared preferences, or the current connection. Each print call runs on
 * the IO dispatcher and wraps its errors in a Result, then goes through writeWithRetry. That path
 * opens or reuses a connection through connect, which may first wait for bonding through a
 * broadcast receiver, and then writes the bytes in chunks. The socket and connectedAddress fields
 * are shared by connect, the write path and disconnect, and the connection stays open between
 * prints until disconnect or a failed write clears it.
 */
package app.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.math.max

/**
 * Prints to a Bluetooth thermal printer over a self-managed RFCOMM socket.
 * The selected printer's MAC (key `printer_mac`) is kept in shared preferences.
 */
class BluetoothPrinter(@JvmField val context: Context) {

    /**
     * Set only after connect or the fallback socket connects successfully, and cleared by
     * disconnect; volatile because calls may run on different IO threads.
     */
    @Volatile
    @JvmField
    var socket: BluetoothSocket? = null

    /**
     * Always assigned together with socket, so isConnectedTo can check which printer the open
     * socket belongs to.
     */
    @Volatile
    @JvmField
    var connectedAddress: String? = null

    // Serial Port Profile, the service of RFCOMM serial printers
    @JvmField
    val serialUuid: UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // region --- Public API ---

    @JvmName("selectPrinter")
    suspend fun selectPrinter(address: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // A blank or whitespace-only address fails the require, and that becomes a failed
            // Result instead of being thrown to the caller.
            runCatching {
                require(address.trim().isNotEmpty()) { "MAC printer tidak boleh kosong." }
                // The address is stored trimmed, so resolveAddress reads back the same value;
                // apply writes it in the background.
                context.getSharedPreferences("wilkonter_printer", Context.MODE_PRIVATE)
                    .edit().putString("printer_mac", address.trim()).apply()
            }
        }

    @JvmName("printText")
    suspend fun printText(address: String?, text: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // An explicit non-blank address wins over the stored one; resolveAddress throws
                // when neither exists, which runCatching turns into a failed Result.
                val resolvedAddress = resolveAddress(address)
                // A trailing newline is added only when missing, so "ABC" is sent as "ABC\n"; the
                // text is encoded as UTF-8.
                val payload =
                    (if (text.endsWith("\n")) text else "$text\n")
                        .toByteArray()
                writeWithRetry(resolvedAddress, payload)
            }
        }

    @JvmName("printTestPage")
    suspend fun printTestPage(): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Passing null means the test page always goes to the stored printer or, failing
                // that, the connected one.
                val resolvedAddress = resolveAddress(null)
                writeWithRetry(resolvedAddress, buildReceipt())
            }
        }

    fun disconnect() {
        // Close errors are ignored, and the finally block always clears both fields, so the next
        // connect opens a fresh socket.
        try { socket?.close() } catch (_: IOException) { } finally {
            socket = null
            connectedAddress = null
        }
    }

    /**
     * Both checks are needed: the socket must report connected and must belong to the same
     * address, compared case-insensitively.
     */
    fun isConnectedTo(address: String): Boolean =
        socket?.isConnected == true && connectedAddress.equals(address, ignoreCase = true)

    // endregion

    // region --- Internals ---

    suspend fun writeWithRetry(address: String, bytes: ByteArray) {
        // Attempt 0 failing waits 350 ms, attempt 1 waits 700 ms and then tries the fallback
        // socket, and attempt 2 failing goes straight to the final error.
        val maxAttempts = 3
        var failure: IOException? = null

        repeat(maxAttempts) { index ->
            try {
                // getOrThrow rethrows whatever connect caught; only IOException is handled here,
                // so other errors, such as the bonding require failing, leave this method at once.
                connect(address).getOrThrow()
                val output = socket?.outputStream ?: error("Koneksi printer gagal.")
                writeChunked(output, bytes)
                // repeat is inline, so this return leaves writeWithRetry itself after a full
                // write.
                return
            } catch (ex: IOException) {
                failure = ex
                // The broken socket is dropped so the next attempt reconnects instead of reusing
                // it.
                disconnect()
                if (index < maxAttempts - 1) Thread.sleep((index + 1) * 350L)
                // The fallback runs only once, after the second failed attempt and its 700 ms
                // pause.
                if (index == 1) {
                    try {
                        val adapter = getBluetoothAdapter()
                            ?: throw IOException("Bluetooth tidak tersedia di perangkat ini.")
                        val device = adapter.getRemoteDevice(address)
                        // Fallback: raw RFCOMM channel 1 through the hidden createRfcommSocket method
                        val fallback = try {
                            // When the method cannot be found or invoked, fallback is null and the
                            // loop moves on to the third attempt.
                            device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                                .invoke(device, 1) as BluetoothSocket
                        } catch (_: ReflectiveOperationException) {
                            null
                        }
                        if (fallback != null) {
                            adapter.cancelDiscovery()
                            fallback.connectOrClose()
                            socket = fallback
                            connectedAddress = address
                            writeChunked(fallback.outputStream, bytes)
                            return
                        }
                    } catch (inner: Exception) {
                        // Errors that are not IOException are wrapped so the final message logic
                        // always sees an IOException.
                        failure = inner as? IOException
                            ?: IOException(inner.message ?: "Gagal menulis ke printer.", inner)
                    }
                }
            }
        }

        val last = failure
        // Messages about a broken pipe or a closed socket both map to one message telling the user
        // to check that the printer is on; any other failure keeps its own message.
        val friendly = when {
            last?.message?.contains("broken pipe", ignoreCase = true) == true ->
                "Koneksi printer terputus. Pastikan printer menyala, lalu coba lagi."
            last?.message?.contains("socket closed", ignoreCase = true) == true ->
                "Koneksi printer terputus. Pastikan printer menyala, lalu coba lagi."
            else -> last?.message ?: "Gagal menulis ke printer."
        }
        // The last failure stays attached as the cause.
        throw IOException(friendly, last)
    }

    /** A socket that fails to connect is closed, not left open. */
    fun BluetoothSocket.connectOrClose() {
        // The original connect exception is rethrown after closing, so retry logic still sees the
        // real failure.
        try {
            connect()
        } catch (ex: IOException) {
            try { close() } catch (_: IOException) { }
            throw ex
        }
    }

    private fun writeChunked(stream: OutputStream, bytes: ByteArray) {
        var offset = 0
        // Writes 512-byte blocks with a flush after each and a 12 ms pause between blocks; for
        // 1100 bytes that is 512, 512 and 76, with two pauses.
        while (offset < bytes.size) {
            val nextOffset = minOf(offset + 512, bytes.size)
            stream.write(bytes, offset, nextOffset - offset)
            stream.flush()
            if (nextOffset < bytes.size) Thread.sleep(12L)
            offset = nextOffset
        }
    }

    @JvmName("connect")
    suspend fun connect(address: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // An open socket to the same printer is reused, so repeated prints do not reconnect.
            if (isConnectedTo(address)) return@runCatching

            // Any socket to another printer is closed before the new one is opened.
            disconnect()

            val adapter = getBluetoothAdapter()
                ?: throw IOException("Bluetooth tidak tersedia di perangkat ini.")
            val device = adapter.getRemoteDevice(address)

            // Waits up to 30 seconds for pairing; a false result fails the require with
            // IllegalArgumentException inside the Result.
            require(ensureBonded(device, 30_000L)) {
                "Printer harus dipairing di sistem Android terlebih dahulu."
            }

            // Discovery is stopped before the socket connects.
            adapter.cancelDiscovery()
            // The insecure variant opens the serial-profile channel without requiring an
            // authenticated link key.
            val newSocket = device.createInsecureRfcommSocketToServiceRecord(serialUuid)
            newSocket.connectOrClose()

            socket = newSocket
            connectedAddress = address
        }
    }

    suspend fun ensureBonded(device: BluetoothDevice, timeoutMs: Long): Boolean {
        // Already bonded devices return at once; otherwise a timeout makes withTimeoutOrNull yield
        // null, which is read as false.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return true
        return withTimeoutOrNull(timeoutMs) { bondAndWait(device) } ?: false
    }

    private suspend fun bondAndWait(device: BluetoothDevice): Boolean =
        suspendCancellableCoroutine { continuation ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val target: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // Bond broadcasts for other devices are ignored.
                    if (target?.address != device.address) return

                    // Only the final states resume the coroutine; intermediate states such as
                    // bonding keep waiting.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                        BluetoothDevice.BOND_BONDED -> {
                            context.unregisterReceiver(this)
                            // isActive guards against resuming after a timeout cancelled the wait.
                            if (continuation.isActive) continuation.resume(true)
                        }
                        BluetoothDevice.BOND_NONE -> {
                            context.unregisterReceiver(this)
                            if (continuation.isActive) continuation.resume(false)
                        }
                    }
                }
            }

            val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            context.registerReceiver(receiver, filter)

            // A SecurityException counts as not started, and the receiver is unregistered right
            // away.
            val started = try {
                device.createBond()
            } catch (_: SecurityException) {
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: IllegalArgumentException) {
                }
                false
            }

            // createBond returning false, or the SecurityException path, resumes false at once;
            // the unregister there may run a second time, and its IllegalArgumentException is
            // ignored.
            if (started == true) {
                // On timeout or cancellation the receiver is removed so it does not outlive the
                // wait.
                continuation.invokeOnCancellation {
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (_: IllegalArgumentException) {
                    }
                }
            } else {
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: IllegalArgumentException) {
                }
                if (continuation.isActive) continuation.resume(false)
            }
        }

    fun resolveAddress(address: String?): String {
        // The explicit address is returned as given, without trimming.
        address?.takeIf { it.isNotBlank() }?.let { return it }

        val prefs = context.getSharedPreferences("wilkonter_printer", Context.MODE_PRIVATE)
        val storedAddress = prefs.getString("printer_mac", null)
            ?.trim().orEmpty()

        // Uses the stored address first, then the currently connected one, and throws
        // IllegalStateException when there is neither.
        if (storedAddress.isBlank()) {
            // Without a selected printer, the one connected by address is used.
            connectedAddress?.let { return it }
            throw IllegalStateException("Printer belum dipilih. Buka Printer Saya di Profil.")
        }

        val storedName = prefs.getString("printer_name", null)
            ?.trim().orEmpty().ifBlank { storedAddress }
        val printer = Pair(storedAddress, storedName)

        // Returns the trimmed stored address.
        return printer.first
    }

    fun buildReceipt(): ByteArray {
        // The timestamp uses the root locale with a day/month/year pattern.
        val now = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("", "")).format(Date())
        val total = ""
        val left = "Total".trim().uppercase(Locale.getDefault())
        val right = total.trim()
        val valueW = right.trim().length
        val rightW = 16
        val simpleW = left.trim().uppercase(Locale.getDefault()).length + 1 + valueW

        // With left "TOTAL" and right empty, valueW is 0 and simpleW is 5 + 1 + 0 = 6, which is at
        // most 16, so DOUBLE is chosen.
        val approach: TextSize = when {
            valueW <= 10 && simpleW <= rightW -> TextSize.DOUBLE
            valueW <= 14 && simpleW <= RECEIPT_WIDTH -> TextSize.DOUBLE_HEIGHT
            else -> TextSize.BOLD
        }
        // Double-size text fits half the columns, so the total line is laid out in 16 columns
        // instead of RECEIPT_WIDTH.
        val totalWidth = if (approach == TextSize.DOUBLE) rightW else RECEIPT_WIDTH

        val body = StringBuilder()
        body.append(ReceiptText.centered("TokoDemo", true, 4))
        body.append(ReceiptText.line("Alamat : Jl. Contoh No. 1"))
        body.append(ReceiptText.line("User : Test Print"))
        body.append(ReceiptText.divider())
        body.append(ReceiptText.centered("STRUK CONTOH", true, 4))
        body.append(ReceiptText.divider())
        body.append("")
        body.append(ReceiptText.keyValue("Ref", "TEST-PRINT"))
        body.append(ReceiptText.keyValue("Tanggal", now))
        body.append(ReceiptText.keyValue("Produk", "Contoh Pulsa 10.000"))
        body.append(ReceiptText.keyValue("Nomor Tujuan", ""))

        // Total block: double size when it fits in 16 columns, then double height,
        // otherwise bold; values too long for one line are wrapped right-aligned.
        run {
            body.append("" + "-".repeat(32) + "\n")
            when (approach) {
                TextSize.DOUBLE -> body.append("")
                TextSize.DOUBLE_HEIGHT -> body.append("")
                TextSize.BOLD -> body.append("")
            }
            // In the DOUBLE case, 5 + 0 ≤ 16 gives a gap of 11, so "TOTAL" is padded with 11
            // spaces; max keeps at least one space.
            if (left.length + right.length <= totalWidth) {
                val gap = max(1, totalWidth - left.length - right.length)
                body.append(left).append(" ".repeat(gap)).append(right).append('\n')
            } else if (left.length + right.length <= 32) {
                body.append("")
                val gap = 32 - left.length - right.length
                body.append(left).append(" ".repeat(gap)).append(right).append('\n')
            } else {
                // Otherwise the label gets its own line and each wrapped value line is
                // right-aligned to 32 columns.
                body.append(left).append('\n')
                ReceiptText.wrap(right).forEach { line ->
                    body.append(" ".repeat(max(0, 32 - line.length))).append(line).append('\n')
                }
            }
            body.append("")
        }

        body.append(ReceiptText.divider())
        body.append(ReceiptText.centered("Terima kasih atas transaksi Anda", false, 6))
        body.append(ReceiptText.centered("Simpan struk sebagai bukti pembayaran yang sah", false, 6))
        body.append(ReceiptText.centered("TOKODEMO", true, 4))
        body.append("")

        return body.toString().toByteArray()
    }

    /**
     * Picks which column budget the total line uses.
     */
    private enum class TextSize { DOUBLE, DOUBLE_HEIGHT, BOLD }

    /**
     * Returns null when the system service is not a BluetoothManager or the device has no adapter.
     */
    fun getBluetoothAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    suspend fun lookupName(address: String): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            // A device without Bluetooth gives a successful null result rather than a failure.
            val adapter = getBluetoothAdapter() ?: return@runCatching null
            try {
                // A missing permission also gives null; an invalid address throws from
                // getRemoteDevice and becomes a failed Result.
                adapter.getRemoteDevice(address).name
            } catch (_: SecurityException) {
                null
            }
        }
    }

    // endregion

    private companion object {
        /** Receipt width in columns. */
        const val RECEIPT_WIDTH = 32
    }

}
