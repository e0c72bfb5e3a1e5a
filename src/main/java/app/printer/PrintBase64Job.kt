/*
 * Decodes Base64 data and writes it to the resolved printer; malformed Base64 throws and becomes a
 * failed Result.
 */
package app.printer

import android.util.Base64

internal suspend fun BluetoothPrinter.printBase64(address: String, encodedData: String): Result<Unit> = runCatching {
        val mac = resolveAddress(address)
        val imageData = Base64.decode(encodedData, Base64.DEFAULT)
        writeWithRetry(mac, imageData)
    }
