/*
 * Writes the built receipt to the address that resolveAddress gives for null.
 */
package app.printer

internal suspend fun BluetoothPrinter.saveDefaultImage(): Result<Unit> = runCatching {
        val mac = resolveAddress(null)
        writeWithRetry(mac, buildReceipt())
    }
