/*
 * Connects the print manager to the given address, stores a JSON message and success flag in the
 * holder, then releases a caller waiting on the latch.
 */
package app.printer2

import java.util.concurrent.CountDownLatch
import holders.JsonResultHolder

internal suspend fun connectPrinter(
    owner: WebAppBridge,
    address: String,
    resultHolder: JsonResultHolder,
    latch: CountDownLatch,
) {
    var success = true
    var message = "Printer terhubung."
    owner.printManager.connect(address).onFailure { error ->
        success = false
        // A failure whose error has no message falls back to this fixed text.
        message = error.message ?: "Koneksi printer gagal."
    }
    resultHolder.value = WebAppBridge.jsonResult(message, success)
    latch.countDown()
}
