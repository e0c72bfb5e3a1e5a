/*
 * Asks the print manager for a test page, then writes a JSON message and success flag into the
 * holder for a caller waiting on the latch.
 */
package app.printer2

import java.util.concurrent.CountDownLatch
import holders.JsonResultHolder

internal suspend fun printTestPage(
    owner: WebAppBridge,
    resultHolder: JsonResultHolder,
    latch: CountDownLatch,
) {
    var success = true
    var message = "Struk contoh berhasil dikirim ke printer."
    owner.printManager.printTestPage().onFailure { error ->
        success = false
        message = error.message ?: "Gagal mencetak test."
    }
    resultHolder.value = WebAppBridge.jsonResult(message, success)
    // Counted down only after the holder is set, so a released waiter reads the final result.
    latch.countDown()
}
