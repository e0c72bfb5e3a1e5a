package app.printer2

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Sends the content to the printer at the address as text, stores a JSON result in the holder, and
 * then releases the latch.
 */
internal suspend fun printReceipt(
    owner: WebAppBridge,
    address: String,
    content: String,
    resultHolder: Ref.ObjectRef<String>,
    latch: CountDownLatch,
) {
    var success = true
    var message = "Struk dikirim ke printer."
    // A failed print keeps the fallback text when the error has no message.
    owner.printManager.printText(address, content).onFailure { error ->
        success = false
        message = error.message ?: "Gagal mencetak."
    }
    // Written before countDown so the waiting thread sees the result.
    resultHolder.element = owner.jsonResult(success, message)
    latch.countDown()
}
