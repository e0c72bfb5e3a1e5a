package app.printer2

import app.printer.printBase64
import holders.JsonResultHolder
import java.util.concurrent.CountDownLatch

/**
 * Sends the base64 ESC/POS payload to the saved printer as raw bytes, stores a JSON result in the
 * holder, and then releases the latch.
 */
internal suspend fun printReceipt(
    owner: WebAppBridge,
    base64Payload: String,
    receiptId: String?,
    resultHolder: JsonResultHolder,
    latch: CountDownLatch,
) {
    var success = true
    var message = "Struk dikirim ke printer."
    // A failed print keeps the fallback text when the error has no message.
    owner.printManager.printBase64("", base64Payload).onFailure { error ->
        success = false
        message = error.message ?: "Gagal mencetak."
    }
    // Written before countDown so the waiting thread sees the result.
    resultHolder.value = WebAppBridge.jsonResult(message, success)
    latch.countDown()
}
