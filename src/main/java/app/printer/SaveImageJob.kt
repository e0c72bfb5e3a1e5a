package app.printer

import android.util.Base64

internal suspend fun BluetoothPrinter.saveImage(key: String, encodedData: String): Result<Unit> = runCatching {
        val mac = resolveAddress(key)
        // Base64.DEFAULT decoding throws on malformed input, which runCatching turns into a
        // failure Result.
        val imageData = Base64.decode(encodedData, Base64.DEFAULT)
        writeWithRetry(mac, imageData)
    }
